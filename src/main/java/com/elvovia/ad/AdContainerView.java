/*
 * Lays out the resources of an ad layout as child views over a movie view and decides which tap
 * targets are active. Layout coordinates are scaled from the layout's own width and height to this
 * view's current size. Each resource and each tap event can carry a condition on view-through,
 * playback position, sound and play state. Child views are detached and re-added in zIndex order
 * on every progress tick and whenever the measure specs change. attach must supply the movie view
 * and ad before any element is shown or hit-tested, and setLayout drops every cached view so they
 * are rebuilt on the next layout pass.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AdContainerView is a container that lays out the elements of an ad layout
 * (text/image/animation, etc) together with the movie view.
 */

class AdContainerView extends FrameLayout implements ActionListener, MovieViewListener {

    private static final String TAG = AdContainerView.class.getName();
    private static final FiveAdFormat FORMAT = FiveAdFormat.CUSTOM_LAYOUT;

    /**
     * Receives the event that was tapped together with the movie position at the moment of the
     * tap.
     */
    interface ElementClickListener {
        void onElementClick(AdData.AdCreative.AdEvent adEvent, int position);
    }

    final Context context;
    final Handler handler;

    /**
     * Set by attach; while it is null, shouldShowElement hides every element and findElementAt
     * never reports a hit.
     */
    @Nullable
    MediaAdView movieView;
    @Nullable
    private AdInteractionTracker.AdInteractionListener htmlClickListener;
    @Nullable
    private GestureTouchListener.BackgroundStyle touchListener;
    @Nullable
    AdData.AdCreative.AdLayout layout;
    /**
     * Only read in the tap callback, where it gets onActionRequested when a tap misses every
     * event; a null controller makes such taps do nothing.
     */
    MovieController playerController;
    /**
     * Cache of created child views, keyed by layout resource. The movie view is never stored here,
     * and setLayout clears the whole map.
     */
    private final HashMap<AdData.AdCreative.AdResource, View> elementViews = new HashMap<>();

    /**
     * These hold the raw measure specs rather than pixel sizes, so onMeasure re-lays the elements
     * only when a spec actually changes.
     */
    private int lastWidth;
    private int lastHeight;

    private AdData ad;

    /**
     * Wraps the ad in a SizedAd tagged with the custom-layout format; the remaining four arguments
     * are passed as null.
     */
    public static SizedAd createAdViewParams(AdData ad) {
        return new SizedAd(ad, FORMAT, null, null, null, null);
    }

