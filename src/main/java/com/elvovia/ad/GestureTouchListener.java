package com.elvovia.ad;

import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into a tap at (x, y). When a background style is given, a long press
 * hides the overlay elements until release, and a downward fling exits.
 */
final class GestureTouchListener implements View.OnTouchListener {

    interface GestureListener {
        void onTap(float x, float y);
    }

    interface BackgroundStyle {
        void onPause();

        void onResume();

        void onExit();
    }

    private final GestureDetector detector;
    @Nullable
    private final BackgroundStyle backgroundStyle;
    private boolean paused;

    GestureTouchListener(View view, final GestureListener gestureListener, @Nullable final BackgroundStyle backgroundStyle) {
        this.backgroundStyle = backgroundStyle;
        // A plain OnGestureListener: with a double-tap listener a quick second tap would not count.
        this.detector = new GestureDetector(view.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                gestureListener.onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (backgroundStyle != null) {
                    paused = true;
                    backgroundStyle.onPause();
                }
            }

            @Override
            public boolean onFling(@Nullable MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // a mostly vertical fling downwards
                if (backgroundStyle != null && velocityY > 0 && Math.abs(velocityY) > Math.abs(velocityX)) {
                    backgroundStyle.onExit();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (paused && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            paused = false;
            backgroundStyle.onResume();
        }
        return true;
    }
}
