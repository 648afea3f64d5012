/*
 * Overlay that shows the whole seconds left in playback as centered text over an AdContentView
 * built from the creative's style. As an ActionListener it takes progress callbacks, updates the
 * text and passes the progress on to the content view. The text size follows the view's height,
 * scaled by a factor chosen from the length given at construction.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

final class CountdownView extends FrameLayout implements ActionListener {

    private final AdContentView contentView;

    private final TextView countdownText;

    private final float textScale;

    public CountdownView(Context context, AdData.AdCreative.AdStyle adStyle, int length) {
        super(context);

        final FrameLayout.LayoutParams rootParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);

        this.contentView = new AdContentView(context, adStyle);
        this.addView(this.contentView, rootParams);

        this.countdownText = new TextView(context);
        final FrameLayout.LayoutParams textParams =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER
                );

        // Sets a starting size from the current height; onSizeChanged later replaces it with
        // height times textScale.
        this.countdownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getHeight() * 0.8f);
        this.countdownText.setTextColor(Color.parseColor(adStyle.textColor));
        this.countdownText.setSingleLine();

        this.addView(this.countdownText, textParams);

        // longer durations have more digits, so the text is scaled down
        if (length >= 100000) {
            // A length of 120000 gives 0.5, 45000 gives 0.65, and 9000 gives 0.8.
            this.textScale = 0.5f;
        }
        else if (length >= 10000) {
            this.textScale = 0.65f;
        }
        else {
            this.textScale = 0.8f;
        }
    }

    @Override
    public final void onProgress(int elapsed, int playtime) {
        // Remaining time is truncated to whole seconds, so playtime 30000 with elapsed 12500 shows
        // 17. Locale.ENGLISH keeps the digits ASCII.
        this.countdownText.setText(String.format(Locale.ENGLISH,"%d", (playtime-elapsed)/1000));
        this.contentView.update(elapsed, playtime);
        this.invalidate();
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        this.countdownText.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this.getHeight() * this.textScale
        );
    }
}
