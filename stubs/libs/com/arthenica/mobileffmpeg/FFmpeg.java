// Stand-in for mobile-ffmpeg 4.4 (com.arthenica.mobileffmpeg), which no registry serves; FFmpeg hands the work to the ffmpeg program.
// The command is split on spaces (no quoting, as the app's commands need none) and the arguments are handed unchanged to
// Debian's ffmpeg (/usr/bin/ffmpeg, else ffmpeg on the PATH), after global options that only quiet it and ask for
// -progress on stdout. That progress becomes Statistics; ffmpeg's exit code is the return code.
package com.arthenica.mobileffmpeg;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FFmpeg {
    private static final AtomicLong NEXT_ID = new AtomicLong(3000);

    private FFmpeg() {
    }

    /**
     * Runs the command on a new worker thread. Statistics go to Config's statistics callback on that thread; the callback
     * is told the return code on the main thread.
     *
     * @return the execution id
     */
    public static long executeAsync(final String command, final ExecuteCallback callback) {
        final long id = NEXT_ID.incrementAndGet();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final int rc = run(id, command.trim().split(" +"));
            if (callback != null)
                main.post(() -> callback.apply(id, rc));
        }, "mobile-ffmpeg-" + id).start();
        return id;
    }

    private static int run(long id, String[] arguments) {
        String program = new File("/usr/bin/ffmpeg").canExecute() ? "/usr/bin/ffmpeg" : "ffmpeg";
        List<String> cmd = new ArrayList<>(Arrays.asList(program, "-hide_banner", "-nostdin", "-nostats",
            "-loglevel", "warning", "-progress", "pipe:1"));
        cmd.addAll(Arrays.asList(arguments));
        System.out.println("FFmpeg - run " + id + " " + String.join(" ", arguments));
        try {
            Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            process.getOutputStream().close();
            long timeUs = 0;
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = out.readLine()) != null) {
                    if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                        // both are microseconds in ffmpeg's -progress output
                        try {
                            timeUs = Math.max(timeUs, Long.parseLong(line.substring(line.indexOf('=') + 1).trim()));
                        } catch (NumberFormatException ignored) {
                        }
                    } else if (line.startsWith("progress=")) {
                        StatisticsCallback statisticsCallback = Config.statisticsCallback;
                        if (statisticsCallback != null) {
                            try {
                                statisticsCallback.apply(new Statistics(id, (int) (timeUs / 1000)));
                            } catch (RuntimeException e) {
                                System.out.println("FFmpeg - statistics callback threw " + e);
                            }
                        }
                    }
                }
            }
            int rc = process.waitFor();
            System.out.println("FFmpeg - run " + id + " rc " + rc);
            return rc;
        } catch (Exception e) {
            System.out.println("FFmpeg - run " + id + " failed " + e);
            return 1;
        }
    }
}
