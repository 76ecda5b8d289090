/*
 * Holds the artist, album and year tags that a MediaMetadataRetriever reports for its current data
 * source, read once at construction and returned unchanged by the getters.
 */
package com.prinenix.ceylontvapp;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file; each may be null when the file has none.
 */
public class TrackDetails {

    private final String artist;
    private final String album;
    private final String year;

    /**
     * Read the tags of the retriever's data source
     */
    TrackDetails(MediaMetadataRetriever retriever) {
        // All three reads use the one retriever, so its data source must be set before this
        // constructor runs; no reference to it is kept afterwards.
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
