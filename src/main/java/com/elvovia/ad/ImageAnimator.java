package com.elvovia.ad;

import android.graphics.Bitmap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.elvovia.ad.data.ImageAsset;

/**
 * Shows the frames of an animated image one after another, each for frameDelayMs, and starts
 * over after the last. It stops once its view has been laid out and then taken off the layout.
 */
final class ImageAnimator implements Runnable {

    private final AdContainerView container;
    private final AdData.AdCreative.AnimatedImageResource animated;
    private final FrameLayout frameLayout;
    private final ImageView imageView;
    // decoded on first use
    private final Bitmap[] bitmaps;
    private int index;
    private boolean wasAttached;

    ImageAnimator(AdContainerView container, AdData.AdCreative.AnimatedImageResource animated, FrameLayout frameLayout) {
        this.container = container;
        this.animated = animated;
        this.frameLayout = frameLayout;
        this.imageView = new ImageView(frameLayout.getContext());
        this.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        this.bitmaps = new Bitmap[animated.frames.size()];
    }

    @Override
    public final void run() {
        if (frameLayout.getParent() != null) {
            wasAttached = true;
        } else if (wasAttached) {
            return;
        }
        if (bitmaps[index] == null) {
            ImageAsset frame = animated.frames.get(index);
            bitmaps[index] = ColorParser.loadBitmap(frame);
        }
        imageView.setImageBitmap(bitmaps[index]);
        index = (index + 1) % bitmaps.length;
        container.handler.postDelayed(this, animated.frameDelayMs);
    }
}
