/*
 * Tests how Playlist moves its current index under each RepeatMode, AdvanceMode and ShuffleMode,
 * using small playlists of live stations. Each test changes modes on one playlist in sequence, so
 * each block relies on the index the block before left. The file test saves a built playlist with
 * PlaylistFile, loads it into a fresh PlaylistFile and rebuilds a Playlist from it. It then checks
 * that a missing file and a truncated file fail in different ways.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Playlist's advance rules under each repeat and shuffle mode, and PlaylistFile's JSON file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count live-stream tracks with predictable URLs and titles; the descriptions array
     * holds only nulls, so no track has a description.
     */
    private static Playlist stations(int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "http://127.0.0.1/s" + i;
            titles[i] = "Station " + i;
            types[i] = "LIVE_STREAM";
        }
        return new Playlist.PlaylistBuilder("Test/test_playlist", "test_playlist")
                .setTracks(files, titles, new String[count], types).build();
    }

    @Test
    public void advancesUnderEachRepeatMode() {
        Playlist p = stations(3);
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, p.getCurrentIndex());

        // OFF: from no track to the first, then on to the end, where no track is current.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // Under OFF both advance modes move by one: 0 → 1 → 2.
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(2, p.getCurrentIndex());
        // From the last index under OFF there is nowhere to go, so no track is current.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        // At the first track under OFF, going back stays at 0 instead of wrapping or clearing.
        p.moveToPrevious();
        assertEquals(0, p.getCurrentIndex());

        // ONE_TRACK holds for the service's advance only; the user's moves on but does not wrap.
        p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        p.setCurrentIndex(1);
        // The automatic advance under ONE_TRACK repeats index 1.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(2, p.getCurrentIndex());
        // At the last index a manual move ends the list with -1, because ONE_TRACK does not wrap.
        p.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(-1, p.getCurrentIndex());

        // ALL_TRACKS wraps both ways.
        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        // With three tracks, the advance from index 2 wraps to 0.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, p.getCurrentIndex());
        // And back from 0 wraps to 2.
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        Playlist p = stations(5);
        // Index 3 is current when shuffle starts, so the shuffled order begins there.
        p.setCurrentIndex(3);
        p.setShuffleMode(Playlist.ShuffleMode.SHUFFLE);

        Set<Integer> played = new HashSet<Integer>();
        // The starting track counts as played.
        played.add(3);
        int last = 3;
        // Four advances must cover the four remaining tracks of five; any repeat would leave the
        // set with fewer than 5.
        for (int i = 0; i < 4; i++) {
            p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
            // last ends as the final track of the shuffled order.
            last = p.getCurrentIndex();
            played.add(last);
        }
        assertEquals(5, played.size());

        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Under ALL_TRACKS, advancing past the end of the shuffled order returns to its first
        // track, index 3.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(3, p.getCurrentIndex());
        // Going back from the first wraps to the last of the shuffled order, not to index 2.
        p.moveToPrevious();
        assertEquals(last, p.getCurrentIndex());

        p.setRepeatMode(Playlist.RepeatMode.OFF);
        // The current track is last, the end of the shuffled order, so under OFF the advance
        // leaves no track current.
        p.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, p.getCurrentIndex());
    }

    @Test
    public void playlistFileRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One track of each kind (an asset, a live stream and a downloadable file) plus a null
        // description, so each survives the round trip; the filename's folder part becomes the
        // playlist's folder.
        Playlist p = new Playlist.PlaylistBuilder(context)
                .setFilename("Radio125931/radio_playlist_test")
                .setTracks(new String[] {"bell.mp3", "http://127.0.0.1/live", "http://127.0.0.1/e.mp3"},
                        new String[] {"Bell", "Live", "Episode"},
                        new String[] {"A bell", null, "First"},
                        new String[] {"ASSET", "LIVE_STREAM", "DOWNLOADABLE_FILE"})
                .setRepeatMode(Playlist.RepeatMode.ALL_TRACKS)
                .setOwner("com.prinenix.ceylontvapp.Radio125931")
                .build();
        // The current index is part of what is saved.
        p.setCurrentIndex(1);

        // Saved in the app's private files under this name; load reads the same name back.
        new Playlist.PlaylistFile(p).save(context, "test_playlist.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test_playlist.json");
        // A successful load records the file's modification time.
        assertTrue(file.lastModified > 0);
        Playlist q = file.toPlaylist(context);

        // The tracks survive the round trip; the checks that follow cover the folder, the owner,
        // the index and the per-track fields.
        assertTrue(q.hasSameTracks(p));
        // The folder is the part of the filename before the slash.
        assertEquals("Radio125931", q.getFolder());
        assertEquals("com.prinenix.ceylontvapp.Radio125931", q.getActivityName());
        assertEquals(1, q.getCurrentIndex());
        assertEquals("A bell", q.getItem(0).getDescription());
        // A null description comes back as null rather than as an empty string.
        assertNull(q.getItem(1).getDescription());
        assertTrue(q.getItem(0).isLocal());
        assertTrue(q.getItem(1).getTrackType().isLiveStream());
        assertTrue(q.getItem(2).isDownloadable());
        // From index 1, two manual moves go to 2 and then wrap to 0, which only happens if
        // ALL_TRACKS was saved and restored.
        q.moveToNext(Playlist.AdvanceMode.MANUAL);
        q.moveToNext(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, q.getCurrentIndex());

        try {
            // A file that was never written makes load throw FileNotFoundException.
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }

        OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
        // A JSON object cut off after its first key.
        out.write("{\"id\":".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistFile broken = new Playlist.PlaylistFile();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            // A parse failure marks the file as failed and is thrown as a plain IOException, so
            // callers can tell it apart from a missing file.
            assertTrue(broken.isFailed());
            assertFalse(expected instanceof FileNotFoundException);
        }
    }
}
