/*
 * Deletes one file off the main thread and passes the result to an optional callback on the main
 * thread.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. No path, or a null one, yields false without touching the
        // file system, and a failed delete also yields false.
        return paths.length > 0 && paths[0] != null && new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(callback != null) {
            callback.onComplete(deleted);
        }
    }
}
