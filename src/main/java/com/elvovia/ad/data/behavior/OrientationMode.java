/*
 * How the full-screen orientation is chosen: kept, fixed to one, or following the device.
 */
package com.elvovia.ad.data.behavior;

public enum OrientationMode {
    FIX_TO_CURRENT_ORIENTATION,
    FIX_TO_PORTRAIT,
    FIX_TO_LANDSCAPE,
    FOLLOW_TO_DEVICE_ORIENTATION
}
