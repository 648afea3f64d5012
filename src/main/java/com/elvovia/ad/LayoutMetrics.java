package com.elvovia.ad;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen metrics for laying out the full-screen elements. getWidth/getHeight give the live size in
 * px. getOrientation/getShortSide give the values cached by the last update(): the orientation
 * (compared with ScreenOrientation.LANDSCAPE) and the short side in px, which the element ratios
 * scale from.
 */
class LayoutMetrics {
    final Context context;
    private int orientation;
    private int shortSide;

    LayoutMetrics(Context context) {
        this.context = context;
        update();
    }

    DisplayMetrics getDisplayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    final int getWidth() {
        return getDisplayMetrics().widthPixels;
    }

    final int getHeight() {
        return getDisplayMetrics().heightPixels;
    }

    // a square screen counts as portrait
    final void update() {
        int width = getWidth();
        int height = getHeight();
        orientation = width > height ? ScreenOrientation.LANDSCAPE : ScreenOrientation.PORTRAIT;
        shortSide = Math.min(width, height);
    }

    final int getOrientation() {
        return orientation;
    }

    final int getShortSide() {
        return shortSide;
    }

    final int dp(int dp) {
        return Math.round(dp * getDisplayMetrics().density);
    }
}
