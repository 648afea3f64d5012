/*
 * What the player does once the movie has ended.
 */
package com.elvovia.ad.data.behavior;

public enum EndAction {
    PAUSE_RESUME,
    REDIRECT,
    DISPLAY_ELEMENTS
}
