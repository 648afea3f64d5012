/*
 * Re-prepares a media player that is neither preparing nor playable, as one recovery attempt for a
 * presenter. It clears the presenter's recovering flag first. It then prepares from scratch when
 * no MediaPlayer exists, or resets the existing player and re-prepares it from its stored URL. The
 * try count and error values are carried only for the diagnostic text.
 */
package com.elvovia.ad;

import java.io.IOException;

final class RecoveryRunnable implements Runnable {
    final AdPresenter presenter;
    final MediaAdView mediaAdView;
    final int tryCount;
    final int what;
    final int extra;
    final long timestamp;

    @Override
    public final void run() {
        // The flag is cleared before the checks, so it ends up false whether or not this attempt
        // acts.
        presenter.recovering.set(false);
        if (!mediaAdView.isPreparing() && !mediaAdView.isPlayableNow()) {
            new StringBuilder("start recovery: try=").append(tryCount).append(", what=").append(what)
                    .append(", extra=").append(extra).append(", ts=").append(timestamp);
            MovieView videoView = mediaAdView;
            // Without a MediaPlayer, a fresh preparation runs with no tracking start task.
            if (videoView.mediaPlayer == null) {
                videoView.prepareMediaPlayer(null);
            } else {
                // 同じデータソースで再準備する
                boolean failed = false;
                // Reset, data source and prepareAsync run under the view's lock, with pendingStart
                // set first. On failure, the states and pendingStart are rolled back before the
                // lock is released, and the failure is reported after the lock.
                synchronized (videoView.lock) {
                    try {
                        videoView.pendingStart = true;
                        videoView.mediaPlayer.reset();
                        videoView.mediaPlayer.setDataSource(videoView.videoUrl);
                        videoView.mediaPlayer.prepareAsync();
                        videoView.playState = 1;
                    } catch (IOException | IllegalArgumentException e) {
                        new StringBuilder("Unable to open video: ").append(videoView.videoUrl);
                        videoView.playState = -1;
                        videoView.targetState = -1;
                        videoView.pendingStart = false;
                        failed = true;
                    }
                }
                // A reopen that fails counts as another player error, so recovery goes on.
                if (failed) {
                    videoView.reportOpenFailure();
                }
            }
        } else {
            new StringBuilder("already recovering: try=").append(tryCount).append(", what=").append(what)
                    .append(", extra=").append(extra).append(", ts=").append(timestamp);
        }
    }

    RecoveryRunnable(AdPresenter presenter, MediaAdView mediaAdView, int tryCount, int what, int extra, long timestamp) {
        this.presenter = presenter;
        this.mediaAdView = mediaAdView;
        this.tryCount = tryCount;
        this.what = what;
        this.extra = extra;
        this.timestamp = timestamp;
    }
}
