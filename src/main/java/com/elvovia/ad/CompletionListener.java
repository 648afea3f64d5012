package com.elvovia.ad;

import android.media.MediaPlayer;

/**
 * Marks a VideoPlayerView as ended, keeps the duration as its position and releases the player.
 * The view's TickCallback reports the end on its next tick.
 */
final class CompletionListener implements MediaPlayer.OnCompletionListener {
    final VideoPlayerView view;

    CompletionListener(VideoPlayerView view) {
        super();
        this.view = view;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        synchronized(this.view.lock) {
            this.view.ended = true;
            this.view.playState = 5;
            this.view.targetState = 5;
            this.view.durationMs = player.getDuration();
            this.view.releaseMediaPlayer();
        }
    }
}
