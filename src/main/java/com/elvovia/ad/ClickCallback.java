package com.elvovia.ad;

final class ClickCallback implements VideoPlayerView.ClickCallback {

    final AdView view;

    ClickCallback(AdView view) {
        this.view = view;
    }

    @Override
    public void onClick3() {
        this.view.session.onClick4(this.view.getCurrentPosition());
    }
}
