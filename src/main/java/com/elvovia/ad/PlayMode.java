package com.elvovia.ad;

/**
 * How the ad was playing; code is its wire code ("sm").
 */
enum PlayMode {
    NORMAL(1),
    FULL_SCREEN(2);

    final int code;

    PlayMode(int code) {
        this.code = code;
    }
}
