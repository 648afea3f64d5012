package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * Video view of an AdSession. The movie fills the view, offset by the crop area's origin.
 */
class AdView extends VideoPlayerView {

    final AdSession session;

    public AdView(@NonNull final Context context,
                  @NonNull final SizedAd sizedAd,
                  @NonNull final AdSession session) {
        super(context, sizedAd.getDeliveryName(), sizedAd.movieSize.width, sizedAd.movieSize.height,
                sizedAd.cropArea.x, sizedAd.cropArea.y, sizedAd.movieUnitArea.width, sizedAd.movieUnitArea.height);
        this.session = session;
    }

    /**
     * The replay: playback starts again from position 0 in a new texture view.
     */
    public final void replay() {
        this.resetState();
        this.addTextureView(null);
    }

    // Starts or pauses playback depending on the current view state.
    void updatePlayback() {
        // Start happens only when the view is mostly visible, on screen, neither playing nor
        // ended. Pause happens only when playing while not visible or not on screen.
        boolean doStart = true;
        boolean doPause = false;
        if (!this.isMostlyVisible() || !this.isVisibleOnScreen() || this.isPlaying() || this.isEnded()) {
            doStart = false;
            if (!(this.isMostlyVisible() && this.isVisibleOnScreen()) && this.isPlaying()) {
                doPause = true;
            }
        }

        if (doStart) {
            this.start();
        } else if (doPause) {
            this.pause();
        }
    }
}
