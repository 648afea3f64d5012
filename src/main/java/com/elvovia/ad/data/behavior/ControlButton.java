/*
 * Buttons that can sit on the left of the SoundToggle control bar.
 */
package com.elvovia.ad.data.behavior;

public enum ControlButton {
    PAUSE_RESUME,
    TOGGLE_SOUND
}
