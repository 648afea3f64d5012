package com.elvovia.ad;

final class ErrorCallback implements VideoPlayerView.ErrorCallback {

    final AdView view;

    ErrorCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onError(final int what, final int extra) {
        final AdSession session = this.view.session;
        final int position = this.view.getCurrentPosition();
        final long currentTimeMillis = System.currentTimeMillis();
        final AdView current = session.currentView.get();
        final SizedAd sizedAd = session.getSizedAd();
        // Recovery is tried only for content delivery with both a view and a sized ad. Any other
        // error reports INTERNAL_ERROR and closes at the view's position, or 0 without a view.
        if (current != null && sizedAd != null && sizedAd.isContentDelivery) {
            // Only one recovery is scheduled at a time. Errors arriving meanwhile do nothing.
            if (session.recovering.compareAndSet(false, true)) {
                // The STALLED beacon and onAdStall fire only on the first attempt. The delay is
                // 1000 * 2^(tryCount + 1) ms: 2, 4, 8, 16 and 32 seconds for tries 0 to 4.
                final int tryCount = session.retryCount.getAndIncrement();
                if (tryCount < 5) {
                    if (tryCount == 0) {
                        session.eventDispatcher.sendBeacon(sizedAd.ad, sizedAd.adFormat, session.requestParams,
                                session.slotId, sizedAd.impressionTimestampMs, session.soundEnabled.get(), position,
                                BeaconType.STALLED, AdSession.defaultPlayMode(), null);
                        final AdEventListener listener = session.listener.get();
                        if (listener != null) {
                            listener.onAdStall();
                        }
                    }
                    session.mainHandler.postDelayed(
                            new RecoveryTask(session, current, tryCount, what, extra, currentTimeMillis),
                            (long) (1000.0 * Math.pow(2.0, tryCount + 1)));
                } else {
                    // From the sixth try on, NETWORK_ERROR is reported instead of retrying.
                    session.recovering.set(false);
                    session.onError(FiveAdListener.ErrorCode.NETWORK_ERROR, position, null);
                }
            }
        } else {
            session.onError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position,
                    AdSession.LOG_TAG + ": what = " + what + ", extra=" + extra);
            session.onClose(current != null ? current.getCurrentPosition() : 0);
        }
    }
}
