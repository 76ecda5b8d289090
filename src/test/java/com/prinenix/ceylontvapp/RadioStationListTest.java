/*
 * Drives Radio123794 and Radio125937 under Robolectric against a local HTTP server, with the test
 * doing the host's work. Each open() builds new AudioCacheService and AudioService instances,
 * registers their binders for the screen's bind intents, then opens the screen and calls
 * runServices. runServices takes every queued start request and hands it to AudioService or to the
 * right playlist manager, until the queue is empty. It also records the cache files asked of
 * AudioCacheLoader. Because audioService is replaced on each open(), the checks always refer to
 * the most recently opened screen's service.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The station lists Radio123794 (built at once from its arrays) and Radio125937 (its .pls entry
 * expanded by Radio125937_PlaylistManager): opened as the dashboard opens them, a tapped station
 * played through AudioService, and the shuffle and repeat boxes, with the managers and services run
 * as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioStationListTest {

    /**
     * Prefix of every action and extra name used here.
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private AudioService audioService;
    /** The cache files the screens' AudioCacheService asked AudioCacheLoader for */
    private final List<String> cacheFiles = new ArrayList<String>();

    @Before
    public void setUp() throws IOException {
        // Started before each test so that expansion and track-info lookups reach a live server.
        server = HostRuns.startStandIn();
        HostRuns.addStationStreams();
    }

    @After
    public void tearDown() {
        HostRuns.stop(server);
    }

    @Test
    public void radio123794PlaysTappedStation() {
        Radio123794 radio = open(Radio123794.class);
        // Radio123794 builds its rows from its arrays in the order Two, One, Three, with no
        // manager round trip.
        assertRows(radio, "Stand-in Radio Two", "Stand-in Radio One", "Stand-in Radio Three");
        // the screen bound the cache service along with AudioService, which then loads its file
        assertTrue(cacheFiles.contains("Radio123794_cache.dat"));
        playTappedStationAndControlIt(radio);
    }

    @Test
    public void radio125937ExpandsItsPlaylistAndPlaysTappedStation() {
        Radio125937 radio = open(Radio125937.class);
        // open() already ran LOAD, EXPAND and the save, so the status is SAVED and the file
        // exists.
        assertEquals(PlaylistStatus.SAVED, Radio125937_PlaylistManager.getStatus(app));
        assertTrue(app.getFileStreamPath("Radio125937_playlist.json").exists());
        // The expanded order differs from Radio123794's: Two, Three, One.
        assertRows(radio, "Stand-in Radio Two", "Stand-in Radio Three", "Stand-in Radio One");
        assertTrue(cacheFiles.contains("Radio125937_cache.dat"));
        playTappedStationAndControlIt(radio);

        Radio125937_PlaylistManager manager = Robolectric.buildService(Radio125937_PlaylistManager.class).create().get();
        // Reuses the HostRuns check that a cancel before EXPAND is reported only once.
        HostRuns.assertCancelBeforeExpandIsReportedOnce(manager, "Radio125937", manager::onHandleIntent);
    }

    @Test
    public void failedTrackInfoRemovesProgressOnBothScreens() throws Exception {
        // radio3, whose server has no status page, is row 2 of Radio123794 and row 1 of Radio125937
        Radio123794 radio = open(Radio123794.class);
        // Each screen keeps its task in a different field, so a supplier reads the field again
        // after the task has finished.
        assertFailedTrackInfoLeavesNoProgress(radio, 2, () -> radio.trackInfoTask);
        Radio125937 other = open(Radio125937.class);
        assertFailedTrackInfoLeavesNoProgress(other, 1, () -> other.pendingTask);
    }

    /** Track info on that row: once its lookup fails, neither the progress dialog nor the task is left */
    private static void assertFailedTrackInfoLeavesNoProgress(ListActivity radio, int row,
            Supplier<TrackInfoTask> task) throws Exception {
        radio.onContextItemSelected(HostRuns.trackInfo(row));
        // The first get() reads the field and the second waits for that task, bounded at 20
        // seconds.
        task.get().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(radio).getDialogById(3));
        assertNull(task.get());
    }

    @Test
    public void repeatBoxCyclesAndShuffleBoxTogglesOnBothScreens() {
        // open() replaces audioService, so each pass checks the playlist of the service the new
        // screen bound.
        for (Class<? extends ListActivity> screen : new Class[] {Radio123794.class, Radio125937.class}) {
            ListActivity radio = open(screen);
            // the screen handed its list to the service that it bound
            HostRuns.assertRepeatCyclesAndShuffleToggles(radio, audioService.getPlaylist());
        }
    }

    /** Station 1 of the list is tapped; pause, next, previous and stop then act on the service. */
    private void playTappedStationAndControlIt(ListActivity radio) {
        // Row 1 is tapped. Next then goes to index 2 and previous goes back to 1, so with three
        // rows the list never wraps.
        shadowOf(radio.getListView()).performItemClick(1);
        runServices();
        assertTrue(audioService.isPlaying());
        assertEquals(1, audioService.getTrackIndex());
        assertEquals(title(radio, 1), text(radio, R.id.track_title));
        // While playing, the pause button shows; after pause the play button shows in its place.
        assertEquals(View.VISIBLE, radio.findViewById(R.id.pause).getVisibility());

        radio.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
        radio.findViewById(R.id.next).performClick();
        runServices();
        assertEquals(2, audioService.getTrackIndex());
        assertTrue(audioService.isPlaying());
        assertEquals(title(radio, 2), text(radio, R.id.track_title));
        radio.findViewById(R.id.prev).performClick();
        runServices();
        assertEquals(1, audioService.getTrackIndex());
        radio.findViewById(R.id.stop).performClick();
        runServices();
        assertTrue(audioService.isStopped());
        assertEquals("0:00", text(radio, R.id.time_current));
    }

    /**
     * Opens a screen on a first start, with new services behind its bindService calls: the host's
     * part is to hand over each service's own binder.
     */
    private <A extends ListActivity> A open(Class<A> screen) {
        // New services on every call, so a second open in one test binds fresh ones instead of the
        // first screen's.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // The registered component must match the one in the screen's bind intent for the binder
        // to be handed over.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(bindCache));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio,
                new ComponentName(app, AudioService.class), audioService.onBind(bindAudio));

        // setup() runs the screen up to resumed; its requests stay queued until runServices.
        A radio = Robolectric.buildActivity(screen).setup().get();
        runServices();
        return radio;
    }

    /**
     * Runs what the screen asked of AudioService and of its playlist manager, as the host would, and
     * notes the cache files asked for.
     */
    private void runServices() {
        // Idling first delivers the service connections, and with them any requests the screen
        // sends once it is connected.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Handling one request can queue more, for example LOAD leading to EXPAND. The loop runs
        // until the queue is empty, idling after each request so the broadcasts arrive.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Every request is delivered with flags 0 and start id 1.
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(Radio125937_PlaylistManager.class.getName())) {
                Robolectric.buildService(Radio125937_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Radio123794_PlaylistManager.class.getName())) {
                Robolectric.buildService(Radio123794_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                // AudioCacheLoader is not run; only the file it was asked for is recorded.
                // Requests to any other service are taken from the queue and dropped.
                cacheFiles.add(intent.getStringExtra(P + "extra.FILENAME"));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void assertRows(ListActivity radio, String... titles) {
        ListAdapter adapter = radio.getListAdapter();
        assertEquals(titles.length, adapter.getCount());
        for (int i = 0; i < titles.length; i++) {
            // A null convertView makes the adapter build a new row, whose title view is then read.
            View row = adapter.getView(i, null, radio.getListView());
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
    }

    private static String title(ListActivity radio, int index) {
        return ((AudioItem) radio.getListAdapter().getItem(index)).getTitle();
    }

    private static String text(ListActivity radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }
}
