/*
 * Drives CustomLayoutAd through ExampleHarness, which runs the example activity against
 * AdServerStub using the sample ad at stubs/sample/ad.json, optionally edited by literal text
 * swaps. The harness shows an ad and lets time pass for a given number of milliseconds, taps at
 * screen points and records FiveAdState changes and listener calls as strings such as "onLoad
 * state=LOADED". Tests then read what reached the stub: beacons under /bc decoded by their tp
 * parameter, tracker hits under /t.gif and error reports under /error, plus AdPlayerSdk
 * measurement sessions and the activities Robolectric saw started. Each harness is kept in a list
 * and closed after the test.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvovia.ad.stub.AdServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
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
import java.util.Collections;
import java.util.List;

/**
 * The custom-layout ad through the example's path (showing, click-through, beacons and measurement, sound setting,
 * media errors), then the presenter rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLayoutAdTest {
    private final List<ExampleHarness> harnesses = new ArrayList<>();

    @After
    public void stop() {
        for (ExampleHarness h : harnesses) {
            h.close();
        }
    }

    /**
     * replacements are pairs, each text to find followed by its replacement, applied in order to
     * the sample JSON.
     */
    private ExampleHarness start(String... replacements) throws Exception {
        final File sample = new File("stubs/sample");
        String json = new String(Files.readAllBytes(new File(sample, "ad.json").toPath()), StandardCharsets.UTF_8);
        for (int i = 0; i < replacements.length; i += 2) {
            // Fails when the text to find isn't in the sample, so an edit can't silently leave the
            // sample ad unchanged.
            assertTrue(replacements[i], json.contains(replacements[i]));
            json = json.replace(replacements[i], replacements[i + 1]);
        }
        final ExampleHarness h = new ExampleHarness(sample, json);
        harnesses.add(h);
        return h;
    }

    /** The beacon kinds the stand-in received, in order. */
    private static List<BeaconType> beacons(ExampleHarness h) {
        final List<BeaconType> types = new ArrayList<>();
        for (AdServerStub.Request r : h.server.requests("/bc")) {
            // tp holds the beacon type's code, turned back into a BeaconType.
            types.add(BeaconType.fromValue(Integer.parseInt(param(r.path, "tp"))));
        }
        return types;
    }

    private static String param(String url, String key) {
        // Returns null when the URL lacks the parameter, which the pp checks rely on.
        return Uri.parse(url).getQueryParameter(key);
    }

    private static List<String> paths(ExampleHarness h, String prefix) {
        final List<String> paths = new ArrayList<>();
        for (AdServerStub.Request r : h.server.requests(prefix)) {
            paths.add(r.path);
        }
        return paths;
    }

    /**
     * Walks the view tree depth first and matches a TextView whose whole text equals the given
     * text.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().equals(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Intent nextActivity() {
        // Takes the next activity start Robolectric recorded, or null when there is none.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void showsThePlayerAndItsElementsThenCloses() throws Exception {
        final ExampleHarness h = start();
        final CustomLayoutAd ad = h.show(3000);
        // The states go NOT_LOADED, LOADED, SHOWING, and each listener call is recorded with the
        // state at that moment.
        assertEquals(Arrays.asList(FiveAdState.NOT_LOADED, FiveAdState.LOADED, FiveAdState.SHOWING), h.states);
        assertEquals(Arrays.asList("onLoad state=LOADED", "onAdStart state=SHOWING"), h.calls);
        assertTrue(ad.videoView.isPlaying());
        assertTrue(showsText(h.activity.adView, "Sample ad"));
        assertFalse(showsText(h.activity.adView, "Thanks for watching"));
        // Width 640 gives height 360, and height 360 gives width 640.
        assertEquals(360, ad.getHeightForWidth(640));
        assertEquals(640, ad.getWidthForHeight(360));
        assertEquals(h.server.baseUrl() + "/tag.html", ad.getAdTag());
        assertEquals("A sample custom-layout video ad", ad.getAdDescription());

        // Playing the full video length reaches view-through and swaps the ad text for the end
        // text.
        h.play(ExampleHarness.VIDEO_MS);
        assertTrue(h.heard("onViewThrough"));
        assertFalse(showsText(h.activity.adView, "Sample ad"));
        assertTrue(showsText(h.activity.adView, "Thanks for watching"));

        // A tap at (300, 20) is expected to close the ad and detach its view.
        h.tap(300, 20);
        assertEquals(FiveAdState.CLOSED, ad.getState());
        assertTrue(h.heard("onClose"));
        assertNull(h.activity.adView.getParent());
        // Waits for eight beacons; the last is CLOSE.
        h.await("/bc?", 8);
        assertEquals(BeaconType.CLOSE, beacons(h).get(beacons(h).size() - 1));
    }

    @Test
    public void tapOnRedirectOpensTheBeaconUrlInTheBrowser() throws Exception {
        final ExampleHarness h = start();
        h.show(1000);
        // A tap at (160, 90) counts as a click.
        h.tap(160, 90);
        assertTrue(ExampleHarness.until(() -> h.heard("onClick")));
        // The browser opens the /bc beacon URL, whose to parameter holds the landing page and
        // which carries the REDIRECT type, normal play mode and pp=sample.
        final Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        final String url = browser.getDataString();
        assertTrue(url, url.startsWith(h.server.baseUrl() + "/bc?"));
        assertEquals(h.server.baseUrl() + "/landing.html", param(url, "to"));
        assertEquals(String.valueOf(BeaconType.REDIRECT.code), param(url, "tp"));
        assertEquals(String.valueOf(PlayMode.NORMAL.code), param(url, "sm"));
        assertEquals("sample", param(url, "pp"));
        // The click tracker is hit once per click.
        assertEquals(1, h.await("/t.gif?e=click", 1).size());

        // pp goes once; the click tracker goes on every click
        h.tap(160, 90);
        assertTrue(ExampleHarness.until(() -> Collections.frequency(h.calls, "onClick state=SHOWING") == 2));
        assertNull(param(nextActivity().getDataString(), "pp"));
        assertEquals(2, h.await("/t.gif?e=click", 2).size());
    }

    @Test
    public void beaconsTrackersAndMeasurementOfAFullPlay() throws Exception {
        final ExampleHarness h = start();
        // Plays a second past the video's length and waits for seven beacons and five tracker hits
        // before settling.
        h.show(ExampleHarness.VIDEO_MS + 1000);
        h.await("/bc?", 7);
        h.await("/t.gif", 5);
        h.settle();
        // Beacon order for a full play: LOAD, IMPRESSION, VIMP, three PLAY_TIME, then
        // VIEW_THROUGH.
        assertEquals(Arrays.asList(BeaconType.LOAD, BeaconType.IMPRESSION, BeaconType.VIMP, BeaconType.PLAY_TIME,
                BeaconType.PLAY_TIME, BeaconType.PLAY_TIME, BeaconType.VIEW_THROUGH), beacons(h));
        // the impression time is set at the first start and sent with every later beacon
        final List<AdServerStub.Request> bc = h.server.requests("/bc");
        // The LOAD beacon goes before the first start, so its its value is 0; the impression sets
        // a positive its that every later beacon repeats.
        assertEquals("0", param(bc.get(0).path, "its"));
        final String its = param(bc.get(1).path, "its");
        assertTrue(Long.parseLong(its) > 0);
        for (AdServerStub.Request r : bc.subList(1, bc.size())) {
            assertEquals(its, param(r.path, "its"));
        }
        assertEquals(Arrays.asList("/t.gif?e=loaded", "/t.gif?e=imp", "/t.gif?e=vt25", "/t.gif?e=vt50",
                "/t.gif?e=vt100"), paths(h, "/t.gif"));

        // The first measurement session records the video URL, the slot id and the playback events
        // from start to complete, in order.
        final AdPlayerSdk.Session session = AdPlayerSdk.sessions.get(0);
        assertEquals(h.server.baseUrl() + "/video.mp4", session.request.url);
        assertEquals("sample-slot", session.ids.get("slot"));
        final List<AdPlayerSdk.AdEventType> events = new ArrayList<>();
        for (AdPlayerSdk.EventParams e : session.events) {
            events.add(e.type);
        }
        assertEquals(Arrays.asList(AdPlayerSdk.AdEventType.AD_EVT_START, AdPlayerSdk.AdEventType.AD_EVT_FIRST_QUARTILE,
                AdPlayerSdk.AdEventType.AD_EVT_MID_POINT, AdPlayerSdk.AdEventType.AD_EVT_THIRD_QUARTILE,
                AdPlayerSdk.AdEventType.AD_EVT_COMPLETE), events);
    }

    @Test
    public void soundOffIsSavedAppliedAndUsedByTheNextAd() throws Exception {
        final ExampleHarness h = start();
        final CustomLayoutAd ad = h.show(1000);
        assertTrue(ad.isSoundEnabled());
        // A tap at (20, 160) turns sound off on the ad and its video view, saves the preference
        // and sends volume 0.0 to the session.
        h.tap(20, 160);
        assertFalse(ad.isSoundEnabled());
        assertFalse(ad.videoView.isSoundEnabled());
        assertEquals(AdData.BeaconSetting.DISABLED, AdSdk.getInstance().adParams.adSelector.getUserPreference().sound);
        assertEquals(Arrays.asList(0.0), AdPlayerSdk.sessions.get(0).volumes);
        h.play(2000);
        // The third beacon, VIMP, carries s=0 for the muted sound.
        final List<AdServerStub.Request> vimp = h.await("/bc?", 3);
        assertEquals("0", param(vimp.get(2).path, "s"));

        // A second ad is placed beside the first on the same parent and built with the same
        // AdParams.
        final AdContainerView nextView = new AdContainerView(h.activity);
        ((ViewGroup) h.activity.adView.getParent()).addView(nextView);
        final CustomLayoutAd next = new CustomLayoutAd(h.activity, ExampleActivity.SLOT_ID, nextView,
                AdSdk.getInstance().adParams);
        next.show();
        // Right after show() it is still LOADED yet already muted by the saved preference.
        assertEquals(FiveAdState.LOADED, next.getState());
        assertFalse(next.isSoundEnabled());
        assertFalse(next.videoView.isSoundEnabled());
    }

    @Test
    public void mediaErrorsAreRetriedThenCloseTheAd() throws Exception {
        final ExampleHarness h = start();
        final CustomLayoutAd ad = h.show(1000);
        // what=-38, extra=0 reopens the player three times; the fourth reaches the presenter
        for (int i = 0; i < 3; i++) {
            shadowOf(ad.videoView.mediaPlayer).invokeErrorListener(-38, 0);
        }
        assertEquals(FiveAdState.SHOWING, ad.getState());
        shadowOf(ad.videoView.mediaPlayer).invokeErrorListener(-38, 0);
        assertEquals(FiveAdState.CLOSED, ad.getState());
        assertTrue(h.heard("onError " + FiveAdListener.ErrorCode.INTERNAL_ERROR));
        assertTrue(h.heard("onClose"));
        // The error report is a POST to /error with ec holding the error code's number.
        final List<AdServerStub.Request> errors = h.await("/error", 1);
        assertEquals("POST", errors.get(0).method);
        assertEquals(String.valueOf(FiveAdListener.ErrorCode.INTERNAL_ERROR.toInt()), param(errors.get(0).path, "ec"));

        // a video that cannot be opened closes its ad too
        final ExampleHarness unreadable = start();
        // Robolectric's media player throws this exception when the sample video URL is set as its
        // source, so this ad closes with INTERNAL_ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(unreadable.server.baseUrl() + "/video.mp4"),
                new IOException("unreadable"));
        assertEquals(FiveAdState.CLOSED, unreadable.show(500).getState());
        assertTrue(unreadable.heard("onError " + FiveAdListener.ErrorCode.INTERNAL_ERROR));
    }

    @Test
    public void aFailedLoadRoundBlocksShowsOnlyUntilARoundSucceeds() throws Exception {
        final ExampleHarness h = start();
        final AdParams params = AdSdk.getInstance().adParams;
        // The next load round, started by flush, gets 500 and sets errorRef to INTERNAL_ERROR.
        h.server.setAdResponse(500, "");
        params.adController.flush();
        assertTrue(ExampleHarness.until(() -> params.errorRef.get() == FiveAdListener.ErrorCode.INTERNAL_ERROR));
        // Once the stub answers 200 again, the next round clears errorRef and the ad shows
        // normally.
        h.server.setAdResponse(200, null);
        params.adController.flush();
        assertTrue(ExampleHarness.until(() -> params.errorRef.get() == null));
        h.show(500);
        assertEquals(Arrays.asList("onLoad state=LOADED", "onAdStart state=SHOWING"), h.calls);
    }

    @Test
    public void contentDeliveryRecoversWithBackOffThenFailsWithNetworkError() throws Exception {
        final ExampleHarness h = start();
        final CustomLayoutAd ad = h.show(1000);
        // SizedAd's constructor never makes a content-delivery ad; the test marks this one
        final Field contentDelivery = SizedAd.class.getDeclaredField("isContentDelivery");
        contentDelivery.setAccessible(true);
        contentDelivery.setBoolean(ad.currentAd, true);
        // Five IO errors in a row: each time the player stays stopped until 100 ms before the wait
        // of 1000 << (tryCount + 1) ends, that is 2000, 4000, 8000, 16000 then 32000 ms, and plays
        // again within the next 500 ms.
        for (int tryCount = 0; tryCount < 5; tryCount++) {
            shadowOf(ad.videoView.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            assertTrue(h.heard("onAdStall"));
            final long delay = 1000L << (tryCount + 1);
            ExampleHarness.idle(delay - 100);
            assertFalse(ad.videoView.isPlaying());
            h.play(500);
            assertTrue("recovered after " + delay + " ms", ad.videoView.isPlaying());
        }
        // A sixth error gives up: the ad ends in ERROR with NETWORK_ERROR.
        shadowOf(ad.videoView.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(FiveAdState.ERROR, ad.getState());
        assertTrue(h.heard("onError " + FiveAdListener.ErrorCode.NETWORK_ERROR));
        h.await("/bc?", 4);
        // Across all five stalls, one STALLED beacon and one onAdStall call are expected.
        assertEquals(1, Collections.frequency(beacons(h), BeaconType.STALLED));
        assertEquals(1, Collections.frequency(h.calls, "onAdStall state=SHOWING"));
    }

    @Test
    public void stateMachineRejectsASecondShowAndASecondClose() throws Exception {
        final ExampleHarness h = start();
        final CustomLayoutAd ad = h.show(500);
        // Showing again while SHOWING moves the ad to ERROR with INVALID_STATE and sends an error
        // report.
        ad.show();
        assertEquals(FiveAdState.ERROR, ad.getState());
        assertTrue(h.heard("onError " + FiveAdListener.ErrorCode.INVALID_STATE));
        assertEquals(String.valueOf(FiveAdListener.ErrorCode.INVALID_STATE.toInt()),
                param(h.await("/error", 1).get(0).path, "ec"));
        // Close from ERROR reaches CLOSED; a second close is invalid, ends in ERROR again and
        // sends a second report.
        ad.controller.onClose(0);
        assertEquals(FiveAdState.CLOSED, ad.getState());
        ad.controller.onClose(0);
        assertEquals(FiveAdState.ERROR, ad.getState());
        assertEquals(2, h.await("/error", 2).size());
    }

    @Test
    public void ppAtMsGoesOnceWithAPlayTimeBeacon() throws Exception {
        // Switches the sample's pp trigger from CLICK to AT_MS at 1000 ms.
        final ExampleHarness h = start("\"type\": \"CLICK\", \"value\"", "\"type\": \"AT_MS\", \"timeMs\": 1000, \"value\"");
        final CustomLayoutAd ad = h.show(ExampleHarness.VIDEO_MS + 1000);
        ad.controller.onClick(0);
        ExampleHarness.until(() -> h.heard("onClick"));
        h.await("/bc?", 8);
        // Collects tp and pp of each beacon carrying pp; only one PLAY_TIME beacon is expected to,
        // and the later click's browser URL carries none.
        final List<String> pp = new ArrayList<>();
        for (AdServerStub.Request r : h.server.requests("/bc")) {
            if (param(r.path, "pp") != null) {
                pp.add(param(r.path, "tp") + " " + param(r.path, "pp"));
            }
        }
        assertEquals(Arrays.asList(BeaconType.PLAY_TIME.code + " sample"), pp);
        assertNull(param(nextActivity().getDataString(), "pp"));
    }

    @Test
    public void trackerUrlsGoOncePerKindAndUrlAcrossReplays() throws Exception {
        // Adds a REWIND tracker aimed at the vt25 URL before the CLOSE tracker and gives creative
        // 1 the REPLAY_WITH_BEACON replay mode.
        final ExampleHarness h = start("{\"kind\": \"CLOSE\"",
                "{\"kind\": \"REWIND\", \"url\": \"$SERVER/t.gif?e=vt25\"}, {\"kind\": \"CLOSE\"",
                "\"id\": 1,", "\"id\": 1, \"replaySetting\": {\"mode\": \"REPLAY_WITH_BEACON\"},");
        // Two video lengths plus 500 ms yields two replays.
        h.show(2 * ExampleHarness.VIDEO_MS + 500);
        assertEquals(2, Collections.frequency(h.calls, "onReplay state=SHOWING"));
        h.settle();
        // vt25 goes once as VT_25 and once per replay as REWIND, the other trackers once
        assertEquals(Arrays.asList("/t.gif?e=loaded", "/t.gif?e=imp", "/t.gif?e=vt25", "/t.gif?e=vt50",
                "/t.gif?e=vt100", "/t.gif?e=vt25", "/t.gif?e=vt25"), paths(h, "/t.gif"));
        // Each replay sends a REPLAY beacon, while VIEW_THROUGH goes once.
        assertEquals(2, Collections.frequency(beacons(h), BeaconType.REPLAY));
        assertEquals(1, Collections.frequency(beacons(h), BeaconType.VIEW_THROUGH));
    }

    @Test
    public void redirectTypes() throws Exception {
        // Appended to the redirect type, this closes its string and adds an appUrl member whose
        // value ends at the sample's own closing quote.
        final String appUrl = "\", \"appUrl\": \"intent://open#Intent;scheme=sampleapp;package=com.example.other;end";
        // redirect type, whether the browser opens the beacon URL, whether the REDIRECT beacon is sent
        final Object[][] cases = {
                {"REDIRECT_IN_WEBVIEW", false, false},
                {"BEACON", false, true},
                {"REDIRECT_TO_APP", true, false},
                {"REDIRECT_TO_APP" + appUrl, false, true}};
        for (Object[] c : cases) {
            // Each case swaps the sample's REDIRECT_IN_BROWSER for its type, then clicks right
            // after showing.
            final ExampleHarness h = start("REDIRECT_IN_BROWSER", (String) c[0]);
            h.show(0).controller.onClick(0);
            assertTrue(ExampleHarness.until(() -> h.heard("onClick")));
            h.settle();
            assertEquals((String) c[0], c[2], beacons(h).contains(BeaconType.REDIRECT));
            final Intent started = nextActivity();
            if ((Boolean) c[1]) {
                assertTrue(started.getDataString().startsWith(h.server.baseUrl() + "/bc?"));
            } else if (c[0] == cases[3][0]) {
                // the app URL may only open activities that accept browsable links
                assertEquals("sampleapp", started.getScheme());
                assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));
                assertNull(started.getComponent());
            } else {
                // Types that open neither the beacon URL nor an app URL start no activity.
                assertNull(c[0] + " started " + started, started);
            }
        }
    }
}
