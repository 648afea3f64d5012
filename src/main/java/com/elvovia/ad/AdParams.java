package com.elvovia.ad;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The shared parts the ad classes get from AdSdk. The names are the ones BaseAd reads.
 */
final class AdParams {
    final AdController adController;
    final AdSelector adSelector;
    final UrlBuilder config;
    final AtomicReference<FiveAdListener.ErrorCode> logger;
    // true launches redirects directly through AdSdk.launchRedirect
    final boolean handler;

    AdParams(AdController adController, AdSelector adSelector, UrlBuilder config,
             AtomicReference<FiveAdListener.ErrorCode> logger, boolean handler) {
        this.adController = adController;
        this.adSelector = adSelector;
        this.config = config;
        this.logger = logger;
        this.handler = handler;
    }
}
