/*
 * Runs File.delete on each given path on a background thread, then hands one combined result to
 * the optional callback on the main thread.
 */
package com.mivorio.dev137436.app312526;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports the result on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        /**
         * Called on the main thread; success is true when every file was deleted.
         */
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // A null path or a failed delete, a missing file included, makes the result false, but
            // the remaining paths are still tried.
            if (path == null || !new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (this.callback != null) {
            this.callback.onComplete(success);
        }
    }
}
