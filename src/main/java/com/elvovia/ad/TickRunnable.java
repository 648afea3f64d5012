/*
 * Keeps the playback position and the tick callback up to date on a schedule. It reposts itself on
 * the view's main-looper handler every 200 ms while shouldWaitTexture returns true.
 */
package com.elvovia.ad;

final class TickRunnable implements Runnable {
    final VideoPlayerView view;

    TickRunnable(VideoPlayerView view) {
        super();
        this.view = view;
    }

    @Override
    public final void run() {
        boolean isPlaying;
        synchronized(this.view.lock) {
            this.view.updateScheduled = false;
            isPlaying = this.view.isMediaPlaying();
        }
        // Seeing playback running refills both budgets to 3, so earlier reopens and texture waits
        // stop counting against the video.
        if (isPlaying) {
            synchronized(this.view.lock) {
                this.view.errorRetries = 3;
                this.view.textureWaits = 3;
            }
        }
        int position = this.view.getCurrentPosition();
        if (position > 0) {
            this.view.savedPosition = position;
        }
        VideoPlayerView.TickCallback callBack = this.view.tickCallback.get();
        if (callBack != null) {
            callBack.onTick();
        }
        synchronized(this.view.lock) {
            // run clears updateScheduled on entry and this check sets it again, so at most one
            // copy of the tick stays queued.
            if (this.view.shouldWaitTexture() && !this.view.updateScheduled) {
                this.view.updateScheduled = true;
                this.view.handler.postDelayed(this, 200L);
            }
        }
    }
}
