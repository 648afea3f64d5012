/*
 * Reports a player pause of an AdView to its session: a PAUSE beacon at the current position, the
 * PAUSE event, a paused player event and, when one is set, the listener's onAdPause. When the
 * session has no sized ad, only an internal error is reported, with that position.
 */
package com.elvovia.ad;

final class PauseCallback implements VideoPlayerView.PauseCallback {

    final AdView view;

    PauseCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onPause() {
        final AdSession session = this.view.session;
        // Read once, so the beacon, the player event and any error all carry the same position.
        final int position = this.view.getCurrentPosition();
        final SizedAd sizedAd = session.getSizedAd();
        if (sizedAd == null) {
            session.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, AdSession.LOG_TAG + ": sizedAd is null on onPause()");
        } else {
            session.eventDispatcher.sendBeacon(sizedAd.ad, sizedAd.adFormat, session.requestParams, session.slotId,
                    sizedAd.impressionTimestampMs, session.soundEnabled.get(), position, BeaconType.PAUSE,
                    AdSession.defaultPlayMode(), null);
            session.onEvent(AdData.BeaconKind.PAUSE);
            session.sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_PAUSED, position);
            final AdEventListener listener = session.listener.get();
            if (listener != null) {
                listener.onAdPause();
            }
        }
    }
}
