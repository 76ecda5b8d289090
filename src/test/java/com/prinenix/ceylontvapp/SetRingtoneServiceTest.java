/*
 * Runs SetRingtoneService the way a screen would, by building an intent with an AudioItem, its
 * folder and a ringtone type and calling onHandleIntent directly on the test thread. It then reads
 * the result from three places: RingtoneManager's stored default, the in-memory MediaStoreStandIn
 * provider, and the broadcasts Robolectric records for the application. Before each test, setUp
 * registers the provider and adds a zip whose only entry is assets/Sounds/bell.mp3 as an asset
 * path. The two tests therefore differ only in the track's file name: one that exists in that zip,
 * and one that does not.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** SetRingtoneService started as the screens start it: an asset becomes the ringtone, a missing sound an error. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.prinenix.ceylontvapp.";
    /**
     * The asset is written with this exact array, and the provider's captured bytes are compared
     * with it, so any content works as long as both sides use it.
     */
    private static final byte[] SOUND = {'I', 'D', '3', 4, 0, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaStoreStandIn media;

    @Before
    @SuppressWarnings("deprecation")
    public void setUp() throws IOException {
        // the device's media store; RingtoneManager reaches it under the user's authority too
        ProviderInfo info = new ProviderInfo();
        // The authority holds two names separated by ';', and each is registered for this one
        // provider instance, so inserts under either name reach the same rows.
        info.authority = "media;0@media";
        // Kept so the tests can read back the rows and the bytes the service wrote.
        media = Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info).get();
        // the app's assets with a sound in the playlist's folder
        File pack = File.createTempFile("assets", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack));
        // Asset packs, like an APK, keep their assets under an assets/ prefix, so this entry opens
        // as asset Sounds/bell.mp3.
        zip.putNextEntry(new ZipEntry("assets/Sounds/bell.mp3"));
        zip.write(SOUND);
        zip.close();
        app.getAssets().addAssetPath(pack.getPath());
    }

    @Test
    public void assetBecomesDefaultRingtone() {
        Playlist sounds = sounds("bell.mp3");
        handle(sounds.getItem(0), sounds.getFolder(), RingtoneManager.TYPE_RINGTONE);

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        assertArrayEquals(SOUND, media.bytes(ringtone));
        // Holds whether the flag came with the insert or with a later update, because update
        // merges its values into the same row.
        assertTrue(media.row(ringtone).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // Exactly one success broadcast, so the service must not report the same change twice.
        assertEquals(1, sent("RINGTONE_SET").size());
    }

    @Test
    public void unreadableSoundGivesError() {
        Playlist sounds = sounds("missing.mp3");
        handle(sounds.getItem(0), sounds.getFolder(), RingtoneManager.TYPE_RINGTONE);

        // When the asset cannot be opened, no default ringtone is stored at all.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals(0, sent("RINGTONE_SET").size());
        // The error text names the track by its title, Bell, not by its file name missing.mp3.
        assertTrue(sent("ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("Bell"));
    }

    private static Playlist sounds(String file) {
        // The four arrays run in parallel with one entry each: file name, title, a slot holding
        // null, and the source kind ASSET.
        return new Playlist.PlaylistBuilder("Sounds/sounds_playlist", "sounds_playlist")
                .setTracks(new String[] {file}, new String[] {"Bell"}, new String[1], new String[] {"ASSET"})
                .build();
    }

    private void handle(AudioItem item, String folder, int type) {
        // Extra keys are P plus the service's simple name and the field name, which is the same
        // pattern sent() uses for broadcast actions.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent after create() runs the work synchronously instead of on the
        // service's worker thread; the idle afterwards then runs anything the service posted to
        // the main thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the recorded broadcasts whose action is P + "SetRingtoneService." + name, in the
     * order they were sent, or an empty list when there are none.
     */
    private List<Intent> sent(String name) {
        List<Intent> intents = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((P + "SetRingtoneService." + name).equals(intent.getAction())) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /**
     * Stand-in for the device's media store: a row and the bytes written for each inserted sound.
     * The bytes are kept in memory; the resolver hands out their stream for the row.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * rows and files are parallel lists: the row with id n sits at index n - 1 in both.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();
        final List<ByteArrayOutputStream> files = new ArrayList<ByteArrayOutputStream>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's ContentValues do not alter the row.
            rows.add(new ContentValues(values));
            files.add(new ByteArrayOutputStream());
            // The id is the row count after the add, so ids start at 1: the first insert gives
            // .../1 at index 0, the second .../2 at index 1.
            Uri row = ContentUris.withAppendedId(uri, rows.size());
            // After this call, the resolver's openOutputStream for the returned Uri hands out this
            // buffer, which is how bytes() later sees what the service wrote.
            shadowOf(getContext().getContentResolver()).registerOutputStream(row, files.get(rows.size() - 1));
            return row;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Ignores selection and args, merges into the single row named by the Uri's id, and
            // always reports one row changed.
            row(uri).putAll(values);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            // Returns the MIME type stored in the row, or null if the inserted values had none.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        ContentValues row(Uri uri) {
            // A Uri whose last segment is not the id of an inserted row throws instead of
            // returning null.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        byte[] bytes(Uri uri) {
            return files.get((int) ContentUris.parseId(uri) - 1).toByteArray();
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query finds nothing, since a null cursor is returned.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is ever removed, and the method always reports zero rows deleted.
            return 0;
        }
    }
}
