package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.elvovia.ad.stub.AdServerStub;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The fixed-size slot ad (J11): the sample ad, also offered to a W320_H180 slot, shown by
 * FixedSizeAd in a FrameLayout from the SDK's start.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedSizeAdTest {
    private AdServerStub server;
    private FrameLayout container;
    private FixedSizeAd ad;
    private final List<String> calls = new ArrayList<>();

    /** Starts the SDK on the sample ad with this display region and shows it in a w x h slot. */
    private void show(String region, String replay, int w, int h) throws Exception {
        final File folder = ExampleHarness.folder();
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "ad.json").toPath()),
                StandardCharsets.UTF_8));
        json.getJSONObject("mediaConfig").getJSONArray("slotRules").getJSONObject(0).getJSONArray("formats")
                .put("W320_H180");
        final JSONObject creative = json.getJSONArray("ads").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
        creative.put("w320h180", new JSONObject().put("displayRegion", new JSONObject(region)));
        creative.put("replaySetting", new JSONObject().put("mode", replay));
        json.getJSONArray("ads").getJSONObject(0).getJSONObject("tracking").getJSONObject("asset").put("impressionType", "OnLoad");
        server = new AdServerStub(folder);
        server.setAdResponse(200, json.toString().replace(AdServerStub.SERVER, server.baseUrl()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(ExampleHarness.VIDEO_MS, 0));

        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FiveAdConfig config = new FiveAdConfig("sample-app");
        config.serverUrl = server.baseUrl();
        AdSdk.initialize(activity, config);
        final long end = System.currentTimeMillis() + 10000;
        while (AdSdk.getInstance().adParams.adSelector.selectToShow(FiveAdFormat.W320_H180, ExampleActivity.SLOT_ID)
                .hasError() && System.currentTimeMillis() < end) {
            ExampleHarness.idle(0);
            ExampleHarness.sleep(20);
        }
        container = new FrameLayout(activity);
        activity.setContentView(container, new FrameLayout.LayoutParams(w, h));
        ExampleHarness.idle(0);
        ad = new FixedSizeAd(activity, ExampleActivity.SLOT_ID, container, FiveAdFormat.W320_H180);
        ad.setAdStateListener(new AdEventListener() {
            public void onLoad() { calls.add("onLoad"); }
            public void onError(FiveAdListener.ErrorCode errorCode) { calls.add("onError " + errorCode); }
            public void onClick() { calls.add("onClick"); }
            public void onClose() { calls.add("onClose"); }
            public void onViewThrough() { calls.add("onViewThrough"); }
            public void onReplay() { calls.add("onReplay"); }
            public void onAdStart() { calls.add("onAdStart"); }
            public void onAdPause() { calls.add("onAdPause"); }
            public void onAdResume() { calls.add("onAdResume"); }
            public void onAdStall() { calls.add("onAdStall"); }
        });
        ad.show();
        ExampleHarness.idle(0);
        ExampleHarness.surfaceReady(container);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static final String CORNERS = "{'topLeftTiming':'ALL_TIME','topLeftRatio':0.1,"
            + "'topRightTiming':'BEFORE_VIEW_THROUGH','topRightRatio':0.1,"
            + "'bottomRightTiming':'ALL_TIME','bottomRightRatio':0.125}";

    @Test
    public void showsPlaysAndReportsTheAd() throws Exception {
        show(CORNERS, "NONE", 320, 180);
        for (int t = 0; t < ExampleHarness.VIDEO_MS + 1000; t += 100) {
            ExampleHarness.idle(100);
        }
        server.await("/bc", 3, 5000);
        Thread.sleep(1000);
        System.out.println(calls + " player=" + ad.session.player + " sessions=" + AdPlayerSdk.sessions.size());
        System.out.println(ad.session.getState());
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            System.out.println(v + " " + v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight());
        }
        for (AdServerStub.Request r : server.requests()) {
            System.out.println(r);
        }
    }
}
