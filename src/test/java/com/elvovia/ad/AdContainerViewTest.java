/*
 * Robolectric tests that load the sample ad JSON, replace its creative with a custom layout, run
 * it through ExampleHarness and check the laid-out children, their timed display conditions, taps
 * on layout events and the hit test. The 160x90 layout fills a 320x180 view, so each layout unit
 * becomes 2 px. Every test first calls show, which builds a fresh harness, and tearDown closes it.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** Layout elements over the video and taps on them, from the example's path. */
@RunWith(RobolectricTestRunner.class)
public class AdContainerViewTest {
    /**
     * A condition fragment whose sound and play checks always pass; text and display append it
     * after their own displayCondition.
     */
    static final String ALWAYS = "\"soundCondition\":\"ALWAYS\",\"playCondition\":\"ALWAYS\"";
    /**
     * Set by show, which every test calls first; tearDown closes it.
     */
    private ExampleHarness h;

    @After
    public void tearDown() {
        h.close();
    }

    /** The sample ad with a 160x90 custom layout (the 320x180 ad view scales it by 2), shown for ms. */
    private AdContainerView show(String events, String resources, long ms) throws Exception {
        // Reads the stub response from disk and edits its first ad before the harness gets it: one
        // non-shared resource and a custom layout whose first resource is a full-size MOVIE at
        // zIndex 0.
        final JSONObject r = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/sample/ad.json").toPath()), StandardCharsets.UTF_8));
        final JSONObject ad = r.getJSONArray("ads").getJSONObject(0);
        // The IMAGE element's url must be one of the ad's non-shared resources, so t.gif is listed
        // here.
        ad.put("nonSharedResources", new JSONArray("[{\"url\":\"$SERVER/t.gif\"}]"));
        // events and resources are spliced in as raw JSON: events is a comma-separated list, and
        // resources must begin with a comma because it follows the MOVIE entry.
        ad.getJSONArray("creatives").getJSONObject(0).put("customLayout",
                new JSONObject("{\"width\":160,\"height\":90,\"events\":[" + events + "],\"resources\":[{\"x\":0,"
                        + "\"y\":0,\"width\":160,\"height\":90,\"zIndex\":0,\"content\":{\"type\":\"MOVIE\"}}"
                        + resources + "]}"));
        h = new ExampleHarness(new File("stubs/sample"), r.toString());
        h.show(ms);
        return h.activity.adView;
    }

    /**
     * Box fields in layout units; the view doubles each, so box(30, 85, 130, 5, 1) lays out at
     * 60,170 with size 260x10.
     */
    static String box(int x, int y, int w, int h, int z) {
        return "\"x\":" + x + ",\"y\":" + y + ",\"width\":" + w + ",\"height\":" + h + ",\"zIndex\":" + z;
    }

    /**
     * A TEXT element that shows only while display holds, with sound and play set to ALWAYS.
     */
    static String text(String box, String display, String text) {
        return ",{" + box + ",\"condition\":{\"displayCondition\":" + display + "," + ALWAYS + "},\"content\":{"
                + "\"type\":\"TEXT\",\"text\":{\"text\":\"" + text + "\",\"gravity\":\"CENTER\",\"textColor\":\"#FFFFFF\"}}}";
    }

