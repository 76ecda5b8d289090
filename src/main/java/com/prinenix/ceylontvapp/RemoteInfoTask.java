/*
 * doInBackground opens the URL with MediaMetadataRetriever, builds TrackDetails from it and
 * releases the retriever on every path; onPostExecute then passes the result, or null after a
 * RuntimeException, to the callback on the main thread.
 */
package com.prinenix.ceylontvapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file by its URL and hands them to the callback on the main
 * thread (null if the platform could not read the file).
 */
public class RemoteInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackDetailsCallback callback;

    public RemoteInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // setDataSource reports an unreadable or unreachable source with a RuntimeException such
        // as IllegalArgumentException, which becomes a null result instead of ending the task.
        try {
            // The form with headers is the one that opens http URLs as well as paths.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs after the return value has been built, on the success and the failure path
                // alike.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
