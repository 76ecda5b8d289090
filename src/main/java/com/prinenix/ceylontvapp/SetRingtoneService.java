/*
 * IntentService that handles one request at a time on its worker thread: onHandleIntent reads the
 * item, folder and type from the intent, openSound gets a stream, store copies it into the media
 * store and returns the entry, and RingtoneManager makes that entry the default for the type. For
 * network items openSound asks the audio cache service, bound lazily by getCachedPath and unbound
 * in onDestroy. The latch and the volatile fields are shared between the worker thread and the
 * main thread that delivers the connection. Every failure ends in an ERROR broadcast instead of an
 * exception.
 */
package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes an item's sound the default ringtone, notification sound or alarm. The sound (an asset of
 * the given folder, the file the cache downloaded, or a file path) is copied into the shared
 * ringtones, notifications or alarms folder through the media store, and the new media entry is set
 * through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Private keys, so only code in this class can name them when building or reading a request.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_TYPE";

    /**
     * How long to wait for the cache service before an item counts as not downloaded
     */
    private static final int CACHE_TIMEOUT = 5000;

    /**
     * Counted down at the first connection; a latch cannot be reset, so later waits return at once
     * even if the service has since disconnected and cacheStore is null again.
     */
    private final CountDownLatch cacheConnected = new CountDownLatch(1);
    /**
     * Volatile because the connection callbacks run on the main thread while getCachedPath reads
     * these fields on the worker thread.
     */
    private volatile CacheStore cacheStore;
    private volatile boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another kind leaves cacheStore null, but the latch is still released so
            // the worker does not wait the full timeout.
            if (binder instanceof ServiceBinder) {
                cacheStore = (CacheStore) ((ServiceBinder) binder).getService();
            }
            cacheConnected.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The latch stays counted down, so later lookups find no store and treat the item as
            // not downloaded.
            cacheStore = null;
        }
    };

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onDestroy() {
        // Unbinds only if bindService accepted the binding; unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without a type in the request the sound becomes the ringtone.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null) {
            broadcastError(getString(R.string.ringtone_error_no_item));
            return;
        }
        try {
            // The sound is opened first, so a missing sound fails before anything is written to
            // shared storage.
            final InputStream in = openSound(item, folder);
            final Uri uri;
            try {
                uri = store(in, item, type);
            } finally {
                in.close();
            }
            // Runs only once store has returned a media entry.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            // Both failures use the same message with the item's title and the exception's text,
            // and return before the success broadcast.
            broadcastError(getString(R.string.ringtone_error_not_set, item.getTitle(), e.getMessage()));
            return;
        } catch (SecurityException e) {
            // without the right to change system settings
            broadcastError(getString(R.string.ringtone_error_not_set, item.getTitle(), e.getMessage()));
            return;
        }
        // Reached only when every step succeeded; the broadcast carries just the action, no
        // extras.
        final Intent result = new Intent("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * Open the item's sound: an asset of the folder, the cache's downloaded file or a file path
     */
    private InputStream openSound(AudioItem item, String folder) throws IOException {
        final String uri = item.getUri();
        // Local items are assets; a non-empty folder becomes a prefix, so uri "a.mp3" in folder
        // "sounds" opens asset "sounds/a.mp3".
        if (item.isLocal()) {
            return getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
        }
        // Network items are never streamed here: only a file already in the cache can be used,
        // otherwise a FileNotFoundException carries the not-downloaded message.
        if (URLUtil.isNetworkUrl(uri)) {
            final String path = getCachedPath(uri);
            if (path == null) {
                throw new FileNotFoundException(getString(R.string.ringtone_error_not_downloaded));
            }
            return new FileInputStream(path);
        }
        return new FileInputStream(URLUtil.isFileUrl(uri) ? Uri.parse(uri).getPath() : uri);
    }

    /**
     * Get the path of the file the cache downloaded for a URI, null if there is none
     */
    private String getCachedPath(String uri) throws IOException {
        // Binds at most once per service instance; cacheBound records whether bindService
        // accepted, so a refused bind is tried again on the next lookup.
        if (!cacheBound) {
            cacheBound = bindService(new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null,
                    this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        try {
            // Waits up to CACHE_TIMEOUT for the connection; when the wait runs out, cacheStore is
            // still null and the item counts as not downloaded.
            cacheConnected.await(CACHE_TIMEOUT, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // An interrupt becomes an IOException, which onHandleIntent reports as a failure to
            // set the sound.
            throw new IOException(e.getMessage());
        }
        // Read once into a local, since the main thread may set the field to null at any time.
        final CacheStore cache = cacheStore;
        if (cache == null || !cache.isCached(uri)) {
            return null;
        }
        final String path = cache.getPath(uri);
        // The cache's answer is checked against the disk, so an empty path or a deleted file
        // counts as not cached.
        return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
    }

    /**
     * Copy the sound into the shared folder for the type and add it to the media store
     * @return The media store entry
     */
    @SuppressWarnings("deprecation")
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        String name = Uri.parse(item.getUri()).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = item.getTitle();
        }
        // The MIME type follows the text after the last dot, lower-cased, so "Bell.OGG" looks up
        // "ogg"; no dot or an unknown extension gives audio/mpeg.
        final int dot = name.lastIndexOf('.');
        String mimeType = (dot >= 0) ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        if (mimeType == null) {
            mimeType = "audio/mpeg";
        }
        // Notification and alarm types get their own folders; every other type value goes to the
        // ringtones folder.
        final String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // For the three known types exactly one of these flags is true, and IS_MUSIC false marks
        // the sound as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        final ContentResolver resolver = getContentResolver();

        // From Android 10 the media store creates and places the file itself; older versions write
        // the file directly into public storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // the media store owns the file; it stays hidden until it is written
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(getString(R.string.ringtone_error_media_store));
            }
            // Writes into the file the media store created for the new entry.
            final OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                throw new IOException(getString(R.string.ringtone_error_media_store));
            }
            try {
                copy(in, out);
            } finally {
                out.close();
            }
            // This update must follow the copy; if the copy throws, the entry keeps IS_PENDING 1
            // and is not returned.
            final ContentValues written = new ContentValues();
            written.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, written, null, null);
            return uri;
        }

        // Before Android 10 the file is written under the public folder first and then registered
        // by its path in DATA; a file of the same name is overwritten, and if the folder cannot be
        // made, opening the file throws.
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, name);
        final OutputStream out = new FileOutputStream(file);
        try {
            copy(in, out);
        } finally {
            out.close();
        }
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException(getString(R.string.ringtone_error_media_store));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; neither stream is closed here, the callers
        // own them.
        final byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    private void broadcastError(String message) {
        // The message travels in the ERROR_MESSAGE extra for receivers of the ERROR action.
        final Intent intent = new Intent("com.prinenix.ceylontvapp.SetRingtoneService.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
