/*
 * Handles MediaPlayer errors for a MovieView. One specific code pair is retried by re-preparing
 * the player a limited number of times; every other error sets the view's states to -1 and reaches
 * its error listener.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class MediaErrorListener implements MediaPlayer.OnErrorListener{
	final MovieView movieView;

	@Override
	public final boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		String.format("onError: what=%d, extra=%d", what, extra);
		if (what == -38 && extra == 0) {
			boolean shouldRetry = false;
			mediaPlayer.setSurface(null);
			mediaPlayer.reset();
			synchronized (this.movieView.lock) {
				// This is a post-decrement, so the initial 3 allows three retries (at 3, 2 and 1)
				// before the error falls through to the failure path.
				if (this.movieView.errorRetries-- > 0) {
					shouldRetry = true;
				}
			}
			if (shouldRetry) {
				this.movieView.prepareMediaPlayer(null);
				return true;
			}
		}
		synchronized (this.movieView.lock) {
			this.movieView.playState = -1;
			this.movieView.targetState = -1;
		}
		final MovieView.ErrorListener errorCallback = this.movieView.errorListener.get();
		if (null != errorCallback) {
			errorCallback.onError(what, extra);
		}
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener.
		return true;
	}

	MediaErrorListener(final MovieView movieView) {
		this.movieView = movieView;
	}
}