    /**
     * All three checks (display, sound, play) must pass, and an unrecognised enum value in any of
     * them hides the element. Example for START_END with startMs 1000 and endMs 3000: position 999
     * is hidden, 1000 and 2999 are shown, and 3000 is hidden because the end is exclusive; a null
     * endMs shows the element from startMs onward.
     */
    private boolean shouldShowElement(int position, AdData.AdCreative.ElementCondition condition) {
        // show elements only when media view has been set
        if (movieView == null) return  false;

        // A null display condition skips the position and view-through checks, leaving only the
        // sound and play checks.
        if (condition.displayCondition != null) {
            // display condition
            switch (condition.displayCondition.type) {
                case ALL_TIME:
                    // shall be shown all the time
                    break;
                case BEFORE_VIEW_THROUGH:
                    if (movieView.hasViewThrough()) return false;
                    break;
                case AFTER_VIEW_THROUGH:
                    if (!movieView.hasViewThrough()) return false;
                    break;
                // A missing startMs hides the element in this mode instead of treating the start
                // as zero.
                case START_MS_TO_BEFORE_VIEW_THROUGH:
                    if (condition.displayCondition.startMs == null) return false;
                    if (position < condition.displayCondition.startMs) return false;
                    if (movieView.hasViewThrough()) return false;
                    break;
                case START_END:
                    if (condition.displayCondition.startMs == null) return false;
                    if (position < condition.displayCondition.startMs) return false;
                    if (condition.displayCondition.endMs != null) {
                        if (condition.displayCondition.endMs <= position) return false;
                    }
                    break;
                default:
                    return false;
            }
        }

        // sound condition
        switch (condition.soundCondition) {
            case ALWAYS:
                // shall be shown all the time
                break;
            case ONLY_WHEN_ENABLED:
                if (!movieView.isSoundEnabled()) return false;
                break;
            case ONLY_WHEN_DISABLED:
                if (movieView.isSoundEnabled()) return false;
                break;
            default:
                return false;
        }
        // play condition
        switch (condition.playCondition) {
            case ALWAYS:
                // shall be shown all the time
                break;
            case ONLY_WHEN_PLAYING:
                if (!movieView.isPlaying()) return false;
                break;
            case ONLY_WHEN_PAUSED:
                if (movieView.isPlaying()) return false;
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Returns the crop area of the first MOVIE resource whose movie content is present, or null
     * when the layout has none.
     */
    @Nullable
    private static AdData.AdCreative.CropArea findMovieSize(AdData.AdCreative.AdLayout layout) {
        for (AdData.AdCreative.AdResource res : layout.resources) {
            if (res.content.type == AdData.AdCreative.ResourceType.MOVIE && res.content.movie != null) {
                return res.content.movie.area;
            }
        }
        return null;
    }

    // find topmost event at x and y
    @Nullable
    public AdData.AdCreative.AdEvent findElementAt(int playbackPosition, List<AdData.AdCreative.AdEvent> elements, float x, float y) {
        if (layout == null || movieView == null) {
            return null;
        }

        // Scale factors from layout units to pixels. Example: a 320-wide layout in a 640-pixel
        // view gives scaleX 2, so an event at x 10 with width 50 is hit for any x from 20 to 120,
        // both ends included.
        double scaleX = (double) getWidth() / layout.width;
        double scaleY = (double) getHeight() / layout.height;

        AdData.AdCreative.AdEvent topEvent = null;
        // Events without a condition are always eligible. When several events contain the point,
        // the highest zIndex wins; on equal zIndex the earlier event in the list is kept because
        // the comparison is strict.
        for (AdData.AdCreative.AdEvent event : elements) {
            if (event.condition != null) {
                if (!shouldShowElement(playbackPosition, event.condition)) continue;
            }
            // check whether x and y are within the event range
            if (scaleX * event.x <= x && x <= scaleX * (event.x + event.width)) {
                if (scaleY * event.y <= y && y <= scaleY * (event.y + event.height)) {
                    if (topEvent == null || topEvent.zIndex < event.zIndex) {
                        topEvent = event;
                    }
                }
            }
        }
        return topEvent;
    }

    /**
     * ActionListener implementation.
     */

    @Override
    public final void onProgress(int positionMs, int durationMs) {
        // Child views are notified first. The position then serves as the playback position when
        // conditions are re-evaluated.
        for (Map.Entry<AdData.AdCreative.AdResource, View> entry : elementViews.entrySet()) {
            // only element views implementing ActionListener are notified
            if (entry.getValue() instanceof ActionListener) {
                ((ActionListener) entry.getValue()).onProgress(positionMs, durationMs);
            }
        }
        // With a zero width or height this returns at once, so ticks before the first layout pass
        // change nothing.
        layoutElements(positionMs, getWidth(), getHeight());
    }

    /**
     * Returns null when the typed content is missing, the image view cannot be created, an
     * animation has no frames, the movie view is not already a child of this container, or the
     * type is not handled. Throws for an unsupported text gravity or for HTML content when no
     * click listener was given to attach.
     */
    View createView(Context context, AdData.AdCreative.AdResource resource, AdData ad) {
        // NOTE: it is possible for this function to return null
        switch (resource.content.type) {
            case TEXT: {
                if (resource.content.text != null) {
                    AdData.AdCreative.TextResource text = resource.content.text;
                    // The literal tag is turned into a line break; the final argument to
                    // createTextView tells it whether padding is absent.
                    String displayText = text.text.replace("<br>", "\n");
                    int gravity;
                    switch (text.gravity) {
                        case CENTER:
                            gravity = Gravity.CENTER;
                            break;
                        case START:
                            gravity = Gravity.START;
                            break;
                        case END:
                            gravity = Gravity.END;
                            break;
                        default:
                            throw new RuntimeException("Unsupported gravity " + text.gravity);
                    }
                    return ColorParser.createTextView(
                            context, displayText, text.textColor, text.backgroundColor,
                            gravity, text.style, text.padding == null);
                }
            } break;
            case IMAGE: {
                if (resource.content.image != null) {
                    com.elvovia.ad.data.ImageAsset image = resource.content.image;
                    ImageView imageView = ColorParser.createImageView(context, image);
                    if (imageView == null) {
                        return null;
                    }
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    return imageView;
                }
            } break;
            case MOVIE: {
                // reuse the movie view if it is already attached to this container
                if (movieView != null && movieView.getParent() == this) {
                    // Moving the movie view to the end of the child list puts it above the views
                    // added before it; since resources are processed in zIndex order, later
                    // resources still stack above it.
                    movieView.bringToFront();
                    return movieView;
                }
            } break;
            case HTML: {
                if (resource.content.html != null) {
                    AdData.AdCreative.HtmlResource html = resource.content.html;
                    if (htmlClickListener == null) {
                        throw new RuntimeException("mHtmlClickCallback must not be null");
                    }
                    WebView htmlView = new WebView(context);
                    AdInteractionTracker.bindHtmlView(htmlView, html, null, htmlClickListener);
                    htmlView.setVisibility(View.VISIBLE);
                    return htmlView;
                }
            } break;
            case ANIMATED_IMAGE: {
                if (resource.content.animated != null) {
                    AdData.AdCreative.AnimatedImageResource animated = resource.content.animated;
                    if (animated.frames.size() == 0) return null;
                    FrameLayout imageView = new FrameLayout(context);
                    // The animator gets this container and the empty frame it animates into; run
                    // starts it right away.
                    new ImageAnimator(this, animated, imageView).run();
                    return imageView;
                }
            } break;
            case PROGRESS_BAR: {
                if (resource.content.progressBar != null) {
                    return new ProgressBarView(context, resource.content.progressBar);
                }
            } break;
            case COUNT_CIRCLE: {
                if (resource.content.countdown != null) {
                    // The ad field comes from attach, so the countdown is built from that ad's
                    // duration.
                    return new CountdownView(context, resource.content.countdown, ad.durationMs);
                }
            } break;
        }
        return null;
    }

    /**
     * Orders resources by ascending zIndex, so lower indices are added first and end up drawn
     * underneath.
     */
    private final static Comparator<AdData.AdCreative.AdResource> resourceComparator = new Comparator<AdData.AdCreative.AdResource>() {
        @Override
        public int compare(AdData.AdCreative.AdResource o1, AdData.AdCreative.AdResource o2) {
            return o1.zIndex - o2.zIndex;
        }
    };

    /**
     * Rebuilds the child list from scratch on each call. Example with a 320x180 layout in a
     * 1280x720 view: a resource at x 10, y 5, width 100, height 50 gets margins 40 and 20 and a
     * 400x200 size. Multiplying before dividing in integer arithmetic truncates only once, so
     * width 1 at 1000 pixels becomes 1*1000/320 = 3.
     */
    final void layoutElements(int position, int width, int height) {
        if (layout == null || width == 0 || height == 0) {
            // avoids division by zero
            return;
        }

        // Only cached views are detached here; the movie view is not in the map, so it stays
        // attached and createView can keep returning it.
        for (View v : elementViews.values()) {
            ViewUtils.removeFromParent(v);
        }

        // Sorts the layout's own resource list in place, so its order is changed for every later
        // reader as well.
        Collections.sort(layout.resources, resourceComparator);
        for (AdData.AdCreative.AdResource res : layout.resources) {
            if (res.condition != null) {
                if (!shouldShowElement(position, res.condition)) {
                    continue;
                }
            }
            View v = elementViews.get(res);
            if (v == null) {
                v = createView(context, res, ad);
                // NOTE: it is possible for resource creation to return null;
                // hence there is a check here to make sure that null views are
                // not added into elementViews map
                if (v != null && res.content.type != AdData.AdCreative.ResourceType.MOVIE) {
                    elementViews.put(res, v);
                }
            }
            if (v == null) {
                // no view for this resource
                continue;
            }

            // pre-process text resource here
            int viewWidth = res.width * width / layout.width;
            if (res.content.type == AdData.AdCreative.ResourceType.TEXT) {
                // calculate padding
                TextView tv = (TextView) v;
                // must adjust the padding and the size accordingly
                AdData.AdCreative.TextResource txt = res.content.text;
                if (txt == null) {
                    // the text inside this element is malformed but we continue anyway
                    continue;
                }
                Float padding = null;
                if (txt.padding != null) {
                    // Horizontal padding scales with the width factor; for example, padding 8 at a
                    // factor of 4 gives 32 pixels on the left and on the right.
                    padding = ((float)txt.padding) * width / layout.width;
                }
                if (padding != null) {
                    tv.setPadding(padding.intValue(), 0, padding.intValue(), 0);
                    viewWidth = FrameLayout.LayoutParams.WRAP_CONTENT;
                    int gravity;
                    switch (txt.gravity) {
                        case CENTER:
                            gravity = Gravity.CENTER;
                            break;
                        case START:
                            gravity = Gravity.START;
                            break;
                        case END:
                            gravity = Gravity.END;
                            break;
                        // Unlike createView, which throws, an unknown gravity here falls back to
                        // center.
                        default:
                            gravity = Gravity.CENTER;
                            break;
                    }
                    tv.setGravity(Gravity.CENTER_VERTICAL | gravity);
                }
                Float textSize = null;
                if (txt.textSize != null) {
                    // The text size is scaled by the width factor and applied in raw pixels, so
                    // text grows and shrinks with the container width.
                    textSize = ((float)txt.textSize) * width / layout.width;
                }
                if (textSize != null) {
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }

            LayoutParams layoutParams = new LayoutParams(viewWidth, res.height * height / layout.height);
            layoutParams.leftMargin = res.x * width / layout.width;
            layoutParams.topMargin = res.y * height / layout.height;

            if (res.content.type == AdData.AdCreative.ResourceType.MOVIE) {
                // need to update layout params for existing movie view
                v.setLayoutParams(layoutParams);
            } else {
                addView(v, layoutParams);
            }
        }
    }

    public AdContainerView(Context context) {
        // The SDK's ad params are passed on, but the private constructor ignores them.
        this(context, AdSdk.getInstance().adParams);
    }

    private AdContainerView(Context context, @SuppressWarnings("unused") AdParams adDisplayParams) {
        super(context);

        this.context = context;
        // The handler is bound to the main looper whatever thread builds the view.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Adds the movie view to this container and lays out the elements around it.
     * @param movieView the movie view coming from the ad player
     */
    @Override
    public final void addMovieView(MediaAdView movieView) {
        // Before a layout is set the movie view is only added; otherwise it gets the layout's crop
        // area and the elements are placed at once at its current position.
        addView(movieView);
        if (layout != null) {
            movieView.setMovieLayout(findMovieSize(layout));
            layoutElements(movieView.getCurrentPosition(), getWidth(), getHeight());
        }
    }

    /**
     * setLayout replaces the current layout with the new one
     * @param layout the new layout
     */
    final void setLayout(AdData.AdCreative.AdLayout layout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            isInLayout();
        }
        // here need to do layout changes, change layout variable, then trigger re-layout
        this.layout = layout;
        if (movieView != null) {
            movieView.setMovieLayout(findMovieSize(layout));
        }
        // force re-laying out elements next time when onProgress is called
        for (Map.Entry<AdData.AdCreative.AdResource, View> e : elementViews.entrySet()) {
            ViewUtils.removeFromParent(e.getValue());
        }
        elementViews.clear();
    }

    public final void attach(MediaAdView movieView,
                             AdData ad,
                             @Nullable AdInteractionTracker.AdInteractionListener htmlClickListener,
                             final ElementClickListener elementClickListener,
                             @Nullable GestureTouchListener.BackgroundStyle touchListener) {
        // Must be called before elements can appear, since it supplies the movie view and ad. A
        // tap inside a visible event goes to elementClickListener with the current position; any
        // other tap goes to the player controller. The view is made clickable and transparent so
        // that the touch listener receives the gestures.
        getParent();
        this.movieView = movieView;
        this.ad = ad;
        this.htmlClickListener = htmlClickListener;
        this.touchListener = touchListener;

        setClickable(true);
        GestureTouchListener.GestureListener gestureCallback = new GestureTouchListener.GestureListener() {
            @Override
            public void onTap(float x, float y) {
                if (layout == null || AdContainerView.this.movieView == null) {
                    return;
                }
                int playbackPosition = AdContainerView.this.movieView.getCurrentPosition();
                AdData.AdCreative.AdEvent ae = findElementAt(playbackPosition, layout.events, x, y);
                if (ae == null) {
                    // no element was tapped
                    if (playerController != null) playerController.onActionRequested();
                    return;
                }

                elementClickListener.onElementClick(ae, playbackPosition);
            }
        };
        setOnTouchListener(new GestureTouchListener(this, gestureCallback, touchListener));

        setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Intercepts touches that land on a tappable element, or all touches when a
     * touch listener is set.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting sends the gesture to this view's own touch listener instead of a child such
        // as a WebView. That happens when the touch lands on an active event, or always when a
        // touch listener was given to attach.
        if (layout == null || movieView == null) {
            return false;
        }
        int playbackPosition = movieView.getCurrentPosition();
        AdData.AdCreative.AdEvent ae = findElementAt(playbackPosition, layout.events, ev.getX(), ev.getY());
        if (ae != null || touchListener != null) {
            return true;
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Elements are placed before super.onMeasure so that the views added here are measured in
        // the same pass; the position falls back to 0 when there is no movie view.
        if (lastWidth != widthMeasureSpec || lastHeight != heightMeasureSpec) {
            lastWidth = widthMeasureSpec;
            lastHeight = heightMeasureSpec;

            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int position = 0;
            if (movieView != null) {
                position = movieView.getCurrentPosition();
            }
            layoutElements(position, width, height);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
