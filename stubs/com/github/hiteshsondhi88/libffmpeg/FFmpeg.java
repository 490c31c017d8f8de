// Stand-in for FFmpegAndroid's FFmpeg: its Android binary can't run here, so the same arguments go to
// Debian's `ffmpeg` (no -y added, stdin closed); callbacks are posted to the main looper.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.Consumer;

public class FFmpeg {
    private static final FFmpeg INSTANCE = new FFmpeg();
    private boolean running;

    /**
     * The context is ignored and one shared instance is returned; the library keeps the context to
     * find its binary in the app's files.
     */
    public static FFmpeg getInstance(Context context) {
        return INSTANCE;
    }

    // Checked at once, so the outcome is already posted when this returns.
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        boolean runs = run(new String[]{"-version"}, line -> { }) == 0;
        post(handler::onStart);
        post(runs ? handler::onSuccess : handler::onFailure);
        post(handler::onFinish);
    }

    /**
     * An empty cmd is not rejected here, while the library throws IllegalArgumentException for it.
     */
    public synchronized void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) {
            throw new FFmpegCommandAlreadyRunningException();
        }
        running = true;
        post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            int code = run(cmd, line -> {
                output.append(line).append('\n');
                post(() -> handler.onProgress(line));
            });
            synchronized (this) {
                running = false;
            }
            post(code == 0 ? () -> handler.onSuccess(output.toString()) : () -> handler.onFailure(output.toString()));
            post(handler::onFinish);
        }, "ffmpeg").start();
    }

    // Hands each stderr line to lines (readLine also splits at the '\r' ending each progress report);
    // returns the exit code, or -1 when ffmpeg can't be started.
    private static int run(String[] args, Consumer<String> lines) {
        String[] command = new String[args.length + 1];
        command[0] = "ffmpeg";
        System.arraycopy(args, 0, command, 1, args.length);
        try {
            Process process = new ProcessBuilder(command).redirectOutput(new File("/dev/null")).start();
            process.getOutputStream().close();
            BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), "UTF-8"));
            for (String line; (line = err.readLine()) != null; ) {
                lines.accept(line);
            }
            return process.waitFor();
        } catch (Exception e) {
            lines.accept(e.toString());
            return -1;
        }
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
