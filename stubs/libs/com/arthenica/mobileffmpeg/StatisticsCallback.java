// Stand-in for mobile-ffmpeg 4.4 (com.arthenica.mobileffmpeg), which no registry serves; FFmpeg hands the work to the ffmpeg program.
package com.arthenica.mobileffmpeg;

/** Told the progress of a running execution, on the execution's worker thread. */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
