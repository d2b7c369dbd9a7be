// Stand-in for the Sourcepoint consent SDK's SPGDPRConsent (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model.exposed;

/** Wraps the GDPR consent. */
public class SPGDPRConsent {

    private final GDPRConsent consent;

    public SPGDPRConsent(GDPRConsent consent) {
        this.consent = consent;
    }

    /** Returns the GDPR consent. */
    public GDPRConsent getConsent() {
        return consent;
    }
}
