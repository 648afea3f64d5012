/*
 * Reacts to a pause of a MediaAdView by sending a PAUSE beacon at the current position, firing the
 * ad's PAUSE-kind beacons, sending AD_EVT_PAUSED and then notifying the listener; with no sized ad
 * it only reports INTERNAL_ERROR.
 */
package com.elvovia.ad;

final class MediaAdViewPauseListener implements MovieView.PauseListener {

    final MediaAdView mediaAdView;

    MediaAdViewPauseListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onPause() {
        final AdPresenter presenter = mediaAdView.presenter;
        final int position = mediaAdView.getCurrentPosition();
        final SizedAd sizedAd = presenter.sizedAdRef.get();
        if (sizedAd == null) {
            presenter.reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position,
                    AdPresenter.TAG + ": sizedAd is null on onPause()");
        } else {
            presenter.beaconSender.sendBeacon(sizedAd.ad, sizedAd.adFormat, presenter.beaconContext, presenter.slotId,
                    sizedAd.impressionTimestampMs, presenter.soundEnabled.get(), position, BeaconType.PAUSE,
                    presenter.getPlayMode(), null);
            presenter.fireBeaconsOfType(AdData.BeaconKind.PAUSE);
            presenter.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_PAUSED, position);
            // The listener is read at call time and skipped when none is set.
            final AdEventListener observer = presenter.listenerRef.get();
            if (observer != null) {
                observer.onAdPause();
            }
        }
    }
}
