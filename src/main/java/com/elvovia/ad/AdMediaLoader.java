/*
 * Restores cached ads, media config, creative and frequency caps at startup, then fetches fresh
 * ads and sends beacons and URLs through retrying background queues. start calls loadConfigs first
 * and starts the main, play and tracking queues only when every cache step succeeded; otherwise it
 * records STORAGE_ERROR in errorRef. flush queues a LoadTask that fetches ads for the repository's
 * slots, applies the response's operations and playable items, writes config, frequency caps and
 * ads to the cache and registers each accepted ad. sendBeacon and sendUrl wrap requests in
 * RetryTask subclasses, beacons on the main queue and plain URLs on the play queue, while
 * reportError posts once on its own thread.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

/*
 Loads ads in the background and sends beacons and error reports.
 */
final class AdMediaLoader implements AdController {

    private static final String TAG = AdController.class.toString();

    private final ApiClient apiClient;
    private final ConfigStore configStore;

    private final TaskRunner mainQueue;
    private final TaskRunner playQueue;
    private final TaskRunner trackingQueue;
    private final TaskQueue parser;
    /**
     * These three references are passed in, so any other holder of the same references sees the
     * values that start and the background tasks set.
     */
    private final AtomicReference<MediaConfig> mediaConfigRef;
    private final AtomicReference<AdCreative> creativeRef;
    private final AtomicReference<FiveAdListener.ErrorCode> errorRef;

    private final UrlBuilder urlBuilder;
    private final AdCache cache;
    private final AdSelector repository;
    private final AdChecker filter;
    private final FrequencyCapStore store;

    public AdMediaLoader(UrlBuilder urlBuilder,
                         TaskQueue parser,
                         AdCache cache,
                         AdSelector repository,
                         AdChecker filter,
                         AtomicReference<MediaConfig> mediaConfigRef,
                         AtomicReference<AdCreative> creativeRef,
                         FrequencyCapStore storage,
                         ApiClient apiClient,
                         ConfigStore configStore,
                         TaskRunner mainQueue,
                         TaskRunner playQueue,
                         TaskRunner trackingQueue,
                         AtomicReference<FiveAdListener.ErrorCode> errorRef) {
        this.urlBuilder = urlBuilder;
        this.parser = parser;
        this.cache = cache;
        this.repository = repository;
        this.filter = filter;
        this.mediaConfigRef = mediaConfigRef;
        this.creativeRef = creativeRef;
        this.store = storage;
        this.apiClient = apiClient;
        this.configStore = configStore;

        this.mainQueue = mainQueue;
        this.playQueue = playQueue;
        this.trackingQueue = trackingQueue;
        this.errorRef = errorRef;
    }

    @Override
    public void start(final Context context) {
        final Status status = loadConfigs();
        // The config is read after loadConfigs so the ad ID flag comes from the cached
        // MediaConfig; with no config set, the flag is false, and initialize runs whether or not
        // loading succeeded.
        MediaConfig mediaConfig = mediaConfigRef.get();
        final boolean sendAdIdConfig =
                mediaConfig != null &&
                        mediaConfig.sdkSettings != null &&
                        mediaConfig.sdkSettings.adIdSettings != null &&
                        mediaConfig.sdkSettings.adIdSettings.enabled;
        AdPlayerSdk.initialize(context, sendAdIdConfig);

        if (status.success) {
            mainQueue.start();
            // The play queue may be the same runner as the main queue; it is started only when it
            // is a different object, so one runner is not started twice.
            if (mainQueue != playQueue) {
                playQueue.start();
            }
            trackingQueue.start();
        } else {
            // The specific code from loadConfigs is not kept here; any failed cache step is
            // reported as STORAGE_ERROR and none of the queues is started.
            errorRef.set(FiveAdListener.ErrorCode.STORAGE_ERROR);
        }
    }

