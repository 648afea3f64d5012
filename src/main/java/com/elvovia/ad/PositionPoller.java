/*
 * Polls a MovieView's playback position every 200 ms on its main handler and passes each tick to
 * the position listener. While the video plays, it restores the error-retry and texture-wait
 * budgets to 3. It stops reposting once shouldWaitTexture returns false.
 */
package com.elvovia.ad;

final class PositionPoller implements Runnable {

	final MovieView movieView;

	@Override
	public final void run() {

		// 更新タイマーのリセット
		boolean shouldResetFlags = false;
		synchronized (this.movieView.lock) {
			// Cleared first, so the check at the end can set it and post exactly once.
			this.movieView.positionPolling = false;

			if (this.movieView.isPlayingNow()) {
				shouldResetFlags = true;
			}
		}

		// 再生中ならリトライ回数を戻す.
		if (shouldResetFlags) {
			synchronized (this.movieView.lock) {
				this.movieView.errorRetries = 3;
				this.movieView.textureWaits = 3;
			}
		}

		// 動画の位置
		final int position = this.movieView.getCurrentPosition();
		if (position > 0) {
			// Written outside lock. A position of 0 leaves the saved value intact, so a stop at 0
			// does not erase the resume point.
			this.movieView.lastPosition = position;
		}

		final MovieView.PositionListener positionCallback = this.movieView.positionListener.get();
		if (positionCallback != null) {
			positionCallback.onPosition();
		}

		synchronized (this.movieView.lock) {
			if (this.movieView.shouldWaitTexture() && !this.movieView.positionPolling) {
				this.movieView.positionPolling = true;
				// Reposts this same instance, so one poller object drives the whole chain.
				this.movieView.mainHandler.postDelayed(this, 200);
			}
		}
	}

	PositionPoller(final MovieView movieView) {
		this.movieView = movieView;
	}
}
