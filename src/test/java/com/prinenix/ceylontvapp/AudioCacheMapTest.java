/*
 * Checks AudioCacheMap on its own: how setStatus creates entries and tells the listener, how
 * createPath picks a file name in the cache directory that clashes with neither an existing file
 * nor another entry's path, and how the map survives AudioCacheSaver writing it and
 * AudioCacheLoader reading it back. Each map crosses a Parcel before it reaches a service or is
 * checked, as it would between components, so state lost in writeToParcel or CREATOR shows up
 * here.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Parcel;

import com.prinenix.ceylontvapp.CacheItem.CacheState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache map's rules and its mapping file, as AudioCacheSaver and AudioCacheLoader keep it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    /**
     * Package prefix for the action and extra names.
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    /**
     * No server runs in these tests; the URI is only ever used as a map key.
     */
    private static final String URI = "http://127.0.0.1:8089/episodes/1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setStatusCreatesMissingEntryAndTellsListener() {
        AudioCacheMap map = new AudioCacheMap();
        final List<String> heard = new ArrayList<String>();
        // Each change is recorded as "uri status", so the expected list checks both the number and
        // the order of notifications.
        map.setListener((uri, status) -> heard.add(uri + " " + status));
        assertFalse(map.containsItem(URI));
        // An unknown URI reports NONE rather than failing.
        assertEquals(CacheState.NONE, map.getStatus(URI));

        map.setStatus(URI, CacheState.QUEUED);
        assertTrue(map.containsItem(URI));
        assertEquals(CacheState.QUEUED, map.getStatus(URI));
        assertFalse(map.isCached(URI));
        assertEquals(Arrays.asList(URI + " QUEUED"), heard);
    }

    @Test
    public void createPathGivesPathThatNoFileOrOtherEntryUses() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        String first = map.createPath(URI);
        // The first path takes the URI's last segment, 1.mp3, inside the cache directory.
        assertEquals(new File(map.getCacheDirectory(), "1.mp3").getAbsolutePath(), first);
        // Asking again before setPath gives the same answer, so createPath alone does not take the
        // name.
        assertEquals(first, map.createPath(URI));
        map.setPath(URI, first);

        String other = "http://127.0.0.1:8090/episodes/1.mp3";
        // Another URI ending in 1.mp3 must get a different name, because the first path now
        // belongs to an entry.
        String second = map.createPath(other);
        assertNotEquals(first, second);
        // The directory is created so createNewFile can put a real file at the second path; the
        // third call must then avoid both that file and the entry's path.
        new File(map.getCacheDirectory()).mkdirs();
        assertTrue(new File(second).createNewFile());
        String third = map.createPath(other);
        assertNotEquals(first, third);
        assertNotEquals(second, third);
        assertEquals(map.getCacheDirectory(), new File(third).getParent());
    }

    @Test
    public void saverAndLoaderRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URI, "/cache/1.mp3");
        map.setItemFlag(URI, true);
        map.setProgressAndStatus(URI, 1234, CacheState.DOWNLOADED);
        map.setListener((uri, status) -> { });

        Intent save = new Intent(app, AudioCacheSaver.class)
                .putExtra(P + "extra.AUDIO_CACHE", parcelled(map))
                .putExtra(P + "extra.FILENAME", "Test_cache.dat");
        // The saver runs first so the loader reads the very file it wrote, under the same
        // FILENAME.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Test_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

        // Broadcasts are checked by position: SAVED at index 0, LOADED at index 1.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(P + "AudioCacheSaver.broadcast.SAVED", sent.get(0).getAction());
        assertEquals("Test_cache.dat", sent.get(0).getStringExtra(P + "extra.FILENAME"));
        assertEquals(P + "AudioCacheLoader.broadcast.LOADED", sent.get(1).getAction());
        // The loaded map is parcelled once more, as a receiving component would get it, before its
        // entry is checked.
        AudioCacheMap loaded = parcelled(sent.get(1).getParcelableExtra(P + "extra.AUDIO_CACHE"));
        assertEquals(CacheState.DOWNLOADED, loaded.getStatus(URI));
        assertTrue(loaded.isCached(URI));
        assertEquals("/cache/1.mp3", loaded.getPath(URI));
        assertEquals(1234, loaded.getProgress(URI));
    }

    @Test
    public void missingFileLoadsAsEmptyMap() {
        // No file with this name was written, so the loader must still broadcast LOADED, with an
        // empty map.
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Radio123794_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);

        Intent loaded = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(P + "AudioCacheLoader.broadcast.LOADED", loaded.getAction());
        assertEquals("Radio123794_cache.dat", loaded.getStringExtra(P + "extra.FILENAME"));
        assertFalse(((AudioCacheMap) loaded.getParcelableExtra(P + "extra.AUDIO_CACHE")).containsItem(URI));
    }

    /** The map as it arrives in another component: through a parcel. */
    private static AudioCacheMap parcelled(AudioCacheMap map) {
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read from the start; the parcel is recycled once
        // the copy is built.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }
}
