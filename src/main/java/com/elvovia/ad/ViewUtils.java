package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.data.behavior.Alignment;
import com.elvovia.ad.data.behavior.ElementConfig;
import com.elvovia.ad.data.behavior.ElementPosition;
import com.elvovia.ad.data.behavior.ElementVisibility;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * View helpers: detaching, visibility checks, and the positioned elements of the full-screen
 * layouts.
 */
final class ViewUtils {

    // how long an element takes to fade out once its delay has passed
    private static final int FADE_OUT_MS = 500;

    // one view per activity and id, so that rebuilding a layout re-registers the same view
    private static final Map<Activity, Map<String, WeakReference<View>>> foundViews = new WeakHashMap<>();

    static void removeFromParent(@Nullable View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    static void removeAll(Collection<View> views) {
        for (View view : views) {
            removeFromParent(view);
        }
    }

    /**
     * True when the part of the view visible on screen covers at least minArea px. rect receives
     * that part.
     */
    static boolean isVisibleArea(View view, Rect rect, int minArea) {
        return view.getGlobalVisibleRect(rect) && rect.width() * rect.height() >= minArea;
    }

    /**
     * True when the screen is on and the view and all its ancestors are visible.
     */
    @SuppressWarnings("deprecation")
    static boolean isOnScreen(Context context, View view) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean interactive = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH
                ? powerManager.isInteractive() : powerManager.isScreenOn();
        return interactive && view.isShown();
    }

    static Drawable createBackground(int color) {
        return new ColorDrawable(color);
    }

    /**
     * Sizes an element from the screen's short side: the width is that side times the width
     * ratio of the orientation, and the height is the width times the height ratio.
     */
    static FrameLayout.LayoutParams createLayoutParams(int orientation, ElementPosition position, int shortSide) {
        boolean landscape = orientation == ScreenOrientation.LANDSCAPE;
        int width = (int) (shortSide * (landscape ? position.landscapeWidth : position.portraitWidth));
        int height = (int) (width * (landscape ? position.landscapeHeight : position.portraitHeight));
        return new FrameLayout.LayoutParams(width, height);
    }

    static void applyAlignment(FrameLayout.LayoutParams lp, Alignment alignment) {
        switch (alignment) {
            case TOP_LEFT:
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER:
                lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TOP_RIGHT:
                lp.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case CENTER_LEFT:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case CENTER:
                lp.gravity = Gravity.CENTER;
                break;
            case CENTER_RIGHT:
                lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER:
                lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BOTTOM_RIGHT:
                lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
    }

    /**
     * Hides the view after delayMs: it fades out and is then detached. Cancelling the animation
     * without its listener keeps the view.
     */
    static void fadeOut(final View view, int delayMs) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setStartOffset(delayMs);
        animation.setDuration(FADE_OUT_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                // detached on the next pass, not while the parent is drawing
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Shows an ON_TAP element again: a running fade is dropped, the view is attached if detached,
     * and it fades out after the configured delay. Other elements are left as they are.
     */
    static void showElement(Map<View, ElementVisibility> elements, View view, ViewGroup parent,
                            @Nullable ElementConfig elementConfig) {
        if (elements.get(view) != ElementVisibility.ON_TAP) {
            return;
        }
        Animation animation = view.getAnimation();
        if (animation != null) {
            animation.setAnimationListener(null);
            animation.cancel();
        }
        view.clearAnimation();
        if (view.getParent() == null) {
            parent.addView(view);
        }
        if (elementConfig != null && elementConfig.delayMs != null) {
            fadeOut(view, elementConfig.delayMs);
        }
    }

    /**
     * The view named viewId: the app's layout resource of that name, else an image of the
     * framework drawable of that name (for example "ic_menu_close_clear_cancel"), else null. The
     * same view is returned for the same activity and id while it is in use.
     */
    @Nullable
    static View findView(Activity activity, String viewId) {
        Map<String, WeakReference<View>> views = foundViews.get(activity);
        if (views == null) {
            views = new HashMap<>();
            foundViews.put(activity, views);
        }
        WeakReference<View> ref = views.get(viewId);
        View view = ref != null ? ref.get() : null;
        if (view != null) {
            return view;
        }
        int layoutId = activity.getResources().getIdentifier(viewId, "layout", activity.getPackageName());
        int drawableId = Resources.getSystem().getIdentifier(viewId, "drawable", "android");
        if (layoutId != 0) {
            view = LayoutInflater.from(activity).inflate(layoutId, null);
        } else if (drawableId != 0) {
            ImageView imageView = new ImageView(activity);
            imageView.setImageDrawable(Resources.getSystem().getDrawable(drawableId));
            view = imageView;
        } else {
            return null;
        }
        views.put(viewId, new WeakReference<>(view));
        return view;
    }
}
