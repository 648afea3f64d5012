package com.elvovia.ad;

final class MediaAdViewResumeListener implements MovieView.ResumeListener {

    final MediaAdView mediaAdView;

    MediaAdViewResumeListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onResume2() {
        // With no sized ad, only INTERNAL_ERROR is reported. Otherwise the resume at the current
        // position goes out like a pause, but is tracked as AD_EVT_PLAYING.
        final AdPresenter presenter = mediaAdView.presenter;
        final int position = mediaAdView.getCurrentPosition();
        final SizedAd sizedAd = presenter.sizedAdRef.get();
        if (sizedAd == null) {
            presenter.notifyError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(position),
                    AdPresenter.TAG + ": sizedAd is null on onResume()");
        } else {
            presenter.controller.sendEvent(sizedAd.ad, sizedAd.adFormat, presenter.slotSpec, presenter.slotId,
                    sizedAd.startTime, presenter.loopingRef.get(), position, BeaconType.RESUME,
                    presenter.getPlayMode(), null);
            presenter.fireEvent(AdData.EventType.RESUME);
            presenter.trackEvent(AdPlayerSdk.TrackingEvent.AD_EVT_PLAYING, position);
            final PlaybackObserver observer = presenter.observerRef.get();
            if (observer != null) {
                observer.onAdResume();
            }
        }
    }
}
