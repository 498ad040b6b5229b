package com.zenmerel.gthx.views;

public class RendererFactory {

    /**
     * The parameter order is swapped when passed on: newInstance takes the background colour first
     * and the line colour second.
     */
    public WaveformView.WaveformRenderer createSimpleWaveformRenderer(int foregroundColor, int backgroundColor) {
        return SimpleWaveformRenderer.newInstance(backgroundColor, foregroundColor);
    }
}
