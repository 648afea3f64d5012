/*
 * Runs on each start of a MediaAdView, removing the thumbnail and clearing both pause flags. On
 * the first start the presenter must be LOADED; it moves to SHOWING under stateLock, and the
 * impression beacon, view counting, flush, onAdStart and tracker start follow. Later starts only
 * notify the view's StateListener.
 */
package com.elvovia.ad;

import java.util.Map;

final class MediaAdViewStartListener implements MovieView.StartListener {

    final MediaAdView mediaAdView;

    MediaAdViewStartListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onStart() {
        // Dropping the reference here leaves later starts with no thumbnail to remove.
        ViewUtils.removeFromParent(this.mediaAdView.imageView);
        this.mediaAdView.imageView = null;
        this.mediaAdView.paused = false;
        this.mediaAdView.stopped = false;

        if (this.mediaAdView.firstStart) {
            final AdPresenter presenter = this.mediaAdView.presenter;
            boolean loaded;
            synchronized (presenter.stateLock) {
                // Checking and setting state inside stateLock lets only one caller move the
                // presenter from LOADED to SHOWING; any other state reports INVALID_STATE and
                // sends no impression.
                if (presenter.state != FiveAdState.LOADED) {
                    presenter.reportError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                    loaded = false;
                } else {
                    presenter.state = FiveAdState.SHOWING;
                    loaded = true;
                }
            }

            if (loaded) {
                final SizedAd sizedAd = presenter.sizedAdRef.get();
                if (sizedAd == null) {
                    presenter.reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0,
                            AdPresenter.TAG + ": sizedAd is null on onStart()");
                } else {
                    // impressionTimestampMs is set before the beacon. Every later beacon for this ad sends the
                    // same value.
                    sizedAd.impressionTimestampMs = System.currentTimeMillis();
                    final AdData.ClickInfo clickInfo = sizedAd.ad.clickInfo;
                    // The second argument is true only when the click info has a ppTrigger of type
                    // IMPRESSION.
                    final Map<String, String> params = presenter.buildBeaconParams(clickInfo,
                            clickInfo != null && clickInfo.ppTrigger != null
                                    && clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.IMPRESSION);
                    presenter.beaconSender.sendBeacon(sizedAd.ad, sizedAd.adFormat, presenter.beaconContext, presenter.slotId,
                            sizedAd.impressionTimestampMs, presenter.soundEnabled.get(), 0, BeaconType.IMPRESSION,
                            presenter.getPlayMode(), params);
                    presenter.fireBeaconsOfType(AdData.BeaconKind.IMPRESSION);
                    // Content-delivery ads are not counted and trigger no new load. With click
                    // info, a callback is recorded. Otherwise a start is recorded only when
                    // countTiming is START.
                    if (!sizedAd.isContentDelivery) {
                        if (clickInfo != null) {
                            presenter.storage.recordCallback(sizedAd.ad.key);
                        } else if (sizedAd.ad.viewCountTiming == ViewCountTiming.START) {
                            presenter.storage.markViewed(sizedAd.ad.key);
                        }
                        presenter.beaconSender.flush();
                    }
                    final AdEventListener observer = presenter.listenerRef.get();
                    if (observer != null) {
                        observer.onAdStart();
                    }
                    // Tracker work needs the tracker READY and a tracking asset; Impression-type
                    // assets start a session on the main handler unless one exists, and other
                    // types send AD_EVT_START directly.
                    if (AdPlayerSdk.getTrackerState() == TrackerState.READY && sizedAd.ad.tracking != null
                            && sizedAd.ad.tracking.asset != null) {
                        if (sizedAd.ad.tracking.asset.impressionType == AdData.ImpressionType.Impression) {
                            if (presenter.trackingSession == null) {
                                presenter.mainHandler.post(presenter.createStartTask());
                            }
                        } else {
                            presenter.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_START, null);
                        }
                    }
                }
            }
            // Cleared even when the state check failed or sizedAd was null, so later starts of
            // this view take the StateListener path.
            this.mediaAdView.firstStart = false;
        } else {
            final MediaAdView.StateListener stateListener = this.mediaAdView.stateListener.get();
            if (stateListener != null) {
                stateListener.onChanged(this.mediaAdView);
            }
        }
    }
}
