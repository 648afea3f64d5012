package com.elvovia.ad;

import android.media.MediaPlayer;
import android.support.annotation.Nullable;

/**
 * Leaves every info event to MediaPlayer's default handling.
 */
final class InfoListener implements MediaPlayer.OnInfoListener {
	@Nullable
	final MovieView movieView;
	@Nullable
	final VideoPlayerView videoView;

	InfoListener(final MovieView movieView) {
		this.movieView = movieView;
		this.videoView = null;
	}

	InfoListener(final VideoPlayerView videoView) {
		this.movieView = null;
		this.videoView = videoView;
	}

	@Override
	public final boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
		return false;
	}
}
