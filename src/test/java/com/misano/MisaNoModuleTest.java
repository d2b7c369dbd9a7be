/*
 * Drives the consent module through the consent activity it starts, and checks when its error and
 * success callbacks fire and when vendor grants resolve. setUp resets static flags and stored
 * consent, creates the module from its package on a host resumed with a plain activity, and
 * initializes it. Each test then builds the started consent activity, clicks in it or lets it
 * finish, and resumes the host to deliver results.
 */
package com.misano;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.Promise;
import com.sourcepoint.cmplibrary.util.SpUtils;

import example.ReactHost;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MisaNoModuleTest {

    private ReactHost host;
    private MisaNoModule module;
    private Activity activity;
    /**
     * The two callbacks only count into this array, so assertCalls checks both counts in one
     * comparison; a fresh test instance starts both at zero.
     */
    private final int[] calls = new int[2]; // [errors, successes]
    private final Callback onError = args -> calls[0]++;
    private final Callback onSuccess = args -> calls[1]++;

    @Before
    public void setUp() {
        // These flags are static and outlive a test instance, so each test resets them before
        // building a new module.
        MisaNoModule.loaded = false;
        MisaNoModule.onError = false;
        SpUtils.clearAllData(RuntimeEnvironment.getApplication());
        SpUtils.setKnownVendorIds(null);
        host = new ReactHost(RuntimeEnvironment.getApplication());
        module = (MisaNoModule) new MisaNoPackage().createNativeModules(host.context).get(0);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The host needs a resumed activity for the module to start the consent screen from; later
        // resumes are what deliver the callbacks.
        host.context.onHostResume(activity);
        module.initializeConsentManager(22, "example.com");
    }

    /**
     * getNextStartedActivity returns null when nothing was started, so the getComponent call then
     * fails the test; the activity is built from that same intent so its extras reach it.
     */
    private SourcepointActivity openConsent() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SourcepointActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SourcepointActivity.class, intent).setup().get();
    }

    private void acceptAll() {
        SourcepointActivity consent = openConsent();
        assertNull(consent.getIntent().getStringExtra("VIEW_ID"));
        consent.findViewById(com.example.cmplibrary.R.id.accept_all_btn).performClick();
        assertTrue(consent.isFinishing());
    }

    private void assertCalls(int errors, int successes) {
        assertArrayEquals(new int[] {errors, successes}, calls);
    }

    @Test
    public void loadMessageInvokesSuccessOnceWhenHostResumes() {
        module.loadMessage(onError, onSuccess);
        acceptAll();
        // Finishing the consent activity alone calls neither callback; only the next host resume
        // does, and a second resume must not report again.
        assertCalls(0, 0);
        host.context.onHostResume(activity);
        assertCalls(0, 1);
        host.context.onHostResume(activity);
        assertCalls(0, 1);
    }

    @Test
    public void privacyManagerRunsTheFlowAndFailsOnABadId() {
        module.loadGDPRPrivacyManager("12345", onError, onSuccess);
        SourcepointActivity consent = openConsent();
        assertEquals("12345", consent.getIntent().getStringExtra("VIEW_ID"));
        consent.findViewById(com.example.cmplibrary.R.id.accept_all_btn).performClick();
        assertTrue(consent.isFinishing());
        host.context.onHostResume(activity);
        assertCalls(0, 1);

        // With "abc" the consent activity finishes without a click, and the error is likewise held
        // until the resume: counts go from (0, 1) to (1, 1).
        module.loadGDPRPrivacyManager("abc", onError, onSuccess);
        assertTrue(openConsent().isFinishing());
        assertCalls(0, 1);
        host.context.onHostResume(activity);
        assertCalls(1, 1);
    }

    @Test
    public void vendorGrantsNeedACompletedFlowAndStoredConsent() throws Exception {
        SpUtils.setKnownVendorIds(List.of("v1", "v2"));
        Promise early = mock(Promise.class);
        module.getAllVendorGrants(early);
        verify(early).reject(eq("Not ready"), anyString());
        verify(early, never()).resolve(any());

        module.loadMessage(onError, onSuccess);
        acceptAll();
        Promise after = mock(Promise.class);
        module.getAllVendorGrants(after);
        ArgumentCaptor<Object> json = ArgumentCaptor.forClass(Object.class);
        verify(after).resolve(json.capture());
        // The resolved value is a JSON string keyed by vendor id; with v1 and v2 known it has
        // exactly those two keys, and no host resume was needed after accept-all.
        JSONObject grants = new JSONObject((String) json.getValue());
        assertEquals(2, grants.length());
        assertTrue(grants.getJSONObject("v1").getBoolean("granted"));
        assertTrue(grants.getJSONObject("v2").getBoolean("granted"));

        // After clearing, the rejection code differs from the one before any flow, so stored
        // consent is needed and not just a finished flow.
        module.clearAllConsentData();
        Promise cleared = mock(Promise.class);
        module.getAllVendorGrants(cleared);
        verify(cleared).reject(eq("getAllVendorGrants error"), anyString());
        verify(cleared, never()).resolve(any());
    }
}
