/*
 * A closable overlay that hands out a FrameLayout as its container.
 */
package com.elvovia.ad;

import android.widget.FrameLayout;

interface OverlayView {
    void close();

    FrameLayout getContainer();
}
