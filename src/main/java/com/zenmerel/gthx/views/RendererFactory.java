package com.zenmerel.gthx.views;

public class RendererFactory {

    /**
     * The parameter order is swapped when passed on: newInstance takes sectionCount first and
     * height second.
     */
    public WaveformView.WaveformRenderer createSimpleWaveformRenderer(int waveformHeight, int sectionCount) {
        return SimpleWaveformRenderer.newInstance(sectionCount, waveformHeight);
    }
}
