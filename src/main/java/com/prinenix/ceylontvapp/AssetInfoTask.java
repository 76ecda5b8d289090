/*
 * Turns one AssetFileDescriptor into a TrackDetails in the background and passes the result to a
 * TrackDetailsCallback when the task finishes. The callback gets null when the tags could not be
 * read.
 */
package com.prinenix.ceylontvapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset through its file descriptor, which it closes when done, and
 * hands them to the callback on the main thread (null if the platform could not read the file).
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackDetailsCallback callback;

    public AssetInfoTask(TrackDetailsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read. The offset and length limit reading to the
            // asset's part of the packaged file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            // The return value is built before the finally block releases the retriever, so
            // TrackDetails has read what it needs by then.
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from building the details gives null. The
            // retriever and descriptor are still released below.
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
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
