package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs one download at a time on the IntentService worker thread and reports each stage by
 * broadcast with FROM_URI: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {

    /**
     * Volatile because the worker thread writes these fields while onStartCommand reads them on
     * the main thread to decide on and signal a cancel.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {

        // Both flags are set so a download still running on the worker thread sees the cancel
        // through either the service or its tracker.
        this.cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A cancel request without a URI cancels whatever is downloading;
        // one with a URI only cancels that download.

        if (intent != null) {
            String action = intent.getAction();
            if (action != null &&
                    action.equals("com.prinenix.ceylontvapp.FileDownloader.action.CANCEL")) {

                String otherUri
                        = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                if (otherUri != null) {
                    // An empty URI never matches. A non-matching URI leaves the current download
                    // running, and the intent still goes to the base class like any other.
                    if (otherUri.length() == 0 || !otherUri.equals(sourceUri)) {
                        return super.onStartCommand(intent, flags, startId);
                    }
                }

                // CANCELLED is broadcast at once, so receivers may get it again from
                // onHandleIntent once the worker sees the flag.
                cancelled = true;
                if (progress != null) progress.cancelled = true;
                broadcastCancelled(sourceUri);
                stopSelf();

            }
        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * This method is invoked on the worker thread with a request to
     * process. Only one Intent is processed at a time, but the processing
     * happens on a worker thread that runs independently from other
     * application logic. So, if this code takes a long time, it will
     * hold up other requests to the same IntentService, but it will not
     * hold up anything else.
     *
     * Extras are passed via intent for the download URI (<code>FROM_URI</code>),
     * the destination folder or name/path of the downloaded file
     * (<code>TO_PATH</code>), a string to use for an
     * <code>Accept:</code> header (<code>ACCEPT_HEADER</code>) (optional,
     * ignored if null), a list of MIME types not to accept
     * (<code>UNACCEPTABLE_MIME_TYPES</code>) (optional, ignored if null),
     * and a flag (<code>OVERWRITE</code>) (optional, will default to true
     * (overwrite) if not specified) if it should overwrite an existing file.
     *
     * If the download completes, fails or is cancelled, a broadcast intent will be
     * sent.
     *
     * @param intent The value passed to the service
     *               via {@link Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A CANCEL request is dealt with in onStartCommand; it is no download to run here.
        if ("com.prinenix.ceylontvapp.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        this.sourceUri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
        String destPath = intent.getStringExtra("com.prinenix.ceylontvapp.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.prinenix.ceylontvapp.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.OVERWRITE", true);

        // Both extras are required. ACCEPT_HEADER, UNACCEPTABLE_MIME_TYPES and OVERWRITE may be
        // absent.
        if (sourceUri == null || destPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = this.downloadFile(sourceUri, destPath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancel takes precedence, so even a returned file is reported as CANCELLED, not
        // DOWNLOADED. A null file without a cancel means downloadFile has already broadcast ERROR.
        if (cancelled) {

            this.broadcastCancelled(sourceUri);

        } else if (file != null) {

            // AUTOPLAY is only echoed back to receivers of DOWNLOADED, and this service does
            // nothing else with it.
            boolean autoPlay = intent.getBooleanExtra(
                    "com.prinenix.ceylontvapp.extra.AUTOPLAY", false);

            String toPath = file.getAbsolutePath();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", sourceUri);
            broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", toPath);
            broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", autoPlay);

            sendBroadcast(broadcastIntent);

        }

    }

    /**
     * Download a file from a URL (using HTTP or HTTPS).
     *
     * @param sourceUri Source URI.
     * @param destPath Destination folder or filename/path.
     * @param acceptHeader <code>Accept:</code> header to send with the request, or null to send none.
     * @param unacceptableMimeTypes List of content types to not accept, or null to accept any.
     * @param overwrite Whether to overwrite an existing file.
     * @return The completed file, or null on error.
     */
    private File downloadFile(String sourceUri, String destPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (sourceUri == null || destPath == null) return null;
        File file = new File(destPath);
        // When TO_PATH names a directory, the file name comes from the URI. For example,
        // ".../video.mp4" into "/sdcard/Movies" gives "/sdcard/Movies/video.mp4".
        if (file.isDirectory()) {
            // No filename specified.  Guess one from the URI.
            String fileName = URLUtil.guessFileName(sourceUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // An existing file is returned as if it had been downloaded, so the caller broadcasts
        // DOWNLOADED without any network access.
        if (!overwrite && file.exists()) {
            // File already exists (and we don't want to overwrite it)
            return file;
        }
        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wl
                = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppKit-FileDownloader");
        try {
            if (wl != null) {
                // The lock is not reference counted, so the single release in finally frees it
                // however often acquire ran.
                wl.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download goes ahead without keeping Wi-Fi
                    // awake.
                    wl.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // Carry on without the lock.
                    uoe.printStackTrace();
                }
            }
            String toPath = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", sourceUri);
            broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.TO_PATH", toPath);
            sendBroadcast(broadcastIntent);
            // Each download gets a fresh tracker, so cancel requests and onDestroy reach the one
            // currently in use.
            progress = new ProgressTracker(sourceUri);
            if (sourceUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpDownloader.openConnection(sourceUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && HttpDownloader.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so a rejected content type gets the
                    // same ERROR broadcast and null return as a network failure.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(connection, file, progress);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(sourceUri, ioe.getMessage());
            return null;
        } finally {
            // This runs on every exit, including the early error return, so the lock never
            // outlives the download.
            if (wl != null && wl.isHeld()) wl.release();
        }
        return file;
    }

    final void broadcastProgress(String sourceUri, long readBytes, long maxBytes) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.PROGRESS");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.PROGRESS_BYTES", readBytes);
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.TOTAL_BYTES", maxBytes);

        sendBroadcast(broadcastIntent);

    }

    private void broadcastCancelled(String sourceUri) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", sourceUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        sendBroadcast(broadcastIntent);

    }

    private void broadcastError(String sourceUri, String errorMessage) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", sourceUri);
        broadcastIntent.putExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE", errorMessage);

        sendBroadcast(broadcastIntent);

    }

    /**
     * Adds up the bytes HttpDownloader reports and returns the cancel flag from each progress
     * call.
     */
    private final class ProgressTracker implements HttpDownloader.ProgressListener {

        private String uri;
        private long bytesRead;
        volatile boolean cancelled;

        ProgressTracker(String uri) {
            this.uri = uri;
        }

        @Override
        public final void addBytes(long bytes) {
            bytesRead += bytes;
        }

        @Override
        public final boolean onProgress(long totalBytes) {
            if (!cancelled) {
                // Progress broadcasts stop once cancelled, but the flag is still returned on every
                // call.
                broadcastProgress(uri, bytesRead, totalBytes);
            }
            return cancelled;
        }

    }

    volatile ProgressTracker progress;

}
