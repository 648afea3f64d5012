package com.elvovia.ad;

import android.support.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The saved sound preference, stored as {"sound":"ENABLED"}.
 */
final class AdCreative {
    AdData.BeaconSetting sound;

    /**
     * Returns null for null or bad text, so a missing preference starts from a new one.
     */
    @Nullable
    static AdCreative parse(@Nullable String text) {
        if (text == null) return null;
        try {
            return TaskQueue.read(AdCreative.class, new JSONObject(text));
        } catch (JSONException e) {
            return null;
        }
    }
}
