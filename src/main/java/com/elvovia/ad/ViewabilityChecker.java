package com.elvovia.ad;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

/**
 * Periodically checks if the ad is viewable and notifies the ad js when that changes.
 *
 * The ad is viewable only when it is both visible and viable.
 */
final class ViewabilityChecker implements Runnable {

    // owner
    final WebViewAdController controller;
    final WebView webView;

    // state
    private boolean wasViewable;

    ViewabilityChecker(
            final WebViewAdController controller,
            final WebView webView) {
        this.controller = controller;
        this.webView = webView;
        this.wasViewable = false;
    }

    @Override
    public final void run() {
        boolean isViewable;
        final Context context = webView.getContext();
        final boolean isVisible = ((context != null) && ViewUtils.isOnScreen(context, webView));
        final boolean isViable;
        final ViewParent parent = webView.getParent();
        if (parent != null && parent instanceof ViewGroup) {
            ViewGroup parentViewGroup = (ViewGroup)parent;
            isViable = ViewUtils.isVisibleArea(
                    this.webView,
                    this.controller.visibleRect,
                    (parentViewGroup.getWidth() * parentViewGroup.getHeight()) / 2);
        } else {
            // Without a parent view group it's not viewable.
            isViable = false;
        }
        isViewable = (isVisible && isViable);
        if (isViewable && !wasViewable) {
            webView.loadUrl("javascript:" + "window.five__document_viewable = true;");
        } else if (!isViewable && wasViewable) {
            webView.loadUrl("javascript:" + "window.five__document_viewable = false;");
        }
        wasViewable = isViewable;
        controller.handler.postDelayed(this, 200);
    }
}
