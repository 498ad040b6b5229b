// Stand-in for mobile-ffmpeg 4.4 (com.arthenica.mobileffmpeg), which no registry serves; FFmpeg hands the work to the ffmpeg program.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
    public static final int RETURN_CODE_CANCEL = 255;

    static volatile StatisticsCallback statisticsCallback;

    private Config() {
    }

    /** Sets the one global statistics callback (null removes it). */
    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }
}
