/*
 * Runs File.delete for one path on a worker thread and passes its result to the callback on the
 * main thread, where AsyncTask calls onPostExecute.
 */
package com.seltatec.qiara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
final class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    AsyncFileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is deleted, and an empty array throws.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onResult(result);
    }
}
