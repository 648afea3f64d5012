/*
 * Reports a player resume of an AdView to its session: a RESUME beacon at the current position,
 * the RESUME event, a playing player event and, when one is set, the listener's onAdResume. When
 * the session has no sized ad, only an internal error is reported instead.
 */
package com.elvovia.ad;

final class ResumeCallback implements VideoPlayerView.ResumeCallback {

    final AdView view;

    ResumeCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onResume() {
        final AdSession session = this.view.session;
        // Taken once, so every report of this resume names the same position.
        final int position = this.view.getCurrentPosition();
        final SizedAd sizedAd = session.getSizedAd();
        if (sizedAd == null) {
            session.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position, AdSession.LOG_TAG + ": sizedAd is null on onResume()");
        } else {
            session.eventDispatcher.sendBeacon(sizedAd.ad, sizedAd.adFormat, session.requestParams, session.slotId,
                    sizedAd.impressionTimestampMs, session.soundEnabled.get(), position, BeaconType.RESUME,
                    AdSession.defaultPlayMode(), null);
            session.onEvent(AdData.BeaconKind.RESUME);
            session.sendPlayerEventAt(AdPlayerSdk.AdEventType.AD_EVT_PLAYING, position);
            final AdEventListener listener = session.listener.get();
            if (listener != null) {
                listener.onAdResume();
            }
        }
    }
}
