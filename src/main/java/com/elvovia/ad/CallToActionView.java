/*
 * Builds the end screen by passing everything through to FullScreenLayout; its only own step is
 * wrapping the call-to-action spec and the ad in a ViewConfig.
 */
package com.elvovia.ad;

import android.app.Activity;

import com.elvovia.ad.data.behavior.PlayerSpec;

/**
 * The call-to-action end screen: the movie over the whole display with the spec's tap action.
 */
final class CallToActionView extends FullScreenLayout {
    CallToActionView(Activity activity, MediaAdView movieView, SizedAd adInfo,
                     FullScreenAdController playbackController, PlayerSpec callToAction,
                     LayoutMetrics layoutMetrics, VideoController videoController,
                     AdContainerView.ElementClickListener clickListener,
                     GestureTouchListener.BackgroundStyle backgroundStyle) {
        // The argument between videoController and clickListener is always null for this screen.
        super(activity, movieView, adInfo, playbackController, new ViewConfig(callToAction, adInfo.ad),
                layoutMetrics, videoController, null, clickListener, backgroundStyle);
    }
}
