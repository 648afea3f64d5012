package com.elvovia.ad;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK singleton. initialize builds one shared instance of each part, publishes it, and starts
 * loading ads. Each call starts the SDK afresh and replaces the instance getInstance returns.
 */
public final class AdSdk {
    // How long a queue waits after a failed beacon or tracker request before it goes on.
    private static final long RETRY_INTERVAL_MS = 5000;

    private static volatile AdSdk instance;

    static final class Environment {
        final FiveAdConfig appConfig;
        final LayoutMetrics layoutMetrics;

        Environment(FiveAdConfig appConfig, LayoutMetrics layoutMetrics) {
            this.appConfig = appConfig;
            this.layoutMetrics = layoutMetrics;
        }
    }

    final Context context;
    final Environment environment;
    final AdParams adParams;
    WebViewAdController webViewAdController;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AdSdk(Context context, Environment environment, AdParams adParams) {
        this.context = context;
        this.environment = environment;
        this.adParams = adParams;
    }

    public static void initialize(Context context, FiveAdConfig appConfig) {
        final Context app = context.getApplicationContext();
        final AtomicReference<FiveAdListener.ErrorCode> errorRef = new AtomicReference<>();
        final AtomicReference<MediaConfig> mediaConfigRef = new AtomicReference<>();
        final AtomicReference<AdCreative> creativeRef = new AtomicReference<>();
        final FrequencyCapStore caps = new FrequencyCapStore();
        final TaskQueue parser = new TaskQueue();
        final AdCache cache = new AdCache(app, parser);
        final ApiClient api = new ApiClient();
        final UrlBuilder urls = new UrlBuilder(appConfig.serverUrl, appConfig.appId);
        final AdChecker checker = new AdEligibilityChecker(app, appConfig, new Random(), caps);
        final AdSelector selector = new AdSelector(checker, mediaConfigRef, creativeRef, cache);
        final TaskRunner mainQueue = new TaskRunner("main", RETRY_INTERVAL_MS);
        final TaskRunner trackingQueue = new TaskRunner("tracking", RETRY_INTERVAL_MS);
        final AdMediaLoader loader = new AdMediaLoader(urls, parser, cache, selector, checker,
                mediaConfigRef, creativeRef, caps, api, new AdFetcher(cache, api, new ResultCache()),
                mainQueue, mainQueue, trackingQueue, errorRef);

        final AdSdk sdk = new AdSdk(app, new Environment(appConfig, new LayoutMetrics(app)),
                new AdParams(loader, selector, urls, errorRef, false));
        instance = sdk;
        // The web-view controller reads the published instance, so it is built after it.
        sdk.webViewAdController = new WebViewAdController(mediaConfigRef, app, selector, loader, urls, api);

        loader.start(app);
        // The first ad request; later ones follow each counted view.
        loader.flush();
    }

    public static AdSdk getInstance() {
        return instance;
    }

    /**
     * Lets the HTML ad tag in the app's web view get its ads from the SDK.
     */
    public static void registerWebView(WebView webView) {
        instance.webViewAdController.registerWebView(webView);
    }

    boolean isSoundEnabled() {
        final AdCreative preference = adParams.adSelector.getUserPreference();
        return preference == null || preference.sound != AdData.BeaconSetting.DISABLED;
    }

    void post(Runnable task) {
        executor.execute(task);
    }

    /**
     * The caller has already set FLAG_ACTIVITY_NEW_TASK, so the application context can start it.
     */
    void launchRedirect(String slotId, Intent intent) {
        context.startActivity(intent);
    }
}
