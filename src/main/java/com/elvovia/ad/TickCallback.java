package com.elvovia.ad;

/**
 * Runs on every tick of the view: starts or pauses playback, reports the position, and reports
 * view-through on the first tick after the movie has ended.
 */
final class TickCallback implements VideoPlayerView.TickCallback {

    final AdView view;
    boolean endReported = false;

    TickCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onTick() {
        this.view.updatePlayback();
        final int position = this.view.getCurrentPosition();
        this.view.session.onUpdate(position);
        // The view has no completion callback, so the end is read here. A replay clears ended,
        // and the next end is reported again.
        if (!this.view.isEnded()) {
            this.endReported = false;
        } else if (!this.endReported) {
            this.endReported = true;
            this.view.session.onViewThrough(position);
        }
    }
}
