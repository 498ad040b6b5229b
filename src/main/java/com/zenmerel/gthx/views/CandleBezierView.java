/*
 * Draws a single closed, scalloped outline that alternates short cubic curves with straight
 * segments, filled in dark purple and edged in white. The constructors only prepare two Paint
 * objects through init. All of the geometry is produced in onDraw, which rebuilds the path from
 * hard-coded coordinates every time the view is drawn. Each coordinate is shifted by an offset
 * computed from the current width and height, so the shape follows size changes without any
 * separate layout hook.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom View with no attributes of its own; it depends on the size given by its parent, since
 * onDraw positions everything from getWidth and getHeight.
 */
public class CandleBezierView extends View {

    /**
     * Outline paint; its style is fixed to STROKE in init, while colour and width are applied
     * again on every draw.
     */
    private Paint paintStroke;
    /**
     * Interior paint in FILL style, recoloured on every draw.
     */
    private Paint paintFill;
    /**
     * Replaced by a new Path on each onDraw call, so segments from an earlier frame never
     * accumulate.
     */
    private Path bezierPath;

    /**
     * Offsets added to every x and y coordinate of the path; set to 0 in init but reassigned in
     * onDraw before any point is added.
     */
    private float centerX;
    private float centerY;

    /**
     * Constructor used when the view is created from code. Every constructor ends in init, so both
     * paints exist before the first onDraw.
     */
    public CandleBezierView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor used when inflating from a layout; the attributes are passed to View but not
     * read here.
     */
    public CandleBezierView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor that also takes a default style attribute; like the others it only defers to
     * View and then calls init.
     */
    public CandleBezierView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Creates the two paints and sets only their styles; colour and stroke width are assigned
     * later in onDraw.
     */
    private void init() {
        paintStroke = new Paint();
        paintStroke.setStyle(Paint.Style.STROKE);
        paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        centerX = 0f;
        centerY = 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A fresh path per draw keeps the outline in step with the current offsets; adding to the
        // old path instead would append a second copy of the outline each frame.
        bezierPath = new Path();

        paintStroke.setColor(Color.parseColor("#FFFFFF"));
        // The stroke is centred on the path, so a width of 10 puts 5 pixels outside the outline
        // and 5 inside; the fill drawn afterwards covers the inner 5.
        paintStroke.setStrokeWidth(10);

        // Parsed from a hex string on each draw; the same colour results every time.
        paintFill.setColor(Color.parseColor("#511F5B"));

        // Top-left offset that centers the 468x468 shape in the view
        centerX = ((getWidth() - 468) / 2);
        // getWidth and getHeight are ints, so the subtraction and division are integer arithmetic
        // before the float assignment: a 1080 by 1920 view gives centerX 306 and centerY 726, a
        // 1081-wide view also gives 306 because the half pixel is dropped, and a 400-wide view
        // gives -34, pushing the shape partly past the left edge.
        centerY = ((getHeight() - 468) / 2);


        // Start point near the top edge; from here the outline runs leftward along the top, down
        // the left side, along the bottom and up the right side back to this point.
        bezierPath.moveTo(centerX + 277.01f, centerY + 4.84f);
        // Top extreme: control y values of -1.6 lie just above the offset, and with the bottom
        // reaching 481.21 the shape's vertical midpoint is near 240 rather than the 234 the offset
        // assumes.
        bezierPath.cubicTo(centerX + 272.88f, centerY + -0.7f, centerX + 265.2f, centerY + -1.6f, centerX + 259.85f, centerY + 2.74f);
        // From here the path alternates lineTo and cubicTo; each cubicTo continues from the point
        // the previous lineTo reached, so its arguments are only the two control points and the
        // end point of one scallop.
        bezierPath.lineTo(centerX + 249.21f, centerY + 11.58f);
        // Both control points share y 15.77 around x 240, making a shallow dip between x 249.21
        // and 230.77; the matching scallop at the bottom mirrors it with control points at y
        // 463.84.
        bezierPath.cubicTo(centerX + 244.12f, centerY + 15.77f, centerX + 235.87f, centerY + 15.77f, centerX + 230.77f, centerY + 11.58f);
        bezierPath.lineTo(centerX + 220.14f, centerY + 2.74f);
        bezierPath.cubicTo(centerX + 214.79f, centerY + -1.6f, centerX + 207.11f, centerY + -0.7f, centerX + 202.98f, centerY + 4.84f);
        bezierPath.lineTo(centerX + 194.73f, centerY + 16.07f);
        bezierPath.cubicTo(centerX + 190.79f, centerY + 21.31f, centerX + 182.78f, centerY + 23.26f, centerX + 176.82f, centerY + 20.41f);
        bezierPath.lineTo(centerX + 164.43f, centerY + 14.42f);
        bezierPath.cubicTo(centerX + 158.18f, centerY + 11.43f, centerX + 150.93f, centerY + 14.12f, centerX + 148.25f, centerY + 20.56f);
        bezierPath.lineTo(centerX + 142.87f, centerY + 33.44f);
        bezierPath.cubicTo(centerX + 140.32f, centerY + 39.58f, centerX + 133.0f, centerY + 43.48f, centerX + 126.52f, centerY + 41.98f);
        bezierPath.lineTo(centerX + 113.1f, centerY + 39.28f);
        bezierPath.cubicTo(centerX + 106.3f, centerY + 37.79f, centerX + 99.91f, centerY + 42.28f, centerX + 98.84f, centerY + 49.02f);
        bezierPath.lineTo(centerX + 96.67f, centerY + 62.94f);
        bezierPath.cubicTo(centerX + 95.64f, centerY + 69.38f, centerX + 89.45f, centerY + 74.92f, centerX + 82.84f, centerY + 75.22f);
        bezierPath.lineTo(centerX + 69.14f, centerY + 75.67f);
        bezierPath.cubicTo(centerX + 62.19f, centerY + 75.97f, centerX + 57.04f, centerY + 81.66f, centerX + 57.62f, centerY + 88.7f);
        bezierPath.lineTo(centerX + 58.8f, centerY + 102.63f);
        bezierPath.cubicTo(centerX + 59.35f, centerY + 109.22f, centerX + 54.64f, centerY + 115.96f, centerX + 48.29f, centerY + 117.75f);
        bezierPath.lineTo(centerX + 35.09f, centerY + 121.65f);
        bezierPath.cubicTo(centerX + 28.41f, centerY + 123.59f, centerX + 24.8f, centerY + 130.48f, centerX + 27.01f, centerY + 137.07f);
        bezierPath.lineTo(centerX + 31.46f, centerY + 150.25f);
        bezierPath.cubicTo(centerX + 33.57f, centerY + 156.54f, centerX + 30.62f, centerY + 164.33f, centerX + 24.89f, centerY + 167.62f);
        bezierPath.lineTo(centerX + 12.43f, centerY + 174.81f);
        bezierPath.cubicTo(centerX + 6.7f, centerY + 178.1f, centerX + 4.92f, centerY + 185.29f, centerX + 8.46f, centerY + 190.83f);
        bezierPath.lineTo(centerX + 15.91f, centerY + 202.67f);
        bezierPath.cubicTo(centerX + 19.63f, centerY + 208.5f, centerX + 18.58f, centerY + 217.19f, centerX + 13.56f, centerY + 221.98f);
        bezierPath.lineTo(centerX + 3.58f, centerY + 231.57f);
        // Leftmost point of the outline: both control points reach x -1.2, so the shape extends
        // about 1.2 pixels left of the offset.
        bezierPath.cubicTo(centerX + -1.2f, centerY + 236.06f, centerX + -1.2f, centerY + 243.55f, centerX + 3.58f, centerY + 248.04f);
        bezierPath.lineTo(centerX + 13.56f, centerY + 257.62f);
        bezierPath.cubicTo(centerX + 18.58f, centerY + 262.42f, centerX + 19.63f, centerY + 271.1f, centerX + 15.91f, centerY + 276.94f);
        bezierPath.lineTo(centerX + 8.46f, centerY + 288.77f);
        bezierPath.cubicTo(centerX + 4.92f, centerY + 294.32f, centerX + 6.69f, centerY + 301.5f, centerX + 12.43f, centerY + 304.8f);
        bezierPath.lineTo(centerX + 24.37f, centerY + 311.69f);
        bezierPath.cubicTo(centerX + 30.39f, centerY + 315.13f, centerX + 33.48f, centerY + 323.37f, centerX + 31.27f, centerY + 329.96f);
        bezierPath.lineTo(centerX + 26.82f, centerY + 343.14f);
        bezierPath.cubicTo(centerX + 24.71f, centerY + 349.43f, centerX + 28.16f, centerY + 356.01f, centerX + 34.52f, centerY + 357.81f);
        bezierPath.lineTo(centerX + 47.71f, centerY + 361.56f);
        bezierPath.cubicTo(centerX + 54.39f, centerY + 363.5f, centerX + 59.33f, centerY + 370.69f, centerX + 58.75f, centerY + 377.58f);
        bezierPath.lineTo(centerX + 57.57f, centerY + 391.51f);
        bezierPath.cubicTo(centerX + 57.02f, centerY + 398.09f, centerX + 61.93f, centerY + 403.64f, centerX + 68.54f, centerY + 403.94f);
        bezierPath.lineTo(centerX + 82.24f, centerY + 404.38f);
        bezierPath.cubicTo(centerX + 89.18f, centerY + 404.68f, centerX + 95.68f, centerY + 410.53f, centerX + 96.76f, centerY + 417.26f);
        bezierPath.lineTo(centerX + 98.93f, centerY + 431.19f);
        bezierPath.cubicTo(centerX + 99.95f, centerY + 437.63f, centerX + 106.04f, centerY + 441.82f, centerX + 112.51f, centerY + 440.48f);
        bezierPath.lineTo(centerX + 125.94f, centerY + 437.63f);
        bezierPath.cubicTo(centerX + 132.73f, centerY + 436.28f, centerX + 140.42f, centerY + 440.33f, centerX + 143.1f, centerY + 446.77f);
        bezierPath.lineTo(centerX + 148.48f, centerY + 459.49f);
        bezierPath.cubicTo(centerX + 151.03f, centerY + 465.63f, centerX + 157.93f, centerY + 468.33f, centerX + 163.88f, centerY + 465.48f);
        bezierPath.lineTo(centerX + 176.81f, centerY + 459.19f);
        bezierPath.cubicTo(centerX + 182.77f, centerY + 456.35f, centerX + 190.78f, centerY + 458.3f, centerX + 194.72f, centerY + 463.54f);
        bezierPath.lineTo(centerX + 202.97f, centerY + 474.77f);
        // Bottom extreme: control y values of 480.31 and 481.21 pass below the nominal 468 box by
        // roughly 13 pixels.
        bezierPath.cubicTo(centerX + 207.11f, centerY + 480.31f, centerX + 214.79f, centerY + 481.21f, centerX + 220.14f, centerY + 476.87f);
        bezierPath.lineTo(centerX + 230.77f, centerY + 468.03f);
        bezierPath.cubicTo(centerX + 235.87f, centerY + 463.84f, centerX + 244.12f, centerY + 463.84f, centerX + 249.22f, centerY + 468.03f);
        bezierPath.lineTo(centerX + 259.86f, centerY + 476.87f);
        bezierPath.cubicTo(centerX + 265.21f, centerY + 481.21f, centerX + 272.88f, centerY + 480.31f, centerX + 277.02f, centerY + 474.77f);
        bezierPath.lineTo(centerX + 285.27f, centerY + 463.54f);
        bezierPath.cubicTo(centerX + 289.21f, centerY + 458.3f, centerX + 297.22f, centerY + 456.35f, centerX + 303.18f, centerY + 459.19f);
        bezierPath.lineTo(centerX + 315.57f, centerY + 465.19f);
        bezierPath.cubicTo(centerX + 321.83f, centerY + 468.18f, centerX + 329.07f, centerY + 465.48f, centerX + 331.75f, centerY + 459.04f);
        bezierPath.lineTo(centerX + 337.13f, centerY + 446.17f);
        bezierPath.cubicTo(centerX + 339.68f, centerY + 440.03f, centerX + 347.0f, centerY + 436.13f, centerX + 353.48f, centerY + 437.63f);
        bezierPath.lineTo(centerX + 366.9f, centerY + 440.33f);
        bezierPath.cubicTo(centerX + 373.7f, centerY + 441.82f, centerX + 380.09f, centerY + 437.33f, centerX + 381.16f, centerY + 430.59f);
        bezierPath.lineTo(centerX + 383.33f, centerY + 416.66f);
        bezierPath.cubicTo(centerX + 384.36f, centerY + 410.22f, centerX + 390.55f, centerY + 404.68f, centerX + 397.16f, centerY + 404.38f);
        bezierPath.lineTo(centerX + 410.86f, centerY + 403.94f);
        bezierPath.cubicTo(centerX + 417.81f, centerY + 403.64f, centerX + 422.96f, centerY + 397.95f, centerX + 422.38f, centerY + 390.91f);
        bezierPath.lineTo(centerX + 421.2f, centerY + 376.98f);
        bezierPath.cubicTo(centerX + 420.65f, centerY + 370.39f, centerX + 425.35f, centerY + 363.65f, centerX + 431.71f, centerY + 361.85f);
        bezierPath.lineTo(centerX + 444.91f, centerY + 357.96f);
        bezierPath.cubicTo(centerX + 451.58f, centerY + 356.01f, centerX + 455.2f, centerY + 349.12f, centerX + 452.99f, centerY + 342.54f);
        bezierPath.lineTo(centerX + 448.54f, centerY + 329.36f);
        bezierPath.cubicTo(centerX + 446.43f, centerY + 323.07f, centerX + 449.37f, centerY + 315.28f, centerX + 455.11f, centerY + 311.99f);
        bezierPath.lineTo(centerX + 467.57f, centerY + 304.8f);
        bezierPath.cubicTo(centerX + 473.3f, centerY + 301.5f, centerX + 475.08f, centerY + 294.32f, centerX + 471.54f, centerY + 288.77f);
        bezierPath.lineTo(centerX + 464.09f, centerY + 276.94f);
        bezierPath.cubicTo(centerX + 460.37f, centerY + 271.1f, centerX + 461.42f, centerY + 262.42f, centerX + 466.43f, centerY + 257.62f);
        bezierPath.lineTo(centerX + 476.42f, centerY + 248.04f);
        // Rightmost point: control x values of 481.19 reach about 13 pixels beyond the 468 width,
        // so the shape spans roughly -1.2 to 481.19 across and its centre falls about 6 pixels
        // right of the view's centre.
        bezierPath.cubicTo(centerX + 481.19f, centerY + 243.55f, centerX + 481.19f, centerY + 236.06f, centerX + 476.42f, centerY + 231.57f);
        bezierPath.lineTo(centerX + 466.43f, centerY + 221.98f);
        bezierPath.cubicTo(centerX + 461.42f, centerY + 217.19f, centerX + 460.37f, centerY + 208.5f, centerX + 464.09f, centerY + 202.67f);
        bezierPath.lineTo(centerX + 471.54f, centerY + 190.83f);
        bezierPath.cubicTo(centerX + 475.08f, centerY + 185.29f, centerX + 473.31f, centerY + 178.11f, centerX + 467.57f, centerY + 174.81f);
        bezierPath.lineTo(centerX + 455.63f, centerY + 167.92f);
        bezierPath.cubicTo(centerX + 449.61f, centerY + 164.48f, centerX + 446.52f, centerY + 156.24f, centerX + 448.73f, centerY + 149.65f);
        bezierPath.lineTo(centerX + 453.18f, centerY + 136.47f);
        bezierPath.cubicTo(centerX + 455.28f, centerY + 130.18f, centerX + 451.84f, centerY + 123.6f, centerX + 445.48f, centerY + 121.8f);
        bezierPath.lineTo(centerX + 432.28f, centerY + 118.05f);
        bezierPath.cubicTo(centerX + 425.6f, centerY + 116.11f, centerX + 420.67f, centerY + 108.92f, centerX + 421.25f, centerY + 102.03f);
        bezierPath.lineTo(centerX + 422.42f, centerY + 88.1f);
        bezierPath.cubicTo(centerX + 422.98f, centerY + 81.51f, centerX + 418.07f, centerY + 75.97f, centerX + 411.46f, centerY + 75.67f);
        bezierPath.lineTo(centerX + 397.76f, centerY + 75.22f);
        bezierPath.cubicTo(centerX + 390.82f, centerY + 74.92f, centerX + 384.31f, centerY + 69.08f, centerX + 383.24f, centerY + 62.34f);
        bezierPath.lineTo(centerX + 380.98f, centerY + 47.82f);
        bezierPath.cubicTo(centerX + 380.0f, centerY + 41.68f, centerX + 374.23f, centerY + 37.63f, centerX + 368.08f, centerY + 38.98f);
        bezierPath.lineTo(centerX + 355.24f, centerY + 41.68f);
        bezierPath.cubicTo(centerX + 347.79f, centerY + 43.18f, centerX + 339.38f, centerY + 38.83f, centerX + 336.44f, centerY + 31.8f);
        bezierPath.lineTo(centerX + 330.36f, centerY + 17.27f);
        bezierPath.cubicTo(centerX + 328.45f, centerY + 12.63f, centerX + 323.27f, centerY + 10.68f, centerX + 318.81f, centerY + 12.93f);
        bezierPath.lineTo(centerX + 309.11f, centerY + 17.57f);
        bezierPath.cubicTo(centerX + 299.88f, centerY + 22.06f, centerX + 287.45f, centerY + 18.92f, centerX + 281.36f, centerY + 10.68f);
        // Returns exactly to the moveTo coordinates, so this segment already completes the loop.
        bezierPath.lineTo(centerX +277.01f, centerY + 4.84f);

        // close marks the contour as closed, so the stroke meets the last and first segments with
        // a join instead of two separate line ends.
        bezierPath.close();

        // The stroke is drawn first and the fill second, so the fill paints over the inner half of
        // the white edge; swapping the order would show the full 10-pixel stroke.
        canvas.drawPath(bezierPath, paintStroke);
        canvas.drawPath(bezierPath, paintFill);

    }
}
