/*
 * Reacts to a resume of a MediaAdView by sending a RESUME beacon at the current position, firing
 * the ad's RESUME-kind beacons, sending AD_EVT_PLAYING and then notifying the listener; with no
 * sized ad it only reports INTERNAL_ERROR.
 */
package com.elvovia.ad;

final class MediaAdViewResumeListener implements MovieView.ResumeListener {

    final MediaAdView mediaAdView;

    MediaAdViewResumeListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onResume() {
        final AdPresenter presenter = mediaAdView.presenter;
        final int position = mediaAdView.getCurrentPosition();
        final SizedAd sizedAd = presenter.sizedAdRef.get();
        if (sizedAd == null) {
            presenter.reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position,
                    AdPresenter.TAG + ": sizedAd is null on onResume()");
        } else {
            presenter.beaconSender.sendBeacon(sizedAd.ad, sizedAd.adFormat, presenter.beaconContext, presenter.slotId,
                    sizedAd.impressionTimestampMs, presenter.soundEnabled.get(), position, BeaconType.RESUME,
                    presenter.getPlayMode(), null);
            presenter.fireBeaconsOfType(AdData.BeaconKind.RESUME);
            presenter.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_PLAYING, position);
            // The listener is read at call time, so one set after playback began is still
            // notified.
            final AdEventListener observer = presenter.listenerRef.get();
            if (observer != null) {
                observer.onAdResume();
            }
        }
    }
}
