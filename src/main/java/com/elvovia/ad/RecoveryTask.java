/*
 * Tries to bring the video view's player back after an error. It clears the session's recovering
 * flag, does nothing if the view is already preparing or can play, and otherwise opens a new media
 * player, or resets the existing one and prepares the same videoUrl asynchronously. A failed
 * reopen is passed to reportOpenFailure.
 */
package com.elvovia.ad;

import java.io.IOException;

final class RecoveryTask implements Runnable {
    final AdSession session;
    final AdView view;
    final int attempt;
    final int what;
    final int extra;
    final long timestamp;

    RecoveryTask(AdSession session, AdView view, int attempt, int what, int extra, long timestamp) {
        this.session = session;
        this.view = view;
        this.attempt = attempt;
        this.what = what;
        this.extra = extra;
        this.timestamp = timestamp;
    }

    @Override
    public void run() {
        // The flag is cleared before any early return, so it is false after every run.
        session.recovering.set(false);
        if (view.isPreparing() || view.canPlay()) {
            new StringBuilder("already recovering: try=").append(attempt).append(", what=").append(what)
                    .append(", extra=").append(extra).append(", ts=").append(timestamp);
            return;
        }

        new StringBuilder("start recovery: try=").append(attempt).append(", what=").append(what)
                .append(", extra=").append(extra).append(", ts=").append(timestamp);
        VideoPlayerView videoView = view;
        // With no media player yet, a new one is opened rather than reset.
        if (videoView.mediaPlayer == null) {
            videoView.openMediaPlayer(null);
        } else {
            // reset the media player and prepare the same source again
            boolean failed = false;
            // The view's lock is held so that the reset, the new data source and the playState,
            // targetState and restartPending changes happen together.
            synchronized (videoView.lock) {
                try {
                    videoView.restartPending = true;
                    videoView.mediaPlayer.reset();
                    videoView.mediaPlayer.setDataSource(videoView.videoUrl);
                    videoView.mediaPlayer.prepareAsync();
                    videoView.playState = 1;
                } catch (IOException | IllegalArgumentException e) {
                    new StringBuilder("Unable to open video: ").append(videoView.videoUrl);
                    videoView.playState = -1;
                    videoView.targetState = -1;
                    videoView.restartPending = false;
                    failed = true;
                }
            }
            // A reopen that fails counts as another player error, so recovery goes on.
            if (failed) {
                videoView.reportOpenFailure();
            }
        }
    }
}
