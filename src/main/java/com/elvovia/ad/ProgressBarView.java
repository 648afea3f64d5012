package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Fills the played part of its width in the style's colour.
 */
final class ProgressBarView extends View implements ActionListener {

    private final Paint paint = new Paint();
    private int positionMs;
    private int durationMs;

    ProgressBarView(Context context, AdData.AdCreative.AdStyle style) {
        super(context);
        paint.setColor(Color.parseColor(style.textColor));
    }

    @Override
    public final void onProgress(int positionMs, int durationMs) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (durationMs <= 0) {
            return;
        }
        // For example, 7500 of 30000 ms on a 400 px bar fills 100 px.
        float right = (float) getWidth() * positionMs / durationMs;
        canvas.drawRect(0, 0, right, getHeight(), paint);
    }
}
