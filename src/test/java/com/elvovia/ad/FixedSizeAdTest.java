package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elvovia.ad.stub.AdServerStub;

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
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fixed-size slot ad: the sample ad, also offered to its slot as W320_H180 with corner
 * overlays, shown by FixedSizeAd in FrameLayouts from the SDK's start.
 */
@RunWith(RobolectricTestRunner.class)
public class FixedSizeAdTest {
    private static final String SLOT = ExampleActivity.SLOT_ID;
    private AdServerStub server;
    private Activity activity;
    private FrameLayout root;
    /**
     * One list serves every ad shown in a test, so a test showing two ads sees the calls of both
     * in the order they came.
     */
    private final List<String> calls = new ArrayList<>();

    /** Starts the SDK on the sample ad with this display region and replay mode. */
    private void start(String region, String replay) throws Exception {
        final File folder = new File("stubs/sample");
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "ad.json").toPath()),
                StandardCharsets.UTF_8));
        // Appending W320_H180 to the first slot rule's formats lets the W320_H180 selection below
        // find the sample ad.
        json.getJSONObject("mediaConfig").getJSONArray("slotRules").getJSONObject(0).getJSONArray("formats")
                .put("W320_H180");
        final JSONObject creative = json.getJSONArray("ads").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
        // The region strings use unquoted keys, which org.json's lenient parser accepts.
        creative.put("w320h180", new JSONObject().put("displayRegion", new JSONObject(region)));
        creative.put("replaySetting", new JSONObject().put("mode", replay));
        server = new AdServerStub(folder);
        // The served ad.json is replaced by the edited one, with every AdServerStub.SERVER
        // occurrence swapped for this server's base URL.
        server.setAdResponse(200, json.toString().replace(AdServerStub.SERVER, server.baseUrl()));
        // The shadow player can only prepare a URL it has media info for; the 12000 ms duration is
        // what the tests' VIDEO_MS + 500 plays past.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(ExampleHarness.VIDEO_MS, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        final FiveAdConfig config = new FiveAdConfig("sample-app");
        config.serverUrl = server.baseUrl();
        AdSdk.initialize(activity, config);
        // The loop pumps the looper and sleeps while waiting for an ad; after 10 s it ends without
        // failing, and later steps meet the missing ad.
        final long end = System.currentTimeMillis() + 10000;
        while (AdSdk.getInstance().adParams.adSelector.selectToShow(FiveAdFormat.W320_H180, SLOT).hasError()
                && System.currentTimeMillis() < end) {
            ExampleHarness.idle(0);
            ExampleHarness.sleep(20);
        }
    }

    /** The app shows the ad in a new w x h FrameLayout; the device gives it a surface. */
    private AdView show(int w, int h) {
        final FrameLayout container = new FrameLayout(activity);
        root.addView(container, new FrameLayout.LayoutParams(w, h));
        // Idling runs the looper's pending work with the container already in the layout, before
        // the ad is created in it.
        ExampleHarness.idle(0);
        final FixedSizeAd ad = new FixedSizeAd(activity, SLOT, container, FiveAdFormat.W320_H180);
        ad.setAdStateListener(new AdEventListener() {
            public void onLoad() { calls.add("onLoad"); }
            public void onError(FiveAdListener.ErrorCode errorCode) { calls.add("onError " + errorCode); }
            public void onClick() { calls.add("onClick"); }
            public void onClose() { calls.add("onClose"); }
            public void onViewThrough() { calls.add("onViewThrough"); }
            public void onReplay() { calls.add("onReplay"); }
            public void onAdStart() { calls.add("onAdStart"); }
            public void onAdPause() { }
            public void onAdResume() { }
            public void onAdStall() { calls.add("onAdStall"); }
        });
        ad.show();
        ExampleHarness.idle(0);
        ExampleHarness.surfaceReady(container);
        // The returned AdView is the one the ad's session currently holds, read through get().
        return ad.session.currentView.get();
    }

    private static void play(long ms) {
        // Device time advances in 100 ms steps, so ms rounds up to a whole step; 12500 gives 125
        // steps. Unlike the harness's play(), new TextureViews get no surface here.
        for (long t = 0; t < ms; t += 100) {
            ExampleHarness.idle(100);
        }
    }

    /** The beacons the stand-in has received, once count of them are there. */
    private List<BeaconType> beacons(int count) throws InterruptedException {
        final List<BeaconType> types = new ArrayList<>();
        final Pattern tp = Pattern.compile("[?&]tp=(\\d+)");
        // await() waits up to 5 s for count /bc requests; a request without tp adds null, so list
        // positions still match the requests.
        for (AdServerStub.Request r : server.await("/bc", count, 5000)) {
            final Matcher m = tp.matcher(r.path);
            types.add(m.find() ? BeaconType.fromValue(Integer.parseInt(m.group(1))) : null);
        }
        return types;
    }

    /** "left,top,width,height" of a view's layout params. */
    private static String box(View view) {
        // Layout params show where the ad placed a view, not where it was drawn; a 60-pixel corner
        // at the right of a 300-wide slot gives "240,0,60,60".
        final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        return p.leftMargin + "," + p.topMargin + "," + p.width + "," + p.height;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsPlaysClicksTogglesSoundAndCloses() throws Exception {
        start("{topLeftTiming:ALL_TIME,topLeftRatio:0.1,topRightTiming:BEFORE_VIEW_THROUGH,topRightRatio:0.1,"
                + "bottomRightTiming:ALL_TIME,bottomRightRatio:0.125}", "REPLAY_WITH_BEACON");
        final AdView view = show(320, 180);
        final ViewGroup container = (ViewGroup) view.getParent();
        // The ad view plus three corners: each corner's timing (ALL_TIME, BEFORE_VIEW_THROUGH,
        // ALL_TIME) shows it before view-through.
        assertEquals(4, container.getChildCount());

        play(ExampleHarness.VIDEO_MS + 500);
        // 12500 ms passes the 12000 ms end; with REPLAY_WITH_BEACON the expected list ends in
        // VIEW_THROUGH and then REPLAY.
        assertEquals(Arrays.asList(BeaconType.LOAD, BeaconType.IMPRESSION, BeaconType.VIMP, BeaconType.PLAY_TIME,
                BeaconType.PLAY_TIME, BeaconType.PLAY_TIME, BeaconType.VIEW_THROUGH, BeaconType.REPLAY), beacons(8));
        assertEquals(Arrays.asList("onLoad", "onAdStart", "onViewThrough", "onReplay"), calls);
        // the replay has put the corners back and plays the video again
        assertEquals(4, container.getChildCount());
        // The replayed video may sit in a new TextureView, which needs a surface before it can
        // play again.
        ExampleHarness.surfaceReady(container);
        play(1000);
        assertTrue(view.isPlaying());

        view.textureView.performClick();
        // The click starts the browser activity through the looper, so until() pumps it until an
        // intent is waiting.
        assertTrue(ExampleHarness.until(() ->
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        final Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server.baseUrl() + "/bc", browser.getDataString().replaceAll("\\?.*", ""));
        assertEquals("10", browser.getData().getQueryParameter("tp"));
        assertEquals(server.baseUrl() + "/landing.html", browser.getData().getQueryParameter("to"));

        ((ViewGroup) container.getChildAt(3)).getChildAt(0).performClick();
        // Children keep the order the ad added them in, so the first child of child 3 is the one
        // the test clicks to turn sound off.
        assertFalse(AdSdk.getInstance().isSoundEnabled());

        container.getChildAt(2).performClick();
        // beacons(9) waits for a ninth beacon; index 8 is the one sent after the eight already
        // checked.
        assertEquals(BeaconType.CLOSE, beacons(9).get(8));
        assertEquals("onClose", calls.get(calls.size() - 1));
        // After close the view holds no media player, and the container has been removed from
        // root.
        assertNull(view.getMediaPlayer());
        assertNull(container.getParent());
    }

    @Test
    public void cornersFollowTheDisplayRegionUntilViewThrough() throws Exception {
        start("{topLeftTiming:AFTER_VIEW_THROUGH,topLeftRatio:0.1,topRightTiming:ALL_TIME,topRightRatio:0.2,"
                + "bottomRightTiming:BEFORE_VIEW_THROUGH,bottomRightRatio:0.1}", "NONE");
        // the movie is 300x168 at y 41: the bottom-right corner sits on its corner, not the slot's
        final AdView view = show(300, 250);
        final ViewGroup container = (ViewGroup) view.getParent();
        // The AFTER_VIEW_THROUGH top-left corner is not shown yet, leaving the ad view and two
        // corners.
        assertEquals(3, container.getChildCount());
        // Top-right ratio 0.2 × 300 gives 60, placed at 300 - 60 = 240 from the left.
        assertEquals("240,0,60,60", box(container.getChildAt(1)));
        // Bottom-right ratio 0.1 × 300 gives 30; the movie's bottom is 41 + 168 = 209, so top is
        // 209 - 30 = 179 and left is 300 - 30 = 270.
        assertEquals("270,179,30,30", box(container.getChildAt(2)));

        play(ExampleHarness.VIDEO_MS + 500);
        assertTrue(calls.contains("onViewThrough"));
        // With replay NONE, the assertion expects every corner to be gone after view-through,
        // leaving only the ad view.
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void theMovieIsFittedAndCentredInTheSlot() throws Exception {
        start("{}", "NONE");
        // A 320x180 slot matches the 320x180 surface exactly, so the movie fills it with no
        // margins.
        assertEquals("0,0,320,180", box(show(320, 180)));
        final AdView letterbox = show(300, 250);
        // Fitting to width 300 gives height 300 × 180 / 320 = 168.75, truncated to 168; centring
        // gives (250 - 168) / 2 = 41 above and below.
        assertEquals("0,41,300,168", box(letterbox));
        assertEquals(41, ((FrameLayout.LayoutParams) letterbox.getLayoutParams()).bottomMargin);
        // the whole movie is shown: the texture fills the view
        assertEquals("0,0,300,168", box(letterbox.textureView));
        // Fitting to height 180 gives width 320, so (640 - 320) / 2 = 160 on each side.
        final FrameLayout.LayoutParams pillarbox = (FrameLayout.LayoutParams) show(640, 180).getLayoutParams();
        assertEquals(160, pillarbox.leftMargin);
        assertEquals(160, pillarbox.rightMargin);
    }

    @Test
    public void aContentDeliveryErrorRecoversAnyOtherCloses() throws Exception {
        start("{}", "NONE");
        final AdView delivered = show(320, 180);
        // isContentDelivery is private, so reflection is needed to set it.
        final Field contentDelivery = SizedAd.class.getDeclaredField("isContentDelivery");
        contentDelivery.setAccessible(true);
        // SizedAd's constructor always sets false, so the test marks this ad as content delivery
        contentDelivery.setBoolean(delivered.session.getSizedAd(), true);
        play(1000);
        // The shadow player calls the ad's error listener as if playback had failed with an IO
        // error.
        shadowOf(delivered.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The content-delivery ad reports only onAdStall for the error, with no onError or
        // onClose.
        assertEquals(Arrays.asList("onLoad", "onAdStart", "onAdStall"), calls);
        assertFalse(delivered.isPlaying());
        // RecoveryTask runs 2 s later and prepares the video again, which then plays on
        play(2500);
        assertTrue(delivered.isPlaying());
        // Four /bc requests are awaited, and a STALLED beacon must be among them.
        assertTrue(beacons(4).contains(BeaconType.STALLED));

        final AdView other = show(320, 180);
        play(1000);
        shadowOf(other.getMediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // The second ad is not marked as content delivery, so the same error gives onError
        // INTERNAL_ERROR and onClose, appended after the first ad's calls.
        assertEquals(Arrays.asList("onLoad", "onAdStart", "onAdStall", "onLoad", "onAdStart",
                "onError INTERNAL_ERROR", "onClose"), calls);
        assertEquals(FiveAdState.CLOSED, other.session.getState());
        assertEquals(FiveAdState.SHOWING, delivered.session.getState());
    }

    @Test
    public void aVideoThatCannotBeOpenedClosesTheAd() throws Exception {
        start("{}", "NONE");
        // The shadow player throws this IOException when video.mp4 is set as its data source, so
        // the ad closes with INTERNAL_ERROR before any onAdStart.
        ShadowMediaPlayer.addException(DataSource.toDataSource(server.baseUrl() + "/video.mp4"),
                new IOException("unreadable"));
        show(320, 180);
        play(500);
        assertEquals(Arrays.asList("onLoad", "onError INTERNAL_ERROR", "onClose"), calls);
    }
}
