/*
 * Robolectric tests that take the example app's sample ad into full-screen playback and check the
 * dialog, the player, the requested orientation, the beacons and the measured events. enter
 * rewrites the sample ad.json by adding a PLAY_IN_FULLSCREEN event and a fullScreenLayout config,
 * starts an ExampleHarness with it and taps the event. It leaves the harness in h, which beacon
 * and measured then read, and every test closes it in finally. find and inside walk the view tree
 * so assertions can locate controls inside the dialog. orientationFollowsModeAndRotation needs no
 * harness: it builds a FullScreenLayout directly and checks getTargetOrientation against a table.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.SeekBar;

import com.elvovia.ad.data.behavior.ExtendedSpec;
import com.elvovia.ad.data.behavior.OrientationMode;
import com.elvovia.ad.stub.AdServerStub;

import org.json.JSONObject;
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
 * Full-screen playback: the sample ad with a PLAY_IN_FULLSCREEN event and a full-screen
 * config, shown by the example.
 */
@RunWith(RobolectricTestRunner.class)
public class FullScreenTest {
    /**
     * Set by enter and read by beacon, measured and the tests, so enter must run before either
     * helper. endActionRunsAtViewThrough calls enter once per end action and closes each harness
     * before the next call replaces it.
     */
    private ExampleHarness h;
    /** How long the device takes to prepare the video; above 0, the tap comes as soon as the ad shows. */
    private int prepareMs;

