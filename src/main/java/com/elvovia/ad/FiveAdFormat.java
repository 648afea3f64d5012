package com.elvovia.ad;

/**
 * An ad format; value is its wire code ("af").
 */
public enum FiveAdFormat {
    CUSTOM_LAYOUT(1),
    INTERSTITIAL_LANDSCAPE(2),
    INTERSTITIAL_PORTRAIT(3),
    VIDEO_REWARD(4),
    IN_FEED(5),
    BOUNCE(6),
    W320_H180(7),
    W300_H250(8);

    public final int value;

    FiveAdFormat(int value) {
        this.value = value;
    }

    /**
     * Throws IllegalArgumentException for an unknown value.
     */
    public static FiveAdFormat fromValue(int value) {
        for (FiveAdFormat e : values()) {
            if (e.value == value) return e;
        }
        throw new IllegalArgumentException("unknown FiveAdFormat " + value);
    }
}
