// Stand-in for the Sourcepoint consent SDK's GDPRConsent (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.Map;

/** The stored GDPR grants, keyed by vendor id. */
public class GDPRConsent {

    private final Map<String, GDPRPurposeGrants> grants;

    public GDPRConsent(Map<String, GDPRPurposeGrants> grants) {
        this.grants = grants;
    }

    /** Returns the grants keyed by vendor id. */
    public Map<String, GDPRPurposeGrants> getGrants() {
        return grants;
    }
}
