/*
 * Draws volume data through a pluggable renderer: setWaveform stores a copy of the bytes and
 * requests a redraw, and onDraw passes the canvas and stored bytes to the WaveformRenderer, if one
 * is set.
 */
package com.zenmerel.gthx.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class WaveformView extends View {
    public interface WaveformRenderer {
        void render(Canvas canvas, byte[] volumes);
    }

    private WaveformRenderer renderer;

    private byte[] waveform;

    public WaveformView(Context context) {
        super(context);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setRenderer(WaveformRenderer renderer) {
        this.renderer = renderer;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (renderer != null) {
            // waveform stays null until setWaveform runs, so a renderer can receive null.
            renderer.render(canvas, waveform);
        }
    }

    public void setWaveform(byte[] waveform) {
        // Copying keeps later changes to the caller's array out of the drawing; a null argument
        // throws.
        this.waveform = Arrays.copyOf(waveform, waveform.length);
        invalidate();
    }
}
