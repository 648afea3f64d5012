package com.elvovia.ad;

/**
 * A container that can take the movie view in.
 */
interface MovieViewListener {
    void addMovieView(MediaAdView movieView);
}
