package com.elvovia.ad;

final class MediaAdViewPauseListener implements MovieView.PauseListener {

    final MediaAdView mediaAdView;

    MediaAdViewPauseListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onPause2() {
        // With no sized ad, only INTERNAL_ERROR is reported. Otherwise the pause at the current
        // position goes to the beacon, the event, tracking and the observer, in that order.
        final AdPresenter presenter = mediaAdView.presenter;
        final int position = mediaAdView.getCurrentPosition();
        final SizedAd sizedAd = presenter.sizedAdRef.get();
        if (sizedAd == null) {
            presenter.notifyError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(position),
                    AdPresenter.TAG + ": sizedAd is null on onPause()");
        } else {
            presenter.controller.sendEvent(sizedAd.ad, sizedAd.adFormat, presenter.slotSpec, presenter.slotId,
                    sizedAd.startTime, presenter.loopingRef.get(), position, BeaconType.PAUSE,
                    presenter.getPlayMode(), null);
            presenter.fireEvent(AdData.EventType.PAUSE);
            presenter.trackEvent(AdPlayerSdk.TrackingEvent.AD_EVT_PAUSED, position);
            final PlaybackObserver observer = presenter.observerRef.get();
            if (observer != null) {
                observer.onAdPause();
            }
        }
    }
}
