package com.elvovia.ad;

/**
 * A beacon event; code is its wire code ("tp").
 */
enum BeaconType {
    LOAD(1),
    IMPRESSION(2),
    VIMP(3),
    PAUSE(4),
    RESUME(5),
    PLAY_TIME(6),
    VIEW_THROUGH(7),
    REPLAY(8),
    CLOSE(9),
    REDIRECT(10),
    OPEN_URL(11),
    QUESTIONNAIRE(12),
    ENTER_FULL_SCREEN(13),
    STALLED(14),
    EXIT_FULL_SCREEN(15),
    SEEK(16);

    final int code;

    BeaconType(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for an unknown code.
     */
    static BeaconType fromValue(int code) {
        for (BeaconType e : values()) {
            if (e.code == code) return e;
        }
        throw new IllegalArgumentException("unknown BeaconType " + code);
    }
}
