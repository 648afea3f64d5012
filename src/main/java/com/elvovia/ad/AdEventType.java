package com.elvovia.ad;

/**
 * What a tap on a layout event does.
 */
public enum AdEventType {
    PLAY_IN_FULLSCREEN,
    REDIRECT,
    OPEN_URL,
    TOGGLE_SOUND,
    PAUSE_RESUME,
    REPLAY,
    CLOSE
}
