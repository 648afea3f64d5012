package com.elvovia.ad;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The shared parts the ad classes get from AdSdk.
 */
final class AdParams {
    final AdController adController;
    final AdSelector adSelector;
    final UrlBuilder urlBuilder;
    final AtomicReference<FiveAdListener.ErrorCode> errorRef;
    // true launches redirects directly through AdSdk.launchRedirect
    final boolean useDirectLaunch;

    AdParams(AdController adController, AdSelector adSelector, UrlBuilder urlBuilder,
             AtomicReference<FiveAdListener.ErrorCode> errorRef, boolean useDirectLaunch) {
        this.adController = adController;
        this.adSelector = adSelector;
        this.urlBuilder = urlBuilder;
        this.errorRef = errorRef;
        this.useDirectLaunch = useDirectLaunch;
    }
}
