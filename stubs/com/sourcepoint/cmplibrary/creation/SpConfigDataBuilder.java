// Stand-in for the Sourcepoint consent SDK's SpConfigDataBuilder (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.creation;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds an SpConfig. The message timeout defaults to 5000 ms. */
public class SpConfigDataBuilder {

    private int accountId;
    private String propertyName;
    private final List<CampaignType> campaigns = new ArrayList<>();
    private long messageTimeout = 5000L;

    public SpConfigDataBuilder addAccountId(int accountId) {
        this.accountId = accountId;
        return this;
    }

    public SpConfigDataBuilder addPropertyName(String propertyName) {
        this.propertyName = propertyName;
        return this;
    }

    public SpConfigDataBuilder addCampaign(CampaignType campaign) {
        campaigns.add(campaign);
        return this;
    }

    public SpConfigDataBuilder addMessageTimeout(long messageTimeout) {
        this.messageTimeout = messageTimeout;
        return this;
    }

    /** Returns a config holding the values added so far. */
    public SpConfig build() {
        return new SpConfig(accountId, propertyName,
                Collections.unmodifiableList(new ArrayList<>(campaigns)), messageTimeout);
    }
}
