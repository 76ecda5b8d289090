/*
 * Runs ShoutcastInfoTask, AssetInfoTask and RemoteInfoTask against a StandInServer that is started
 * on a free loopback port before each test and stopped after it. The two callbacks only store what
 * they receive in fields, and the assertions read those fields. finish() waits for a task's
 * background part and then idles the main looper so the callback has run before any check. Tag
 * lookups get their metadata from Robolectric's ShadowMediaMetadataRetriever, which is keyed by
 * the DataSource that the task is expected to open.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.prinenix.ceylontvapp.stubs.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info lookups: the Shoutcast status page of a live stream, and the tags of a file.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private StandInServer server;
    private String base;

    /**
     * JUnit creates a new instance for every test, so these fields start as null or 0 in each one
     * and change only through the callbacks.
     */
    private ShoutcastInfo info;
    private String errorUrl;
    private int errorCode;
    private TrackDetails details;

    private final ShoutcastInfoTask.ShoutcastInfoCallback infoCallback = new ShoutcastInfoTask.ShoutcastInfoCallback() {
        public void onResult(ShoutcastInfo result) {
            info = result;
        }

        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final TrackDetailsCallback detailsCallback = new TrackDetailsCallback() {
        public void onTrackDetails(TrackDetails result) {
            details = result;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound.
        server = new StandInServer(0);
        server.start();
        base = "http://127.0.0.1:" + server.getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the background part, then lets the main thread deliver the result */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // An exception in the background part comes back wrapped in ExecutionException, and a task
        // that runs longer than 20 seconds throws TimeoutException; either way the test fails.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageCountsOpenStreamsAndKeepsCommasInTitle() throws Exception {
        HttpURLConnection first = (HttpURLConnection) new URL(base + "radio1/stream").openConnection();
        HttpURLConnection second = (HttpURLConnection) new URL(base + "radio1/stream").openConnection();
        try {
            // Reading one byte from each stream waits until the server has registered that
            // connection as a listener, so the status page sees both.
            first.getInputStream().read();
            second.getInputStream().read();

            finish(new ShoutcastInfoTask(infoCallback).execute(base + "radio1/stream"));

            assertEquals(2, info.getCurrentListeners());
            assertEquals(1, info.getUniqueListeners());
            assertEquals(1, info.getOnlineStatus());
            assertEquals(128, info.getBitrate());
            // The server has just started, so it is within the first song's three minutes and
            // index 0 is playing; the title's own comma must survive the parsing.
            assertEquals("Morning Tide, Part 1", info.getSongTitle());
        } finally {
            // Disconnecting makes the server's next write fail, which removes these listeners
            // again.
            first.disconnect();
            second.disconnect();
        }
    }

    @Test
    public void badUrlAndMissingStatusPageAreReportedWithTheirCodes() throws Exception {
        // A URL with no scheme is reported with code -1, and the URL is passed back exactly as
        // given.
        finish(new ShoutcastInfoTask(infoCallback).execute("radio.mp3"));
        assertEquals("radio.mp3", errorUrl);
        assertEquals(-1, errorCode);

        // radio3's server answers 7.html with 404
        finish(new ShoutcastInfoTask(infoCallback).execute(base + "radio3/stream"));
        assertEquals(base + "radio3/stream", errorUrl);
        // A 404 from the status page gives -3; onResult is never called, so info stays null.
        assertEquals(-3, errorCode);
        assertNull(info);

        // A page that is there but holds no status line
        assertNull(ShoutcastInfoTask.parse("<html><body>It works!</body></html>"));
        // A comma list whose third field is not a number also gives null.
        assertNull(ShoutcastInfoTask.parse("<html><body>1,1,x,32,1,128,Title</body></html>"));
    }

    @Test
    public void tagsAreReadFromAssetAndRemoteFile() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The file can stay empty, because the shadow returns registered metadata without decoding
        // anything.
        new FileOutputStream(file).close();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 0);
        // Built from the same descriptor with offset 0 and length 0, so it matches the key under
        // which the asset's metadata is looked up.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 0);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1998");

        finish(new AssetInfoTask(detailsCallback).execute(asset));
        assertEquals("Asset Artist", details.getArtist());
        // No album was registered for this source, so the getter returns null.
        assertNull(details.getAlbum());
        assertEquals("1998", details.getYear());

        String url = base + "episodes/2.mp3";
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Island Notes");
        finish(new RemoteInfoTask(detailsCallback).execute(url));
        assertEquals("Island Notes", details.getAlbum());

        // A file the platform cannot read gives no details at all
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
        finish(new RemoteInfoTask(detailsCallback).execute(url));
        assertNull(details);
    }
}
