package com.elvovia.ad;

/**
 * Runs on every poll: starts or pauses the player for its visibility, then reports the position
 * to the presenter.
 */
final class MediaAdViewPositionListener implements MovieView.PositionListener {

    final MediaAdView mediaAdView;

    MediaAdViewPositionListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onPosition() {
        mediaAdView.updatePlayback();
        mediaAdView.presenter.onUpdate(mediaAdView.getCurrentPosition());
    }
}
