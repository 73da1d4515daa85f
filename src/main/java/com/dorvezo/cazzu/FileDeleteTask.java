/*
 * Deletes the given paths on a background thread and reports one combined result on the main
 * thread.
 */
package com.dorvezo.cazzu;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background. The callback hears true when every file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The &= keeps trying every path after a failure, and an empty path list yields true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
