/*
 * Bridges React Native to a consent library. It builds a GDPR consent configuration, starts
 * SourcepointActivity to show either the consent message or the privacy manager, and reports the
 * outcome to JavaScript through a pair of callbacks. Those callbacks fire when the host activity
 * resumes. The static fields are shared with SourcepointActivity: it reads cmpConfig, and it
 * writes loaded and onError. initializeConsentManager must run before either load method, because
 * the activity passes cmpConfig straight into the consent library.
 */
package com.misano;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.google.gson.Gson;
import com.sourcepoint.cmplibrary.creation.SpConfigDataBuilder;
import com.sourcepoint.cmplibrary.exception.CampaignType;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;
import com.sourcepoint.cmplibrary.util.SpUtils;

import java.util.Map;

@ReactModule(name = MisaNoModule.NAME)
public class MisaNoModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * Set by the load methods and consumed together in onHostResume. A second load before resume
     * replaces the earlier pair, so only the latest pair fires.
     */
    private Callback onErrorCallback;
    /**
     * Set true by SourcepointActivity when consent is ready and reset on error. getAllVendorGrants
     * answers only while it is true.
     */
    public static boolean loaded=false;
    /**
     * Decides whether onHostResume invokes the error callback or the success callback. It is
     * written only by SourcepointActivity.
     */
    public static boolean onError=false;
    /**
     * Null until initializeConsentManager runs.
     */
    public static SpConfig cmpConfig=null;
    public static ReactContext context=null;
    private Callback onSuccessCallback;
    public static final String NAME = "MisaNo";

    public MisaNoModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Kept statically so getAllVendorGrants can read the stored consents.
        context=reactContext;
        // Registers for host lifecycle events, so onHostResume runs when the launched activity
        // finishes and the React host is back in the foreground.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void initializeConsentManager(int accountId, String propertyName) {
        cmpConfig = new SpConfigDataBuilder()
                .addAccountId(accountId)
                .addPropertyName(propertyName)
                .addCampaign(CampaignType.GDPR)
                .addMessageTimeout(3000L)
                .build();
    }


    @ReactMethod
    public void loadGDPRPrivacyManager(String viewId,Callback onErrorCallback, Callback onSuccessCallback) {
        this.onErrorCallback=onErrorCallback;
        this.onSuccessCallback=onSuccessCallback;
        Intent intent= new Intent(getCurrentActivity(), SourcepointActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The presence of VIEW_ID makes SourcepointActivity open the privacy manager instead of
        // the message.
        intent.putExtra("VIEW_ID",viewId);
        getCurrentActivity().startActivity(intent);
    }


    @ReactMethod
    public void loadMessage(Callback onErrorCallback, Callback onSuccessCallback) {
        this.onErrorCallback = onErrorCallback;
        this.onSuccessCallback = onSuccessCallback;
        // No VIEW_ID extra is added, so SourcepointActivity.onResume takes the loadMessage branch.
        Intent intent = new Intent(getCurrentActivity(), SourcepointActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getCurrentActivity().startActivity(intent);
    }

    @ReactMethod
    public void getAllVendorGrants(Promise promise) {
        if(loaded){
            try {
                // getGdpr, getConsent or getGrants may yield null when no GDPR consent is stored.
                // The resulting NullPointerException is caught below and turned into a rejection.
                Map<String, GDPRPurposeGrants> grants=SpUtils.userConsents(context,cmpConfig).getGdpr().getConsent().getGrants();
                // Serialises the purpose grants, keyed by string, into a JSON string for the
                // JavaScript side.
                promise.resolve(new Gson().toJson(grants, Map.class));

            }catch (NullPointerException e){
                promise.reject("getAllVendorGrants error",e.toString());
            }

        }else{
            // Reached before any consent-ready event, or after an error has reset loaded.
            promise.reject("Not ready","not ready");
        }
    }

    @ReactMethod
    public void clearAllConsentData() {
        SpUtils.clearAllData(getReactApplicationContext());
    }


    @Override
    public void onHostResume() {
        // Both callbacks must be pending, so a resume with no outstanding load invokes nothing.
        // Each branch clears both callbacks, so a pair fires at most once.
        if(onSuccessCallback!=null && onErrorCallback!=null){
            if(onError){
                onErrorCallback.invoke();
                onErrorCallback=null;
                onSuccessCallback=null;
            }else{
                onSuccessCallback.invoke();
                onErrorCallback=null;
                onSuccessCallback=null;
            }
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }
}
