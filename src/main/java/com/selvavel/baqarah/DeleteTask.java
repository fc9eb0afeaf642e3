/*
 * Deletes a file on AsyncTask's background thread, and onPostExecute passes the result to the
 * listener on the main thread.
 */
package com.selvavel.baqarah;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells its listener whether it is gone.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete returns false both when the file is missing and
        // when it cannot be removed, so the listener cannot tell these apart.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        listener.onDeleted(deleted);
    }
}