    /**
     * The example's path: the ad plays 3 s inline, then its PLAY_IN_FULLSCREEN event is tapped.
     * Each pair of specChanges replaces a part of the layouts' shared spec.
     */
    private FullScreenAdController enter(String endAction, String endOrientation, String buttonConfig,
                                         String... specChanges) throws Exception {
        // Only the first creative of the first ad in the parsed JSON is edited, and the harness
        // receives the edited text.
        final File folder = ExampleHarness.folder();
        final JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(folder, "ad.json").toPath()),
                StandardCharsets.UTF_8));
        final JSONObject creative = json.getJSONArray("ads").getJSONObject(0).getJSONArray("creatives").getJSONObject(0);
        // The event box spans x 140 to 180 and y 0 to 40, so the tap at (160, 20) lands at its
        // centre: 140 + 40 / 2 = 160 and 0 + 40 / 2 = 20.
        creative.getJSONObject("customLayout").getJSONArray("events")
                .put(new JSONObject("{type:PLAY_IN_FULLSCREEN,x:140,y:0,width:40,height:40,zIndex:1}"));
        // The spec is left open with a trailing comma so each use can append its own orientation
        // and size. org.json reads the unquoted keys and values as strings. The same text feeds
        // the placement, the custom layout and both end layouts.
        String spec = "{soundEnabled:true,tapAction:PAUSE_RESUME,endAction:PAUSE_RESUME,elementConfig:{visible:true},"
                + "closeBanner:{viewId:ic_menu_close_clear_cancel,alignment:TOP_RIGHT,visibility:ALWAYS,position:"
                + "{portraitWidth:0.1,portraitHeight:1,landscapeWidth:0.1,landscapeHeight:1}},soundToggle:{visibility:ALWAYS,"
                + "seekable:true,leftButtons:[PAUSE_RESUME],rightButtons:[TOGGLE_SOUND],backgroundColor:'#80000000'},";
        // specChanges is read as (old, new) pairs and must have an even length. String.replace
        // changes every occurrence, so a pair applies to each place its text appears in the spec.
        for (int i = 0; i < specChanges.length; i += 2) {
            spec = spec.replace(specChanges[i], specChanges[i + 1]);
        }
        // The end layout is the spec plus the requested orientation and a 320 by 180 portrait size
        // holding one black "End" text resource. Both callToAction and custom use it, so every end
        // action type finds a layout.
        final String end = spec + "orientation:" + endOrientation + ",portraitSize:{width:320,height:180,resources:[{x:0,"
                + "y:0,width:320,height:180,zIndex:0,content:{type:TEXT,text:{text:End,gravity:CENTER,textColor:'#FFFFFFFF',backgroundColor:'#FF000000'}}}]}}";
        // buttonConfig.type chooses which layout is used. placement is the spec fixed to
        // landscape. custom also adds a skip button with the two sound icons and a single MOVIE
        // resource. sound ENABLE and settings.sound ENABLE set the sound the tests expect after
        // exit.
        creative.put("fullScreenLayout", new JSONObject("{endAction:{type:" + endAction + ",callToAction:" + end
                + ",custom:" + end + "},buttonConfig:{type:" + buttonConfig + ",placement:" + spec
                + "orientation:FIX_TO_LANDSCAPE},custom:" + spec + "skipButton:{primaryId:ic_lock_silent_mode_off,"
                + "secondaryId:ic_lock_silent_mode,alignment:TOP_LEFT,visibility:ALWAYS,position:{portraitWidth:0.1,"
                + "portraitHeight:1,landscapeWidth:0.1,landscapeHeight:1}},orientation:FIX_TO_LANDSCAPE,portraitSize:{width:320,"
                + "height:180,resources:[{x:0,y:0,width:320,height:180,zIndex:0,content:{type:MOVIE}}]}}},"
                + "sound:{mode:ENABLE},settings:{continuePlayback:true,sound:ENABLE},"
                + "portrait:{},landscape:{}}"));
        h = new ExampleHarness(folder, json.toString());
        // Gives the shadow player a duration and a preparation delay for the URL the harness
        // serves the video from.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(h.server.baseUrl() + "/video.mp4"),
                new ShadowMediaPlayer.MediaInfo(ExampleHarness.VIDEO_MS, prepareMs));
        // With no delay the ad plays 3000 ms inline before the tap. Adding the 1000 ms played
        // after entry gives 4000 ms, which the later position check (> 3500) relies on.
        h.show(prepareMs > 0 ? 0 : 3000);
        h.tap(160, 20);
        // The tap creates the dialog, so the controller's field is read only after it.
        final FullScreenAdController c = h.ad.controller.fullScreenDialog;
        // The new dialog's root layout is passed to surfaceReady before time advances.
        ExampleHarness.surfaceReady(c.rootLayout);
        h.play(1000);
        return c;
    }

    /** The path of the first beacon of this type the stand-in gets (waits up to 5 s). */
    private String beacon(BeaconType type) throws InterruptedException {
        // 50 passes of 100 ms give the 5 s wait. Each pass rescans all /bc requests from the
        // start, so the earliest matching beacon is returned.
        for (int i = 0; i < 50; i++) {
            for (AdServerStub.Request r : h.server.requests("/bc")) {
                if (isBeacon(r, type)) {
                    return r.path;
                }
            }
            Thread.sleep(100);
        }
        fail("no " + type + " beacon in " + h.server.requests());
        // Not reached, because fail throws.
        return null;
    }

    private static boolean isBeacon(AdServerStub.Request r, BeaconType type) {
        // The tp parameter must start the query or follow '&', and must be followed by '&' or the
        // end. With code 3, "...&tp=3&sm=1" matches but "...&tp=31" does not.
        return r.path.matches(".*[?&]tp=" + type.code + "(&.*)?");
    }

    private List<AdPlayerSdk.AdEventType> measured() {
        final List<AdPlayerSdk.AdEventType> types = new ArrayList<>();
        // The event types are copied in the order the tracking session recorded them.
        for (AdPlayerSdk.EventParams e : h.ad.controller.trackingSession.events) {
            types.add(e.type);
        }
        return types;
    }

    /**
     * Depth-first, pre-order search that tests v itself first and returns the first match, or
     * null. The loop condition re-checks instanceof, so a leaf view never enters it.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            final T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Only ancestors are checked, never v itself, and the root is compared by identity. It is
     * typed Object so any ViewParent can be passed in.
     */
    private static boolean inside(View v, Object root) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
            if (p == root) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void playsFullScreenAndReturns() throws Exception {
        // The CUSTOM_LAYOUT_CONFIG button config makes the custom layout active, so the skip
        // button with its sound icons is present.
        final FullScreenAdController c = enter("CALL_TO_ACTION", "FIX_TO_PORTRAIT", "CUSTOM_LAYOUT_CONFIG");
        try {
            final MediaAdView player = h.ad.videoView;
            assertTrue(c.dialog.isShowing());
            assertTrue(inside(player, c.rootLayout));
            assertTrue(player.isPlaying() && player.getCurrentPosition() > 3500);
            // The custom spec is fixed to landscape, so the dialog requests landscape from the
            // activity.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, h.activity.getRequestedOrientation());
            // The enter beacon's sm parameter carries the full-screen play mode code, and the exit
            // beacon later carries the normal one.
            assertTrue(beacon(BeaconType.ENTER_FULL_SCREEN).contains("sm=" + PlayMode.FULL_SCREEN.code));
            assertTrue(measured().contains(AdPlayerSdk.AdEventType.AD_EVT_ENTER_FULLSCREEN));

            // the sound overlay shows the image for the sound state and swaps it on a tap
            final View soundOn = ViewUtils.findView(h.activity, "ic_lock_silent_mode_off");
            // Both icons are looked up now. Only the one for the current sound state is attached
            // under the root, which is what the next checks compare.
            final View soundOff = ViewUtils.findView(h.activity, "ic_lock_silent_mode");
            assertTrue(inside(soundOn, c.rootLayout));
            ((View) soundOn.getParent()).performClick();
            h.play(200);
            assertTrue(inside(soundOff, c.rootLayout) && !inside(soundOn, c.rootLayout));

            // the control bar: seek to 50 %, pause and resume, sound on again
            final VideoControlBar bar = find(c.rootLayout, VideoControlBar.class);
            final SeekBar.OnSeekBarChangeListener seek = shadowOf(bar.seekBar).getOnSeekBarChangeListener();
            // Drives the listener the way a user drag would, change then stop tracking. The SEEK
            // beacon's st value and the player position are then both checked against 6000 ms.
            seek.onProgressChanged(bar.seekBar, 50, true);
            seek.onStopTrackingTouch(bar.seekBar);
            h.play(200);
            assertTrue(beacon(BeaconType.SEEK).contains("st=6000"));
            assertTrue(player.getCurrentPosition() >= 6000);
            // The first click pauses and the second resumes, so each assertion shows the state one
            // toggle produced.
            bar.iconHolders.get(0).view.performClick();
            assertFalse(player.isPlaying());
            bar.iconHolders.get(0).view.performClick();
            assertTrue(player.isPlaying());
            // The earlier tap on the sound icon turned sound off, and this toggle turns it back
            // on.
            bar.iconHolders.get(1).view.performClick();
            assertTrue(h.ad.controller.soundEnabled.get());

            // the close element exits: the player is back inline, sound on (config), orientation restored
            ViewUtils.findView(h.activity, "ic_menu_close_clear_cancel").performClick();
            h.play(200);
            assertFalse(c.dialog.isShowing());
            // Exiting clears the controller's dialog reference, and a later entry creates a new
            // controller.
            assertNull(h.ad.controller.fullScreenDialog);
            assertSame(h.activity.adView, player.getParent());
            // Sound is on after exit because the config's sound mode is ENABLE.
            assertTrue(h.ad.controller.soundEnabled.get());
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, h.activity.getRequestedOrientation());
            assertTrue(beacon(BeaconType.EXIT_FULL_SCREEN).contains("sm=" + PlayMode.NORMAL.code));
            assertTrue(measured().contains(AdPlayerSdk.AdEventType.AD_EVT_EXIT_FULLSCREEN));

            // a second entry lays out the same elements again
            h.tap(160, 20);
            assertTrue(inside(ViewUtils.findView(h.activity, "ic_menu_close_clear_cancel"),
                    h.ad.controller.fullScreenDialog.rootLayout));
        } finally {
            h.close();
        }
    }

    @Test
    public void aTurnRebuildsTheElementsForTheNewScreenAndATapShowsThem() throws Exception {
        // The pairs switch the tap action to DISPLAY_ELEMENTS, hide elements and set the control
        // bar to ON_TAP. The "visibility:ALWAYS,seekable" text matches only soundToggle, because
        // closeBanner's visibility is followed by ",position". The last pair doubles the landscape
        // width of the close and skip elements.
        final FullScreenAdController c = enter("CALL_TO_ACTION", "FIX_TO_PORTRAIT", "CUSTOM_LAYOUT_CONFIG",
                "tapAction:PAUSE_RESUME", "tapAction:DISPLAY_ELEMENTS", "visible:true", "visible:false",
                "visibility:ALWAYS,seekable", "visibility:ON_TAP,seekable", "landscapeWidth:0.1", "landscapeWidth:0.2");
        try {
            // Switching the qualifiers to landscape changes the configuration, which the layout
            // must react to by rebuilding its elements.
            RuntimeEnvironment.setQualifiers("+land");
            h.play(400);
            // The close element's expected width is the short side times 0.2, truncated. A 320 px
            // short side would give 64.
            final LayoutMetrics screen = new LayoutMetrics(h.activity);
            assertEquals(ScreenOrientation.LANDSCAPE, screen.getOrientation());
            // the close element, placed first, takes the landscape width
            assertEquals((int) (screen.getShortSide() * 0.2),
                    ViewUtils.findView(h.activity, "ic_menu_close_clear_cancel").getLayoutParams().width);
            // a tap shows the hidden control bar of this build alone and leaves the video playing
            c.buttonLayout.performClick();
            // Exactly one bar must be present, so the rebuild replaced the earlier bar instead of
            // adding a second one.
            int bars = 0;
            for (int i = 0; i < c.buttonLayout.getChildCount(); i++) {
                bars += c.buttonLayout.getChildAt(i) instanceof VideoControlBar ? 1 : 0;
            }
            assertEquals(1, bars);
            assertTrue(h.ad.videoView.isPlaying());
        } finally {
            h.close();
        }
    }

    @Test
    public void entersWhileTheVideoIsStillPreparing() throws Exception {
        // A non-zero delay makes enter tap right after show, before the video is prepared.
        // Playback must still be running after the 1000 ms enter plays.
        prepareMs = 1000;
        final FullScreenAdController c = enter("CALL_TO_ACTION", "FIX_TO_PORTRAIT", "BUTTON_PLACEMENT_CONFIG");
        try {
            assertTrue(c.dialog.isShowing());
            assertTrue(h.ad.videoView.isPlaying());
        } finally {
            h.close();
        }
    }

    @Test
    public void orientationFollowsModeAndRotation() {
        // The activity only supplies the display whose rotation the layout reads.
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final int p = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, l = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                rp = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, rl = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                u = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // rows: OrientationMode in declaration order; columns: rotation 0, 90, 180, 270
        final int[][] expected = {{p, l, rp, rl}, {p, p, rp, p}, {l, l, l, rl}, {u, u, u, u}};
        // Rows are picked by ordinal, so adding or reordering OrientationMode constants shifts
        // which expected row each mode is checked against.
        for (OrientationMode mode : OrientationMode.values()) {
            final ExtendedSpec spec = new ExtendedSpec();
            spec.orientation = mode;
            final FullScreenLayout view = new FullScreenLayout(activity, null, null, null,
                    new FullScreenLayout.ViewConfig(spec), null, null, null, null, null);
            for (int rotation = 0; rotation < 4; rotation++) {
                // Rotation values 0 to 3 are the Surface.ROTATION constants for 0, 90, 180 and 270
                // degrees.
                shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
                // The message names the mode and the rotation, so a failure points to one table
                // cell.
                assertEquals(mode + " " + rotation, expected[mode.ordinal()][rotation], view.getTargetOrientation());
            }
        }
    }

    @Test
    public void endActionRunsAtViewThrough() throws Exception {
        // Each end action type gets its own harness, and finally closes it before the next enter.
        for (AdData.Config.EndActionType type : AdData.Config.EndActionType.values()) {
            final FullScreenAdController c = enter(type.name(), "FIX_TO_PORTRAIT", "BUTTON_PLACEMENT_CONFIG");
            try {
                // Playing the full video length reaches view-through. surfaceReady runs again
                // because an end layout may replace the dialog's views.
                h.play(ExampleHarness.VIDEO_MS);
                ExampleHarness.surfaceReady(c.rootLayout);
                h.play(500);
                switch (type) {
                    case CALL_TO_ACTION:
                    case CUSTOM_LAYOUT:
                        // Both layout end actions swap the button layer for an overlay. Only
                        // CALL_TO_ACTION's overlay is a CallToActionView, and the portrait request
                        // comes from the end layout's FIX_TO_PORTRAIT.
                        assertTrue(type.name(), c.overlayLayout.getParent() == c.rootLayout && c.buttonLayout == null);
                        assertEquals(type == AdData.Config.EndActionType.CALL_TO_ACTION,
                                c.overlayLayout instanceof CallToActionView);
                        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, h.activity.getRequestedOrientation());
                        assertTrue(c.dialog.isShowing());
                        break;
                    case REPLAY:
                        // Replay keeps the buttons, calls onReplay, clears view-through and
                        // restarts near the start.
                        assertTrue(c.overlayLayout == null && c.buttonLayout.getParent() == c.rootLayout);
                        assertTrue(h.calls.toString(), h.calls.toString().contains("onReplay"));
                        assertTrue(!h.ad.videoView.hasViewThrough() && h.ad.videoView.getCurrentPosition() < 1000);
                        // the replay plays on, and no PAUSE beacon follows it
                        assertTrue(h.ad.videoView.isPlaying());
                        beacon(BeaconType.REPLAY);
                        h.settle();
                        // The flag turns true at the REPLAY beacon, in arrival order. A PAUSE
                        // beacon fails only if it comes after it, and one before it is allowed.
                        boolean replayed = false;
                        for (AdServerStub.Request r : h.server.requests("/bc")) {
                            replayed |= isBeacon(r, BeaconType.REPLAY);
                            assertFalse(r.path, replayed && isBeacon(r, BeaconType.PAUSE));
                        }
                        break;
                    case EXIT_FULL_SCREEN:
                        // Exit at view-through puts the player back into the activity's ad view
                        // and sends the exit beacon.
                        assertFalse(c.dialog.isShowing());
                        assertSame(h.activity.adView, h.ad.videoView.getParent());
                        beacon(BeaconType.EXIT_FULL_SCREEN);
                        break;
                }
            } finally {
                h.close();
            }
        }
    }

    @Test
    public void backKeyWaitsForViewThroughOnRewardAdsOnly() throws Exception {
        final FullScreenAdController c = enter("CALL_TO_ACTION", "FIX_TO_PORTRAIT", "BUTTON_PLACEMENT_CONFIG");
        try {
            // For a non-reward ad, back closes the dialog at once and returns the player inline.
            c.dialog.onBackPressed();
            h.play(200);
            assertFalse(c.dialog.isShowing());
            assertSame(h.activity.adView, h.ad.videoView.getParent());

            final AdPresenter presenter = h.ad.controller;
            // A second controller for the same player and presenter, but with format VIDEO_REWARD.
            // Back is ignored until the video has played through, and the close after that reaches
            // the onClose callback.
            final FullScreenAdController reward = new FullScreenAdController(h.activity, h.ad.videoView, presenter,
                    new SizedAd(presenter.sizedAdRef.get().ad, FiveAdFormat.VIDEO_REWARD, null, null, null, null),
                    c.adConfig, presenter.videoController, null, null);
            reward.dialog.show();
            reward.dialog.onBackPressed();
            assertTrue(reward.dialog.isShowing());
            h.play(ExampleHarness.VIDEO_MS);
            reward.dialog.onBackPressed();
            assertFalse(reward.dialog.isShowing());
            assertTrue(h.calls.toString(), h.calls.toString().contains("onClose"));
        } finally {
            h.close();
        }
    }
}
