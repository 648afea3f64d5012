/*
 * Loads an ad creative's bytes so they are available locally. Each load first asks adCache whether
 * the creative is already stored and, if so, returns the status adCache gives for it. Otherwise it
 * downloads the creative's URL through apiClient, stores the bytes through adCache and flags the
 * creative as cached. The two public loads differ only in the kind of creative and the key they
 * use. Each wraps its work in a Task, hands the task to the ResultCache under a key from adCache,
 * and returns whatever status the task left behind.
 */
package com.elvovia.ad;

import java.net.HttpURLConnection;

/**
 * Downloads a creative once, stores it through adCache, and then serves it from that store.
 */
final class AdFetcher implements ConfigStore {

    /**
     * Runs each load Task under a per-creative key; the caller's status is read from the task
     * right after execute returns.
     */
    private final ResultCache cache;
    final AdCache adCache;
    final ApiClient apiClient;

    public AdFetcher(AdCache adCache, ApiClient apiClient, ResultCache cache) {
        this.adCache = adCache;
        this.apiClient = apiClient;
        this.cache = cache;
    }

    @Override
    public final Status loadAd(final AdData ad, final AdData.AdNonSharedResource creative) {
        // Runs inside cache.execute. Every exit path overwrites the INTERNAL_ERROR default set by
        // the Task constructor.
        Task loadAd = new Task() {
            @Override
            public void run() {
                if (adCache.isCached(ad, creative)) {
                    this.result = adCache.loadCached(ad, creative);
                } else {
                    Result assetResult = readAsset(creative.url);
                    if (!assetResult.success) {
                        this.result = Status.error(assetResult.errorCode);
                        return;
                    }

                    Result cacheResult = adCache.store(ad, creative, (byte[]) assetResult.value);
                    if (!cacheResult.success) {
                        this.result = Status.error(cacheResult.errorCode);
                        return;
                    }

                    // Set only on a fresh download; the cached branch returns adCache's status
                    // without touching this flag.
                    creative.cached = true;
                    this.result = Status.success();
                    return;
                }
            }
        };
        // Keyed per ad and creative, as built by adCache.
        this.cache.execute(this.adCache.cacheKey(ad, creative), loadAd);
        // If execute returns before the task has run, this is still the INTERNAL_ERROR default
        // from the Task constructor.
        return loadAd.result;
    }

    @Override
    public final Status loadPreloadedAd(final AdData.AdStreamResource creative) {
        Task loadPreloadedAd = new Task() {
            @Override
            public void run() {
                if (adCache.isCached(creative)) {
                    this.result = adCache.loadCached(creative);
                    return;
                }

                {
                    Result assetResult = readAsset(creative.url);
                    if (!assetResult.success) {
                        this.result = Status.error(assetResult.errorCode);
                        return;
                    }

                    Result cacheResult = adCache.store(creative, (byte[]) assetResult.value);
                    if (!cacheResult.success) {
                        this.result = Status.error(cacheResult.errorCode);
                        return;
                    }

                    // 資源のダウンロードとキャッシングが完了
                    creative.cached = true;
                    this.result = Status.success();
                    return;
                }
            }
        };
        this.cache.execute(this.adCache.cacheKey(creative), loadPreloadedAd);
        return loadPreloadedAd.result;
    }

    /**
     * A transport failure maps to NETWORK_ERROR, and any status other than 200, including other
     * 2xx codes, maps to INTERNAL_ERROR. Only a 200 yields the body bytes that callers cast to
     * byte[].
     */
    private Result readAsset(String url) {
        Asset asset = this.apiClient.get(url);

        if (!asset.success) {
            return Result.error(FiveAdListener.ErrorCode.NETWORK_ERROR);
        }

        if (asset.status != HttpURLConnection.HTTP_OK) {
            return Result.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }

        return Result.ok(asset.getData());
    }

    /**
     * result starts as an INTERNAL_ERROR status, so a task whose run never assigns it still
     * reports failure.
     */
    abstract class Task implements Runnable {
        Status result;

        public Task() {
            result = Status.error(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }
    }
}
