package com.elvovia.ad;

import android.media.MediaPlayer;

/**
 * Leaves every info event to MediaPlayer's default handling.
 */
final class InfoListener implements MediaPlayer.OnInfoListener {
	InfoListener(final MovieView movieView) {
	}

	InfoListener(final VideoPlayerView videoView) {
	}

	@Override
	public final boolean onInfo(final MediaPlayer mediaPlayer, final int what, final int extra) {
		return false;
	}
}
