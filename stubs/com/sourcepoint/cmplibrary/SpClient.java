// Stand-in for the Sourcepoint consent SDK's SpClient (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary;

import android.view.View;

import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

/** Callbacks from the consent library to the app. */
public interface SpClient {

    /** A consent view is built and should be shown. */
    void onUIReady(View view);

    /** The consent flow is over. */
    void onSpFinished(SPConsents sPConsents);

    /** A button was chosen; the returned action is the one applied. */
    ConsentAction onAction(View view, ConsentAction consentAction);

    /** No activity could open a link. The stand-in never calls this. */
    void onNoIntentActivitiesFound(String url);

    /** The user's choice is stored. */
    void onConsentReady(SPConsents consent);

    /** The flow failed. */
    void onError(Throwable error);

    /** The consent view is done and should be removed. */
    void onUIFinished(View view);

    /** A message arrived as JSON. The stand-in never calls this. */
    void onMessageReady(JSONObject message);

    /** A native message arrived. The stand-in never calls this. */
    void onNativeMessageReady(MessageStructure message, NativeMessageController messageController);
}
