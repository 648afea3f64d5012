package com.elvovia.ad;

/**
 * Carries the end of playback to the presenter as its view-through. After the release the
 * position is the duration.
 */
final class MediaAdViewCompletionListener implements MovieView.CompletionListener {

    final MediaAdView mediaAdView;

    MediaAdViewCompletionListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onComplete() {
        mediaAdView.presenter.onViewThrough(mediaAdView.getCurrentPosition());
    }
}
