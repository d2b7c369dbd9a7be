// Stand-in for the Sourcepoint consent SDK's CampaignType (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.exception;

/** The consent campaigns a config can ask for. */
public enum CampaignType {
    GDPR,
    CCPA
}
