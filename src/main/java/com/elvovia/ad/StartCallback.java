package com.elvovia.ad;

import java.util.Map;

/**
 * Turns the first start of an AdView into the impression. A replay starts the view again, and
 * that start is not an impression.
 */
final class StartCallback implements VideoPlayerView.PlayCallback {

    final AdView view;
    boolean firstStart = true;

    StartCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onPlay() {
        if (!this.firstStart) {
            return;
        }
        // Cleared even when the state is invalid, so the impression path runs at most once.
        this.firstStart = false;
        final AdSession session = this.view.session;
        synchronized (session.lock) {
            if (session.state != FiveAdState.LOADED) {
                session.onError(FiveAdListener.ErrorCode.INVALID_STATE, 0, null);
                return;
            }
            session.state = FiveAdState.SHOWING;
        }

        final SizedAd sizedAd = session.getSizedAd();
        if (sizedAd == null) {
            session.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, 0, AdSession.LOG_TAG + ": sizedAd is null on onStart()");
            return;
        }
        // Every later beacon for this ad sends the same impression time.
        sizedAd.impressionTimestampMs = System.currentTimeMillis();
        final AdData.ClickInfo clickInfo = sizedAd.ad.clickInfo;
        final Map<String, String> params = session.buildParams(clickInfo, clickInfo != null && clickInfo.ppTrigger != null
                && clickInfo.ppTrigger.type == AdData.ClickInfo.ClickBeaconType.IMPRESSION);
        session.eventDispatcher.sendBeacon(sizedAd.ad, sizedAd.adFormat, session.requestParams, session.slotId,
                sizedAd.impressionTimestampMs, session.soundEnabled.get(), 0, BeaconType.IMPRESSION,
                AdSession.defaultPlayMode(), params);
        session.onEvent(AdData.BeaconKind.IMPRESSION);
        // Content-delivery ads are not counted. With click info a callback is recorded, otherwise
        // a view is recorded only when it is counted at START.
        if (!sizedAd.isContentDelivery) {
            if (clickInfo != null) {
                session.adSelector.recordCallback(sizedAd.ad.key);
            } else if (sizedAd.ad.viewCountTiming == ViewCountTiming.START) {
                session.adSelector.markViewed(sizedAd.ad.key);
            }
            session.eventDispatcher.flush();
        }
        final AdEventListener listener = session.listener.get();
        if (listener != null) {
            listener.onAdStart();
        }
        // An Impression-type asset creates the measurement session now. An OnLoad one already
        // has it and reports the start.
        if (AdPlayerSdk.getTrackerState() == TrackerState.READY && sizedAd.ad.tracking != null
                && sizedAd.ad.tracking.asset != null) {
            if (sizedAd.ad.tracking.asset.impressionType == AdData.ImpressionType.Impression) {
                if (session.player == null) {
                    session.mainHandler.post(session.createLoadTask());
                }
            } else {
                session.sendPlayerEvent(AdPlayerSdk.AdEventType.AD_EVT_START, null);
            }
        }
    }
}
