/*
 * Forwards a tap on the video to the view's session, with the playback position at the tap.
 */
package com.elvovia.ad;

final class ClickCallback implements VideoPlayerView.ClickCallback {

    final AdView view;

    ClickCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onClick() {
        this.view.session.onClick(this.view.getCurrentPosition());
    }
}
