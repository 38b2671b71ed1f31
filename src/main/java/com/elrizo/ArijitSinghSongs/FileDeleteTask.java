/*
 * Wraps File.delete of the first path given to execute in an AsyncTask and hands the result to the
 * Listener fixed at construction.
 */
package com.elrizo.ArijitSinghSongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean> {

    public interface Listener {
        void onFinished(boolean deleted);
    }

    private final Listener listener;

    public FileDeleteTask(Listener listener){
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths){
        // false when nothing was at the path or it could not be removed, such as a folder that is
        // not empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted){
        listener.onFinished(deleted);
    }
}
