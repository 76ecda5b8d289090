/*
 * Keeps the cache state of each audio URI (downloaded flag, progress, state and file path) in one
 * HashMap and implements CacheStore over it. Reads never add entries: an unknown URI gets
 * CacheItem.empty(), while every setter creates the entry on first use. Status changes go to the
 * single registered CacheListener after the lock is released. The map can be written to JSON for
 * the mapping file and read back. It is copied through a Parcel as a count followed by uri and
 * item pairs.
 */
package com.prinenix.ceylontvapp;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: audio URI to CacheItem. It travels as a Parcelable between AudioCacheService and
 * the saver and loader services; the listener stays behind. The methods are synchronized because
 * the screens' sync tasks use the map from a background thread.
 */
public class AudioCacheMap implements CacheStore, Parcelable
{
    /**
     * Stands for "no map". AudioCacheService replaces it by a new map in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The audio files go to the app's folder on the external storage. */
    private static final String CACHE_FOLDER = "Android/data/com.prinenix.ceylontvapp/cache/audio";

    /**
     * Guarded by this object's lock. entry and isPathTaken use it without locking and are called
     * only from synchronized code.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    @Override
    public String getCacheDirectory()
    {
        // The path is rebuilt from the external storage directory on each call rather than stored.
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getAbsolutePath();
    }

    @Override
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown URI gets the shared empty item without it being added, so containsItem stays
        // false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized boolean containsItem(String uri)
    {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isCached(String uri)
    {
        return getItem(uri).cached;
    }

    @Override
    public synchronized void setItemFlag(String uri, boolean flag)
    {
        entry(uri).cached = flag;
    }

    @Override
    public synchronized int getProgress(String uri)
    {
        return getItem(uri).progress;
    }

    @Override
    public synchronized void setProgress(String uri, int progress)
    {
        entry(uri).progress = progress;
    }

    @Override
    public synchronized CacheItem.CacheState getStatus(String uri)
    {
        return getItem(uri).state;
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            entry(uri).state = status;
        }
        // outside the lock: the service's listener sends a broadcast
        notifyListener(uri, status);
    }

    @Override
    public void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            CacheItem item = entry(uri);
            item.progress = progress;
            item.state = status;
        }
        notifyListener(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path)
    {
        // A null path is stored as "", which getTempPath treats as no path.
        entry(uri).path = path != null ? path : "";
    }

    @Override
    public synchronized String getPath(String uri)
    {
        return getItem(uri).path;
    }

    @Override
    public synchronized String getTempPath(String uri)
    {
        String path = getItem(uri).path;
        // A stored path "/x/episode.mp3" gives "/x/episode.mp3.part". With no path the result is
        // "" rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /**
     * The name comes from the URI (".../episode.mp3" gives "episode.mp3"). A name that an existing
     * file or another entry already uses gets a number: "episode-1.mp3", "episode-2.mp3"...
     */
    @Override
    public synchronized String createPath(String uri)
    {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // The dot must come after the first char. "episode.mp3" splits into "episode" and ".mp3",
        // while ".mp3" keeps the whole name as its base and gets no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";

        File folder = new File(getCacheDirectory());
        File file = new File(folder, name);
        // Numbering continues while the file exists on disk or another URI's entry holds the same
        // path. If episode.mp3 and episode-1.mp3 both exist, the result is episode-2.mp3.
        for (int i = 1; file.exists() || isPathTaken(file.getAbsolutePath(), uri); i++)
            file = new File(folder, base + "-" + i + extension);
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path, String uri)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            // The URI's own entry is skipped, so a URI never collides with the path it already
            // holds.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().path))
                return true;
        }
        return false;
    }

    @Override
    public synchronized void setListener(CacheListener listener)
    {
        this.listener = listener;
    }

    private CacheItem entry(String uri)
    {
        // Creates the entry on the first write; callers must hold the lock.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyListener(String uri, CacheItem.CacheState status)
    {
        CacheListener current;
        synchronized (this)
        {
            // Only the reference is read under the lock. The call runs outside it, so a listener
            // that sends a broadcast or calls back into the map does not run while the lock is
            // held.
            current = listener;
        }
        if (current != null)
            current.onStatusChanged(uri, status);
    }

    /**
     * The entries as JSON, the form AudioCacheSaver writes to the mapping file.
     */
    synchronized JSONArray toJson() throws JSONException
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject object = new JSONObject();
            object.put("uri", entry.getKey());
            object.put("path", item.path);
            // The state is stored by its enum name, which fromJson turns back with valueOf.
            object.put("state", item.state.name());
            object.put("cached", item.cached);
            object.put("progress", item.progress);
            array.put(object);
        }
        return array;
    }

    /**
     * The map that AudioCacheLoader reads back from the mapping file.
     */
    static AudioCacheMap fromJson(JSONArray array) throws JSONException
    {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = 0; i < array.length(); i++)
        {
            // Every object needs all five keys; a missing key throws JSONException and the whole
            // load fails.
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = object.getString("path");
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.cached = object.getBoolean("cached");
            item.progress = object.getInt("progress");
            // A URI that appears twice keeps the object read last.
            map.items.put(object.getString("uri"), item);
        }
        return map;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags)
    {
        // The count comes first so createFromParcel knows how many pairs follow. Each uri is
        // written just before its item, and the reader must keep that order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            dest.writeString(entry.getKey());
            entry.getValue().writeToParcel(dest, flags);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            AudioCacheMap map = new AudioCacheMap();
            int size = in.readInt();
            for (int i = 0; i < size; i++)
            {
                String uri = in.readString();
                // The listener is not written to the parcel, so a map rebuilt here starts with
                // none.
                map.items.put(uri, CacheItem.CREATOR.createFromParcel(in));
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };
}
