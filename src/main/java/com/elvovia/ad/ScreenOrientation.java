/*
 * Aliases Android's Configuration portrait and landscape constants for comparing LayoutMetrics
 * orientation values.
 */
package com.elvovia.ad;

import android.content.res.Configuration;

/**
 * Orientation values returned by LayoutMetrics.getOrientation().
 */
final class ScreenOrientation {
    static final int PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
    static final int LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE;
}
