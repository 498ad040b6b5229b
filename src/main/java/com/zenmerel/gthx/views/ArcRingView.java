/*
 * Draws a circular recording indicator: a translucent gray circle with an orange arc whose sweep
 * in degrees grows as a countdown runs. startTimer builds a CountDownTimer for the recording
 * length that turns elapsed seconds into a sweep each tick, then fills the ring and tells the
 * ArcRingListener when it finishes; stopTimer cancels it. Measuring stores the inner size without
 * the border, which onDraw uses for the gray circle, while the arc is sized from the actual width
 * and height. Clicks go to the listener, which must be set before a click or the timer's end.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenmerel.gthx.R;

@SuppressWarnings("WeakerAccess")
public class ArcRingView extends AppCompatImageView {

    private static final String COLOR_BACKGROUND = "#80848484";
    private static final String COLOR_ORANGE_RING = "#F87A29";
    /**
     * Recording length in seconds, 900, copied into totalTimeRecord by setup.
     */
    private static final int TIME_VIDEO_SECONDS_REGULAR_USERS = 15 * 60;

    private Paint paint;
    private Paint paintBorder;
    /**
     * Border thickness in pixels, subtracted on both sides when measuring; setup replaces the
     * default 5 with five one_dp units.
     */
    private int borderWidth = 5;
    private int viewWidth;
    private int viewHeight;
    private int progress;
    private CountDownTimer countDownTimer;
    private boolean isRecording;
    private boolean isDoneRecording;
    private int totalTimeRecord;
    private ArcRingListener arcRingListener;

    public interface ArcRingListener {
        void onClick();
        void onDoneRecording();
    }

    public ArcRingView(Context context) {
        super(context);
        setup();
    }

    public ArcRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public ArcRingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // The one_dp dimension is truncated to whole pixels before being multiplied by 5.
        paint.setStrokeWidth((int)getResources().getDimension(R.dimen.one_dp) * 5);
        paint.setColor(Color.parseColor(COLOR_BACKGROUND));

        paintBorder = new Paint();
        paintBorder.setAntiAlias(true);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setStrokeWidth((int)getResources().getDimension(R.dimen.one_dp) * 5);

        // Runs after paintBorder exists, since setBorderColor skips the paint while it is null.
        setBorderWidth((int)getResources().getDimension(R.dimen.one_dp) * 5);
        setBorderColor(Color.parseColor(COLOR_ORANGE_RING));

        setProgress(0);
        totalTimeRecord = TIME_VIDEO_SECONDS_REGULAR_USERS;
        isRecording = false;
        isDoneRecording = false;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                arcRingListener.onClick();
            }
        });
    }

    public void setBorderWidth(int borderWidth) {
        this.borderWidth = borderWidth;
        this.invalidate();
    }

    public void setBorderColor(int color) {
        if (paintBorder != null) {
            paintBorder.setColor(color);
        }

        this.invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        this.invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        int centerX = viewWidth / 2;
        int centerY = viewHeight / 2;
        // Adding the border back turns inner halves into full halves: a 200 px wide view with a 15
        // px border gives viewWidth 170 and centerX 85, so the circle sits at x 100 with radius
        // 100.
        canvas.drawCircle(centerX + borderWidth, centerY + borderWidth, centerX + borderWidth, paint);

        float width = this.getWidth();
        float heigth = this.getHeight();
        // Half the smaller side, so the arc's square bounds fit inside the view.
        float radius = (width > heigth) ? (heigth / 2f) : (width / 2f);
        Path path = new Path();
        path.addCircle(width / 2f, heigth / 2f, radius, Path.Direction.CW);
        RectF oval = new RectF();
        paintBorder.setStyle(Paint.Style.STROKE);
        oval.set((width / 2) - radius, (heigth / 2) - radius,
                width / 2 + radius, heigth / 2 + radius);

        // Progress is in degrees, starting from the top of the ring
        canvas.drawArc(oval, 270, progress, false, paintBorder);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = measureWidth(widthMeasureSpec);
        int measuredHeight = measureHeight(heightMeasureSpec, widthMeasureSpec);

        // Inner size without both borders, read back by onDraw and by the non-exact measure paths.
        viewWidth = measuredWidth - borderWidth * 2;
        viewHeight = measuredHeight - borderWidth * 2;

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    private int measureWidth(int measureSpec) {
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }

        // For AT_MOST and UNSPECIFIED specs this returns the previous pass's width (viewWidth
        // plus the border on both sides), twice the border before any.
        return viewWidth + borderWidth * 2;
    }

    private int measureHeight(int measureSpecHeight, int measureSpecWidth) {
        int specMode = MeasureSpec.getMode(measureSpecHeight);
        int specSize = MeasureSpec.getSize(measureSpecHeight);

        if (specMode == MeasureSpec.EXACTLY) {
            return specSize;
        }

        // Same rule as measureWidth: the previous inner height plus both borders.
        return viewHeight + borderWidth * 2;
    }

    public void startTimer() {
        // A timer is created only when none is stored, so further calls while one is held do
        // nothing.
        if (countDownTimer == null) {
            isRecording = true;
            isDoneRecording = false;

            // 900 seconds gives 900000 ms in total, with a tick every 1000 ms.
            countDownTimer = new CountDownTimer(totalTimeRecord * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Elapsed whole seconds over the total: with 900 s and 450000 ms left, (900 -
                    // 450) / 900 = 0.5, a 180 degree sweep; the millisecond division truncates, so
                    // 449999 ms counts as 449 s.
                    float progressPercentage = (float)(totalTimeRecord - (millisUntilFinished / 1000)) / totalTimeRecord;

                    progress = (int)(progressPercentage * 360);
                    setProgress(progress);
                }

                @Override
                public void onFinish() {
                    // Fills the ring completely, since the last tick can leave the sweep short of
                    // 360.
                    setProgress(360);
                    arcRingListener.onDoneRecording();
                    isDoneRecording = true;
                    isRecording = false;
                    startTimer();
                }
            }.start();
        }
    }

    public void stopTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            // Only the recording flag changes; the arc keeps its sweep and isDoneRecording is
            // untouched.
            isRecording = false;
        }
    }

    public void setArcRingListener(ArcRingListener arcRingListener) {
        this.arcRingListener = arcRingListener;
    }

    public boolean isRecording() {
        return isRecording;
    }

    public void setIsDoneRecording(boolean isDoneRecording) {
        this.isDoneRecording = isDoneRecording;
    }

    public boolean isDoneRecording() {
        return isDoneRecording;
    }
}
