/*
 * start() reads the whole file at the location into memory on a new thread, one per call. It then
 * posts either a TrackResult or an error message with a code to the callback on the main looper.
 */
package com.seltatec.qiara;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Loads a track from a file path or file: URI on a worker thread and hands the result to its
 * callback on the main thread.
 */
final class TrackRequest
{
    interface ResultCallback
    {
        void onSuccess(TrackResult result);

        void onFailure(String failureMessage, int resultCode);
    }

    static final int RESULT_UNREADABLE = -1; //the file can't be read

    private final String location;
    private final ResultCallback callback;

    TrackRequest(String location, ResultCallback callback)
    {
        this.location = location;
        this.callback = callback;
    }

    void start()
    {
        // Bound to the main looper rather than the caller's thread, so callbacks run on the main
        // thread wherever start() is called.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(() -> {
            String path = location.startsWith("file:") ? Uri.parse(location).getPath() : location;

            try
            {
                TrackResult result = new TrackResult(location, Files.readAllBytes(new File(path).toPath()));

                mainHandler.post(() -> callback.onSuccess(result));
            }
            catch (IOException e)
            {
                // Any I/O failure, including a missing file, reaches the callback as the exception
                // text with RESULT_UNREADABLE.
                mainHandler.post(() -> callback.onFailure(e.toString(), RESULT_UNREADABLE));
            }
        }).start();
    }
}
