/*
 * Draws one anti-aliased filled circle centred in the view's padded area. Its colour starts white
 * and changes through setPaintColor, which also asks for a redraw.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A filled circle in one colour, as big as fits the view (colour swatches, new-count badges).
 */
public class CircleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleView(Context context) {
        super(context);
        paint.setColor(Color.WHITE);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    /**
     * Callers pass an ARGB int. Without invalidate, the new colour would show only when something
     * else redraws the view.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius is half the smaller padded side. Example: a 100x60 view with 10 padding all
        // round is 80x40 inside, so the circle is centred at (50, 30) with radius 20 and touches
        // only the top and bottom edges.
        canvas.drawCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, Math.min(width, height) / 2f, paint);
    }
}
