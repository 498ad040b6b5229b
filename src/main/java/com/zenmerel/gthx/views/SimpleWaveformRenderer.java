package com.zenmerel.gthx.views;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws WaveformView's samples as one line across the view. The samples are unsigned 8-bit
 * (0..255, 128 = silence), as Android's Visualizer gives them; null draws the silent line.
 * RendererFactory's only caller hands over (background colour, line colour): 0 = no background.
 */
public class SimpleWaveformRenderer implements WaveformView.WaveformRenderer {
    private final int backgroundColor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private SimpleWaveformRenderer(int backgroundColor, int foregroundColor) {
        this.backgroundColor = backgroundColor;
        paint.setColor(foregroundColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    public static SimpleWaveformRenderer newInstance(int backgroundColor, int foregroundColor) {
        return new SimpleWaveformRenderer(backgroundColor, foregroundColor);
    }

    @Override
    public void render(Canvas canvas, byte[] volumes) {
        if (backgroundColor != 0)
            canvas.drawColor(backgroundColor);

        float width = canvas.getWidth();
        float centerY = canvas.getHeight() / 2f;

        if (volumes == null || volumes.length < 2) {
            canvas.drawLine(0, centerY, width, centerY, paint);
            return;
        }

        float[] points = new float[(volumes.length - 1) * 4];
        for (int i = 0; i < volumes.length - 1; i++) {
            points[i * 4] = width * i / (volumes.length - 1);
            points[i * 4 + 1] = centerY + ((volumes[i] & 0xff) - 128) * centerY / 128f;
            points[i * 4 + 2] = width * (i + 1) / (volumes.length - 1);
            points[i * 4 + 3] = centerY + ((volumes[i + 1] & 0xff) - 128) * centerY / 128f;
        }
        canvas.drawLines(points, paint);
    }
}