    /** The children of the ad view as "Class left,top widthxheight", texts with their text. */
    static String children(FrameLayout view) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            final View v = view.getChildAt(i);
            // Position is read from the FrameLayout params' margins, so every child must carry
            // FrameLayout.LayoutParams or this cast fails.
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            sb.append(v.getClass().getSimpleName()).append(' ').append(lp.leftMargin).append(',')
                    .append(lp.topMargin).append(' ').append(lp.width).append('x').append(lp.height)
                    .append(v instanceof TextView ? " " + ((TextView) v).getText() : "").append("; ");
        }
        return sb.toString();
    }

    /**
     * Text of the first CountdownView's second child, or null when no countdown is attached.
     */
    private static String countdown(AdContainerView view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof CountdownView) {
                return ((TextView) ((CountdownView) view.getChildAt(i)).getChildAt(1)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void elementsAreLaidOutScaledInZOrderAndFollowTheirConditions() throws Exception {
        // Six elements over the movie with zIndex 1 to 6: progress bar, image, countdown, two
        // timed texts and HTML. Children are ordered by zIndex, and a text is attached only while
        // its condition holds.
        final AdContainerView view = show("", ",{" + box(30, 85, 130, 5, 1)
                        + ",\"content\":{\"type\":\"PROGRESS_BAR\",\"progressBar\":{\"textColor\":\"#00FF00\"}}}"
                        + ",{" + box(4, 4, 20, 20, 3) + ",\"content\":{\"type\":\"IMAGE\",\"image\":{\"url\":\"$SERVER/t.gif\"}}}"
                        + ",{" + box(4, 70, 16, 16, 4) + ",\"content\":{\"type\":\"COUNT_CIRCLE\",\"countdown\":{\"textColor\":\"#FFFFFF\"}}}"
                        + text(box(50, 40, 40, 10, 2), "{\"type\":\"START_END\",\"startMs\":1000,\"endMs\":3000}", "win")
                        + text(box(40, 30, 80, 30, 5), "{\"type\":\"AFTER_VIEW_THROUGH\"}", "done")
                        + ",{" + box(100, 4, 56, 30, 6) + ",\"content\":{\"type\":\"HTML\",\"html\":{\"html\":\"<p>hi</p>\"}}}",
                500);
        // Expected boxes are the layout boxes doubled: the image at 4,4 20x20 becomes 8,8 40x40,
        // and the HTML at 100,4 56x30 becomes 200,8 112x60.
        final String movie = "MediaAdView 0,0 320x180; ", bar = "ProgressBarView 60,170 260x10; ",
                image = "ImageView 8,8 40x40; ", count = "CountdownView 8,140 32x32; ", html = "WebView 200,8 112x60; ";
        // At 500 ms neither text is attached: win opens at 1000 ms, and done needs view-through.
        assertEquals(movie + bar + image + count + html, children(view));
        assertEquals("11", countdown(view));
        // Index 2 is the image, because the movie and the bar come first and both texts are
        // detached.
        final ImageView imageView = (ImageView) view.getChildAt(2);
        assertTrue(shadowOf(((BitmapDrawable) imageView.getDrawable()).getBitmap()).getCreatedFromPath().endsWith(".gif"));
        // At 1500 ms the START_END window [1000, 3000) is open, so win (zIndex 2) sits between the
        // bar (1) and the image (3).
        h.play(1000);
        assertEquals(movie + bar + "TextView 100,80 80x20 win; " + image + count + html, children(view));
        // At 3500 ms the window has closed, and win is detached again.
        h.play(2000);
        assertEquals(movie + bar + image + count + html, children(view));
        // Total play is 500 + 1000 + 2000 + VIDEO_MS - 3000 = VIDEO_MS + 500 ms, past the end, so
        // view-through fires.
        h.play(ExampleHarness.VIDEO_MS - 3000);
        assertTrue(h.calls.toString(), h.calls.toString().contains("onViewThrough"));
        // done (zIndex 5) now sits between the countdown (4) and the HTML (6).
        assertEquals(movie + bar + image + count + "TextView 80,60 160x60 done; " + html, children(view));
        assertEquals("0", countdown(view));
        // the HTML creative is loaded, and its close() closes the ad
        final WebView webView = (WebView) view.getChildAt(5);
        assertEquals("<p>hi</p>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        ((AdInteractionTracker.Bridge) shadowOf(webView).getJavascriptInterface("adInteraction")).close();
        ExampleHarness.idle(0);
        assertEquals(FiveAdState.CLOSED, h.ad.getState());
    }

    @Test
    public void tapsOnEventsReachTheirPresenterCalls() throws Exception {
        // Four events in layout units: OPEN_URL at 0,0 40x40, CLOSE at 60,0 40x20, TOGGLE_SOUND at
        // 120,0 40x40 and PAUSE_RESUME at 120,50 40x40; their pixel boxes are doubled.
        final AdContainerView view = show("{\"type\":\"OPEN_URL\"," + box(0, 0, 40, 40, 1) + ",\"url\":\"$SERVER/open.html\"},"
                + "{\"type\":\"CLOSE\"," + box(60, 0, 40, 20, 1) + "},{\"type\":\"TOGGLE_SOUND\"," + box(120, 0, 40, 40, 1)
                + "},{\"type\":\"PAUSE_RESUME\"," + box(120, 50, 40, 40, 1) + "}", "", 1000);
        final boolean sound = h.ad.isSoundEnabled();
        // 260,20 lies in TOGGLE_SOUND's box of 240..320 by 0..80 px.
        h.tap(260, 20);
        assertEquals(!sound, h.ad.isSoundEnabled());
        assertEquals(!sound, view.movieView.isSoundEnabled());
        // 260,140 lies in PAUSE_RESUME's box of 240..320 by 100..180 px.
        h.tap(260, 140);
        assertTrue(view.movieView.isPaused());
        // 319,179 is inside the same box near its corner, so this second tap resumes playback.
        h.tap(319, 179);
        assertTrue(view.movieView.isPlaying());
        assertTrue(h.calls.toString(), h.calls.contains("onAdPause state=SHOWING") && h.calls.contains("onAdResume state=SHOWING"));

        // 80,80 is the corner of OPEN_URL's 0..80 px box, and edges count as inside; the intent's
        // URL is the test server's open.html.
        h.tap(80, 80);
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(h.server.baseUrl() + "/open.html", intent.getDataString());
        String beacons = "";
        // Beacons arrive asynchronously, so /bc requests are polled up to 50 times, 100 ms apart,
        // until one carries the OPEN_URL type code.
        for (int i = 0; i < 50 && !beacons.matches("(?s).*[?&]tp=" + BeaconType.OPEN_URL.code + "\\b.*"); i++) {
            ExampleHarness.sleep(100);
            beacons = h.server.requests("/bc").toString();
        }
        // The beacon's to parameter holds the opened URL, form-encoded.
        assertTrue(beacons, beacons.contains("to=" + java.net.URLEncoder.encode(intent.getDataString(), "UTF-8")));

        // 120,40 lies on the bottom edge of CLOSE's box of 120..200 by 0..40 px.
        h.tap(120, 40);
        assertEquals(FiveAdState.CLOSED, h.ad.getState());
        assertTrue(h.calls.toString(), h.calls.toString().contains("onClose"));
    }

    @Test
    public void aPauseTapBeforeTheVideoPlaysKeepsItStopped() throws Exception {
        // One PAUSE_RESUME event covers the whole layout, and nothing is played before the first
        // tap.
        final AdContainerView view = show("{\"type\":\"PAUSE_RESUME\"," + box(0, 0, 160, 90, 1) + "}", "", 0);
        // Pauses before playback: the following second of play must not start the movie, and a
        // second tap resumes it.
        h.tap(160, 90);
        h.play(1000);
        assertFalse(view.movieView.isPlaying());
        h.tap(160, 90);
        h.play(500);
        assertTrue(view.movieView.isPlaying());
    }

    /**
     * A 20x20 CLOSE event built without JSON; with a null condition it matches at any position, as
     * the first hit tests show.
     */
    static AdData.AdCreative.AdEvent event(int x, int y, int z, String condition) throws Exception {
        final AdData.AdCreative.AdEvent e = new AdData.AdCreative.AdEvent();
        e.type = AdEventType.CLOSE;
        e.x = x;
        e.y = y;
        e.width = 20;
        e.height = 20;
        e.zIndex = z;
        if (condition != null) {
            e.condition = TaskQueue.read(AdData.AdCreative.ElementCondition.class, new JSONObject(condition));
        }
        return e;
    }

    /**
     * Hit test at 40,40 px, the centre of a 20-unit event placed at 10,10 (20..60 px).
     */
    static AdData.AdCreative.AdEvent hit(AdContainerView view, int position, AdData.AdCreative.AdEvent... events) {
        return view.findElementAt(position, Arrays.asList(events), 40, 40);
    }

    /**
     * Condition JSON with one display type; window holds extra fields starting with a comma, or is
     * empty.
     */
    static String display(String type, String window) {
        return "{\"displayCondition\":{\"type\":\"" + type + "\"" + window + "}," + ALWAYS + "}";
    }

    static String sound(String sound, String play) {
        return "{\"soundCondition\":\"" + sound + "\",\"playCondition\":\"" + play + "\"}";
    }

    @Test
    public void hitTestAndConditionRules() throws Exception {
        // This event only gives show a layout to build; the hit tests below use events from
        // event().
        final AdContainerView view = show("{\"type\":\"CLOSE\"," + box(0, 0, 20, 20, 0) + "}", "", 500);
        // inclusive edges, scaled by 2: a 20-unit event at 10 covers 20..60 px
        final AdData.AdCreative.AdEvent e = event(10, 10, 0, null);
        final List<AdData.AdCreative.AdEvent> one = Arrays.asList(e);
        assertSame(e, view.findElementAt(0, one, 20, 20));
        assertSame(e, view.findElementAt(0, one, 60, 60));
        // 19.9 is just left of the 20 px edge, and 60.1 is just below the 60 px edge.
        assertNull(view.findElementAt(0, one, 19.9f, 40));
        assertNull(view.findElementAt(0, one, 40, 60.1f));
        // the highest zIndex wins; on a tie the first in the list
        final AdData.AdCreative.AdEvent low = event(10, 10, 1, null), high = event(10, 10, 2, null), tie = event(10, 10, 2, null);
        // low loses on zIndex; high and tie share zIndex 2, and high comes first in the list.
        assertSame(high, hit(view, 0, low, high, tie));
        // display windows: [startMs, endMs), open without endMs, never without startMs
        final AdData.AdCreative.AdEvent window = event(10, 10, 0, display("START_END", ",\"startMs\":1000,\"endMs\":3000"));
        assertNull(hit(view, 999, window));
        assertSame(window, hit(view, 1000, window));
        assertSame(window, hit(view, 2999, window));
        assertNull(hit(view, 3000, window));
        final AdData.AdCreative.AdEvent open = event(10, 10, 0, display("START_END", ",\"startMs\":1000"));
        // Without endMs the window stays open, even at 90 s.
        assertSame(open, hit(view, 90000, open));
        assertNull(hit(view, 9000, event(10, 10, 0, display("START_END", ""))));
        // Before view-through this type opens at startMs, like START_END.
        final AdData.AdCreative.AdEvent untilVt = event(10, 10, 0, display("START_MS_TO_BEFORE_VIEW_THROUGH", ",\"startMs\":1000"));
        assertNull(hit(view, 999, untilVt));
        assertSame(untilVt, hit(view, 1000, untilVt));
        // At 500 ms of play there is no view-through yet, so AFTER_VIEW_THROUGH hides the event.
        assertNull(hit(view, 0, event(10, 10, 0, display("AFTER_VIEW_THROUGH", ""))));
        // sound and play conditions follow the player
        final AdData.AdCreative.AdEvent whenOn = event(10, 10, 0, sound("ONLY_WHEN_ENABLED", "ALWAYS")),
                whenOff = event(10, 10, 0, sound("ONLY_WHEN_DISABLED", "ALWAYS")),
                playing = event(10, 10, 0, sound("ALWAYS", "ONLY_WHEN_PLAYING")),
                paused = event(10, 10, 0, sound("ALWAYS", "ONLY_WHEN_PAUSED"));
        h.ad.setSoundEnabled(false);
        assertSame(whenOff, hit(view, 0, whenOn, whenOff));
        h.ad.setSoundEnabled(true);
        assertSame(whenOn, hit(view, 0, whenOn, whenOff));
        // The movie is playing after show's 500 ms, so ONLY_WHEN_PLAYING matches.
        assertSame(playing, hit(view, 0, playing, paused));
        h.ad.controller.pauseVideo();
        // Lets the pause reach the player before the paused check.
        ExampleHarness.idle(100);
        assertSame(paused, hit(view, 0, playing, paused));

        // a tap outside every event reaches the controller, a tap on one does not
        final int[] outside = {0};
        // The replacement controller counts the taps that miss every event.
        view.playerController = new MovieController() {
            public void onActionRequested() {
                outside[0]++;
            }
        };
        // 100,100 px misses the CLOSE event at 0..40 px, so the tap reaches the controller.
        h.tap(100, 100);
        assertEquals(1, outside[0]);
        // 20,20 hits the CLOSE event: the count stays at 1, and the ad closes.
        h.tap(20, 20);
        assertEquals(1, outside[0]);
        assertEquals(FiveAdState.CLOSED, h.ad.getState());
    }
}
