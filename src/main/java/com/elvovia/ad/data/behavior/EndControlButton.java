/*
 * Buttons that can sit on the right of the SoundToggle control bar.
 */
package com.elvovia.ad.data.behavior;

public enum EndControlButton {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
