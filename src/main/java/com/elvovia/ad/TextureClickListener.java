/*
 * Forwards a click on the texture to the view's current ClickCallback; when none is set, the click
 * is dropped.
 */
package com.elvovia.ad;

import android.view.View;

final class TextureClickListener implements View.OnClickListener {
    final VideoPlayerView view;

    TextureClickListener(VideoPlayerView view) {
        super();
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        VideoPlayerView.ClickCallback callBack = this.view.clickCallback.get();
        if (callBack != null) {
            callBack.onClick();
        }
    }
}
