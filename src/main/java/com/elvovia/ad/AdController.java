package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * Sends beacons, error reports and tracker URLs to the ad server and (re)loads ads. Implemented by
 * AdMediaLoader.
 */
interface AdController {

    void start(Context context);

    void sendBeacon(AdData ad, FiveAdFormat format, AdSlotSpec spec, String slotId, long timestampMs,
                    boolean sound, int playTimeMs, BeaconType beaconType, PlayMode playMode,
                    @Nullable Map<String, String> extras);

    void reportError(@Nullable AdSlotSpec spec, @Nullable String slotId, FiveAdListener.ErrorCode errorCode,
                     @Nullable String detail, @Nullable AdData ad, @Nullable FiveAdFormat format,
                     @Nullable Long timestampMs, @Nullable Boolean sound, @Nullable Integer playTimeMs);

    void flush();

    void sendUrl(String url);
}
