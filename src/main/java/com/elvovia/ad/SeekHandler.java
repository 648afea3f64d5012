/*
 * Forwards MediaPlayer seek completion to the MovieView's seek listener, read at each completion,
 * so a listener set or cleared later applies.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class SeekHandler implements MediaPlayer.OnSeekCompleteListener {
	final MovieView movieView;

	SeekHandler(final MovieView movieView) {
		this.movieView = movieView;
	}

	@Override
	public final void onSeekComplete(final MediaPlayer mediaPlayer) {
		final MovieView.SeekListener seekCallback = this.movieView.seekListener.get();
		if (seekCallback != null) {
			seekCallback.onSeek();
		}
	}
}
