/*
 * Handles MediaPlayer errors for a VideoPlayerView. One error code pair resets the player and
 * reopens it while retries remain; every other error, or running out of retries, sets both states
 * to -1 and notifies the error callback.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    final VideoPlayerView view;

    VideoErrorListener(VideoPlayerView view) {
        super();
        this.view = view;
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        String.format("onError: what=%d, extra=%d", what, extra);
        if (what == -38 && extra == 0) {
            boolean retry = false;
            player.setSurface(null);
            player.reset();
            synchronized(this.view.lock) {
                // The decrement happens after the test, so a budget of 3 allows three reopens
                // before falling through to the failure path.
                if (this.view.errorRetries-- > 0) {
                    retry = true;
                }
            }
            if (retry) {
                this.view.openMediaPlayer(null);
                return true;
            }
        }
        synchronized(this.view.lock) {
            this.view.playState = -1;
            this.view.targetState = -1;
        }
        VideoPlayerView.ErrorCallback callBack = this.view.errorCallback.get();
        if (callBack != null) {
            callBack.onError(what, extra);
        }
        return true;
    }
}
