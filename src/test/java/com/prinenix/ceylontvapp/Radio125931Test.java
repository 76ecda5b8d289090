/*
 * Drives Radio125931 under Robolectric against a local HTTP server, with the test doing the host's
 * work. setUp starts the server and hands bindService the binders of newly created
 * AudioCacheService and AudioService, so the screen talks to objects the test can inspect.
 * Robolectric only queues started services and does not run them. So open() plays the playlist
 * manager's LOAD and EXPAND requests by hand, and the tests run AudioService through HostRuns
 * after each click. The manager's current playlist is set through static methods, so a test that
 * reopens the screen clears it first.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.TextView;

import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Radio125931's station list: opened as the dashboard opens it, its playlist expanded and saved by
 * Radio125931_PlaylistManager, its stations played through AudioService and their track info read
 * from the stand-in server, with the manager and the services run as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio125931Test {

    /**
     * Prefix of every action, extra and broadcast name used here; a full action is built by
     * appending to it, as in P + "audio.action.START".
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    /**
     * Base of the stream addresses: station n's stream is this plus n plus "/stream", which is how
     * the error test and the listener test reach station 1.
     */
    private static final String STATION = "http://127.0.0.1:8089/radio";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * The service whose binder the screen receives, so its state shows what the screen's buttons
     * and menu did.
     */
    private AudioService audioService;

    @Before
    public void setUp() throws IOException {
        // Started before each test so that expansion and track-info lookups reach a live server;
        // tearDown stops it again.
        server = HostRuns.startStandIn();
        HostRuns.addStationStreams();
        // The host's part of bindService: the services' own binders
        Intent bindCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // Robolectric's bindService only connects an intent registered through
        // setComponentNameAndServiceForBindServiceForIntent. This intent must equal the screen's
        // own bind intent in action and component, or the screen never gets this binder.
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cacheService.onBind(bindCache));
        Intent bindAudio = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // Kept in a field so tests can both feed it requests through HostRuns.runAudioService and
        // assert on its state.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindAudio, bindAudio.getComponent(),
                audioService.onBind(bindAudio));
    }

    @After
    public void tearDown() {
        HostRuns.stop(server);
    }

    @Test
    public void tappedStationPlaysAndControlsActOnService() {
        Radio125931 radio = open();

        // The tap only queues a start request; runAudioService delivers it, and the states
        // HostRuns recorded must show Preparing and then Playing.
        shadowOf(radio.getListView()).performItemClick(0);
        HostRuns.runAudioService(audioService);
        assertEquals(Arrays.asList("Preparing", "Playing"), HostRuns.states());
        assertTrue(audioService.isPlaying());
        assertEquals("Stand-in Radio One", text(radio, R.id.track_title));
        // Three seconds of main-looper time let the screen's periodic update move the elapsed-time
        // text past 0:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("0:00", text(radio, R.id.time_current));

        radio.findViewById(R.id.pause).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPaused());
        radio.findViewById(R.id.next).performClick();
        HostRuns.runAudioService(audioService);
        assertEquals(1, audioService.getTrackIndex());
        assertTrue(audioService.isPlaying());
        assertEquals("Stand-in Radio Three", text(radio, R.id.track_title));
        radio.findViewById(R.id.prev).performClick();
        HostRuns.runAudioService(audioService);
        assertEquals(0, audioService.getTrackIndex());
        // Unlike pause, stop puts the elapsed time back to 0:00.
        radio.findViewById(R.id.stop).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isStopped());
        assertEquals("0:00", text(radio, R.id.time_current));

        // the options menu's stop
        radio.findViewById(R.id.play).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPlaying());
        // The options menu item has the same id as the stop button, so both must end in a stopped
        // service.
        shadowOf(radio).clickMenuItem(R.id.stop);
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void stationThatCannotPlayLeavesItsMessageInTheTitle() {
        // Media info for an hour-long stream (3600000 ms) with a preparation delay of 0.
        ShadowMediaPlayer.MediaInfo noAnswer = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        // The error is raised 100 ms into playback, with an I/O extra code.
        noAnswer.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        // Registered for row 0's stream before open(), so this info is what station 1 plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STATION + "1/stream"), noAnswer);
        Radio125931 radio = open();

        shadowOf(radio.getListView()).performItemClick(0);
        HostRuns.runAudioService(audioService);
        // One second of looper time passes the 100 ms error offset. The error reaches the service,
        // which stops and puts the cannot-play message with the station's title into the title
        // view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(audioService.isStopped());
        assertEquals(radio.getString(R.string.audio_error_cannot_play, "Stand-in Radio One"), text(radio, R.id.track_title));
    }

    @Test
    public void repeatBoxCyclesAndShuffleBoxToggles() {
        Radio125931 radio = open();
        // The boxes and the menu change this playlist object, so its modes are read from it
        // directly.
        Playlist playlist = audioService.getPlaylist();

        HostRuns.assertRepeatCyclesAndShuffleToggles(radio, playlist);

        // the same modes from the options menu (without a toast)
        shadowOf(radio).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.getRepeatMode());
        shadowOf(radio).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.getShuffleMode());
    }

    @Test
    public void failedTrackInfoRemovesProgressAndIsNotAskedAgain() throws Exception {
        Radio125931 radio = open();
        MenuItem trackInfo = HostRuns.trackInfo(1);   // row 1: radio3, whose server has no status page

        // Dialog 3, the progress dialog, shows while trackInfoTask runs off the main thread.
        radio.onContextItemSelected(trackInfo);
        assertTrue(shadowOf(radio).getDialogById(3).isShowing());
        // Waiting for the task, bounded at 20 seconds, and then idling delivers its result step on
        // the main thread. That step dismisses the progress dialog, shows the failure toast and
        // clears the field.
        radio.trackInfoTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(radio).getDialogById(3));
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(radio.trackInfoTask);

        // the address that failed is not asked again: the dialog shows what the list knows
        radio.onContextItemSelected(trackInfo);
        // No task is started this time, so dialog 2 is built only from the row's own title.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(radio.trackInfoTask);
        TextView title = shadowOf(radio).getDialogById(2).findViewById(R.id.title_text);
        assertEquals("Stand-in Radio Three", title.getText().toString());
    }

    @Test
    public void trackInfoOnLiveStationShowsServerListenersBitrateAndSong() throws Exception {
        Radio125931 radio = open();
        // one listener on radio1's stream, as the server counts them
        HttpURLConnection listener = (HttpURLConnection) new URL(STATION + "1/stream").openConnection();
        try {
            // Reading one byte makes the server count this connection as a listener before the
            // lookup asks for its status.
            listener.getInputStream().read();
            radio.onContextItemSelected(HostRuns.trackInfo(0));
            radio.trackInfoTask.get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Closed in finally so the connection is not left open when the lookup times out or
            // fails.
            listener.disconnect();
        }
        assertNull(shadowOf(radio).getDialogById(3));
        Dialog info = shadowOf(radio).getDialogById(2);
        assertTrue(info.isShowing());
        // The title text joins the station name and the song with two platform line separators.
        String nl = System.getProperty("line.separator");
        assertEquals("Stand-in Radio One" + nl + nl + "Morning Tide, Part 1", dialogText(info, R.id.title_text));
        String status = dialogText(info, R.id.shoutcast_text);
        // The whole status text is the failure message, so a mismatch shows what the server
        // reported.
        assertTrue(status, status.contains("Listeners: 1 (1 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbit/s"));
    }

    @Test
    public void cancellingProgressDialogCancelsTheTask() {
        Radio125931 radio = open();
        // the lookup waits until the test lets it run
        PausedExecutorService executor = new PausedExecutorService();
        // AsyncTasks now wait on the paused executor, so the lookup stays pending until runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        radio.onContextItemSelected(HostRuns.trackInfo(0));
        TrackInfoTask task = radio.trackInfoTask;

        // Cancelling the progress dialog must cancel the task and clear the field before the task
        // ever runs.
        shadowOf(radio).getDialogById(3).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(radio.trackInfoTask);
        assertNull(shadowOf(radio).getDialogById(3));
        // The queued work runs after the cancel. A cancelled AsyncTask skips onPostExecute, so no
        // info dialog may appear.
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(radio).getDialogById(2));
    }

    @Test
    public void expandedListIsSavedAndLoadedFromItsFileNextTime() {
        // The first open expands the list and saves it; finish closes that screen.
        open().finish();
        File file = app.getFileStreamPath("Radio125931_playlist.json");
        assertTrue(file.exists());
        assertEquals(PlaylistStatus.SAVED, Radio125931_PlaylistManager.getStatus(app));

        // With the manager's current list cleared, the rows of the next screen can only come from
        // the saved file.
        Radio125931_PlaylistManager.setCurrentPlaylist(null);
        Radio125931 radio = Robolectric.buildActivity(Radio125931.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runManager("action.LOAD");
        // After the file is loaded the status is FRESH, which is not the NOT_FOUND that led to
        // expansion in open().
        assertEquals(PlaylistStatus.FRESH, Radio125931_PlaylistManager.getStatus(app));
        assertEquals(3, radio.getListAdapter().getCount());
        assertEquals(STATION + "2/stream", ((AudioItem) radio.getListAdapter().getItem(2)).getUri());
        // no second expansion: the loaded list is only saved again
        assertEquals(P + "Radio125931.PlaylistManager.action.SAVE", nextManagerIntent().getAction());
    }

    @Test
    public void staleFileIsNotLoadedAndFailedExpansionIsReported() {
        open().finish();
        File file = app.getFileStreamPath("Radio125931_playlist.json");
        // Backdating the file by 25 hours (25 * 3600 * 1000 = 90,000,000 ms) makes a LOAD without
        // an age extra report STALE instead of loading it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));

        // This LOAD is built and handled directly rather than taken from the queue, so the
        // filename extra names the file itself.
        Intent load = new Intent(P + "Radio125931.PlaylistManager.action.LOAD")
                .putExtra(P + "PlaylistManager.extra.FILENAME", "Radio125931_playlist.json");
        handle(load);
        assertEquals(PlaylistStatus.STALE.name(), lastBroadcast("PLAYLIST_NOT_LOADED")
                .getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // an age limit of 0 turns the check off
        handle(load.putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        // With the check off, the 25-hour-old file loads and the status turns FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio125931_PlaylistManager.getStatus(app));

        Radio125931_PlaylistManager manager = Robolectric.buildService(Radio125931_PlaylistManager.class).create().get();
        HostRuns.assertCancelBeforeExpandIsReportedOnce(manager, "Radio125931", manager::onHandleIntent);

        // without a list to expand, EXPAND ends in ERROR_EXPANDING
        Radio125931_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND is sent with no current list, which must end in an ERROR broadcast carrying
        // ERROR_EXPANDING.
        handle(new Intent(P + "Radio125931.PlaylistManager.action.EXPAND"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), lastBroadcast("ERROR")
                .getStringExtra(P + "PlaylistManager.extra.STATUS"));
        // After the error the manager must not still report itself as loading.
        assertFalse(Radio125931_PlaylistManager.isLoading(app));
    }

    /**
     * Opens the screen on a first start: no saved list, so the manager's LOAD finds nothing and
     * the screen asks it to EXPAND the .pls entry into its stations, which it then saves.
     */
    private Radio125931 open() {
        // setup() creates, starts and resumes the screen. Its bind and start requests are only
        // queued, and idling then delivers the service connections.
        ActivityController<Radio125931> controller = Robolectric.buildActivity(Radio125931.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // the cache service, bound with the player, was asked for this screen's cache file
        boolean cacheRequested = false;
        // getAllStartedServices keeps every request, including ones already taken with
        // getNextStartedService, so the cache request is found wherever it was queued.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            cacheRequested |= "Radio125931_cache.dat".equals(started.getStringExtra(P + "extra.FILENAME"));
        }
        assertTrue(cacheRequested);
        // On a first start LOAD finds no file and broadcasts NOT_FOUND, which makes the screen
        // queue EXPAND.
        runManager("action.LOAD");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), lastBroadcast("PLAYLIST_NOT_LOADED")
                .getStringExtra(P + "PlaylistManager.extra.STATUS"));
        runManager("action.EXPAND");
        Radio125931 radio = controller.get();
        // The .pls entry expands into three stations.
        assertEquals(3, radio.getListAdapter().getCount());
        // the service was handed the screen's list on connecting, and the expanded one after
        assertTrue(audioService.getPlaylist().isSamePlaylist(Radio125931_PlaylistManager.getCurrentPlaylist()));
        // Nothing plays until a row is tapped.
        assertNull(audioService.getCurrentItem());
        return radio;
    }

    /** Runs the manager's next request, which must be the given action. */
    private void runManager(String action) {
        // Skips the requests to other services; the next manager request must be this action.
        Intent intent = nextManagerIntent();
        assertEquals(P + "Radio125931.PlaylistManager." + action, intent.getAction());
        handle(intent);
    }

    private void handle(Intent intent) {
        // A new manager is built for each request, and onHandleIntent runs on the test thread.
        // Idling afterwards delivers the manager's broadcasts to the screen.
        Robolectric.buildService(Radio125931_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextManagerIntent() {
        Intent intent;
        // There must be a manager request left in the queue, because the loop does not check for a
        // null intent.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!Radio125931_PlaylistManager.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static Intent lastBroadcast(String name) {
        // Broadcast names are this screen's manager prefix followed by the given name.
        return HostRuns.lastSent("Radio125931.PlaylistManager.broadcast." + name);
    }

    private static String text(Radio125931 radio, int id) {
        return ((TextView) radio.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
