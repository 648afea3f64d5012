/*
 * Base for ads that render a custom layout into an AdContainerView. The constructor builds an
 * AdPresenter that holds the slot id, state and sound flag and handles reporting, and most public
 * members delegate to it. loadAd sets currentAd and videoView, builds the player view, attaches it
 * with the click listeners, applies the layout, and then notifies the presenter. The sizing
 * methods derive ad view dimensions from the container's layout aspect ratio.
 */
package com.elvovia.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

class BaseAd {

    private static final String logTag = BaseAd.class.getName();

    protected final Context context;

    protected final AdController adController;

    protected final AdContainerView adView;

    /**
     * Created in the constructor; the slot id, state and sound flag are read through it rather
     * than stored here.
     */
    protected final AdPresenter controller;

    /**
     * Turns each layout element event into a presenter call, passing the element's timePoint
     * along; unknown event types are ignored.
     */
    protected final AdContainerView.ElementClickListener elementClickListener = new AdContainerView.ElementClickListener() {
        @Override
        public final void onElementClick(AdData.AdCreative.AdEvent event, int timePoint) {
            switch (event.type) {
                case PLAY_IN_FULLSCREEN:
                    controller.openFullScreen(timePoint);
                    break;
                case REDIRECT:
                    controller.onClick(timePoint);
                    break;
                case OPEN_URL:
                    // An OPEN_URL event without a url does nothing.
                    if (event.url != null) {
                        controller.openUrl(timePoint, event.url);
                    }
                    break;
                case TOGGLE_SOUND:
                    // Flips the current flag, so repeated taps alternate the sound on and off.
                    controller.setSoundEnabled(!(controller.soundEnabled.get()));
                    break;
                case PAUSE_RESUME:
                    // Until loadAd creates the video view there is nothing to pause or resume, so
                    // the event is dropped.
                    if (videoView == null) {
                        break;
                    }
                    if (videoView.isPaused()) {
                        controller.resumeVideo();
                    } else {
                        controller.pauseVideo();
                    }
                    break;
                case REPLAY:
                    controller.replay();
                    break;
                case CLOSE:
                    controller.onClose(timePoint);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the last ad passed to loadAd, even when that load then reports an error.
     */
    @Nullable
    protected SizedAd currentAd;

    // set by loadAd
    protected MediaAdView videoView;


    public final String getSlotId() {
        return this.controller.slotId;
    }


    /**
     * Only an ad whose creative for this slot has a custom layout gets loaded. Otherwise loadAd
     * reports INTERNAL_ERROR at position 0 and returns before creating a video view.
     */
    protected final void loadAd(SizedAd sizedAd) {
        this.currentAd = sizedAd;
        AdData.AdCreative adCreative =
                AdDisplayResolver.findCreative(sizedAd.ad, this.controller.slotId);
        if (this.currentAd == null || adCreative == null || adCreative.customLayout == null) {
            this.controller.reportError(
                    FiveAdListener.ErrorCode.INTERNAL_ERROR,
                    0,
                    BaseAd.logTag + ": no ad found.");
            return;
        }

        this.videoView = new MediaAdView(this.context, this.currentAd, this.controller);

        // This listener is created only when the layout holds an HTML resource; otherwise attach
        // receives null. Each callback forwards the video's current position with the event.
        AdInteractionTracker.AdInteractionListener adInteractionListener = null;
        if (HtmlCreativeChecker.hasHtmlCreative(adCreative.customLayout)) {
            adInteractionListener = new AdInteractionTracker.AdInteractionListener() {
                @Override
                public final void onClick() {
                    if (videoView == null) {
                        controller.reportError(
                                FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                videoView.getCurrentPosition(),
                                "AdVideoView is null on click timing."
                        );
                        return;
                    }
                    controller.onClick(videoView.getCurrentPosition());
                }

                @Override
                public final void onAnswer(int answer) {
                    if (videoView == null) {
                        controller.reportError(
                                FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                videoView.getCurrentPosition(),
                                "AdVideoView is null on answer timing."
                        );
                        return;
                    }
                    controller.onAnswer(videoView.getCurrentPosition(), answer);
                }

                @Override
                public final void onClose() {
                    if (videoView == null) {
                        controller.reportError(
                                FiveAdListener.ErrorCode.INTERNAL_ERROR,
                                videoView.getCurrentPosition(),
                                "AdVideoView is null on close timing."
                        );
                        return;
                    }
                    controller.onClose(videoView.getCurrentPosition());
                }

                @Override
                public final void onError(Throwable e) {
                    controller.reportError(
                            FiveAdListener.ErrorCode.INTERNAL_ERROR,
                            videoView.getCurrentPosition(),
                            Log.getStackTraceString(e)
                    );
                }
            };
        }

        this.adView.attach(
                videoView,
                this.currentAd.ad,
                adInteractionListener,
                this.elementClickListener,
                null
        );

        // The layout is applied after attach. Then the presenter is told the ad has loaded and
        // only afterwards receives the player.
        this.adView.setLayout(adCreative.customLayout);

        this.controller.onAdLoaded(this.currentAd);
        this.controller.attachPlayer(videoView);
    }

    /**
     * Compares aspect ratios by cross-multiplying integers. For a 9x16 layout in a 1080x1080
     * parent, 9*1080 < 16*1080, so the view gets height 1080 and width 9*1080/16 = 607, truncated
     * and centered. Otherwise the view fills the parent's width.
     */
    final void layoutAdView(int parentWidth, int parentHeight) {
        AdData.AdCreative.AdLayout layout = this.adView.layout;

        // Before a layout is set there is no ratio to keep, so the current layout params stay.
        if (layout == null) {
            return;
        }

        // fit the ad view into the parent, keeping the layout's aspect ratio
        if (layout.width * parentHeight < layout.height * parentWidth) {
            this.adView.setLayoutParams(new FrameLayout.LayoutParams(
                    layout.width * parentHeight / layout.height, parentHeight,
                    Gravity.CENTER));
        } else {
            this.adView.setLayoutParams(new FrameLayout.LayoutParams(
                    parentWidth, layout.height * parentWidth / layout.width,
                    Gravity.CENTER));
        }
    }

    /**
     * Returns 0 unless the presenter is LOADED or SHOWING and a layout is set. Otherwise it scales
     * by the layout ratio with truncating division, so a 320x180 layout at width 1000 gives 562.
     */
    final int getHeightForWidth(int width) {
        final AdData.AdCreative.AdLayout layout = this.adView.layout;

        if (this.controller.getState() != FiveAdState.SHOWING
                && this.controller.getState() != FiveAdState.LOADED) {
            return 0;
        }

        if (layout == null) {
            return 0;
        }

        return layout.height * width / layout.width;
    }

    /**
     * Mirrors getHeightForWidth: a 320x180 layout at height 500 gives 320*500/180 = 888.
     */
    final int getWidthForHeight(int height) {
        final AdData.AdCreative.AdLayout layout = this.adView.layout;

        if (this.controller.getState() != FiveAdState.SHOWING
                && this.controller.getState() != FiveAdState.LOADED) {
            return 0;
        }

        if (layout == null) {
            return 0;
        }

        return layout.width * height / layout.height;
    }

    /**
     * The anonymous presenter subclass keeps the base view-through handling. It then re-lays out
     * the container's elements at the movie's current position and at the container's current
     * size.
     */
    BaseAd(Context context, String slotId, AdContainerView adView, AdParams params) {
        this.context = context;
        this.adView = adView;
        this.adController = params.adController;

        this.controller = new AdPresenter(
                this.context,
                slotId,
                this.adView,
                params.adSelector,
                params.urlBuilder,
                params.adController,
                params.errorRef,
                params.useDirectLaunch
        ) {
            @Override
            public final void onViewThrough(int playtime) {
                super.onViewThrough(playtime);
                // re-lay out the ad elements for the current movie view
                if (adView.movieView != null) {
                    adView.layoutElements(adView.movieView.getCurrentPosition(),
                            adView.getWidth(), adView.getHeight());
                }
            }
        };
    }

    public final void setAdStateListener(AdEventListener listener) {
        this.controller.setListener(listener);
    }

    public final void setSoundEnabled(boolean soundEnabled) {
        this.controller.applySound(soundEnabled);
    }

    public final FiveAdState getState() {
        return this.controller.getState();
    }

    public final boolean isSoundEnabled() {
        return this.controller.soundEnabled.get();
    }

    public final AdContainerView getAdView() {
        return adView;
    }
}
