package com.elvovia.ad;

/**
 * Posted when full screen ends: hands the player back to the inline container and lays out its
 * elements at the position full screen ended at.
 */
final class ExitFullScreenTask implements Runnable {
    final AdPresenter presenter;
    final MediaAdView movieView;
    final int lastPosition;

    ExitFullScreenTask(AdPresenter presenter, MediaAdView movieView, int lastPosition) {
        this.presenter = presenter;
        this.movieView = movieView;
        this.lastPosition = lastPosition;
    }

    @Override
    public void run() {
        if (presenter.adView != null) {
            presenter.videoController.attachView(presenter.adView);
            presenter.adView.onProgress(lastPosition, movieView.durationMs);
        }
    }
}
