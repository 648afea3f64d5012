/*
 * A MovieView that covers itself with the ad's decoded thumbnail until MediaAdViewStartListener
 * removes it on start. updatePlayback starts or pauses based on visibility and both flags, while
 * setPaused and isPaused work on stopped alone. firstStart stays true until the start listener
 * handles the first start, and later starts are passed to stateListener.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Video view that shows the ad thumbnail until playback starts. pauseLock guards paused and stopped.
 */
class MediaAdView extends MovieView {

    private static final String TAG = MediaAdView.class.getName();

    private final Context context;
    private final SizedAd sizedAd;
    final AdPresenter presenter;
    final Object pauseLock;
    boolean paused;
    boolean stopped;
    /**
     * replay does not reset this flag, so starts after a replay take the stateListener path
     * instead of the impression path.
     */
    boolean firstStart;

    @Nullable ImageView imageView;

    final AtomicReference<StateListener> stateListener;

    public MediaAdView(@NonNull final Context context,
                       @NonNull final SizedAd sizedAd,
                       @NonNull final AdPresenter presenter) {
        super(context, sizedAd.ad.size, sizedAd.getDeliveryName());

        this.pauseLock = new Object();
        this.paused = false;
        this.stopped = false;
        this.firstStart = true;
        this.stateListener = new AtomicReference<>();

        this.context = context;
        this.sizedAd = sizedAd;
        this.presenter = presenter;

        // The thumbnail fills the player view. Without one, imageView stays null.
        if (sizedAd.ad.thumbnail != null) {
            // decode thumbnail
            final Bitmap bitmap = BitmapFactory.decodeFile(sizedAd.ad.thumbnail.path);
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            this.imageView = new ImageView(context);
            this.imageView.setImageBitmap(bitmap);
            this.addView(imageView, layoutParams);
        } else {
            // could not get thumbnail
            this.imageView = null;
        }
    }

    public final void replay() {
        // Resets the base player and clears both flags so updatePlayback may start playback again;
        // firstStart is left as is.
        super.reset();
        this.paused = false;
        this.stopped = false;
        this.addTextureView(null);
    }

    // Starts or pauses playback depending on the current view state.
    void updatePlayback() {
        boolean doStart = true;
        boolean doPause = false;
        synchronized (this.pauseLock) {
            // Example: playing but scrolled off screen gives no start and a pause; playing and
            // visible, or stopped while not playing, gives neither.
            if (!this.isMostlyVisible() || !this.isOnScreen() || this.isPlaying() || this.hasViewThrough()
                    || this.paused || this.stopped) {
                doStart = false;
                if (!(this.isMostlyVisible() && this.isOnScreen()) && this.isPlaying()) {
                    doPause = true;
                }
            }
        }

        // start and pause are called after the lock has been released.
        if (doStart) {
            this.start();
        } else if (doPause) {
            this.pause();
        }
    }

    public final void setPaused(boolean pause) {
        boolean doStart;
        synchronized (this.pauseLock) {
            // When stopped already matches the request nothing changes, so repeated calls do not
            // repeat start or pause.
            if (this.stopped == pause) {
                // nothing to do
                return;
            }
            this.stopped = pause;

            if (pause) {
                doStart = false;
            } else {
                // Unpausing starts playback directly, without the visibility checks of
                // updatePlayback.
                doStart = true;
            }
        }

        if (doStart) {
            this.start();
        } else {
            this.pause();
        }
    }

    public final boolean isPaused() {
        synchronized (this.pauseLock) {
            // Reports stopped, the flag set by setPaused, not the paused field.
            return this.stopped;
        }
    }

    public final int getCreativeType() {
        return this.sizedAd.ad.creativeType;
    }

    interface StateListener {
        void onChanged(MediaAdView mediaAdView);
    }
}
