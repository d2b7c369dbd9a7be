// Stand-in for the Sourcepoint consent SDK's SPConsents (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model.exposed;

/** The user's consents. Only GDPR is kept. */
public class SPConsents {

    private final SPGDPRConsent gdpr;

    public SPConsents(SPGDPRConsent gdpr) {
        this.gdpr = gdpr;
    }

    /** Returns the GDPR consent, or null when none is stored. */
    public SPGDPRConsent getGdpr() {
        return gdpr;
    }
}
