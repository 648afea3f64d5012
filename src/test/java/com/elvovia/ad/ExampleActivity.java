package com.elvovia.ad;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The example's host app. It starts the SDK against the ad server named in its intent, puts an
 * AdContainerView in its layout and, once the app asks for it, shows a custom-layout ad there.
 */
public class ExampleActivity extends Activity {
    static final String EXTRA_SERVER_URL = "serverUrl";
    static final String SLOT_ID = "sample-slot";

    AdContainerView adView;
    private FrameLayout root;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FiveAdConfig config = new FiveAdConfig("sample-app");
        config.serverUrl = getIntent().getStringExtra(EXTRA_SERVER_URL);
        config.webViewScriptUrl = config.serverUrl + "/webview.js";
        AdSdk.initialize(this, config);

        root = new FrameLayout(this);
        adView = new AdContainerView(this);
        root.addView(adView);
        setContentView(root);
    }

    CustomLayoutAd createAd(AdEventListener listener) {
        final CustomLayoutAd ad = new CustomLayoutAd(this, SLOT_ID, adView, AdSdk.getInstance().adParams);
        ad.setAdStateListener(listener);
        return ad;
    }

    /** Shows the ad in the slot and fits the ad view into the screen. */
    void showAd(CustomLayoutAd ad) {
        ad.show();
        ad.layoutAdView(root.getWidth(), root.getHeight());
    }
}
