package com.elvovia.ad;

/**
 * Makes an ad's resources available on disk. Implemented by AdFetcher.
 */
interface ConfigStore {

    Status loadAd(AdData ad, AdData.AdNonSharedResource resource);

    Status loadPreloadedAd(AdData.AdStreamResource resource);
}
