/*
 * Immutable value for one reading of a Shoutcast status page: six counters and the song title, in
 * the order the page lists them. Only code in this package can build one, and empty() gives one
 * shared instance with all counts zero and an empty title, so callers tell "no info" apart by
 * identity rather than by its fields.
 */
package com.prinenix.ceylontvapp;

/**
 * What a Shoutcast server's status page says about its stream.
 */
public class ShoutcastInfo {

    /**
     * Built once; any other instance, even with equal values, is not == to it.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int onlineStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * Arguments follow the field order of the status line, which ShoutcastInfoTask.parse passes
     * straight through.
     */
    ShoutcastInfo(int currentListeners, int onlineStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.onlineStatus = onlineStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return The one "no info" value, to be compared with ==
     */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * @return The title the server is sending, never null
     */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * @return 0 when no source feeds the stream, otherwise online
     */
    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /**
     * @return The stream's bitrate in kbit/s
     */
    public int getBitrate() {
        return bitrate;
    }
}