    /**
     * Runs the cache steps in a fixed order and stops at the first failed step, returning its
     * error code. Both stores are initialised before anything is read, and ads are restored before
     * the frequency caps so that prune sees the repository's slots.
     */
    private Status loadConfigs() {
        final Result<?> adsRes = cache.initAdStore();
        if(!adsRes.success) {
            return Status.error(adsRes.errorCode);
        }

        final Result<?> storeRes = cache.initMediaStore();
        if (!storeRes.success) {
            return Status.error(storeRes.errorCode);
        }

        // load AdResponse from cache
        final Result<AdResponse> adResponseRes = cache.readAdResponse();
        if(!adResponseRes.success) {
            return Status.error(adResponseRes.errorCode);
        }

        final AdResponse adResponse = adResponseRes.value;
        // A cached response with no ads list goes straight on to the media config.
        if(adResponse.ads != null) {
            for (AdData ad : adResponse.ads) {
                // Ads that filter.isActive rejects are dropped from the cache and never reach the
                // repository.
                if (!filter.isActive(ad)) {
                    cache.removeAd(ad);
                    continue;
                }

                // check if ad is already cached
                if(cache.hasAd(ad)) {
                    final Result<?> mediaRes = cache.loadAdMedia(ad);
                    if (mediaRes.success) {
                        repository.restoreAd(ad);
                    } else {
                        cache.removeAd(ad);
                    }
                } else {
                    repository.addAd(ad);
                }
            }
        }

        // read mediaConfig from cache
        final Result<String> mediaConfigRes = cache.readMediaConfig();
        if(!mediaConfigRes.success) {
            return Status.error(mediaConfigRes.errorCode);
        }
        try {
            final MediaConfig mediaConfig = parser.parseMediaConfig(mediaConfigRes.value);
            mediaConfigRef.set(mediaConfig);
        } catch (JSONException e) {
            new StringBuilder("failed to parse MediaConfig JSON: ")
                    .append(mediaConfigRes.value);
        }

        // read ad creative from cache
        final Result<String> adCreativeRes = cache.readCreative();
        if(!adCreativeRes.success) {
            return Status.error(adCreativeRes.errorCode);
        }
        creativeRef.set(AdCreative.parse(adCreativeRes.value));

        // load frequency store from cache
        final Result<String> freqStoreRes = cache.readFrequencyCaps();
        if(!freqStoreRes.success) {
            return Status.error(freqStoreRes.errorCode);
        }

        // prune runs after load and after the ad loop, so it is given the slots of the ads
        // restored above.
        store.load(freqStoreRes.value);
        store.prune(repository.getAdSlots());
        store.toString();

        return Status.success();
    }

    /**
     * Each request gets at most 5 attempts. A failed attempt re-enqueues itself through
     * requeue while retries stays above zero, then waits on the queue. Example: failures 1 to
     * 4 leave retries at 4, 3, 2 and 1 and each requeues; the fifth brings it to 0 and the task is
     * dropped.
     */
    private abstract class RetryTask implements Runnable {
        protected final TaskRunner queue;
        /**
         * The counter lives on the task object and requeue puts this same object back, so the
         * count carries over from one attempt to the next.
         */
        private int retries;
        @Nullable
        private Runnable onSuccess;

        RetryTask(TaskRunner queue) {
            this.queue = queue;
            this.retries = 5;
            this.onSuccess = null;
        }

        @Override
        public void run() {
            final Asset asset = apiClient.get(buildUrl());
            // Success needs both a completed request and status 200; any other status, such as 204
            // or 302, counts as a failure and uses up one retry.
            if (asset.success && asset.status == HttpURLConnection.HTTP_OK){
                // OK
                if (onSuccess != null) {
                    onSuccess.run();
                }
            } else {
                // retry
                retries -= 1;
                if(retries > 0) {
                    requeue();
                }
                try {
                    // The wait follows every failed attempt, including the last one, and an
                    // interrupt just ends the wait so run returns normally.
                    queue.waitForRetry();
                } catch (InterruptedException ignored) {
                }
            }
        }

        public abstract String buildUrl();

        public abstract void requeue();
    }

    /**
     * Beacon request on the main queue; a failed attempt goes back to the front through addFirst,
     * ahead of tasks queued after it.
     */
    private final class TrackingTask extends RetryTask {
        protected final String eventName;
        protected final AdData ad;
        protected final FiveAdFormat format;
        protected final AdSlotSpec spec;
        protected final String slotId;
        protected final long timestampMs;
        protected final boolean sound;
        protected final int playTimeMs;
        @Nullable
        protected final Map<String, String> extras;

        TrackingTask(String eventName, AdData ad, FiveAdFormat format, AdSlotSpec spec,
                     String slotId, long timestampMs, boolean sound, int playTimeMs,
                     @Nullable Map<String, String> extras) {
            super(mainQueue);
            this.eventName = eventName;
            this.ad = ad;
            this.format = format;
            this.spec = spec;
            this.slotId = slotId;
            this.timestampMs = timestampMs;
            this.sound = sound;
            this.playTimeMs = playTimeMs;
            this.extras = extras;
        }

