// Stand-in for the Sourcepoint consent SDK's ConsentAction (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.model;

import com.sourcepoint.cmplibrary.exception.CampaignType;

/** The button the user chose in a consent view, and the campaign it applies to. */
public class ConsentAction {

    /** The buttons the local consent view offers. */
    public enum ActionType {
        ACCEPT_ALL,
        REJECT_ALL
    }

    private final ActionType actionType;
    private final CampaignType campaignType;

    public ConsentAction(ActionType actionType, CampaignType campaignType) {
        this.actionType = actionType;
        this.campaignType = campaignType;
    }

    /** Returns the button that was chosen. */
    public ActionType getActionType() {
        return actionType;
    }

    /** Returns the campaign the choice applies to. */
    public CampaignType getCampaignType() {
        return campaignType;
    }
}
