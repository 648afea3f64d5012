/*
 * Shows an ad full screen in a Dialog on the host Activity, inside a black root FrameLayout that
 * holds at most one FullScreenLayout: the button layout during playback or the overlay end card
 * after it. A 200 ms main-thread loop runs while the dialog is showing, refreshing the layouts
 * when the screen size changes and pushing the playback position to them. Leaving full screen
 * restores sound according to the config and restores the original orientation, dismisses the
 * dialog and hands the final position back to the AdPresenter. An AtomicBoolean makes sure that
 * the exit runs only once, whether it comes from back press, a gesture, a dismiss or a redirect.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class FullScreenAdController implements ActionListener {
    private static final String TAG = FullScreenAdController.class.getName();
    final Activity activity;
    final MediaAdView movieView;
    final AdPresenter adPlayer;
    private final SizedAd adInfo;
    final AdData.Config adConfig;
    private final VideoController videoController;
    @Nullable
    private final AdInteractionTracker.AdInteractionListener htmlClickListener;
    @Nullable
    private final AdContainerView.ElementClickListener clickListener;
    /**
     * Screen-size source shared with every layout and read by the poll loop and isLandscape.
     */
    final LayoutMetrics screenInfo;
    final Dialog dialog;
    final FrameLayout rootLayout;

    /**
     * Captured before any layout requests its own orientation, so exitFullScreen can put it back.
     */
    private final int originalOrientation;
    final Handler handler;

    /**
     * Used only when the sound mode asks to continue the sound state from outside full screen.
     */
    private final boolean soundEnabledAtEntry;
    /**
     * One callback shared by both layouts: pause unbinds the views of any current layout, resume
     * rebinds them, and exit leaves full screen.
     */
    private final GestureTouchListener.BackgroundStyle gestureCallback;

    // at any moment of time only one of the two layouts is shown
    @Nullable
    FullScreenLayout buttonLayout;
    @Nullable
    FullScreenLayout overlayLayout;

    /**
     * Set on the first exitFullScreen call; every later call returns immediately.
     */
    private AtomicBoolean exitCalled = new AtomicBoolean(false);
    /**
     * Last screen size seen by the poll loop; both start at 0, so the first tick that runs always
     * refreshes the layouts.
     */
    int lastWidth, lastHeight;

    FullScreenAdController(Context context,
                           MediaAdView player,
                           AdPresenter adPlayer,
                           SizedAd adInfo,
                           AdData.Config config,
                           VideoController videoController,
                           @Nullable AdInteractionTracker.AdInteractionListener htmlClickListener,
                           @Nullable AdContainerView.ElementClickListener clickListener) {
        // A non-Activity context is replaced by the Activity found through reflection, and
        // construction fails if none is found.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = findActivity();
            if (activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }
        this.movieView = player;
        this.adPlayer = adPlayer;
        this.adInfo = adInfo;
        this.adConfig = config;
        this.videoController = videoController;
        this.htmlClickListener = htmlClickListener;
        this.clickListener = clickListener;

        // cache the screen infos
        screenInfo = new ScreenSize(activity);

        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {
            @Override
            public void onBackPressed() {
                // For reward ads, back press does nothing until the movie has reached
                // view-through; every other format exits at once.
                if (FullScreenAdController.this.adInfo.adFormat != FiveAdFormat.VIDEO_REWARD ||
                        FullScreenAdController.this.movieView.hasViewThrough()) {
                    exitFullScreen();
                }
            }
        };


        // add a layout so we add our ad elements here
        rootLayout = new FrameLayout(activity);
        rootLayout.setBackgroundColor(Color.BLACK);

        // remember the orientation to restore it on exit
        originalOrientation = activity.getRequestedOrientation();

        handler = new Handler(Looper.getMainLooper());

        soundEnabledAtEntry = movieView.isSoundEnabled();

        // callbacks from the touch listener of the layouts
        gestureCallback = new GestureTouchListener.BackgroundStyle() {
            @Override
            public void onPause() {
                if (buttonLayout != null) {
                    buttonLayout.unbindViews();
                }
                if (overlayLayout != null) {
                    overlayLayout.unbindViews();
                }
            }

            @Override
            public void onResume() {
                if (buttonLayout != null) {
                    buttonLayout.rebind();
                }
                if (overlayLayout != null) {
                    overlayLayout.rebind();
                }
            }

            @Override
            public void onExit() {
                exitFullScreen();
            }
        };

        // The first check runs 200 ms after construction. A tick that finds the dialog not showing
        // does not repost, so the loop ends for good at that point.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialog.isShowing()) {
                    int positionMs = movieView.getCurrentPosition();
                    int width = screenInfo.getWidth();
                    int height = screenInfo.getHeight();
                    if (width != lastWidth || height != lastHeight) {
                        lastWidth = width;
                        lastHeight = height;
                        if (buttonLayout != null) {
                            buttonLayout.refresh();
                        }
                        if (overlayLayout != null) {
                            overlayLayout.refresh();
                        }
                    }
                    if (buttonLayout != null) {
                        buttonLayout.updateProgress(positionMs);
                    }
                    if (overlayLayout != null) {
                        overlayLayout.updateProgress(positionMs);
                    }
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }

    /**
     * Tears down the button layout first (releasing its media view, then its children) and then
     * builds an overlay for the end action. REPLAY and EXIT_FULL_SCREEN just delegate, and
     * CUSTOM_LAYOUT with no custom config leaves no overlay. The orientation is requested at once,
     * but initialisation and adding the view are posted so they run in a later main-thread
     * message.
     */
    private void showOverlayLayout() {
        rootLayout.removeAllViews();
        if (buttonLayout != null) {
            buttonLayout.clearMediaView();
            buttonLayout.removeAllViews();
            buttonLayout = null;
        }
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
        }
        overlayLayout = null;
        switch (adConfig.endAction.type) {
            case CALL_TO_ACTION:
                overlayLayout = new CallToActionView(activity,
                        movieView,
                        adInfo,
                        this,
                        adConfig.endAction.callToAction,
                        screenInfo,
                        videoController,
                        clickListener,
                        gestureCallback);
                break;
            case REPLAY: {
                replay();
            } break;
            case EXIT_FULL_SCREEN: {
                exitFullScreen();
            } break;
            case CUSTOM_LAYOUT:
                if (adConfig.endAction.custom != null) {
                    overlayLayout = new FullScreenLayout(activity,
                            movieView,
                            adInfo,
                            this,
                            new FullScreenLayout.ViewConfig(adConfig.endAction.custom),
                            screenInfo,
                            videoController,
                            htmlClickListener,
                            clickListener,
                            gestureCallback);
                }
                break;
        }
        if (overlayLayout != null) {
            final int targetOrientation = overlayLayout.getTargetOrientation();
            activity.setRequestedOrientation(targetOrientation);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    overlayLayout.initView();
                    rootLayout.addView(overlayLayout);
                }
            });
        }
    }

    // find the first activity that is not paused via reflection on ActivityThread
    private static Activity findActivity() {
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(activityThread);
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * initializes and shows the button layout as a topmost element
     */
    final void showButtonLayout() {
        rootLayout.removeAllViews();
        if (overlayLayout != null) {
            overlayLayout.clearMediaView();
            overlayLayout.removeAllViews();
            overlayLayout = null;
        }
        if (buttonLayout != null) {
            buttonLayout.removeAllViews();
        }
        buttonLayout = null;

        FullScreenLayout.ViewConfig viewConfig = null;
        switch (adConfig.buttonConfig.type) {
            case BUTTON_PLACEMENT_CONFIG:
                viewConfig = new FullScreenLayout.ViewConfig(adConfig.buttonConfig.placement, adInfo.ad);
                break;
            case CUSTOM_LAYOUT_CONFIG:
                if (adConfig.buttonConfig.custom != null && clickListener != null) {
                    viewConfig = new FullScreenLayout.ViewConfig(adConfig.buttonConfig.custom);
                }
                break;
            default:
                return;
        }
        buttonLayout = new FullScreenLayout(activity,
                movieView,
                adInfo,
                this,
                viewConfig,
                screenInfo,
                videoController,
                htmlClickListener,
                clickListener,
                gestureCallback);
        final int targetOrientation = buttonLayout.getTargetOrientation();
        activity.setRequestedOrientation(targetOrientation);

        handler.post(new Runnable() {
            @Override
            public void run() {
                buttonLayout.initView();
                rootLayout.addView(buttonLayout);
            }
        });
    }

    /**
     * Overlay types are built through showOverlayLayout, the other two actions act directly, and
     * any other type does nothing.
     */
    final void showEndCard() {
        switch (adConfig.endAction.type) {
            case CUSTOM_LAYOUT:
                showOverlayLayout();
                break;
            case CALL_TO_ACTION:
                showOverlayLayout();
                break;
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
        }
    }

    /**
     * Media views are released from the layouts before the dialog is dismissed. The position is
     * read after the dismiss and before the movie is unpaused. If dismiss triggers
     * DismissListener, its nested call returns at once because the flag is already set.
     */
    final void exitFullScreen() {
        if (exitCalled.getAndSet(true)) {
            return;
        }

        if (buttonLayout != null) {
            buttonLayout.clearMediaView();
        }
        if (overlayLayout != null) {
            overlayLayout.clearMediaView();
        }
        switch (adConfig.sound.mode) {
            case ENABLE:
                adPlayer.applySound(true);
                break;
            case DISABLE:
                adPlayer.applySound(false);
                break;
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                adPlayer.applySound(soundEnabledAtEntry);
                break;
        }
        dialog.dismiss();
        int lastPosition = movieView.getCurrentPosition();
        movieView.setPaused(false);
        activity.setRequestedOrientation(originalOrientation);
        // Reward ads hand the position to onClose. Other formats post ExitFullScreenTask, detach
        // this controller from the presenter and report the exit. This happens only while both the
        // presenter's movie view and its ad info are still present.
        if (adInfo.adFormat == FiveAdFormat.VIDEO_REWARD) {
            adPlayer.onClose(lastPosition);
        } else {
            AdPresenter presenter = adPlayer;
            MediaAdView currentMovieView = presenter.videoPlayerRef.get();
            SizedAd currentAdInfo = presenter.sizedAdRef.get();
            if (currentAdInfo != null && currentMovieView != null) {
                presenter.mainHandler.post(new ExitFullScreenTask(presenter, currentMovieView, lastPosition));
                presenter.fullScreenDialog = null;
                presenter.beaconSender.sendBeacon(currentAdInfo.ad, currentAdInfo.adFormat, presenter.beaconContext,
                        presenter.slotId, currentAdInfo.impressionTimestampMs, presenter.soundEnabled.get(), lastPosition,
                        BeaconType.EXIT_FULL_SCREEN, presenter.getPlayMode(), null);
                presenter.sendAdEvent(AdPlayerSdk.AdEventType.AD_EVT_EXIT_FULLSCREEN, lastPosition);
            }
        }
    }

    /**
     * Reports the click at the current position; when closing is requested, a
     * FullScreenExitChecker starts polling the foreground state.
     */
    final void redirect(boolean closeOnRedirect) {
        int playbackPosition = movieView.getCurrentPosition();
        adPlayer.onClick(playbackPosition);
        if (closeOnRedirect) {
            handler.post(new FullScreenExitChecker(this));
        }
    }

    final void toggleMoviePlayback() {
        if (movieView.isPaused()) {
            adPlayer.resumeVideo();
        } else {
            adPlayer.pauseVideo();
        }
    }

    final void seekTo(int updatedPosition) {
        AdPresenter presenter = adPlayer;
        MediaAdView currentMovieView = presenter.videoPlayerRef.get();
        SizedAd currentAdInfo = presenter.sizedAdRef.get();
        // Does nothing unless the presenter still holds both its movie view and its ad info. The
        // beacon reports the position from before the seek, with the target in the "st" extra.
        if (currentAdInfo != null && currentMovieView != null) {
            int position = currentMovieView.getCurrentPosition();
            // The saved position, the seek flag and the seek itself change together under the
            // movie view's lock, so other holders of that lock never see them half-updated.
            synchronized (currentMovieView.lock) {
                currentMovieView.lastPosition = updatedPosition;
                currentMovieView.needsSeek = true;
                currentMovieView.seekToSavedPosition();
            }
            Map<String, String> extras = new HashMap<>();
            extras.put("st", String.valueOf(updatedPosition));
            presenter.beaconSender.sendBeacon(currentAdInfo.ad, currentAdInfo.adFormat, presenter.beaconContext,
                    presenter.slotId, currentAdInfo.impressionTimestampMs, presenter.soundEnabled.get(), position,
                    BeaconType.SEEK, presenter.getPlayMode(), extras);
        }
    }

    final void setAudioEnabled(boolean enabled) {
        adPlayer.applySound(enabled);
    }

    /**
     * The button layout is shown first, which also removes any overlay, and then playback
     * restarts.
     */
    final void replay() {
        showButtonLayout();
        adPlayer.replay();
    }

    public boolean isOverlayShown() {
        return overlayLayout != null;
    }

    // a square screen counts as portrait
    final boolean isLandscape() {
        return screenInfo.getWidth() > screenInfo.getHeight();
    }

    /**
     * Sends every dismissal of the dialog to exitFullScreen, which ignores repeat calls.
     */
    static final class DismissListener implements DialogInterface.OnDismissListener {
        final FullScreenAdController controller;

        DismissListener(FullScreenAdController controller) {
            this.controller = controller;
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            controller.exitFullScreen();
        }
    }

    /**
     * Shows the dialog when run, so the show can be posted to a handler.
     */
    static final class ShowTask implements Runnable {
        final FullScreenAdController controller;

        ShowTask(FullScreenAdController controller) {
            this.controller = controller;
        }

        @Override
        public void run() {
            controller.dialog.show();
        }
    }

    @Override
    public void onProgress(int positionMs, int durationMs) {
        if (buttonLayout != null) {
            buttonLayout.onProgress(positionMs, durationMs);
        }
        if (overlayLayout != null) {
            overlayLayout.onProgress(positionMs, durationMs);
        }
    }
}
