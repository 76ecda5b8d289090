/*
 * Holds one playlist entry. Its URI, title, description and kind are final, while the episode data
 * (artist, album, year, date and duration) stays package-visible for code in this package to fill
 * in after construction. Items are identified by URI alone: isSameAs and areSame compare it, and
 * an item with a null URI matches nothing. The predicates turn the TrackType into the questions
 * the player asks. The Parcelable form writes every field in a fixed order that CREATOR reads
 * back.
 */
package com.prinenix.ceylontvapp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a Playlist: a radio stream, a remote audio file, a podcast episode or a bundled
 * asset. Items are made by Playlist.PlaylistBuilder and Playlist.PlaylistFile and do not change
 * afterwards. They are Parcelable so that screens can keep them in their saved state and the
 * service can send them in broadcasts.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of an entry. The names are the tokens of the &lt;Id&gt;_track_types arrays, one per
     * entry of the parallel &lt;Id&gt;_track_files array.
     */
    public enum TrackType {
        /** An internet radio stream (a URL); played only while live, never downloaded. */
        LIVE_STREAM,
        /** An audio file on a server (a URL), played from the network and never downloaded. */
        REMOTE_FILE,
        /** An audio file on a server (a URL) that may be downloaded to the cache; podcast episodes. */
        DOWNLOADABLE_FILE,
        /** A sound bundled in the app's assets, named relative to the playlist's folder. */
        ASSET,
        /** A remote .m3u or .pls playlist (a URL); expanded into one LIVE_STREAM per station. */
        REMOTE_PLAYLIST,
        /** A podcast's RSS 2.0 feed (a URL); expanded into one item per episode. */
        PODCAST_FEED;

        /**
         * @return true for an internet radio stream
         */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built with a null URI, so isSameAs is false for it even against itself. REMOTE_FILE only
     * gives the kind a value.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.REMOTE_FILE);

    final String uri;
    final String title;
    final String description;
    final TrackType trackType;
    /**
     * Not final, so code in this package can set these after construction. They stay null, and
     * duration stays 0, until it does.
     */
    String artist;
    String album;
    String year;
    String date;
    /** Length in seconds; 0 when unknown. */
    int duration;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return a shared placeholder with no URI; it is the same as no other item
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return true if both items are given and have the same URI
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false without calling isSameAs. A null second item or a null URI
        // also gives false.
        return a != null && a.isSameAs(b);
    }

    /**
     * @return true if the other item is given and has the same URI as this one
     */
    public boolean isSameAs(AudioItem other) {
        // Only the URI counts: two items with the same URI but different titles or kinds are the
        // same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * @return the stream or file URL, or for an asset its name within the playlist's folder
     */
    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the author of an episode, or null
     */
    public String getArtist() {
        return artist;
    }

    /**
     * @return the podcast an episode belongs to, or null
     */
    public String getAlbum() {
        return album;
    }

    /**
     * @return the year of an episode's date, or null
     */
    public String getYear() {
        return year;
    }

    /**
     * @return the date text as the source gave it (for DateParser), or null
     */
    public String getDate() {
        return date;
    }

    /**
     * @return the length in seconds, 0 when unknown
     */
    public int getDuration() {
        return duration;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    /**
     * @return true for a remote file that may be downloaded to the cache
     */
    public boolean isDownloadable() {
        return trackType == TrackType.DOWNLOADABLE_FILE;
    }

    /**
     * @return true for a bundled asset, found under Playlist.getFolder()
     */
    public boolean isLocal() {
        return trackType == TrackType.ASSET;
    }

    /**
     * @return true for a live stream, which can only be played from the network as it goes
     */
    public boolean isStreamOnly() {
        return trackType == TrackType.LIVE_STREAM;
    }

    /**
     * @return true for a remote file that is played from the network and never downloaded
     */
    public boolean isRemoteOnly() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /**
     * @return true if the URI means something to others, so it may be added to shared or
     *         now-playing text; an asset's name does not
     */
    public boolean isShowUrl() {
        // Every kind except ASSET qualifies, including live streams and remote playlists.
        return !isLocal();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The kind is written by name and read back with valueOf, so the name read must match an
        // existing constant.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the constructor arguments left to right, so the three strings are
            // read in the order writeToParcel wrote them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.date = in.readString();
            // The remaining fields follow in the same order they were written.
            item.duration = in.readInt();
            return item;
        }

        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
