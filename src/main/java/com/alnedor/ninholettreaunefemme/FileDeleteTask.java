/*
 * Deletes each given path on a background thread, then tells the listener on the main thread
 * whether every non-empty path ended up absent.
 */
package com.alnedor.ninholettreaunefemme;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // Null or empty paths are skipped and leave the result unchanged.
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                // A path counts as done when delete succeeds or the file is already missing. One
                // failure makes the result false, but the loop still tries the remaining paths.
                success &= file.delete() || !file.exists();
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
