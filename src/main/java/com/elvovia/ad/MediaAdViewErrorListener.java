/*
 * Handles player errors for a MediaAdView. For content-delivery ads with a current player,
 * presenter.recovering lets one recovery run at a time and up to five RecoveryRunnable attempts
 * are scheduled with doubling delays, after which NETWORK_ERROR is reported. Every other case
 * reports INTERNAL_ERROR and closes the ad.
 */
package com.elvovia.ad;

final class MediaAdViewErrorListener implements MovieView.ErrorListener {

    final MediaAdView mediaAdView;

    MediaAdViewErrorListener(MediaAdView mediaAdView) {
        this.mediaAdView = mediaAdView;
    }

    @Override
    public void onError(final int what, final int extra) {
        final AdPresenter presenter = mediaAdView.presenter;
        // Position and time are taken once, before branching, so the beacon, the reports and the
        // recovery task all use the same values.
        final int position = mediaAdView.getCurrentPosition();
        final long currentTimeMillis = System.currentTimeMillis();
        final MediaAdView view = presenter.videoPlayerRef.get();
        final SizedAd sizedAd = presenter.sizedAdRef.get();
        if (view != null && sizedAd != null && sizedAd.isContentDelivery) {
            // compareAndSet lets only one error begin a recovery; an error arriving while
            // recovering is true starts no new attempt.
            if (!presenter.recovering.compareAndSet(false, true)) {
                new StringBuilder("wait recovery: what=").append(what).append(", extra=").append(extra).append(", ts=")
                        .append(currentTimeMillis);
            } else {
                // The counter keeps rising across errors, and tryCount is the value before the
                // increment, starting at 0.
                final int tryCount = presenter.recoveryCount.getAndIncrement();
                // Delays are 1000 ms times 2 to the power of tryCount plus 1: tries 0 to 4 wait 2,
                // 4, 8, 16 and 32 seconds, and an error with tryCount 5 aborts.
                if (tryCount < 5) {
                    new StringBuilder("try recovery: try=").append(tryCount).append(", what=").append(what)
                            .append(", extra=").append(extra).append(", ts=").append(currentTimeMillis);
                    // The stall beacon and onAdStall fire only on the first try.
                    if (tryCount == 0) {
                        presenter.beaconSender.sendBeacon(sizedAd.ad, sizedAd.adFormat, presenter.beaconContext,
                                presenter.slotId, sizedAd.impressionTimestampMs, presenter.soundEnabled.get(), position,
                                BeaconType.STALLED, presenter.getPlayMode(), null);
                        final AdEventListener observer = presenter.listenerRef.get();
                        if (observer != null) {
                            observer.onAdStall();
                        }
                    }
                    // retry with exponential backoff
                    presenter.mainHandler.postDelayed(
                            new RecoveryRunnable(presenter, view, tryCount, what, extra, currentTimeMillis),
                            (long) (1000.0 * Math.pow(2.0, tryCount + 1)));
                } else {
                    new StringBuilder("abort recovery: try=").append(tryCount).append(", what=").append(what)
                            .append(", extra=").append(extra).append(", ts=").append(currentTimeMillis);
                    // recovering is cleared on abort so the flag is not left set after giving up.
                    presenter.recovering.set(false);
                    presenter.reportError(FiveAdListener.ErrorCode.NETWORK_ERROR, position, null);
                }
            }
        } else {
            presenter.reportError(FiveAdListener.ErrorCode.INTERNAL_ERROR, position,
                    AdPresenter.TAG + ": what = " + what + ", extra=" + extra);
            // Closes with the player's position, or 0 when no player is set.
            presenter.onClose(view != null ? view.getCurrentPosition() : 0);
        }
    }
}
