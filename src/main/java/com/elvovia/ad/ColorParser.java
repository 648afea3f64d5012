package com.elvovia.ad;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvovia.ad.data.ImageAsset;

/**
 * Colours, bitmaps and the simple views of layout elements. The control icons are Android's own
 * framework drawables.
 */
final class ColorParser {

    static final Bitmap customPauseIcon = decodeIcon(android.R.drawable.ic_media_pause);
    static final Bitmap customPlayIcon = decodeIcon(android.R.drawable.ic_media_play);
    // shown in the play/pause slot while the end overlay is up: it replays
    static final Bitmap replayIcon = decodeIcon(android.R.drawable.ic_menu_rotate);
    // shown while sound is on: it mutes
    static final Bitmap volumeOffIcon = decodeIcon(android.R.drawable.ic_lock_silent_mode);
    // shown while sound is off: it unmutes
    static final Bitmap volumeIcon = decodeIcon(android.R.drawable.ic_lock_silent_mode_off);
    static final Bitmap customReplayIcon = replayIcon;
    static final Bitmap customVolumeOffIcon = volumeOffIcon;
    static final Bitmap customVolumeIcon = volumeIcon;

    private static Bitmap decodeIcon(int id) {
        return BitmapFactory.decodeResource(Resources.getSystem(), id);
    }

    /**
     * style is "BOLD", "ITALIC" or "BOLD_ITALIC"; anything else is normal. centerVertically puts
     * the text in the vertical middle of its box (the caller does so itself for padded text).
     */
    static TextView createTextView(Context context, String text, String textColor, @Nullable String backgroundColor,
                                   int gravity, @Nullable String style, boolean centerVertically) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.parseColor(textColor));
        if (backgroundColor != null) {
            textView.setBackgroundColor(Color.parseColor(backgroundColor));
        }
        textView.setGravity(centerVertically ? (Gravity.CENTER_VERTICAL | gravity) : gravity);
        int typeface = Typeface.NORMAL;
        if ("BOLD".equals(style)) {
            typeface = Typeface.BOLD;
        } else if ("ITALIC".equals(style)) {
            typeface = Typeface.ITALIC;
        } else if ("BOLD_ITALIC".equals(style)) {
            typeface = Typeface.BOLD_ITALIC;
        }
        textView.setTypeface(Typeface.DEFAULT, typeface);
        return textView;
    }

    /**
     * Null when the cached file cannot be decoded.
     */
    @Nullable
    static ImageView createImageView(Context context, ImageAsset image) {
        Bitmap bitmap = loadBitmap(image);
        if (bitmap == null) {
            return null;
        }
        ImageView imageView = new ImageView(context);
        imageView.setImageBitmap(bitmap);
        return imageView;
    }

    @Nullable
    static Bitmap loadBitmap(ImageAsset image) {
        return BitmapFactory.decodeFile(image.path);
    }

    @SuppressWarnings("deprecation")
    static void applyBackground(View view, Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(background);
        } else {
            view.setBackgroundDrawable(background);
        }
    }

    /**
     * The ad mark in the top-left corner. A tap on it is a click on the ad.
     */
    static View createLeftOverlay(Context context, final AdView view, final AdSession session) {
        ImageView mark = new ImageView(context);
        mark.setImageResource(android.R.drawable.ic_dialog_info);
        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.onClick(view.getCurrentPosition());
            }
        });
        return mark;
    }

    /**
     * The close button in the top-right corner.
     */
    static View createRightOverlay(Context context, final AdView view, final AdSession session) {
        ImageView close = new ImageView(context);
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.onClose(view.getCurrentPosition());
            }
        });
        return close;
    }

    /**
     * A size x size box in one corner of a width x height area that starts at the parent's top-left
     * corner, margin px in from the corner's edges. For example, BOTTOM_RIGHT, size 32, margin 0 in
     * 320x180 gives left 288 and top 148.
     */
    static FrameLayout.LayoutParams layoutParams(AdData.AdCreative.Corner corner, int size, int margin,
                                                 int width, int height) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = corner == AdData.AdCreative.Corner.TOP_LEFT ? margin : width - size - margin;
        params.topMargin = corner == AdData.AdCreative.Corner.BOTTOM_RIGHT ? height - size - margin : margin;
        return params;
    }

    /**
     * Puts the sound toggle into anchor in place of the one there. Like the control bar's, it shows
     * the action a tap takes: it saves and applies the opposite of the session's sound setting.
     */
    static void bindSoundControl(Context context, final FrameLayout anchor, final AdSession session) {
        anchor.removeAllViews();
        ImageView toggle = new ImageView(context);
        toggle.setImageBitmap(session.soundEnabled.get() ? volumeOffIcon : volumeIcon);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.updateSound(!session.soundEnabled.get(), anchor);
            }
        });
        anchor.addView(toggle, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
