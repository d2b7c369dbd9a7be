// Stand-in for the Sourcepoint consent SDK's SpUtils (no server; shows a plain local consent view).
package com.sourcepoint.cmplibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.sourcepoint.cmplibrary.model.exposed.GDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.GDPRPurposeGrants;
import com.sourcepoint.cmplibrary.model.exposed.SPConsents;
import com.sourcepoint.cmplibrary.model.exposed.SPGDPRConsent;
import com.sourcepoint.cmplibrary.model.exposed.SpConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes the consent the user chose. It is kept as JSON in one private
 * SharedPreferences file, {@value #PREFS_NAME}.
 */
public final class SpUtils {

    public static final String PREFS_NAME = "sp_consent";
    private static final String KEY_GDPR_GRANTS = "gdpr_grants";

    private static final List<String> knownVendorIds = new ArrayList<>();

    private SpUtils() {
    }

    /**
     * Sets the vendor ids that a stored choice covers; the default is none. The real service
     * would send its vendor list, the stand-in has none, so only tests call this.
     */
    public static void setKnownVendorIds(Collection<String> vendorIds) {
        knownVendorIds.clear();
        if (vendorIds != null) {
            knownVendorIds.addAll(vendorIds);
        }
    }

    /** Returns the stored consents; getGdpr() is null when nothing is stored. */
    public static SPConsents userConsents(Context context, SpConfig config) {
        String json = prefs(context).getString(KEY_GDPR_GRANTS, null);
        if (json == null) {
            return new SPConsents(null);
        }
        try {
            JSONObject stored = new JSONObject(json);
            Map<String, GDPRPurposeGrants> grants = new LinkedHashMap<>();
            Iterator<String> vendorIds = stored.keys();
            while (vendorIds.hasNext()) {
                String vendorId = vendorIds.next();
                // The stand-in knows no purposes, so none is stored or granted.
                grants.put(vendorId, new GDPRPurposeGrants(stored.getBoolean(vendorId), new LinkedHashMap<>()));
            }
            return new SPConsents(new SPGDPRConsent(new GDPRConsent(grants)));
        } catch (JSONException e) {
            return new SPConsents(null);
        }
    }

    /**
     * Stores a choice from the consent view: every known vendor is granted on accept and none is
     * on reject. Called by the stand-in's consent view.
     */
    public static void saveChoice(Context context, boolean acceptAll) {
        JSONObject stored = new JSONObject();
        try {
            for (String vendorId : knownVendorIds) {
                stored.put(vendorId, acceptAll);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs(context).edit().putString(KEY_GDPR_GRANTS, stored.toString()).apply();
    }

    /** Removes everything stored. */
    public static void clearAllData(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
