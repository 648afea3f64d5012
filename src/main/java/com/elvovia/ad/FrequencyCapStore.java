/*
 * Holds two maps behind the instance lock, since every method is synchronized: cap end times keyed
 * by ad key, and playable item lists keyed by a string name. toString writes both maps as one JSON
 * object with "caps" and "items" entries. load parses that same shape and replaces whatever the
 * store held before. prune drops the entries of ads that no longer belong to any slot.
 */
package com.elvovia.ad;

import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Per-ad frequency caps from the ad server: the time (epoch ms) before which an ad may not play
 * again, and the server's playable items. toString is the JSON disk form that load reads back.
 */
final class FrequencyCapStore {
    private final Map<AdData.AdKey, Long> capEndTimes = new HashMap<>();
    /**
     * prune keeps a name only if it equals some slot's ad key toString(), so putItems callers must
     * use that form for their lists to survive pruning.
     */
    private final Map<String, List<PlayableItem>> items = new HashMap<>();

    @Nullable
    synchronized Long getCapEndTime(AdData.AdKey key) {
        // Null means no cap is recorded for this key.
        return capEndTimes.get(key);
    }

    synchronized void setNextPlayableTimestamp(AdData.AdKey key, long timestampMs) {
        capEndTimes.put(key, timestampMs);
    }

    synchronized void putItems(String key, List<PlayableItem> list) {
        items.put(key, list);
    }

    /**
     * Keeps only the entries of the given slots' ads.
     */
    synchronized void prune(Collection<AdSlot> slots) {
        final Set<AdData.AdKey> keys = new HashSet<>();
        final Set<String> names = new HashSet<>();
        for (AdSlot slot : slots) {
            keys.add(slot.ad.key);
            names.add(slot.ad.key.toString());
        }
        // retainAll on a keySet view removes the entries from the map itself; an empty slot
        // collection empties both maps.
        capEndTimes.keySet().retainAll(keys);
        items.keySet().retainAll(names);
    }

    /**
     * Null or unreadable text leaves the store empty.
     */
    synchronized void load(@Nullable String text) {
        // Clearing first makes null text give an empty store rather than keep stale entries.
        capEndTimes.clear();
        items.clear();
        if (text == null) {
            return;
        }
        try {
            final JSONObject json = new JSONObject(text);
            // A missing "caps" or "items" entry, or a missing field in a cap, throws JSONException
            // and falls through to the catch below.
            final JSONArray caps = json.getJSONArray("caps");
            for (int i = 0; i < caps.length(); i++) {
                final JSONObject cap = caps.getJSONObject(i);
                capEndTimes.put(new AdData.AdKey(cap.getInt("campaignId"), cap.getInt("creativeId")),
                        cap.getLong("until"));
            }
            final JSONObject itemsJson = json.getJSONObject("items");
            final Iterator<String> names = itemsJson.keys();
            while (names.hasNext()) {
                final String name = names.next();
                final JSONArray array = itemsJson.getJSONArray(name);
                final List<PlayableItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final PlayableItem item = new PlayableItem();
                    item.json = array.getString(i);
                    list.add(item);
                }
                items.put(name, list);
            }
        } catch (JSONException e) {
            // Clears again so that entries parsed before the failure are dropped, never leaving a
            // half-loaded store.
            capEndTimes.clear();
            items.clear();
        }
    }

    @Override
    public synchronized String toString() {
        try {
            final JSONArray caps = new JSONArray();
            for (Map.Entry<AdData.AdKey, Long> entry : capEndTimes.entrySet()) {
                caps.put(new JSONObject()
                        .put("campaignId", entry.getKey().campaignId)
                        .put("creativeId", entry.getKey().creativeId)
                        .put("until", entry.getValue().longValue()));
            }
            final JSONObject itemsJson = new JSONObject();
            for (Map.Entry<String, List<PlayableItem>> entry : items.entrySet()) {
                final JSONArray array = new JSONArray();
                for (PlayableItem item : entry.getValue()) {
                    array.put(item.json);
                }
                itemsJson.put(entry.getKey(), array);
            }
            // These key names are exactly the ones load reads back.
            return new JSONObject().put("caps", caps).put("items", itemsJson).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
