package com.elvovia.ad;

/**
 * Fired instead of a resume on the start after a recovery. The session sends nothing for it:
 * the stall was reported when the error came.
 */
final class ReadyCallback implements VideoPlayerView.ReadyCallback {

    ReadyCallback(AdView view) {
    }

    @Override
    public void onReady() {
    }
}
