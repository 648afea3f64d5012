package com.elvovia.ad;

/**
 * A start after recovery is reported as a seek, not as a resume, so no RESUME beacon goes out.
 * The presenter only gets the position.
 */
final class MediaAdViewSeekListener implements MovieView.SeekListener {

    final MediaAdView mediaAdView;

    MediaAdViewSeekListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onSeek() {
        mediaAdView.presenter.onUpdate(mediaAdView.getCurrentPosition());
    }
}
