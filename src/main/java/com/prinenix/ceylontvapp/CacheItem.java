/*
 * Holds one cache entry and copies it through a Parcel so the entry can be passed to another
 * component. The enum ties each state to a string resource for display. The fields are
 * package-private, so classes in this package set them directly. empty() returns a single shared
 * instance for URIs that have no entry.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the offline cache: the state of the audio file, whether it was downloaded (the
 * flag), the path of its file and the saved playback position. AudioCacheMap changes the fields.
 */
public class CacheItem implements Parcelable
{
    /**
     * The states an entry goes through. The download states are set by AudioCacheService, the
     * playback states by the screens that play the file.
     */
    public enum CacheState
    {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int textId;

        CacheState(int textId)
        {
            this.textId = textId;
        }

        /**
         * The text a status line shows for this state.
         */
        public CharSequence getDisplayText(Context context)
        {
            return context.getText(textId);
        }
    }

    /**
     * Every caller of empty() gets this same object, so its fields must stay unchanged, or the
     * change would show in every later empty lookup.
     */
    private static final CacheItem EMPTY = new CacheItem();

    String path = "";
    CacheState state = CacheState.NONE;
    boolean cached;
    /**
     * -1 means no saved position; CacheStore reads any negative value as none.
     */
    int progress = -1;

    CacheItem()
    {
    }

    /**
     * A shared entry with no file, state NONE and no progress, for URIs the cache does not hold.
     */
    public static CacheItem empty()
    {
        return EMPTY;
    }

    public CacheState getState()
    {
        return state;
    }

    /**
     * The flag set by CacheStore.setItemFlag: true once the file was downloaded.
     */
    public boolean isCached()
    {
        return cached;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the read order in createFromParcel. The state is written by
        // its enum name, so renaming a constant breaks parcels that are read back by valueOf.
        dest.writeString(path);
        dest.writeString(state.name());
        dest.writeInt(cached ? 1 : 0);
        dest.writeInt(progress);
    }

    public static final Parcelable.Creator<CacheItem> CREATOR = new Parcelable.Creator<CacheItem>()
    {
        @Override
        public CacheItem createFromParcel(Parcel in)
        {
            CacheItem item = new CacheItem();
            item.path = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a constant of
            // CacheState.
            item.state = CacheState.valueOf(in.readString());
            item.cached = in.readInt() != 0;
            item.progress = in.readInt();
            return item;
        }

        @Override
        public CacheItem[] newArray(int size)
        {
            return new CacheItem[size];
        }
    };
}
