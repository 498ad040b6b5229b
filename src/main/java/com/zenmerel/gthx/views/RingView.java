/*
 * An image view subclass whose onDraw draws only a stroked circle and does not call the
 * superclass, so no image content is painted. onMeasure stores the inner width, the measured width
 * minus borderWidth on each side, and onDraw uses that value and borderWidth to place and size the
 * circle.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RingView extends AppCompatImageView {

    private Paint paint;
    private Paint paintBorder;

    /**
     * Sets how far the circle is offset from the inner area and how much is taken off each side
     * when measuring. It is kept apart from the paint's stroke width, although setup sets both to
     * 5.
     */
    private int borderWidth = 5;

    private int viewWidth;
    private int viewHeight;

    public RingView(Context context) {
        super(context);
        setup();
    }

    public RingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public RingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    private void setup() {

        paint = new Paint();
        paint.setAntiAlias(true);

        paintBorder = new Paint();
        // setBorderWidth changes only the offset; the line thickness comes from setStrokeWidth on
        // the paint below.
        setBorderWidth(5);
        paintBorder.setAntiAlias(true);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth(5);
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }

    /**
     * The null check covers calls made before setup has created the paint.
     */
    public void setBorderColor(int borderColor) {
        if (paintBorder != null)
            paintBorder.setColor(borderColor);
        this.invalidate();
    }

    public void setStrokeWidth(int width) {
        paintBorder.setStrokeWidth(width);
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Worked example: an exact width of 110 with borderWidth 5 gives viewWidth 100, so centre
        // (55, 55) and radius 55. Only viewWidth is used for x, y and radius, so the height has no
        // effect on the circle.
        canvas.drawCircle(viewWidth / 2 + borderWidth, viewWidth / 2 + borderWidth, viewWidth / 2 + borderWidth, paintBorder);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Uses the borderWidth at measure time. setBorderWidth only invalidates, so viewWidth
        // keeps its old value until the next measure pass.
        viewWidth = width - (2 * borderWidth);
        viewHeight = height - (2 * borderWidth);

        setMeasuredDimension(width, height);
    }

    /**
     * Only an EXACTLY spec sets the size; any other mode returns the stored viewWidth, which is 0
     * before the first measure.
     */
    private int measureWidth(int measureSpec) {
        int result = viewWidth;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }

        return result;
    }

    /**
     * Follows the same rule as measureWidth, using only the height spec.
     */
    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {

        int result = viewHeight;
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        }

        return result;
    }
}