        @Override
        public String buildUrl() {
            // The URL is rebuilt on each attempt from the same stored fields, so every attempt
            // carries the same timestamp and play time.
            return urlBuilder.buildBeaconUrl(eventName, ad, format, spec, slotId,
                    timestampMs, sound, playTimeMs, extras);
        }

        @Override
        public void requeue() {
            queue.addFirst(this);
        }
    }

    /**
     * The URL is requested exactly as given. Failed requests go to the back of the play
     * queue.
     */
    private final class PlayableEventTask extends RetryTask {
        protected final String url;

        PlayableEventTask(String url) {
            super(playQueue);
            this.url = url;
        }

        @Override
        public String buildUrl() {
            return url;
        }

        @Override
        public void requeue() {
            queue.add(this);
        }
    }

    @Override
    public void flush() {
        // Each call queues its own LoadTask; two quick calls queue two loads, each running its own
        // rounds.
        mainQueue.add(new LoadTask());
        mainQueue.wake();
    }

    @Override
    public void sendBeacon(final AdData ad,
                      FiveAdFormat format,
                      final AdSlotSpec spec,
                      final String slotId,
                      final long timestampMs,
                      final boolean sound,
                      final int playTimeMs,
                      final BeaconType beaconType,
                      final PlayMode playMode,
                      @Nullable final Map<String, String> extras) {
        // Extras are copied into a fresh map, so the caller's map is not changed by the keys added
        // below.
        Map<String, String> newExtras = new HashMap<>();
        if (extras != null) {
            for (Map.Entry<String, String> entry: extras.entrySet()) {
                newExtras.put(entry.getKey(), entry.getValue());
            }
        }
        // Only REDIRECT adds a key here. Example: extras {x=1} with REDIRECT end as {x=1, bc=1,
        // tp=type code, sm=mode code}.
        switch (beaconType) {
            case REDIRECT:
                newExtras.put("bc", "1");
                break;
        }
        // tp and sm are always set last, so they replace any keys of the same name the caller
        // passed.
        newExtras.put("tp", "" + beaconType.code);
        newExtras.put("sm", "" + playMode.code);

        // Every beacon uses the event name "bc"; the beacon type travels in tp.
        mainQueue.add(new TrackingTask("bc", ad, format, spec, slotId,
                timestampMs, sound, playTimeMs, newExtras));
        mainQueue.wakeNow();
    }

