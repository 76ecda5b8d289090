/*
 * Drives AudioCacheService's DOWNLOAD and SAVE_CACHE actions and FileDownloader directly, running
 * each service the app starts by hand and then draining the main looper so broadcasts and status
 * updates are delivered. setUp starts a new StandInServer and stopServer stops it, so no test sees
 * another's server. The success test follows one URI from QUEUED to DOWNLOADED and then through
 * the saver into the mapping file. The others cover an unreachable port, a cancel sent while a
 * stream is still being read on the worker thread, and a download refused by its content type.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.prinenix.ceylontvapp.HostRuns.nextStartedService;
import static com.prinenix.ceylontvapp.HostRuns.sent;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.prinenix.ceylontvapp.CacheItem.CacheState;
import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService's download job against the stand-in server, with FileDownloader and AudioCacheSaver run as the host
 * would, and FileDownloader's cancel and refusal paths.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * Package prefix that every action and extra name in these intents begins with.
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted before any service runs, since the downloads go
        // to a cache directory these tests expect under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server is given 0 here; every URI is built from getPort, so the tests follow
        // whatever port it reports.
        server = new StandInServer(0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void downloadsEpisodeIntoCacheAndSavesMap() throws Exception {
        String uri = "http://127.0.0.1:" + server.getPort() + "/episodes/1.mp3";
        // startDownload only queues the job: the first command leaves the URI QUEUED and a
        // FileDownloader intent started, which the next lines run synchronously.
        AudioCacheService cache = startDownload(uri);
        assertEquals(CacheState.QUEUED, cache.getStatus(uri));
        Intent download = nextStartedService(FileDownloader.class);
        // onHandleIntent runs the whole transfer on the test thread; idling the main looper
        // afterwards delivers the downloader's broadcasts to the cache service so its status moves
        // on.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(file.getPath(), sent("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        // progress shows "x of y": bytes read, then the file's length
        Intent progress = sent("FileDownloader.broadcast.PROGRESS").get(0);
        assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
        // Progress bytes below the file's length show this broadcast was sent during the transfer
        // and not after the last read.
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1) < file.length());

        // Start id 2, because id 1 went to the DOWNLOAD command; this command starts
        // AudioCacheSaver, which is then run the same way as the downloader.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "Podcast16007_cache.dat"), 0, 2);
        Intent save = nextStartedService(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Podcast16007_cache.dat", sent("AudioCache.broadcast.SAVED").get(0).getStringExtra(P + "extra.FILENAME"));
        String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "Podcast16007_cache.dat").toPath()), "UTF-8");
        // The mapping file is read as UTF-8 text and only searched for the state name, so the test
        // ties itself to no exact file layout.
        assertTrue(saved.contains("DOWNLOADED"));
    }

    @Test
    public void unreachableAddressEndsInErrorWithMessage() throws Exception {
        // A socket bound and then closed leaves a port with no listener, so a connection to it is
        // expected to be refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String uri = "http://127.0.0.1:" + closed.getLocalPort() + "/episodes/1.mp3";
        closed.close();
        AudioCacheService cache = startDownload(uri);
        Intent download = nextStartedService(FileDownloader.class);
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheState.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        String message = sent("AudioCache.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE");
        // Only a non-empty message is required, since its wording comes from the network error and
        // is not fixed.
        assertFalse(message == null || message.isEmpty());
    }

    @Test
    public void cancelStopsDownloadWithoutError() throws Exception {
        String uri = "http://127.0.0.1:" + server.getPort() + "/radio1/stream";
        File target = new File(app.getCacheDir(), "stream.mp3");
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // onStartCommand, unlike onHandleIntent, hands the intent to the service's worker thread,
        // so the test thread stays free to send the cancel while bytes are still being read.
        downloader.onStartCommand(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.TO_PATH", target.getPath()), 0, 1);
        // The wait ends at the first progress broadcast, so the cancel below arrives during the
        // transfer.
        await(() -> !sent("FileDownloader.broadcast.PROGRESS").isEmpty());

        // The cancel carries the same FROM_URI as the running download and start id 2, the id the
        // wait below looks for.
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", uri), 0, 2);
        // the worker thread has handled both intents
        await(() -> shadowOf(downloader).getStopSelfId() == 2);

        // Exactly two CANCELLED broadcasts and no ERROR or DOWNLOADED ones are expected, and the
        // partly written target must be gone.
        assertEquals(2, sent("FileDownloader.broadcast.CANCELLED").size());
        assertTrue(sent("FileDownloader.broadcast.ERROR").isEmpty());
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(target.exists());
    }

    @Test
    public void refusesUnacceptableContentType() {
        File target = new File(app.getCacheDir(), "7.mp3");
        // The refused types travel as a string list extra; the target must not exist afterwards,
        // so nothing of the HTML response is kept.
        Intent download = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:" + server.getPort() + "/radio1/7.html")
                .putExtra(P + "extra.TO_PATH", target.getPath())
                .putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                        new ArrayList<String>(Arrays.asList("text/html")));
        // No looper idle is needed here: the ERROR broadcast is already recorded when
        // onHandleIntent returns.
        Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);

        assertEquals("Unacceptable content-type.", sent("FileDownloader.broadcast.ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(sent("FileDownloader.broadcast.DOWNLOADED").isEmpty());
        assertFalse(target.exists());
    }

    /**
     * Builds the service with the DOWNLOAD intent, delivers it as start id 1 and returns the
     * instance so the test can query its map.
     */
    private AudioCacheService startDownload(String uri) {
        Intent download = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri);
        return Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1).get();
    }

    /**
     * Polls every 50 ms for up to 200 tries, about ten seconds, then asserts once more so a
     * timeout fails the test instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
