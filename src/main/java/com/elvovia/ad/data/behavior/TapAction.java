/*
 * What a tap on the movie triggers, with NONE meaning no action.
 */
package com.elvovia.ad.data.behavior;

public enum TapAction {
    NONE,
    REDIRECT,
    PAUSE_RESUME,
    DISPLAY_ELEMENTS
}
