package com.elvovia.ad;

import android.media.MediaPlayer;

/**
 * At the end of the video the view is marked ended at the duration and its player is let go;
 * the last frame stays on screen. The completion listener is told outside lock.
 */
final class CompletionHandler implements MediaPlayer.OnCompletionListener {
	final MovieView movieView;

	CompletionHandler(final MovieView movieView) {
		this.movieView = movieView;
	}

	@Override
	public final void onCompletion(final MediaPlayer mediaPlayer) {
		synchronized (this.movieView.lock) {
			this.movieView.ended = true;
			this.movieView.playState = 5;
			this.movieView.targetState = 5;
			this.movieView.durationMs = mediaPlayer.getDuration();
			this.movieView.releaseResources();
		}
		final MovieView.CompletionListener completionCallback = this.movieView.completionListener.get();
		if (completionCallback != null) {
			completionCallback.onComplete();
		}
	}
}
