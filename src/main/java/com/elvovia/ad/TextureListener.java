package com.elvovia.ad;

import android.graphics.SurfaceTexture;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.TextureView;

/**
 * Gives the player of a MovieView or a VideoPlayerView the surface of its TextureView. The first
 * surface opens the player with the ready task; a later one is handed to the existing player.
 * Each new surface restarts the position polling. A destroyed surface stops the player and keeps
 * its position.
 */
final class TextureListener implements TextureView.SurfaceTextureListener {
	@Nullable
	final MovieView movieView;
	@Nullable
	final VideoPlayerView videoView;
	@Nullable
	final Runnable onReady;

	TextureListener(final MovieView movieView, @Nullable final Runnable onReady) {
		this.movieView = movieView;
		this.videoView = null;
		this.onReady = onReady;
	}

	TextureListener(final VideoPlayerView videoView, @Nullable final Runnable onReady) {
		this.movieView = null;
		this.videoView = videoView;
		this.onReady = onReady;
	}

	@Override
	public final void onSurfaceTextureAvailable(final SurfaceTexture surfaceTexture, final int width, final int height) {
		boolean doStart = false;
		if (this.movieView != null) {
			synchronized (this.movieView.lock) {
				this.movieView.surface = new Surface(surfaceTexture);
				if (this.movieView.mediaPlayer == null) {
					this.movieView.prepareMediaPlayer(this.onReady);
				} else {
					this.movieView.mediaPlayer.setSurface(this.movieView.surface);
					doStart = this.movieView.targetState == 3;
				}
			}
			if (doStart) {
				this.movieView.start();
			}
			this.movieView.startPositionPolling();
		} else {
			synchronized (this.videoView.lock) {
				this.videoView.surface = new Surface(surfaceTexture);
				if (this.videoView.mediaPlayer == null) {
					this.videoView.openMediaPlayer(this.onReady);
				} else {
					this.videoView.mediaPlayer.setSurface(this.videoView.surface);
					doStart = this.videoView.targetState == 3;
				}
			}
			if (doStart) {
				this.videoView.start();
			}
			this.videoView.startTickLoop();
		}
	}

	@Override
	public final void onSurfaceTextureSizeChanged(final SurfaceTexture surfaceTexture, final int width, final int height) {
	}

	@Override
	public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surfaceTexture) {
		if (this.movieView != null) {
			synchronized (this.movieView.lock) {
				this.movieView.releasePlayer();
			}
		} else {
			synchronized (this.videoView.lock) {
				this.videoView.stopPlayback();
			}
		}
		return true;
	}

	@Override
	public final void onSurfaceTextureUpdated(final SurfaceTexture surfaceTexture) {
	}
}
