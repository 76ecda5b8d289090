/*
 * Declares the operations on the cache, keyed by URI: lookups that fall back to empty values for
 * unknown URIs, a setter for each field of an entry, and path helpers for downloads. Status
 * changes go to the one listener registered through setListener.
 */
package com.prinenix.ceylontvapp;

/**
 * The offline cache seen as a map from an audio URI to its entry: state, cached flag, file path
 * and saved playback progress. AudioCacheMap holds the entries; AudioCacheService passes every
 * call through to the map it has loaded.
 */
public interface CacheStore
{
    /**
     * Tells a client about every status change of an entry.
     */
    interface CacheListener
    {
        /**
         * Gets the URI and its new state. There is a single listener slot, so calling setListener
         * again replaces the earlier listener.
         */
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }

    /** The folder that holds the downloaded audio files. */
    String getCacheDirectory();

    /** The entry for the URI, or CacheItem.empty() when there is none. */
    CacheItem getItem(String uri);

    boolean containsItem(String uri);

    /** The entry's flag: true once its file was downloaded. */
    boolean isCached(String uri);

    void setItemFlag(String uri, boolean flag);

    /** The saved playback position in ms; negative means none. */
    int getProgress(String uri);

    /**
     * Stores a playback position in ms for the URI; a negative value reads back through
     * getProgress as no saved position.
     */
    void setProgress(String uri, int progress);

    /** The entry's state, NONE when there is no entry. */
    CacheItem.CacheState getStatus(String uri);

    /** Sets the state, creating a missing entry, and tells the listener. */
    void setStatus(String uri, CacheItem.CacheState status);

    /**
     * Sets both fields in one call. Because the state changes, the listener is told of it just as
     * it is for setStatus.
     */
    void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status);

    void setPath(String uri, String path);

    /** The path of the entry's file, "" when none is set. */
    String getPath(String uri);

    /** The path a partial download of the entry may use, "" when no path is set. */
    String getTempPath(String uri);

    /** A new file path under getCacheDirectory() that no file and no other entry uses yet. */
    String createPath(String uri);

    /** Sets the listener for status changes; null clears it. */
    void setListener(CacheListener listener);
}
