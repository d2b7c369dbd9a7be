// Stand-in for the Sourcepoint consent SDK's SpConsentLib (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.PMTab;

/** Builds consent views and shows them over the activity. */
public interface SpConsentLib {

    /** Builds the first-layer consent view and hands it to SpClient.onUIReady. */
    void loadMessage();

    /** Builds the privacy manager view for a numeric pmId, or reports onError for any other id. */
    void loadPrivacyManager(String pmId, PMTab tab, CampaignType campaign);

    /** Adds the view over the activity's content. */
    void showView(View view);

    /** Takes the view off the screen. */
    void removeView(View view);

    /** Drops the client; later calls do nothing. */
    void dispose();
}
