/*
 * LayoutMetrics read from the display of the activity's window instead of from the resources.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * LayoutMetrics of the display an activity's window is on.
 */
final class ScreenSize extends LayoutMetrics {

    ScreenSize(Activity activity) {
        super(activity);
    }

    /**
     * The superclass constructor's update() also runs through this override, after context has
     * been set.
     */
    @Override
    DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
