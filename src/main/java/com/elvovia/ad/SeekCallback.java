package com.elvovia.ad;

/**
 * The session has no use for a finished seek: the next tick reports the position.
 */
final class SeekCallback implements VideoPlayerView.SeekCallback {

    SeekCallback(AdView view) {
    }

    @Override
    public void onSeek() {
    }
}
