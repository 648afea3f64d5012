package com.elvovia.ad;

import java.util.Map;

/**
 * Turns the first start of a MediaAdView into the impression. Later starts only notify its
 * StateListener.
 */
final class MediaAdViewStartListener implements MovieView.StartListener {

    final MediaAdView mediaAdView;

    MediaAdViewStartListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onStart2() {
        // The thumbnail is dropped on every start, so later starts find it already gone.
        ViewUtils.removeFromParent(this.mediaAdView.imageView);
        this.mediaAdView.imageView = null;
        this.mediaAdView.paused = false;
        this.mediaAdView.stopped = false;

        if (this.mediaAdView.firstStart) {
            final AdPresenter presenter = this.mediaAdView.presenter;
            boolean loaded;
            // The state is checked and switched under the presenter lock, so only one start can
            // move LOADED to SHOWING. Any other state reports INVALID_STATE at position 0.
            synchronized (presenter.lock) {
                if (presenter.state != FiveAdState.LOADED) {
                    presenter.notifyError(FiveAdListener.ErrorCode.INVALID_STATE, Integer.valueOf(0), null);
                    loaded = false;
                } else {
                    presenter.state = FiveAdState.SHOWING;
                    loaded = true;
                }
            }

            if (loaded) {
                final SizedAd sizedAd = presenter.sizedAdRef.get();
                if (sizedAd == null) {
                    presenter.notifyError(FiveAdListener.ErrorCode.INTERNAL_ERROR, Integer.valueOf(0),
                            AdPresenter.TAG + ": sizedAd is null on onStart()");
                } else {
                    // startTime is set before the beacon. Every later beacon for this ad sends the
                    // same value.
                    sizedAd.startTime = System.currentTimeMillis();
                    final AdData.Callback callback = sizedAd.ad.callback;
                    final Map<String, String> params = presenter.buildCallbackParams(callback,
                            callback != null && callback.condition != null
                                    && callback.condition.timing == AdData.Callback.Timing.IMPRESSION);
                    presenter.controller.sendEvent(sizedAd.ad, sizedAd.adFormat, presenter.slotSpec, presenter.slotId,
                            sizedAd.startTime, presenter.loopingRef.get(), 0, BeaconType.IMPRESSION,
                            presenter.getPlayMode(), params);
                    presenter.fireEvent(AdData.EventType.IMPRESSION);
                    // Content-delivery ads are not counted and trigger no new load. With a
                    // callback, a callback is recorded. Otherwise a start is recorded only when
                    // countTiming is START.
                    if (!sizedAd.isContentDelivery) {
                        if (callback != null) {
                            presenter.playCounter.recordCallback(sizedAd.ad.id);
                        } else if (sizedAd.ad.countTiming == CountTiming.START) {
                            presenter.playCounter.recordStart(sizedAd.ad.id);
                        }
                        presenter.controller.flushQueues();
                    }
                    final PlaybackObserver observer = presenter.observerRef.get();
                    if (observer != null) {
                        observer.onAdStart();
                    }
                    // Measurement needs a READY SDK and a config. An Impression trigger posts the
                    // measurement task only if none exists. Any other trigger reports a start
                    // event.
                    if (AdPlayerSdk.getState() == SdkState.READY && sizedAd.ad.measurement != null
                            && sizedAd.ad.measurement.config != null) {
                        if (sizedAd.ad.measurement.config.trigger == AdData.MeasurementTrigger.Impression) {
                            if (presenter.measurementTask == null) {
                                presenter.handler.post(presenter.createMeasurementTask());
                            }
                        } else {
                            presenter.trackEvent(AdPlayerSdk.TrackingEvent.AD_EVT_START, null);
                        }
                    }
                }
            }
            // Cleared even when the state was invalid, so the impression path runs at most once.
            this.mediaAdView.firstStart = false;
        } else {
            final MediaAdView.StateListener call = this.mediaAdView.stateListener.get();
            if (call != null) {
                call.onChanged(this.mediaAdView);
            }
        }
    }
}
