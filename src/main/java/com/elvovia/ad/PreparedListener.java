package com.elvovia.ad;

import android.media.MediaPlayer;
import android.support.annotation.Nullable;

/**
 * Marks the player prepared and keeps its duration (durationMs). The ready
 * task runs only on the first prepare: recovery prepares the same player again.
 */
final class PreparedListener implements MediaPlayer.OnPreparedListener {
	@Nullable
	final MovieView movieView;
	@Nullable
	final VideoPlayerView videoView;
	@Nullable
	private Runnable onReady;

	PreparedListener(final MovieView movieView, @Nullable final Runnable onReady) {
		this.movieView = movieView;
		this.videoView = null;
		this.onReady = onReady;
	}

	PreparedListener(final VideoPlayerView videoView, @Nullable final Runnable onReady) {
		this.movieView = null;
		this.videoView = videoView;
		this.onReady = onReady;
	}

	@Override
	public final void onPrepared(final MediaPlayer mediaPlayer) {
		final Runnable task;
		final boolean doStart;
		if (this.movieView != null) {
			synchronized (this.movieView.lock) {
				this.movieView.playState = 2;
				this.movieView.durationMs = mediaPlayer.getDuration();
				// A recovered start goes back to the position saved before the error.
				if (this.movieView.pendingStart) {
					this.movieView.needsSeek = true;
				}
				task = this.onReady;
				this.onReady = null;
				doStart = this.movieView.targetState == 3;
			}
		} else {
			synchronized (this.videoView.lock) {
				this.videoView.playState = 2;
				this.videoView.durationMs = mediaPlayer.getDuration();
				task = this.onReady;
				this.onReady = null;
				doStart = this.videoView.targetState == 3;
			}
		}
		if (task != null) {
			task.run();
		}
		if (doStart) {
			if (this.movieView != null) {
				this.movieView.start();
			} else {
				this.videoView.start();
			}
		}
	}
}
