package com.zenmerel.gthx.creator;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a placed overlay (text, sticker, location, photo) be dragged with one finger and scaled
 * and rotated with two. Drags are reported with the touch point in screen coordinates, which is
 * what CreatorShareView's delete area is checked against; a touch that does not move is a tap.
 */
public class MultiTouchListener implements View.OnTouchListener {
    private static final float MIN_SCALE = 0.3f;
    private static final float MAX_SCALE = 6f;

    private TouchListener touchListener;
    private boolean rotateEnabled = true;

    private boolean isMoved;
    private boolean needsBaseline;
    private float downRawX, downRawY;
    private float lastCenterX, lastCenterY;
    private float startDistance, startAngle, startScale, startRotation;

    public interface TouchListener {
        void onDragging(View view, int x, int y);

        void onDragStop(View view, int x, int y);

        void onClick();
    }

    public void setOnTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setRotateEnabled(boolean rotateEnabled) {
        this.rotateEnabled = rotateEnabled;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                needsBaseline = true;
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                if (view.getParent() != null)
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The fingers changed: measure again from the next move.
                needsBaseline = true;
                isMoved = true;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!isMoved) {
                    int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    if (Math.abs(event.getRawX() - downRawX) < touchSlop && Math.abs(event.getRawY() - downRawY) < touchSlop)
                        break;
                    isMoved = true;
                }
                move(view, event);
                if (touchListener != null)
                    touchListener.onDragging(view, (int) event.getRawX(), (int) event.getRawY());
                break;

            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    if (isMoved)
                        touchListener.onDragStop(view, (int) event.getRawX(), (int) event.getRawY());
                    else
                        touchListener.onClick();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // Nothing was dropped, so the stop is reported away from any delete area.
                if (isMoved && touchListener != null)
                    touchListener.onDragStop(view, -1, -1);
                break;
        }
        return true;
    }

    /**
     * Works in the parent's coordinates: the pointers' centre moves the view, their distance
     * scales it and their angle rotates it, relative to when the current fingers went down.
     */
    private void move(View view, MotionEvent event) {
        int count = event.getPointerCount();
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        view.getMatrix().mapPoints(points);

        float centerX = 0, centerY = 0;
        for (int i = 0; i < count; i++) {
            centerX += points[i * 2] + view.getLeft();
            centerY += points[i * 2 + 1] + view.getTop();
        }
        centerX /= count;
        centerY /= count;

        float distance = 0, angle = 0;
        if (count > 1) {
            float dx = points[2] - points[0];
            float dy = points[3] - points[1];
            distance = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }

        if (needsBaseline) {
            needsBaseline = false;
            startDistance = distance;
            startAngle = angle;
            startScale = view.getScaleX();
            startRotation = view.getRotation();
        } else {
            view.setTranslationX(view.getTranslationX() + centerX - lastCenterX);
            view.setTranslationY(view.getTranslationY() + centerY - lastCenterY);

            if (count > 1 && startDistance > 0) {
                float scale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, startScale * distance / startDistance));
                view.setScaleX(scale);
                view.setScaleY(scale);
                if (rotateEnabled)
                    view.setRotation(startRotation + angle - startAngle);
            }
        }
        lastCenterX = centerX;
        lastCenterY = centerY;
    }
}