    @Override
    public void reportError(@Nullable final AdSlotSpec spec,
                        @Nullable final String slotId,
                        final FiveAdListener.ErrorCode errorCode,
                        @Nullable final String detail,
                        @Nullable final AdData ad,
                        @Nullable final FiveAdFormat format,
                        @Nullable final Long timestampMs,
                        @Nullable final Boolean sound,
                        @Nullable final Integer playTimeMs) {
        // Each error report gets its own thread and a single POST, with no queue and no retry.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = urlBuilder.buildErrorUrl(spec, slotId, errorCode, ad,
                        format, timestampMs, playTimeMs);
                // Concatenating with "" turns a null detail into the text "null" instead of
                // failing.
                apiClient.post(url, "" + detail);
            }
        }).start();
    }

    @Override
    public void sendUrl(final String url) {
        // Queued at the back of the play queue, where its failed attempts also return.
        playQueue.add(new PlayableEventTask(url));
        playQueue.wake();
    }

    private final class LoadTask implements Runnable {
        /**
         * Maps the HTTP outcome to an error code: a transport failure gives NETWORK_ERROR, 401
         * gives BAD_APP_ID and any other non-200 status gives INTERNAL_ERROR.
         */
        private Result<AdResponse> fetchAds(Collection<AdSlot> adSlots) {
            Result<AdResponse> res;
            final String url =
                    urlBuilder.buildAdRequestUrl(adSlots);
            final Asset asset = apiClient.get(url);
            if (!asset.success) {
                return Result.error(FiveAdListener.ErrorCode.NETWORK_ERROR);
            }
            if (asset.status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Result.error(FiveAdListener.ErrorCode.BAD_APP_ID);
            }
            if (asset.status != HttpURLConnection.HTTP_OK) {
                return Result.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }

            final String text;
            // The text body takes precedence; bytes are decoded as UTF-8 only when no text is
            // present.
            if (asset.text != null) {
                text = asset.text;
            } else if (asset.bytes != null) {
                text = new String(asset.bytes, Charsets.UTF_8);
            } else {
                text = null;
            }

            if(text == null) {
                return Result.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            // An empty 200 body maps to NO_FILL, kept apart from a missing body, which is
            // INTERNAL_ERROR.
            if(text.isEmpty()) {
                return Result.error(FiveAdListener.ErrorCode.NO_FILL);
            }

            try {
                AdResponse adResponse =
                        parser.parseAdResponse(text);
                res = Result.ok(adResponse);
            } catch (JSONException e) {
                res = Result.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);
            }
            return res;
        }

        /**
         * The task makes at most two rounds. It returns early only on a success where every ad was
         * supported. A failure records its error in errorRef and a success clears it; both a
         * failure and a success with unsupported ads lead to a second round. After that round the
         * task ends whatever the outcome.
         */
        @Override
        public final void run() {
            for (int retry = 0; retry < 2; retry++) {
                final Result<AdResponse> downloadRes =
                        fetchAds(repository.getAdSlots());
                Result<?> result;
                // The labelled block lets each failing step break out with result set, skipping
                // the rest while still reaching the errorRef update below.
                process:
                {
                    if (!downloadRes.success) {
                        result = Result.error(downloadRes.errorCode);
                        break process;
                    }
                    final AdResponse adResponse = downloadRes.value;
                    // The new config is published before it is saved, so it stays in
                    // mediaConfigRef even if the cache write below fails.
                    mediaConfigRef.set(adResponse.mediaConfig);

                    if (adResponse.operations != null) {
                        // Only these two operation types act and any other type is skipped; DELETE
                        // removes the ad by key from the repository.
                        for (PlayableOp op : adResponse.operations) {
                            if (op.type == PlayableOp.OpType.SET_NEXT_PLAYABLE_TIMESTAMP_MS) {
                                store.setNextPlayableTimestamp(op.key, op.value);
                            } else if (op.type == PlayableOp.OpType.DELETE) {
                                repository.removeAd(op.key);
                            }
                        }
                    }

                    if (adResponse.playableItems != null) {
                        for (Map.Entry<String, List<PlayableItem>> entry :
                                adResponse.playableItems.entrySet()) {
                            store.putItems(entry.getKey(), entry.getValue());
                        }
                    }

                    // save mediaConfig to cache
                    Result<?> saveRes = cache.writeMediaConfig(adResponse.mediaConfig);
                    if (!saveRes.success) {
                        result = Result.error(saveRes.errorCode);
                        break process;
                    }

                    // save frequency store to cache
                    saveRes = cache.writeFrequencyCaps(store);
                    if (!saveRes.success) {
                        result = Result.error(saveRes.errorCode);
                        break process;
                    }

                    boolean hasUncached = false;
                    if (adResponse.ads != null) {
                        for (final AdData ad : adResponse.ads) {
                            // An ad rejected by filter.isActive is neither cached nor registered,
                            // but it marks the round so that another fetch follows.
                            if (!filter.isActive(ad)) {
                                hasUncached = true;
                                continue;
                            }

                            // save ad to cache
                            saveRes = cache.writeAd(ad);
                            // A failed write stops the loop; ads handled before it stay cached and
                            // in the repository.
                            if (!saveRes.success) {
                                result = Result.error(saveRes.errorCode);
                                break process;
                            }
                            // Each ad's own resources go to configStore.loadAd and its shared
                            // stream resources to loadPreloadedAd before the ad joins the
                            // repository.
                            for (AdData.AdNonSharedResource r : ad.getNonSharedResources()) configStore.loadAd(ad, r);
                            for (AdData.AdStreamResource r : ad.getSharedResources()) configStore.loadPreloadedAd(r);
                            repository.addAd(ad);
                        }
                    }
                    result = Result.ok(Boolean.valueOf(hasUncached));
                }

                // on failure the error is recorded and the request is tried again
                if (result.success) {
                    errorRef.set(null);
                    // value is read only on success, where it holds the Boolean set at the end of
                    // the block; false ends the task after this round.
                    if (!(Boolean) result.value) {
                        return;
                    }
                } else {
                    errorRef.set(result.errorCode);
                }
            }
        }
    }
}
