package com.prinenix.ceylontvapp;

/**
 * Receives the result of an AssetInfoTask or RemoteInfoTask on the main thread.
 */
public interface TrackDetailsCallback {

    /**
     * @param details The file's tags, or null if the file could not be read
     */
    void onTrackDetails(TrackDetails details);
}
