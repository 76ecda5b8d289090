package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * The podcast: Podcast16007's episode list, read from the stand-in's feed by
 * Podcast16007_PlaylistManager and kept in Podcast16007_playlist.json, the episode player
 * Podcast16007_Episode, and the play mode of PodcastPreferences. The manager and the services are
 * run as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastTest {

    /**
     * Package prefix for full action and extra names.
     */
    private static final String P = "com.prinenix.ceylontvapp.";
    private static final String EPISODE_2 = "http://127.0.0.1:8089/episodes/2.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    /**
     * A single instance, reached both through the binds set up below and through runAudioService,
     * so the screens and the test see the same player.
     */
    private AudioService audioService;
    /** The list the last episode was tapped in */
    private Podcast16007 episodeList;

    @Before
    public void setUp() throws IOException {
        // Null when another server already holds the port, in which case tearDown stops nothing.
        server = HostRuns.startStandIn();
        // The manager keeps its loaded playlist in static state, which outlives a test; clearing
        // it makes each test start like a fresh launch.
        Podcast16007_PlaylistManager.setLoadedPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 45000 ms is what the episode screen shows as 0:45, and the 0 delay makes prepare finish
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EPISODE_2), new ShadowMediaPlayer.MediaInfo(45000, 0));
        // The host's part of bindService: each service's own binder for its START action, and
        // AudioService's for the screens' other binds (with a PLAY intent)
        Intent cacheStart = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        // A bind with exactly this intent gets AudioCacheService's own binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart, cacheStart.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cacheStart));
        Intent audioStart = new Intent(P + "audio.action.START", null, app, AudioService.class);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // A bind with AudioService's START intent gets the binder of the instance kept in
        // audioService.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audioStart, audioStart.getComponent(),
                audioService.onBind(audioStart));
        // Any other bind naming AudioService's component, such as the screens' binds with a PLAY
        // intent, gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(audioStart.getComponent(), audioService.onBind(audioStart));
    }

    @After
    public void tearDown() {
        HostRuns.stop(server);
    }

    @Test
    public void episodesAreReadFromTheFeedAndLoadedFromTheirFileNextTime() {
        Podcast16007 list = open();
        // Rows follow the feed's order.
        assertEquals("Episode 1: Arrival", rowText(list, 0, R.id.row_title));
        // The date row is formatted text, so only the year is checked.
        assertTrue(rowText(list, 1, R.id.row_date).contains("2014"));
        assertEquals("Episode 3: The Coast", rowText(list, 2, R.id.row_title));
        // The first open saves the expanded list to this file.
        assertTrue(app.getFileStreamPath("Podcast16007_playlist.json").exists());

        list = reopen();
        // This time LOAD finds the saved file.
        runManager("action.LOAD");
        assertEquals(PlaylistStatus.FRESH, Podcast16007_PlaylistManager.getStatus(app));
        assertEquals(3, list.getListAdapter().getCount());
        // Row index 1 is the second episode.
        assertEquals(EPISODE_2, ((AudioItem) list.getListAdapter().getItem(1)).getUri());
        // no second fetch: the loaded list is only saved again
        assertEquals(P + "Podcast16007.PlaylistManager.action.SAVE", nextManagerIntent().getAction());
    }

    @Test
    public void sharingAnEpisodeWhoseDateCannotBeReadLeavesTheDateOut() throws IOException {
        open();
        Path saved = app.getFileStreamPath("Podcast16007_playlist.json").toPath();
        String json = new String(Files.readAllBytes(saved), StandardCharsets.UTF_8);
        // Replaces the second episode's date in the saved file with text that no date form
        // matches.
        Files.write(saved, json.replace("Mon, 13 Jan 2014 09:00:00 +0000", "sometime in late January")
                .getBytes(StandardCharsets.UTF_8));
        Podcast16007 list = reopen();
        // The list is loaded from the edited file, not fetched again.
        runManager("action.LOAD");
        // An unreadable date is shown exactly as written.
        assertEquals("sometime in late January", rowText(list, 1, R.id.row_date));

        // The item id 1 selects row 1, and group 4 is the share action.
        RoboMenuItem share = new RoboMenuItem(1);
        share.setGroupId(4);
        list.onContextItemSelected(share);
        Intent sent = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text holds the title, the names in parentheses and the URI, with no date.
        assertEquals("Listening to Episode 2: Hill Country (Stand-in Podcast, Stand-in Host) " + EPISODE_2,
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void managerLoadsAFileYoungerThanADayAndTheScreenExpandsAnOlderOne() {
        open();
        File file = app.getFileStreamPath("Podcast16007_playlist.json");
        // One hour in milliseconds.
        long hour = 3600 * 1000L;

        // A file 23 hours old is within a day, so LOAD uses it.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 23 * hour));
        reopen();
        runManager("action.LOAD");
        assertEquals(PlaylistStatus.FRESH, Podcast16007_PlaylistManager.getStatus(app));
        assertEquals(P + "Podcast16007.PlaylistManager.action.SAVE", nextManagerIntent().getAction());

        // A file 25 hours old is over a day, so LOAD reports STALE instead of loading, and the
        // screen asks for EXPAND.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * hour));
        reopen();
        runManager("action.LOAD");
        assertEquals(PlaylistStatus.STALE.name(), lastBroadcast("PLAYLIST_NOT_LOADED")
                .getStringExtra(P + "PlaylistManager.extra.STATUS"));
        runManager("action.EXPAND");
        // The fetched list is saved again.
        assertEquals(PlaylistStatus.SAVED, Podcast16007_PlaylistManager.getStatus(app));

        // Built without an intent; the helper sends CANCEL and EXPAND to it itself.
        Podcast16007_PlaylistManager manager = Robolectric.buildService(Podcast16007_PlaylistManager.class).create().get();
        HostRuns.assertCancelBeforeExpandIsReportedOnce(manager, "Podcast16007", manager::onHandleIntent);
    }

    @Test
    public void listControlsPlayTheChosenEpisodeAndCycleRepeat() {
        Podcast16007 list = open();
        // From no current track, two Next clicks move -1 → 0 → 1, so Play starts index 1, which is
        // EPISODE_2.
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.next).performClick();
        list.findViewById(R.id.play).performClick();
        // Clicks only queue requests; runAudioService delivers them to the service.
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().getUri());
        list.findViewById(R.id.pause).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPaused());
        list.findViewById(R.id.stop).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isStopped());

        // Checked on the service's playlist, which is the one the list's repeat box changes.
        HostRuns.assertRepeatCycles(list, audioService.getPlaylist());
    }

    @Test
    public void playerKeepsItsEpisodeWhenAnotherListChangesTrack() {
        Podcast16007_Episode episode = openEpisode(1);
        HostRuns.addStationStreams();
        // Switches the service to a three-station radio playlist whose streams addStationStreams
        // registered.
        audioService.setPlaylist(new Playlist.PlaylistBuilder(app).setFilename("Radio123794/stations")
                .setResources(app, R.array.Radio123794_track_files, R.array.Radio123794_track_titles,
                        R.array.Radio123794_track_descriptions, R.array.Radio123794_track_types)
                .build());
        // PLAY with TRACK_INDEX 2 makes index 2 of the radio list the service's current track.
        audioService.onStartCommand(new Intent(audioService.getPlayAction(), null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, audioService.getTrackIndex());
        // The episode screen still shows its own episode, index 1 as "2 of 3", rather than the
        // service's index 2, which would read "3 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void tappedEpisodeIsShownAndStreamedThroughAudioService() {
        Podcast16007_Episode episode = openEpisode(1);
        assertEquals("Episode 2: Hill Country", text(episode, R.id.title_text));
        // The position is the index plus one, out of the list's size: index 1 of 3 shows "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
        assertTrue(text(episode, R.id.date_text).contains("2014"));
        assertEquals("A ride up to the tea gardens.", text(episode, R.id.description_text));
        // the feed's author is the episode's artist
        assertEquals("Stand-in Host", text(episode, R.id.artist_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.artist_text).getVisibility());
        // From the 45000 ms duration registered in setUp.
        assertEquals("0:45", text(episode, R.id.time_total));

        episode.findViewById(R.id.play).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPlaying());
        assertEquals(EPISODE_2, audioService.getCurrentItem().getUri());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        // Three seconds of looper time let the screen's position updates run while the shadow
        // player moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotEquals("0:00", text(episode, R.id.time_current));
        // a drag of the seek bar seeks the playing episode
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // fromUser true marks this as the user's drag; 20000 is milliseconds into the 45-second
        // episode.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Allows up to a second of difference from the seek target.
        assertTrue(Math.abs(audioService.getPosition() - 20000) < 1000);
        // showing another episode, then go-to-current-track returns to the playing one
        Intent other = new Intent(app, Podcast16007_Episode.class).putExtra("TRACK_INDEX", 2);
        // Shows index 2 on the screen without starting it.
        episode.onNewIntent(other);
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // clickMenuItem returns true when the screen handled the item.
        assertTrue(shadowOf(episode).clickMenuItem(R.id.goto_current_track));
        assertEquals("2 of 3", text(episode, R.id.track_text));

        // the status line and the list's row follow pause, play again and stop
        episode.findViewById(R.id.pause).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPaused());
        assertEquals("Paused", text(episode, R.id.status_text));
        // The list's row for index 1 shows the same status as the player screen.
        assertEquals("Paused", rowText(episodeList, 1, R.id.row_status));
        episode.findViewById(R.id.play).performClick();
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isPlaying());
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals("Streaming", rowText(episodeList, 1, R.id.row_status));
        assertTrue(shadowOf(episode).clickMenuItem(R.id.stop));
        HostRuns.runAudioService(audioService);
        assertTrue(audioService.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        // After a stop, the status line is empty on both screens.
        assertEquals("", text(episode, R.id.status_text));
        assertEquals("", rowText(episodeList, 1, R.id.row_status));
    }

    @Test
    public void playerOpenedWithoutATrackShowsNoneAndPlaysNothing() {
        open();
        // Built with no intent extras, so there is no TRACK_INDEX.
        Podcast16007_Episode episode = Robolectric.buildActivity(Podcast16007_Episode.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(episode, R.id.title_text));

        episode.findViewById(R.id.play).performClick();
        HostRuns.runAudioService(audioService);
        // Play with no track chosen leaves the service with no current item.
        assertNull(audioService.getCurrentItem());
    }

    @Test
    public void chosenPlayModeDecidesWhetherPlayStreamsOrDownloads() {
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
        // The stored values match the PlayMode names.
        assertArrayEquals(new CharSequence[] {"STREAM", "DOWNLOAD"}, playMode.getEntryValues());
        // Before any choice the default mode is STREAM.
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(app));
        playMode.setValue("DOWNLOAD");
        // The summary shows the label of the chosen entry.
        assertEquals(playMode.getEntries()[1], playMode.getSummary());
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(app));

        Podcast16007_Episode episode = openEpisode(1);
        episode.findViewById(R.id.play).performClick();
        // nothing is played yet: the episode is downloaded first, to play when it is there
        Intent download = nextStartedService(FileDownloader.class);
        assertEquals(EPISODE_2, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // Nothing has reached AudioService yet.
        assertNull(audioService.getCurrentItem());
    }

    @Test
    public void trackInfoOnEpisodeShowsArtistAlbumAndYearFromItsTags() throws Exception {
        DataSource file = DataSource.toDataSource(EPISODE_2);
        // The tags are registered for EPISODE_2's data source, which the info task reads.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Island Voices");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Island Notes");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        Podcast16007 list = open();
        // Track info for row 1, the episode whose tags were set.
        list.onContextItemSelected(HostRuns.trackInfo(1));
        // Dialog 3 is showing while the task reads the tags.
        assertTrue(shadowOf(list).getDialogById(3).isShowing());
        // Waits up to 20 seconds for the background task, then idles so its completion runs on the
        // main thread.
        list.trackInfoTask.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // On completion dialog 3 is gone, and dialog 2 shows the tags.
        assertNull(shadowOf(list).getDialogById(3));
        Dialog info = shadowOf(list).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Episode 2: Hill Country", dialogText(info, R.id.title_text));
        assertEquals("Island Voices", dialogText(info, R.id.artist_text));
        assertEquals("Island Notes", dialogText(info, R.id.album_text));
        assertEquals("2014", dialogText(info, R.id.year_text));
        // The shoutcast line stays hidden for an episode.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Opens the list on a first start: no saved list, so the manager's LOAD finds nothing and the
     * screen asks it to EXPAND the feed into its episodes, which it then saves.
     */
    private Podcast16007 open() {
        // setup takes the activity through create, start and resume; its LOAD request is only
        // queued, not run.
        Podcast16007 list = Robolectric.buildActivity(Podcast16007.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        runManager("action.LOAD");
        // With no saved file the manager broadcasts PLAYLIST_NOT_LOADED with NOT_FOUND, and the
        // screen answers by queueing EXPAND.
        assertEquals(PlaylistStatus.NOT_FOUND.name(), lastBroadcast("PLAYLIST_NOT_LOADED")
                .getStringExtra(P + "PlaylistManager.extra.STATUS"));
        runManager("action.EXPAND");
        assertEquals(PlaylistStatus.SAVED, Podcast16007_PlaylistManager.getStatus(app));
        assertEquals(3, list.getListAdapter().getCount());
        return list;
    }

    /** Opens the list again, as a new start of the app would, after the requests left from before */
    private Podcast16007 reopen() {
        // Drops every request still queued, so runManager finds this start's LOAD first.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Clears the in-memory list as well, so the next LOAD must read the file.
        Podcast16007_PlaylistManager.setLoadedPlaylist(null);
        Podcast16007 list = Robolectric.buildActivity(Podcast16007.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /** Opens the list and taps the episode at that position */
    private Podcast16007_Episode openEpisode(int position) {
        Podcast16007 list = episodeList = open();
        // The tap starts Podcast16007_Episode with TRACK_INDEX, and the test builds that activity
        // itself from the started intent.
        list.getListView().performItemClick(null, position, position);
        Intent tap = shadowOf(list).getNextStartedActivity();
        assertEquals(position, tap.getIntExtra("TRACK_INDEX", -1));
        Podcast16007_Episode episode = Robolectric.buildActivity(Podcast16007_Episode.class, tap).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the requests made while the player screen started, so tests see only the ones that
        // follow.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        return episode;
    }

    /** Runs the manager's next request, which must be the given action. */
    private void runManager(String action) {
        Intent intent = nextManagerIntent();
        assertEquals(P + "Podcast16007.PlaylistManager." + action, intent.getAction());
        // onHandleIntent is called directly, so the request runs to completion on the test thread
        // before the looper is idled.
        Robolectric.buildService(Podcast16007_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextManagerIntent() {
        return nextStartedService(Podcast16007_PlaylistManager.class);
    }

    private Intent nextStartedService(Class<?> service) {
        Intent intent;
        // Skips requests for other services and expects a matching one to be queued.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!service.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    private static Intent lastBroadcast(String name) {
        return HostRuns.lastSent("Podcast16007.PlaylistManager.broadcast." + name);
    }

    private static String rowText(Podcast16007 list, int position, int id) {
        // A fresh row view from the adapter, with no view to reuse, so the text reflects the
        // adapter's current state.
        View row = list.getListAdapter().getView(position, null, list.getListView());
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
