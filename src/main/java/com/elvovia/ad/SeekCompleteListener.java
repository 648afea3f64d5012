/*
 * Passes a finished MediaPlayer seek to the VideoPlayerView's current seek callback when one is
 * set; otherwise the completion is dropped.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    final VideoPlayerView view;

    SeekCompleteListener(VideoPlayerView view) {
        super();
        this.view = view;
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        VideoPlayerView.SeekCallback callBack = this.view.seekCallback.get();
        if (callBack != null) {
            callBack.onSeek();
        }
    }
}
