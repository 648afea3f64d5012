package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * The ring behind the countdown digits: the arc left shrinks clockwise from 12 o'clock as the ad
 * plays.
 */
final class AdContentView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int elapsed;
    private int playtime;

    AdContentView(Context context, AdData.AdCreative.AdStyle adStyle) {
        super(context);
        paint.setColor(Color.parseColor(adStyle.textColor));
        paint.setStyle(Paint.Style.STROKE);
    }

    final void update(int elapsed, int playtime) {
        this.elapsed = elapsed;
        this.playtime = playtime;
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (playtime <= 0) {
            return;
        }
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        // centred square inset by half the stroke, so the ring stays inside the view
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        bounds.set(left, top, left + size, top + size);
        float remaining = (float) (playtime - elapsed) / playtime;
        canvas.drawArc(bounds, -90, 360 * remaining, false, paint);
    }
}
