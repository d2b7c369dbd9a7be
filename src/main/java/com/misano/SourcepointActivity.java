/*
 * Hosts the consent library's UI for MisaNoModule. onCreate builds the library from
 * MisaNoModule.cmpConfig with a LocalClient. onResume loads either the message or the privacy
 * manager, depending on the VIEW_ID extra. LocalClient attaches and removes the library's views
 * and records the outcome in MisaNoModule's static flags. It finishes the activity when the flow
 * ends or fails, which lets the module's onHostResume fire the matching callback.
 */
package com.misano;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.sourcepoint.cmplibrary.NativeMessageController;
import com.sourcepoint.cmplibrary.SpClient;
import com.sourcepoint.cmplibrary.SpConsentLib;
import com.sourcepoint.cmplibrary.core.nativemessage.MessageStructure;
import com.sourcepoint.cmplibrary.creation.FactoryKt;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.ConsentAction;
import com.sourcepoint.cmplibrary.model.PMTab;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;

import org.json.JSONObject;

public class SourcepointActivity extends AppCompatActivity {

    private SpConsentLib spConsentLib =null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sourcepoint);
        // Needs MisaNoModule.cmpConfig to have been built by initializeConsentManager first.
        spConsentLib=FactoryKt.makeConsentLib(MisaNoModule.cmpConfig,this, new LocalClient());
        // Works together with FLAG_ACTIVITY_NO_ANIMATION from the module to suppress window
        // transitions.
        getWindow().setWindowAnimations(0);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent=getIntent();
        // onResume runs every time the activity returns to the foreground, so the load repeats if
        // the activity is resumed again before it finishes.
        if(intent.getStringExtra("VIEW_ID")==null){
            spConsentLib.loadMessage();
        }
        else {
            // Opens the GDPR privacy manager on its purposes tab for the given view id.
            spConsentLib.loadPrivacyManager(intent.getStringExtra("VIEW_ID"),PMTab.PURPOSES, CampaignType.GDPR);

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    class LocalClient implements SpClient {

        @Override
        public void onUIReady(View view) {
            spConsentLib.showView(view);
        }

        @Override
        public void onSpFinished(SPConsents sPConsents) {
            // Finishing returns control to the React host, whose resume fires the pending
            // callback.
            finish();
        }

        @Override
        public ConsentAction onAction(View view, ConsentAction consentAction) {
            // Returns the action unchanged, so the library proceeds with the user's choice.
            return consentAction;
        }

        @Override
        public void onNoIntentActivitiesFound(String s) {
        }

        @Override
        public void onConsentReady(SPConsents consent) {
            // Enables getAllVendorGrants and makes the next onHostResume choose the success
            // callback.
            MisaNoModule.loaded = true;
            MisaNoModule.onError = false;
        }

        @Override
        public void onError(Throwable error) {
            // Disposes the library, flags the failure and finishes, so onHostResume then invokes
            // the error callback.
            spConsentLib.dispose();
            error.printStackTrace();
            MisaNoModule.loaded = false;
            MisaNoModule.onError = true;
            finish();
        }
        @Override
        public void onUIFinished(View view) {
            spConsentLib.removeView(view);
        }

        @Override
        public void onMessageReady(JSONObject message) {}

        @Override
        public void onNativeMessageReady(MessageStructure message, NativeMessageController messageController) { }

    }


}
