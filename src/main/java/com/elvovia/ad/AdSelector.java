package com.elvovia.ad;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ads held for display and the user's state: views, failures and the sound preference.
 */
final class AdSelector {
    private final AdChecker checker;
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final AtomicReference<AdCreative> creativeRef;
    private final AdCache cache;

    private final List<AdData> ads = new ArrayList<>();
    private final Map<AdData.AdKey, Integer> views = new HashMap<>();
    private final Set<AdData.AdKey> failed = new HashSet<>();

    AdSelector(AdChecker checker, AtomicReference<MediaConfig> mediaConfigRef,
               AtomicReference<AdCreative> creativeRef, AdCache cache) {
        this.checker = checker;
        this.mediaConfigRef = mediaConfigRef;
        this.creativeRef = creativeRef;
        this.cache = cache;
    }

    /**
     * The slot's error code comes first. Then, among the eligible ads that have not failed, the one
     * viewed least is chosen, the earliest held on a tie.
     */
    synchronized AdSelection selectToShow(FiveAdFormat format, String slotId) {
        final FiveAdListener.ErrorCode errorCode = checker.getErrorCode(slotId, format, mediaConfigRef.get());
        if (errorCode != null) {
            return AdSelection.error(errorCode);
        }
        AdData chosen = null;
        for (AdData ad : ads) {
            if (failed.contains(ad.key) || !checker.isEligible(ad, slotId, format)) {
                continue;
            }
            if (chosen == null || viewCount(ad.key) < viewCount(chosen.key)) {
                chosen = ad;
            }
        }
        return chosen == null ? AdSelection.error(FiveAdListener.ErrorCode.NO_CACHED_AD) : AdSelection.of(chosen);
    }

    /**
     * A fresh copy of an ad replaces the one held under its key and clears its failure mark.
     */
    synchronized void addAd(AdData ad) {
        removeAd(ad.key);
        failed.remove(ad.key);
        ads.add(ad);
    }

    synchronized void restoreAd(AdData ad) {
        removeAd(ad.key);
        ads.add(ad);
    }

    synchronized void removeAd(AdData.AdKey key) {
        for (int i = ads.size() - 1; i >= 0; i--) {
            if (ads.get(i).key.equals(key)) {
                ads.remove(i);
            }
        }
    }

    /**
     * One slot per held ad; the ad request names them, and frequency caps are kept for them.
     */
    synchronized Collection<AdSlot> getAdSlots() {
        final List<AdSlot> slots = new ArrayList<>();
        for (AdData ad : ads) {
            slots.add(new AdSlot(ad));
        }
        return slots;
    }

    synchronized void markFailed(AdData.AdKey key) {
        failed.add(key);
    }

    synchronized void markViewed(AdData.AdKey key) {
        views.put(key, viewCount(key) + 1);
    }

    /**
     * Ads with callback info are counted when they start.
     */
    synchronized void recordCallback(AdData.AdKey key) {
        markViewed(key);
    }

    private int viewCount(AdData.AdKey key) {
        final Integer count = views.get(key);
        return count == null ? 0 : count;
    }

    AdCreative getUserPreference() {
        return creativeRef.get();
    }

    void saveUserPreference(AdCreative preference) {
        creativeRef.set(preference);
        cache.writeCreative(preference);
    }
}
