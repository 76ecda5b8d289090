/*
 * Runs the episode screen's offline cache features end to end in one process. The test plays the
 * host's part: it binds AudioService and AudioCacheService to instances it created, and
 * runServices pops every service the app started and runs it by hand until none is left, idling
 * the main looper after each so broadcasts reach the cache service and the screen. Assertions read
 * the screen's status line, the options menu as the system would prepare it, and the cache
 * service's map. The StandInServer on its default port serves the feed and the episode file.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.prinenix.ceylontvapp.HostRuns.nextStartedService;
import static com.prinenix.ceylontvapp.HostRuns.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.prinenix.ceylontvapp.CacheItem.CacheState;
import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * The offline cache on the episode player Podcast16007_Episode: Download, Play from the device,
 * Cancel, Delete, a failed download and the download-first play mode, through the screen's menus
 * with AudioCacheService, FileDownloader, AudioCacheSaver/Loader and AudioService run as the host
 * would. The cache folder lies under Environment.getExternalStorageDirectory(), which Robolectric
 * points at a new temporary folder for each test.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeCacheTest {

    /**
     * Package prefix for the action and extra names.
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    /**
     * The URI under which the first episode is keyed in the cache map and reported by
     * AudioService.
     */
    private static final String EPISODE_1 = "http://127.0.0.1:8089/episodes/1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the main looper; posted work runs only when the test idles it or runs a task.
     */
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private StandInServer server;
    /**
     * Kept so a test can destroy the cache service and start a new one, as on the next start of
     * the app.
     */
    private ServiceController<AudioCacheService> cacheController;
    private AudioCacheService cache;
    private AudioService audioService;
    private ActivityController<Podcast16007_Episode> player;

    @Before
    public void setUp() throws IOException {
        server = new StandInServer(StandInServer.DEFAULT_PORT);
        server.start();
        // setLoadedPlaylist is static, so it is cleared before each test to keep one test's
        // playlist from reaching the next.
        Podcast16007_PlaylistManager.setLoadedPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startCacheService();
        // The host's part of bindService for AudioService: its binder for START and for the PLAY binds
        Intent audioStart = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // The binder is registered for AudioService's component, so every bind the screen makes
        // reaches this same instance whatever the intent's action.
        shadowOf(app).setComponentNameAndServiceForBindService(audioStart.getComponent(), audioService.onBind(audioStart));
    }

    @After
    public void tearDown() {
        // A test that stops the server itself sets the field to null, so it is not stopped twice.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadShowsProgressEndsDownloadedAndIsKeptForTheNextStart() {
        Podcast16007_Episode episode = openEpisode();
        // Before anything is cached the download item is offered.
        assertTrue(option(episode, R.id.download).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        Intent download = nextStartedService(FileDownloader.class);
        // The transfer runs fully on the test thread; its progress broadcasts wait on the main
        // looper until run.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        // the status line during the download
        for (int i = 0; i < 100 && !status(episode).contains(" of "); i++) {
            main.runOneTask();
        }
        String progress = status(episode);
        main.idle();

        File file = new File(cache.getPath(EPISODE_1));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // the whole episode: 30 s of 417-byte frames
        assertEquals(1148 * 417, file.length());
        String total = Formatter.formatFileSize(app, file.length());
        assertTrue(progress, progress.matches("Downloading .+ of " + Pattern.quote(total)));
        // The downloaded part must be below the total, so the captured status was taken during the
        // download, not at its end.
        assertFalse(progress, progress.startsWith("Downloading " + total));
        assertEquals("Downloaded", status(episode));
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
        assertFalse(option(episode, R.id.download).isVisible());
        assertTrue(option(episode, R.id.delete).isVisible());

        // Stopping the screen leads to the map being saved: after runServices the mapping file
        // must exist.
        player.stop();
        runServices();
        assertTrue(app.getFileStreamPath("Podcast16007_cache.dat").exists());
        // the next start: a new cache service loads the map for the screen
        cacheController.destroy();
        startCacheService();
        // The new screen is built with the first screen's intent, so it shows the same episode.
        Podcast16007_Episode again = Robolectric.buildActivity(Podcast16007_Episode.class, episode.getIntent()).setup().get();
        runServices();
        assertTrue(cache.isCached(EPISODE_1));
        assertTrue(option(again, R.id.delete).isVisible());
    }

    @Test
    public void playAfterDownloadPlaysTheFileOnTheDevice() {
        Podcast16007_Episode episode = openEpisode();
        download(episode);
        // The cached file can be registered with ShadowMediaPlayer only now, since its path is
        // known once the cache has created it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(EPISODE_1)), new ShadowMediaPlayer.MediaInfo(30000, 0));

        episode.findViewById(R.id.play).performClick();
        runServices();
        // isLocalPlayback shows the cached file is played, while getCurrentItem still reports the
        // episode's URI.
        assertTrue(audioService.isLocalPlayback());
        assertEquals(EPISODE_1, audioService.getCurrentItem().getUri());
    }

    @Test
    public void cancelDuringDownloadStopsItWithoutError() throws Exception {
        Podcast16007_Episode episode = openEpisode();
        // The download is held at its connection until the cancel is in.
        final CountDownLatch connecting = new CountDownLatch(1);
        final CountDownLatch connect = new CountDownLatch(1);
        ProxySelector direct = ProxySelector.getDefault();
        // HttpURLConnection asks the default ProxySelector before connecting, so blocking in
        // select holds the worker at that point: connecting tells the test, connect releases the
        // worker.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                connecting.countDown();
                try {
                    connect.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // NO_PROXY lets the held connection go direct once released.
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Commands go through onStartCommand, so the transfer runs on the worker thread while the
        // test thread sends the cancel.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        try {
            assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
            downloader.onStartCommand(nextStartedService(FileDownloader.class), 0, 1);
            assertTrue(connecting.await(10, TimeUnit.SECONDS));
            // The cache must reach DOWNLOADING before the cancel item is offered.
            awaitOnMain(() -> cache.getStatus(EPISODE_1) == CacheState.DOWNLOADING);
            assertTrue(option(episode, R.id.cancel_download).isVisible());
            assertTrue(shadowOf(episode).clickMenuItem(R.id.cancel_download));
            // The cancel intent gets start id 2 and queues behind the held download.
            downloader.onStartCommand(nextStartedService(FileDownloader.class), 0, 2);
        } finally {
            // Released and restored in finally, so a failed assertion leaves neither the worker
            // blocked nor the process-wide selector replaced.
            connect.countDown();
            ProxySelector.setDefault(direct);
        }
        // the worker has handled both intents
        awaitOnMain(() -> shadowOf(downloader).getStopSelfId() == 2);

        assertEquals("Download cancelled", status(episode));
        assertEquals(CacheState.CANCELLED, cache.getStatus(EPISODE_1));
        // The partial file at the path the cache gave the episode must be gone.
        assertFalse(new File(cache.getPath(EPISODE_1)).exists());
        assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(sent("AudioCache.broadcast.ERROR").isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndTheEpisodeIsReadyAgain() throws Exception {
        Podcast16007_Episode episode = openEpisode();
        download(episode);
        final File file = new File(cache.getPath(EPISODE_1));
        assertTrue(file.exists());

        assertTrue(shadowOf(episode).clickMenuItem(R.id.delete));
        // The delete is carried out by the services; awaitOnMain idles the looper until the map
        // shows READY.
        awaitOnMain(() -> cache.getStatus(EPISODE_1) == CacheState.READY);
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE_1));
        assertEquals("Deleted", status(episode));
        // Five seconds of looper time let the temporary Deleted message clear.
        main.idleFor(Duration.ofSeconds(5));
        // a ready episode shows no status
        assertEquals("", status(episode));
        assertTrue(option(episode, R.id.download).isVisible());
        assertFalse(option(episode, R.id.delete).isVisible());
    }

    @Test
    public void unreachableAddressEndsInTheErrorMessage() {
        Podcast16007_Episode episode = openEpisode();
        // Stopping the server before the download makes the connection fail; the null keeps
        // tearDown from stopping it again.
        server.stop();
        server = null;

        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        runServices();
        String message = sent("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        // The status line wraps the downloader's own message in the error_message format string.
        assertEquals(app.getString(R.string.error_message, message), status(episode));
        assertEquals(CacheState.ERROR, cache.getStatus(EPISODE_1));
        assertFalse(cache.isCached(EPISODE_1));
    }

    @Test
    public void downloadFirstPlayModeDownloadsThenPlaysTheFileOnTheDevice() {
        // commit writes the preference synchronously, so the screen opened next reads DOWNLOAD as
        // its play mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        Podcast16007_Episode episode = openEpisode();

        episode.findViewById(R.id.play).performClick();
        // Registered after the click, once the cache has assigned a path, and before runServices
        // performs the download and the playback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getPath(EPISODE_1)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        runServices();
        assertTrue(cache.isCached(EPISODE_1));
        assertTrue(audioService.isLocalPlayback());
        assertEquals(EPISODE_1, audioService.getCurrentItem().getUri());
        assertEquals("Playing", status(episode));
        // a stopped episode shows no state
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        runServices();
        assertEquals("", status(episode));
    }

    @Test
    public void listResumesADownloadLeftQueuedAndShowsEachEpisodesState() throws InterruptedException {
        // the map saved by an earlier run holds a queued download
        AudioCacheMap saved = new AudioCacheMap();
        // The saved map holds only a QUEUED status, with no path or progress.
        saved.setStatus(EPISODE_1, CacheState.QUEUED);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(P + "extra.AUDIO_CACHE", saved)
                .putExtra(P + "extra.FILENAME", "Podcast16007_cache.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // Opening the list loads the saved map through the cache service, which runServices
        // completes.
        ActivityController<Podcast16007> controller = Robolectric.buildActivity(Podcast16007.class).setup();
        runServices();
        assertEquals(CacheState.QUEUED, cache.getStatus(EPISODE_1));
        // back to the list, its episodes at hand: it syncs with the cache and restarts the download
        controller.pause().stop().restart().start().resume();
        Podcast16007 list = controller.get();
        // Polls up to 100 times with 50 ms pauses, running services each round, since the
        // restarted download reports from another thread.
        for (int i = 0; i < 100 && cache.getStatus(EPISODE_1) != CacheState.DOWNLOADED; i++) {
            runServices();
            Thread.sleep(50);
        }
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
        // getView builds row 0 fresh from the adapter, so its status shows the cache state at this
        // moment.
        View row = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("Downloaded", ((TextView) row.findViewById(R.id.row_status)).getText().toString());
    }

    /** A new AudioCacheService, and the host's part of bindService: its binder for START */
    private void startCacheService() {
        // The binder is registered for this START intent, so after a restart binds with it reach
        // the new instance.
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(),
                cache.onBind(cacheStart));
    }

    /** Opens the list, which reads the feed from the stand-in, and taps its first episode */
    private Podcast16007_Episode openEpisode() {
        // Each step is followed by runServices so the feed read by the PlaylistManager and any
        // cache load finish before the next step.
        Podcast16007 list = Robolectric.buildActivity(Podcast16007.class).setup().get();
        runServices();
        // Tapping row 0 starts the episode screen; its intent is taken from Robolectric to build
        // the player.
        list.getListView().performItemClick(null, 0, 0);
        player = Robolectric.buildActivity(Podcast16007_Episode.class, shadowOf(list).getNextStartedActivity()).setup();
        runServices();
        return player.get();
    }

    /** Download from the options menu, run to its end */
    private void download(Podcast16007_Episode episode) {
        assertTrue(shadowOf(episode).clickMenuItem(R.id.download));
        runServices();
        assertEquals(CacheState.DOWNLOADED, cache.getStatus(EPISODE_1));
    }

    /** Runs the services the app started, as the host would, until none is left */
    private void runServices() {
        // Idling first runs anything already posted, which may start further services.
        main.idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // AudioService and AudioCacheService are long-lived instances held by the test, so
            // their commands go to those; the other services get a new instance per intent, run
            // synchronously.
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(Podcast16007_PlaylistManager.class.getName())) {
                Robolectric.buildService(Podcast16007_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            }
            // Idling after each service delivers its broadcasts, which may start more services for
            // the next round.
            main.idle();
        }
    }

    /** An item of the options menu as the system builds and prepares it when the user opens it */
    private static MenuItem option(Activity activity, int id) {
        Menu menu = new MenuBuilder(activity);
        // onCreatePanelMenu then onPreparePanel follows the system's order, so visibility set
        // while preparing is what the test sees; a new menu is built each call, so it reflects the
        // current state.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id);
    }

    private static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * Polls up to 200 times at 50 ms, idling the main looper each round so broadcasts from worker
     * threads are handled.
     */
    private void awaitOnMain(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            main.idle();
        }
        // what the worker posted before the condition held is delivered too
        main.idle();
        assertTrue(condition.getAsBoolean());
    }
}
