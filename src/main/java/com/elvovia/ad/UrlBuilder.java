/*
 * Builds query-string URLs for the ad server from a base URL and an app id: a beacon URL per
 * event, an error URL, an ad-request URL and a JSON body for the ad request. Every parameter goes
 * through append, which skips null values, puts '&' between pairs and UTF-8 URL-encodes each value
 * but not its name. Each URL is started with '?', which append relies on to place the first pair.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;

/**
 * Builds the ad server's URLs: the ad request (/ad), beacons (/&lt;event name&gt;, "bc") and error
 * reports (/error), from the server base URL of FiveAdConfig.
 */
final class UrlBuilder {
    private final String baseUrl;
    private final String appId;

    UrlBuilder(String baseUrl, String appId) {
        this.baseUrl = baseUrl;
        this.appId = appId;
    }

    String buildBeaconUrl(String eventName, AdData ad, FiveAdFormat format, AdSlotSpec spec, String slotId,
                          long timestampMs, boolean sound, int playTimeMs, @Nullable Map<String, String> extras) {
        // The URL ends in '?' here, so the first append adds no '&': appId x with eventName click
        // gives base/click?a=x and then &sl=... for each following pair.
        final StringBuilder url = new StringBuilder(baseUrl).append('/').append(eventName).append('?');
        append(url, "a", spec.appId);
        append(url, "sl", slotId);
        append(url, "ad", ad.key);
        append(url, "af", format.value);
        append(url, "its", timestampMs);
        // Sound is sent as 1 or 0, not as true or false.
        append(url, "s", sound ? 1 : 0);
        append(url, "pt", playTimeMs);
        // Extras follow the fixed pairs in the map's iteration order; a null value is skipped, and
        // a key equal to a fixed name is added as a second pair, not a replacement.
        if (extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                append(url, entry.getKey(), entry.getValue());
            }
        }
        return url.toString();
    }

    /**
     * Null arguments are left out. The detail text is the POST body, not part of the URL.
     */
    String buildErrorUrl(@Nullable AdSlotSpec spec, @Nullable String slotId, FiveAdListener.ErrorCode errorCode,
                         @Nullable AdData ad, @Nullable FiveAdFormat format, @Nullable Long timestampMs,
                         @Nullable Integer playTimeMs) {
        final StringBuilder url = new StringBuilder(baseUrl).append("/error?");
        // Without a spec the builder's own app id fills a.
        append(url, "a", spec != null ? spec.appId : appId);
        append(url, "sl", slotId);
        // errorCode is not null-checked; ec carries its integer code.
        append(url, "ec", errorCode.toInt());
        append(url, "ad", ad != null ? ad.key : null);
        append(url, "af", format != null ? format.value : null);
        append(url, "its", timestampMs);
        append(url, "pt", playTimeMs);
        return url.toString();
    }

    /**
     * The app id and the keys of the ads already held.
     */
    String buildAdRequestUrl(Collection<AdSlot> adSlots) {
        final StringBuilder url = new StringBuilder(baseUrl).append("/ad?");
        append(url, "a", appId);
        final StringBuilder keys = new StringBuilder();
        for (AdSlot slot : adSlots) {
            // Keys are joined with bare commas, and append later encodes each comma as %2C: keys
            // k1 and k2 give ads=k1%2Ck2.
            keys.append(keys.length() == 0 ? "" : ",").append(slot.ad.key);
        }
        // With no slots keys is empty but not null, so ads= is still sent with an empty value.
        append(url, "ads", keys);
        return url.toString();
    }

    JSONObject buildAdRequest(Collection<AdSlot> adSlots) {
        final JSONObject request = new JSONObject();
        final JSONArray keys = new JSONArray();
        for (AdSlot slot : adSlots) {
            // Each key goes in as its toString text, so the array holds strings whatever type key
            // has.
            keys.put(slot.ad.key.toString());
        }
        try {
            request.put("a", appId);
            request.put("ads", keys);
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number
        }
        return request;
    }

    private static void append(StringBuilder url, String name, @Nullable Object value) {
        if (value == null) {
            return;
        }
        // The builder must end in '?' or in a previous pair; '&' is added only when the last char
        // is not the '?'.
        if (url.charAt(url.length() - 1) != '?') {
            url.append('&');
        }
        try {
            // URLEncoder uses form encoding, so a space becomes '+' rather than %20.
            url.append(name).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every JVM must support, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }
}
