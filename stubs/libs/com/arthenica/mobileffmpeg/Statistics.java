// Stand-in for mobile-ffmpeg 4.4 (com.arthenica.mobileffmpeg), which no registry serves; FFmpeg hands the work to the ffmpeg program.
package com.arthenica.mobileffmpeg;

/** Progress of one execution, read from ffmpeg's -progress output. */
public class Statistics {
    private final long executionId;
    private final int time;

    Statistics(long executionId, int time) {
        this.executionId = executionId;
        this.time = time;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "Statistics{executionId=" + executionId + ", time=" + time + "}";
    }
}
