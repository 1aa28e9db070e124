/*
 * Deletes one file on AsyncTask's background thread and passes File.delete's result to the
 * callback on the main thread.
 */
package com.sylario.dancemonkey;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and tells the callback, on the main
 * thread, whether it was deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    interface DeleteCallback
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; false also covers a missing file and a non-empty directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // A null callback makes the task delete without reporting.
        if (callback != null) callback.onDeleteResult(result);
    }
}
