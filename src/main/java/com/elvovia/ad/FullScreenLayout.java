/*
 * Shows one full-screen ad: a media container fitted to the screen orientation, an optional image
 * behind it, and overlay elements taken from the activity and positioned on top. ViewConfig
 * reduces four spec types to one set of settings, and for BasicSpec and PlayerSpec it builds the
 * media layout itself. After the constructor, initView attaches the media container and calls
 * setupClickables; onMeasure refits the container and rebuilds every element whenever the measure
 * specs change. Taps, button clicks and seeks go to FullScreenAdController, while elementViews
 * maps each overlay element to its visibility rule and is read again by performClickAction.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elvovia.ad.data.ImageAsset;
import com.elvovia.ad.data.behavior.Alignment;
import com.elvovia.ad.data.behavior.BasicSpec;
import com.elvovia.ad.data.behavior.CloseBanner;
import com.elvovia.ad.data.behavior.ElementConfig;
import com.elvovia.ad.data.behavior.ElementPosition;
import com.elvovia.ad.data.behavior.ElementVisibility;
import com.elvovia.ad.data.behavior.EndAction;
import com.elvovia.ad.data.behavior.ExtendedSpec;
import com.elvovia.ad.data.behavior.HelpBanner;
import com.elvovia.ad.data.behavior.OrientationMode;
import com.elvovia.ad.data.behavior.PlayerSpec;
import com.elvovia.ad.data.behavior.SkipButton;
import com.elvovia.ad.data.behavior.SoundToggle;
import com.elvovia.ad.data.behavior.TapAction;
import com.elvovia.ad.data.behavior.VastSpec;
import com.elvovia.ad.AdData.AdCreative.AdEvent;
import com.elvovia.ad.AdEventType;
import com.elvovia.ad.AdData.AdCreative.AdLayout;
import com.elvovia.ad.AdData.AdCreative.AdResource;
import com.elvovia.ad.data.creative.ResourceContent;
import com.elvovia.ad.data.creative.ResourceSource;
import com.elvovia.ad.AdData.AdCreative.ResourceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// full screen container for the media view and the elements placed on top of it
class FullScreenLayout extends FrameLayout implements MovieController, ActionListener {
    /**
     * Settings for one full-screen ad, copied from one of four spec types. Only the ExtendedSpec
     * constructor keeps a skipButton, and only ExtendedSpec and VastSpec carry sizes and images of
     * their own; there a missing landscape size or image falls back to the portrait one.
     */
    static final class ViewConfig {
        @NonNull final OrientationMode orientationMode;
        @NonNull final Boolean soundEnabled;
        @NonNull final Boolean skippable;
        @Nullable final TapAction tapAction;
        @Nullable final EndAction endAction;
        @Nullable final ElementConfig elementConfig;
        @Nullable final CloseBanner closeBanner;
        @Nullable final HelpBanner helpBanner;
        @Nullable final SkipButton skipButton;
        @Nullable final SoundToggle soundToggle;
        @NonNull final AdLayout portraitSize;
        @NonNull final AdLayout landscapeSize;
        @Nullable final ImageAsset portraitImage;
        @Nullable final ImageAsset landscapeImage;

        /**
         * Builds a layout of the ad's own size holding one MOVIE resource with a null url at (0,
         * 0), z-index 1, covering the whole area. For REDIRECT or PAUSE_RESUME it also adds one
         * event of that type over the same area; for example a 320 x 480 ad gets a 320 x 480
         * resource and a 320 x 480 event. NONE and DISPLAY_ELEMENTS leave events unset. tapAction
         * must not be null, since a null would reach the switch and throw.
         */
        private static AdLayout buildViewSize(final TapAction tapAction, AdData adInfo) {
            AdLayout size = new AdLayout();
            size.width = adInfo.size.width;
            size.height = adInfo.size.height;
            // display the click layer only if the view is configured to perform some click action
            if (tapAction != TapAction.NONE &&
                    // no need to add a view for DISPLAY_ELEMENTS as it is routed to the content view
                    tapAction != TapAction.DISPLAY_ELEMENTS) {
                size.events = new ArrayList<>();
                AdEvent event = new AdEvent();
                // Within this branch only REDIRECT and PAUSE_RESUME give the event a type; every
                // other case leaves it null.
                switch (tapAction) {
                    case NONE:
                        event.type = null;
                        break;
                    case REDIRECT:
                        event.type = AdEventType.REDIRECT;
                        break;
                    case PAUSE_RESUME:
                        event.type = AdEventType.PAUSE_RESUME;
                        break;
                    case DISPLAY_ELEMENTS:
                        event.type = null;
                        break;
                    default:
                        event.type = null;
                        break;
                }
                event.x = 0;
                event.y = 0;
                event.zIndex = 1;
                event.width = size.width;
                event.height = size.height;
                size.events.add(event);
            }
            size.resources = new ArrayList<>();
            AdResource resource = new AdResource();
            resource.content = new ResourceContent();
            resource.content.type = ResourceType.MOVIE;
            resource.content.source = new ResourceSource();
            resource.content.source.url = null;
            resource.x = 0;
            resource.y = 0;
            resource.zIndex = 1;
            resource.width = size.width;
            resource.height = size.height;
            size.resources.add(resource);
            return size;
        }

        /**
         * Portrait and landscape share one layout object, and no skip button or image is set.
         * Because onMeasure compares layouts by reference, the media view keeps this one layout in
         * both orientations.
         */
        public ViewConfig(BasicSpec b, AdData adInfo) {
            orientationMode = b.orientation;
            soundEnabled = b.soundEnabled;
            skippable = b.skippable;
            tapAction = b.tapAction;
            endAction = b.endAction;
            elementConfig = b.elementConfig;
            closeBanner = b.closeBanner;
            helpBanner = b.helpBanner;
            skipButton = null;
            soundToggle = b.soundToggle;
            portraitSize = buildViewSize(b.tapAction, adInfo);
            landscapeSize = portraitSize;
            portraitImage = null;
            landscapeImage = null;
        }

        /**
         * Same mapping as the BasicSpec constructor, read from a PlayerSpec.
         */
        public ViewConfig(PlayerSpec p, AdData adInfo) {
            orientationMode = p.orientation;
            soundEnabled = p.soundEnabled;
            skippable = p.skippable;
            tapAction = p.tapAction;
            endAction = p.endAction;
            elementConfig = p.elementConfig;
            closeBanner = p.closeBanner;
            helpBanner = p.helpBanner;
            skipButton = null;
            soundToggle = p.soundToggle;
            portraitSize = buildViewSize(p.tapAction, adInfo);
            landscapeSize = portraitSize;
            portraitImage = null;
            landscapeImage = null;
        }

        /**
         * When no landscape image is given, both image fields hold the same object, which lets
         * initView decode it once and share the bitmap between orientations.
         */
        ViewConfig(ExtendedSpec v) {
            orientationMode = v.orientation;
            soundEnabled = v.soundEnabled;
            skippable = v.skippable;
            tapAction = v.tapAction;
            endAction = v.endAction;
            elementConfig = v.elementConfig;
            closeBanner = v.closeBanner;
            helpBanner = v.helpBanner;
            skipButton = v.skipButton;
            soundToggle = v.soundToggle;
            portraitSize = v.portraitSize;
            landscapeSize = v.landscapeSize != null ? v.landscapeSize : v.portraitSize;
            portraitImage = v.portraitImage;
            landscapeImage = v.landscapeImage != null ? v.landscapeImage : v.portraitImage;
        }

        /**
         * Same as the ExtendedSpec constructor, except that skipButton is always null.
         */
        ViewConfig(VastSpec v) {
            orientationMode = v.orientation;
            soundEnabled = v.soundEnabled;
            skippable = v.skippable;
            tapAction = v.tapAction;
            endAction = v.endAction;
            elementConfig = v.elementConfig;
            closeBanner = v.closeBanner;
            helpBanner = v.helpBanner;
            skipButton = null;
            soundToggle = v.soundToggle;
            portraitSize = v.portraitSize;
            landscapeSize = v.landscapeSize != null ? v.landscapeSize : v.portraitSize;
            portraitImage = v.portraitImage;
            landscapeImage = v.landscapeImage != null ? v.landscapeImage : v.portraitImage;
        }
    }

    private static final String TAG = FullScreenLayout.class.toString();
    private final Activity activity;
    private final MediaAdView movieView;
    private final SizedAd sizedAd;
    private final FullScreenAdController playbackController;
    private final ViewConfig adConfig;

    // subviews placed on top of the media view, with the rule deciding when they are shown
    private final Map<View, ElementVisibility> elementViews = new HashMap<>();

    /**
     * Passed to the media view only while sound is enabled; otherwise attach receives null.
     */
    private final GestureTouchListener.BackgroundStyle backgroundStyle;
    private final AdContainerView mediaView;
    private final VideoController videoController;

    /**
     * Supplies orientation and short side for positioning elements; update is called before each
     * read.
     */
    private final LayoutMetrics layoutMetrics;

    /**
     * The two views of the skip-button overlay, looked up in the activity; updateOverlay keeps at
     * most one of them inside overlayContainer, primary while sound is enabled and secondary while
     * muted.
     */
    @Nullable private View primaryOverlay;
    @Nullable private View secondaryOverlay;
    /**
     * Decoded images, loaded lazily by initView for the orientation in use and shared when both
     * orientations point at the same ImageAsset.
     */
    private Bitmap portraitBitmap;
    private Bitmap landscapeBitmap;

    // control bar elements
    @Nullable private VideoControlBar controlBar = null;
    /**
     * Full-size image drawn behind the media view, added only when portraitImage is set.
     */
    private final ImageView endImageView;
    /**
     * Created anew by every rebuild that has a skipButton; it wraps the current overlay view and
     * toggles sound when clicked.
     */
    @Nullable private FrameLayout overlayContainer = null;

    /**
     * Last measure specs seen by onMeasure. Both start at 0, so the first pass with any non-zero
     * spec refits the media view.
     */
    private int lastWidthSpec;
    private int lastHeightSpec;

    @Nullable private AdInteractionTracker.AdInteractionListener htmlClickListener;
    private AdContainerView.ElementClickListener clickListener;

    /**
     * One instance serves whichever overlay view updateOverlay adds, making it fill
     * overlayContainer.
     */
    private final FrameLayout.LayoutParams fullSizeParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

    /**
     * Maps orientationMode and the display's current rotation to an ActivityInfo orientation
     * constant. FIX_TO_CURRENT_ORIENTATION locks whatever rotation is seen now, for example
     * ROTATION_270 gives REVERSE_LANDSCAPE; the fixed modes pick the reverse variant only when the
     * display already sits at the matching reverse rotation; FOLLOW_TO_DEVICE_ORIENTATION and any
     * other mode give UNSPECIFIED.
     */
    final int getTargetOrientation() {
        int orientation;
        OrientationMode orientationMode = adConfig.orientationMode;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        switch (orientationMode) {
            case FIX_TO_CURRENT_ORIENTATION:
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
                break;
            // ROTATION_90 and ROTATION_270 also map to plain portrait here.
            case FIX_TO_PORTRAIT:
                switch (rotation) {
                    case Surface.ROTATION_180:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                }
                break;
            // Only ROTATION_270 keeps reverse landscape; ROTATION_0 and ROTATION_180 map to plain
            // landscape too.
            case FIX_TO_LANDSCAPE:
                switch (rotation) {
                    case Surface.ROTATION_270:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_90:
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
                break;
            case FOLLOW_TO_DEVICE_ORIENTATION:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
            default:
                orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                break;
        }
        return orientation;
    }

    /**
     * Meant to run once after construction: a second call would add mediaView again while it
     * already has a parent, which addView rejects with IllegalStateException. Children are added
     * in drawing order, the optional image first, then the media view above it, then the overlay
     * elements through setupClickables.
     */
    final void initView() {
        mediaView.playerController = this;
        // The background style is handed over only when the ad starts with sound enabled.
        mediaView.attach(movieView, sizedAd.ad, htmlClickListener, clickListener, adConfig.soundEnabled ? backgroundStyle : null);

        videoController.attachView(mediaView);

        // show the image behind the media view
        if (adConfig.portraitImage != null) {
            addView(endImageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));
            Bitmap bmp;
            // Before the first layout both sizes are 0, so 0 > 0 is false and the portrait bitmap
            // is chosen; a square view is treated as portrait too.
            if (getWidth() > getHeight()) {
                if (landscapeBitmap == null) {
                    // if the image is the same as [portraitBitmap], then reuse [portraitBitmap]
                    if (portraitBitmap != null && adConfig.portraitImage == adConfig.landscapeImage) {
                        landscapeBitmap = portraitBitmap;
                    } else {
                        // landscapeImage is not null here for ExtendedSpec or VastSpec settings,
                        // because their constructors fall back to portraitImage.
                        landscapeBitmap = ColorParser.loadBitmap(adConfig.landscapeImage);
                    }
                }
                bmp = landscapeBitmap;
            } else {
                if (portraitBitmap == null) {
                    // if the image is the same as [landscapeBitmap], then reuse [landscapeBitmap]
                    if (landscapeBitmap != null && adConfig.portraitImage == adConfig.landscapeImage) {
                        portraitBitmap = landscapeBitmap;
                    } else {
                        portraitBitmap = ColorParser.loadBitmap(adConfig.portraitImage);
                    }
                }
                bmp = portraitBitmap;
            }
            endImageView.setImageBitmap(bmp);
            // CENTER_CROP fills the whole view and trims the overflow of the longer dimension.
            endImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        // add the media view with zero size; onMeasure gives it its real size
        addView(mediaView, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));

        // set up the seek bar and add it if necessary
        setupClickables();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Later passes with the same specs go straight to super.onMeasure, so elements are not
        // rebuilt on every measure.
        if (lastWidthSpec != widthMeasureSpec || lastHeightSpec != heightMeasureSpec) {
            lastWidthSpec = widthMeasureSpec;
            lastHeightSpec = heightMeasureSpec;
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            // switch the media layout to match the current orientation
            AdLayout currentLayout = mediaView.layout;
            AdLayout targetLayout;
            // Only a strictly wider area counts as landscape; a square area uses the portrait
            // layout.
            if (width > height) {
                targetLayout = adConfig.landscapeSize;
            } else {
                targetLayout = adConfig.portraitSize;
            }
            // Reference comparison: settings built from BasicSpec or PlayerSpec use one object for
            // both orientations, so once it is set no swap occurs.
            if (currentLayout != targetLayout) {
                mediaView.setLayout(targetLayout);
            }
            // fit the media view into the available space, keeping its aspect ratio
            AdLayout layout = mediaView.layout;
            // Fits the layout's aspect ratio into width x height: a layout relatively wider than
            // the area spans its width, otherwise its height. For example a 320 x 480 layout in
            // 1080 x 1920 gives 480 * 1080 = 518400 < 320 * 1920 = 614400, so 1080 x 1620; in 1920
            // x 1080 the test fails and it becomes 720 x 1080. With no layout the media view gets
            // zero size.
            mediaView.setLayoutParams(layout == null ? new FrameLayout.LayoutParams(0, 0)
                    : layout.height.intValue() * width < layout.width.intValue() * height
                    ? new FrameLayout.LayoutParams(width, layout.height.intValue() * width / layout.width.intValue(), Gravity.CENTER)
                    : new FrameLayout.LayoutParams(layout.width.intValue() * height / layout.height.intValue(), height, Gravity.CENTER));
            // Elements are rebuilt so their sizes and positions follow the new orientation and
            // short side.
            setupClickables();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Rebuilds all overlay elements. Existing element views are detached and forgotten first, so
     * that re-adding them does not fail on views that already have a parent and no element of an
     * earlier build is shown again.
     */
    protected void setupClickables() {
        ViewUtils.removeAll(elementViews.keySet());
        elementViews.clear();

        // register the tap action
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                performClickAction();
            }
        });

        if (adConfig.closeBanner != null) {
            CloseBanner closeBanner = adConfig.closeBanner;
            // The close button is an existing activity view found by viewId; it is detached from
            // its old parent before being added here, and when it is not found nothing is added.
            View closeButton = ViewUtils.findView(activity, closeBanner.viewId);
            ViewUtils.removeFromParent(closeButton);
            if (closeButton != null) {
                closeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playbackController.exitFullScreen();
                    }
                });
                addPositionedView(closeButton, closeBanner.position, closeBanner.alignment, closeBanner.visibility);
            }
        }
        if (adConfig.helpBanner != null) {
            HelpBanner helpBanner = adConfig.helpBanner;
            View helpButton = ViewUtils.findView(activity, helpBanner.viewId);
            ViewUtils.removeFromParent(helpButton);
            if (helpButton != null) {
                helpButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        playbackController.redirect(adConfig.skippable);
                    }
                });
                addPositionedView(helpButton, helpBanner.position, helpBanner.alignment, helpBanner.visibility);
            }
        }
        if (adConfig.skipButton != null) {
            SkipButton skipButton = adConfig.skipButton;
            // Both overlay views are looked up and detached on every rebuild, so they can move
            // into the new overlayContainer.
            primaryOverlay = ViewUtils.findView(activity, skipButton.primaryId);
            secondaryOverlay = ViewUtils.findView(activity, skipButton.secondaryId);
            ViewUtils.removeFromParent(primaryOverlay);
            ViewUtils.removeFromParent(secondaryOverlay);
            // The previous container was registered in elementViews, so the removeAll at the start
            // of this rebuild already detached it.
            overlayContainer = new FrameLayout(activity);
            updateOverlay();
            overlayContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only flips the audio setting; the overlay view itself is swapped by the next
                    // updateOverlay call, from updateProgress or a rebuild.
                    playbackController.setAudioEnabled(!playbackController.adPlayer.soundEnabled.get());
                }
            });
            addPositionedView(overlayContainer, skipButton.position, skipButton.alignment, skipButton.visibility);
        }
        if (adConfig.soundToggle != null) {
            // A new bar is built on each rebuild, so it reads the player's position and duration
            // at that moment.
            controlBar = new VideoControlBar(activity, playbackController, layoutMetrics, adConfig.soundToggle,
                    new VideoControlBar.SeekListener() {
                        @Override
                        public void onSeekChanged(SeekBar seekBar, int newProgress, boolean isDragging) {
                            // seek to the dragged share of the duration
                            if (isDragging) {
                                if (playbackController.isOverlayShown()) {
                                    playbackController.replay();
                                }
                                // resume the paused player
                                if (!playbackController.movieView.isPlaying()) {
                                    playbackController.adPlayer.resumeVideo();
                                }
                                // Converts the percentage back to milliseconds: progress 25 of max
                                // 100 in a 30000 ms video seeks to 30000 * 25 / 100 = 7500. The
                                // product is computed in int first, which stays in range for
                                // durations below about 21.47 million ms at max 100.
                                playbackController.seekTo(playbackController.movieView.durationMs * newProgress / seekBar.getMax());
                            }
                            // show the elements
                            ViewUtils.showElement(elementViews, controlBar,
                                    FullScreenLayout.this, adConfig.elementConfig);
                        }
                    });
            // The bar is bottom-centered using the ElementPosition that VideoControlBar sized for
            // the current orientation.
            addPositionedView(controlBar, controlBar.seekBarLayout, Alignment.BOTTOM_CENTER,
                    adConfig.soundToggle.visibility);
        }
    }

    /**
     * Puts the overlay view matching the current sound state into overlayContainer and detaches
     * the other. The parent check keeps a view that is already inside a parent from being added,
     * which addView rejects. Does nothing until a rebuild with a skipButton has created the
     * container.
     */
    private void updateOverlay() {
        if (overlayContainer != null && adConfig.skipButton != null) {
            if (playbackController.adPlayer.soundEnabled.get()) {
                ViewUtils.removeFromParent(secondaryOverlay);
                if (primaryOverlay != null && primaryOverlay.getParent() == null) {
                    overlayContainer.addView(primaryOverlay, fullSizeParams);
                }
            } else {
                ViewUtils.removeFromParent(primaryOverlay);
                if (secondaryOverlay != null && secondaryOverlay.getParent() == null) {
                    overlayContainer.addView(secondaryOverlay, fullSizeParams);
                }
            }
        }
    }

    /**
     * Only stores collaborators and creates the media and image views; no child is added until
     * initView.
     */
    FullScreenLayout(Activity activity, MediaAdView movieView, SizedAd sizedAd,
                   FullScreenAdController playbackController, ViewConfig adConfig, LayoutMetrics layoutMetrics,
                   VideoController videoController, @Nullable AdInteractionTracker.AdInteractionListener htmlClickListener,
                   AdContainerView.ElementClickListener clickListener, GestureTouchListener.BackgroundStyle backgroundStyle) {
        super(activity);
        this.activity = activity;
        this.movieView = movieView;
        this.sizedAd = sizedAd;
        this.playbackController = playbackController;
        this.adConfig = adConfig;
        this.layoutMetrics = layoutMetrics;
        this.videoController = videoController;
        this.htmlClickListener = htmlClickListener;
        this.clickListener = clickListener;
        this.mediaView = new AdContainerView(activity);
        this.endImageView = new ImageView(activity);
        this.backgroundStyle = backgroundStyle;
    }

    /**
     * Refreshes the metrics, builds layout params from the element's position and the screen's
     * short side for the current orientation, applies the alignment, and registers the view
     * through addElement.
     */
    private void addPositionedView(View view, ElementPosition position, Alignment alignment, ElementVisibility visibility) {
        layoutMetrics.update();
        final int orientation = layoutMetrics.getOrientation();
        final int shortSide = layoutMetrics.getShortSide();
        FrameLayout.LayoutParams lp = ViewUtils.createLayoutParams(orientation, position, shortSide);
        ViewUtils.applyAlignment(lp, alignment);
        addElement(view, lp, visibility);
    }

    /**
     * Empties the media container; the container itself stays in this layout.
     */
    void clearMediaView() {
        mediaView.removeAllViews();
    }

    @Override
    public final void onProgress(int positionMs, int durationMs) {
        mediaView.onProgress(positionMs, durationMs);
    }

    /**
     * Refreshes the control bar's thumb, elapsed-time label and every button icon from the current
     * position and player state, then matches the skip overlay to the sound setting. An icon keeps
     * its old image when pickIconBitmap returns null.
     */
    final void updateProgress(int positionMs) {
        // update the progress of the seek bar
        if (controlBar != null) {
            if (!controlBar.isSeeking) {
                // Skipped while the user is dragging so the thumb does not jump.
                controlBar.seekBar.setProgress(controlBar.progressAt(positionMs));
            }
            // The label follows playback even while the thumb is being dragged.
            controlBar.timeLabel.setText(VideoControlBar.formatTime(positionMs));
            // update the values if necessary
            for (TaggedIcon<Object, ImageView> icon : controlBar.iconHolders) {
                Bitmap bmp = controlBar.pickIconBitmap(icon.tag);
                if (bmp != null) {
                    icon.view.setImageBitmap(bmp);
                }
            }
        }
        updateOverlay();
    }

    /**
     * Every view is registered, whatever its visibility. ALWAYS views are attached at once. ON_TAP
     * views are attached only when elementConfig is visible, fading out after delayMs if set;
     * otherwise they stay detached until DISPLAY_ELEMENTS shows them. Other values are registered
     * only.
     */
    protected final void addElement(View view, FrameLayout.LayoutParams lp,
                              ElementVisibility visibility) {
        // register the view first
        elementViews.put(view, visibility);
        view.setLayoutParams(lp);
        switch (visibility) {
            case ALWAYS:
                addView(view);
                break;
            case ON_TAP:
                if (adConfig.elementConfig != null && adConfig.elementConfig.visible) {
                    addView(view);
                    if (adConfig.elementConfig.delayMs != null) {
                        ViewUtils.fadeOut(view, adConfig.elementConfig.delayMs);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds every element, exactly as rebind does.
     */
    final void refresh() {
        setupClickables();
    }

    /**
     * Detaches element views; a later rebuild through rebind adds the elements again.
     */
    final void unbindViews() {
        // elementViews keeps its entries, so the detached views stay registered until the next
        // rebuild clears them.
        ViewUtils.removeAll(elementViews.keySet());
    }

    final void rebind() {
        setupClickables();
    }

    @Override
    public final void onActionRequested() {
        // Runs the same tap action as a click on the layout itself.
        performClickAction();
    }

    /**
     * Runs the tap action; does nothing when it is null or NONE. REDIRECT calls the same
     * redirect as the help button.
     */
    final void performClickAction() {
        if (adConfig.tapAction != null) {
            switch (adConfig.tapAction) {
                case PAUSE_RESUME:
                    playbackController.toggleMoviePlayback();
                    break;
                case REDIRECT:
                    playbackController.redirect(adConfig.skippable);
                    break;
                case DISPLAY_ELEMENTS:
                    // if no ON_TAP element is shown, show all elements;
                    // otherwise hand the ON_TAP elements to ViewUtils.fadeOut with no delay.
                    // Stops at the first attached ON_TAP view. HashMap iteration order is
                    // unspecified, so the order of showElement calls is too. ALWAYS views are also
                    // passed to showElement.
                    boolean allElementsHidden = true;
                    for (Map.Entry<View, ElementVisibility> entry : elementViews.entrySet()) {
                        View v = entry.getKey();
                        ElementVisibility vis = entry.getValue();
                        if (vis == ElementVisibility.ON_TAP && v.getParent() != null) {
                            allElementsHidden = false;
                            break;
                        }
                    }
                    if (allElementsHidden) {
                        for (View elementView : elementViews.keySet()) {
                            ViewUtils.showElement(elementViews, elementView, this, adConfig.elementConfig);
                        }
                    } else {
                        for (Map.Entry<View, ElementVisibility> entry : elementViews.entrySet()) {
                            View elementView = entry.getKey();
                            ElementVisibility vis = entry.getValue();
                            if (vis == ElementVisibility.ON_TAP) {
                                // ALWAYS elements are left untouched in this branch.
                                ViewUtils.fadeOut(elementView, 0);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
