package com.elvovia.ad;

/**
 * Moves the one movie view between containers (inline and full screen).
 */
final class VideoController {

    private final MediaAdView player;

    VideoController(MediaAdView player) {
        this.player = player;
    }

    final void attachView(MovieViewListener target) {
        // a view can only have one parent, so it leaves the old container first
        ViewUtils.removeFromParent(player);
        target.addMovieView(player);
    }
}
