// Stand-in for the Sourcepoint consent SDK's GDPRPurposeGrants (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model.exposed;

import java.util.HashMap;
import java.util.Map;

/** One vendor's grant. Plain fields so that Gson serialises them. */
public class GDPRPurposeGrants {

    public boolean granted;
    public Map<String, Boolean> purposeGrants;

    public GDPRPurposeGrants() {
        this(false, new HashMap<>());
    }

    public GDPRPurposeGrants(boolean granted, Map<String, Boolean> purposeGrants) {
        this.granted = granted;
        this.purposeGrants = purposeGrants;
    }
}
