package com.elvovia.ad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.elvovia.ad.stub.AdServerStub;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The host's and the device's part around the library, for the example and the tests: the
 * stand-in ad server on an ad folder, the example activity, the videos' media info for
 * ShadowMediaPlayer, TextureView surfaces, taps and the main looper's time.
 */
final class ExampleHarness {
    static final int VIDEO_MS = 12000;
    private static final Set<TextureView> SURFACED = Collections.newSetFromMap(new WeakHashMap<TextureView, Boolean>());

    final AdServerStub server;
    final ExampleActivity activity;
    /** Every listener call, as "onLoad state=LOADED" and so on. */
    final List<String> calls = new ArrayList<>();
    /** The ad's states in the order seen: before show, at each listener call and looper step. */
    final List<FiveAdState> states = new ArrayList<>();
    final AdEventListener listener;
    CustomLayoutAd ad;

    /** The sample folder, or the one given with -Dexample.ads=. */
    static File folder() {
        return new File(System.getProperty("example.ads", "stubs/sample"));
    }

    /**
     * Starts the stand-in on the folder (ad.json may be replaced by adJson), registers every .mp4
     * of the folder as a VIDEO_MS video, starts the example activity and waits for an ad of this
     * stand-in (an earlier harness's ad, restored from the shared cache, plays from its own server).
     */
    ExampleHarness(File folder, String adJson) throws IOException {
        server = new AdServerStub(folder);
        AdPlayerSdk.sessions.clear();
        if (adJson != null) {
            server.setAdResponse(200, adJson.replace(AdServerStub.SERVER, server.baseUrl()));
        }
        if (!new File(folder, "ad.json").isFile()) {
            throw new IOException("no ad.json in " + folder);
        }
        for (String name : folder.list()) {
            if (name.endsWith(".mp4")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/" + name),
                        new ShadowMediaPlayer.MediaInfo(VIDEO_MS, 0));
            }
        }
        activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra(ExampleActivity.EXTRA_SERVER_URL, server.baseUrl())).setup().get();
        listener = new AdEventListener() {
            public void onLoad() { call("onLoad"); }
            public void onError(FiveAdListener.ErrorCode errorCode) { call("onError " + errorCode); }
            public void onClick() { call("onClick"); }
            public void onClose() { call("onClose"); }
            public void onViewThrough() { call("onViewThrough"); }
            public void onReplay() { call("onReplay"); }
            public void onAdStart() { call("onAdStart"); }
            public void onAdPause() { call("onAdPause"); }
            public void onAdResume() { call("onAdResume"); }
            public void onAdStall() { call("onAdStall"); }
        };
        final long end = System.currentTimeMillis() + 10000;
        AdSelection s;
        while (((s = AdSdk.getInstance().adParams.adSelector.selectToShow(FiveAdFormat.CUSTOM_LAYOUT,
                ExampleActivity.SLOT_ID)).hasError()
                || !((AdData) s.value).delivery.defaultDeliveryName.startsWith(server.baseUrl()))
                && System.currentTimeMillis() < end) {
            idle(0);
            sleep(20);
        }
    }

    private void call(String name) {
        synchronized (calls) {
            calls.add(name + " state=" + state());
        }
    }

    /** Notes the ad's state if it changed. */
    synchronized FiveAdState state() {
        final FiveAdState state = ad.getState();
        if (states.isEmpty() || states.get(states.size() - 1) != state) {
            states.add(state);
        }
        return state;
    }

    /** The app shows the ad; the device gives its video a surface and lets it play for ms. */
    CustomLayoutAd show(long ms) {
        ad = activity.createAd(listener);
        state();
        activity.showAd(ad);
        idle(0);
        surfaceReady(activity.adView);
        play(ms);
        return ad;
    }

    /** Lets the ad play for ms of device time, noting its states; new TextureViews get surfaces. */
    void play(long ms) {
        for (long t = 0; t < ms; t += 100) {
            idle(100);
            surfaceReady(activity.adView);
            state();
        }
    }

    /** The device makes the surface of every new TextureView under the view available. */
    static void surfaceReady(View view) {
        if (view instanceof TextureView) {
            final TextureView textureView = (TextureView) view;
            if (textureView.getSurfaceTextureListener() != null && SURFACED.add(textureView)) {
                textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaceReady(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Runs the main looper for ms of device time, 100 ms at a time. */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idle();
        if (ms > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
    }

    /** A tap at (x, y) of the ad view, in pixels. */
    void tap(float x, float y) {
        final long now = SystemClock.uptimeMillis();
        activity.adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.adView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Waits until at least count requests starting with prefix have reached the stand-in. */
    List<AdServerStub.Request> await(String prefix, int count) throws InterruptedException {
        return server.await(prefix, count, 5000);
    }

    /** Runs the main looper until the condition holds (5 s at most), for work other threads post to it. */
    static boolean until(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            sleep(10);
            idle(0);
        }
        return condition.getAsBoolean();
    }

    /** True once a listener call starting with name was heard. */
    boolean heard(String name) {
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + " ")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits until no request has reached the stand-in for 500 ms (5 s at most). */
    void settle() {
        final long end = System.currentTimeMillis() + 5000;
        int count = -1;
        while (count != server.requests().size() && System.currentTimeMillis() < end) {
            count = server.requests().size();
            sleep(500);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void close() {
        server.stop();
    }
}
