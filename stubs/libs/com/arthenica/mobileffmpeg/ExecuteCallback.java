// Stand-in for mobile-ffmpeg 4.4 (com.arthenica.mobileffmpeg), which no registry serves; FFmpeg hands the work to the ffmpeg program.
package com.arthenica.mobileffmpeg;

/** Told the end of an async execution, on the main thread. returnCode: Config.RETURN_CODE_SUCCESS, or ffmpeg's exit code. */
public interface ExecuteCallback {
    void apply(long executionId, int returnCode);
}
