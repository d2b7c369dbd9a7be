// Stand-in for the Sourcepoint consent SDK's SpConfig (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model.exposed;

import com.sourcepoint.cmplibrary.exception.CampaignType;

import java.util.List;

/** Account, property, campaigns and message timeout, as built by SpConfigDataBuilder. */
public class SpConfig {

    public final int accountId;
    public final String propertyName;
    public final List<CampaignType> campaigns;
    public final long messageTimeout;

    public SpConfig(int accountId, String propertyName, List<CampaignType> campaigns,
            long messageTimeout) {
        this.accountId = accountId;
        this.propertyName = propertyName;
        this.campaigns = campaigns;
        this.messageTimeout = messageTimeout;
    }
}
