/*
 * Runs File.delete on a background thread for the first path given to execute, then hands the
 * boolean result to the optional callback on the main thread.
 */
package com.prinenix.ceylontvapp;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread: execute(path). The callback then gets the result on the
 * main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        /** true when the file is gone. */
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted, so deleting the same path a second time
        // still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (callback != null)
            callback.onDeleteResult(success);
    }
}
