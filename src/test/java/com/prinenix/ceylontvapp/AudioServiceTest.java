/*
 * Exercises AudioService and SoundboardService in one process: each is created and bound through
 * its binder, given a three-track playlist, and driven by calling onStartCommand with action
 * intents, then idling the main looper so ShadowMediaPlayer finishes preparing and state changes
 * are delivered. Advancing the looper clock by the track length plays a track to its end, which is
 * how the repeat modes are tested. The order of broadcast states is read back through
 * HostRuns.states.
 */
package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;

/** AudioService's controls and end-of-track advance, and SoundboardService's actions on top of it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.prinenix.ceylontvapp.";
    /**
     * Length in ms given to every registered track; playToEnd advances the looper clock by exactly
     * this amount.
     */
    private static final int DURATION = 5000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerMedia() {
        // ShadowMediaPlayer must know every data source a player is given, so each of the three
        // URIs is registered with DURATION and no preparation delay.
        for (int i = 0; i < 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
    }

    @Test
    public void playPauseSkipPreviousStop() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(tracks());

        // TRACK_INDEX 1 starts the middle track, so SKIP and PREVIOUS each have a neighbour to
        // move to.
        start(service, P + "audio.action.PLAY", 1);
        assertEquals(1, service.getTrackIndex());
        assertEquals("Track 1", service.getCurrentTitle());
        start(service, P + "audio.action.PAUSE", -1);
        assertTrue(service.isPaused());
        start(service, P + "audio.action.PLAY", -1);   // resumes the paused track
        start(service, P + "audio.action.SKIP", -1);
        assertEquals(2, service.getTrackIndex());
        start(service, P + "audio.action.PREVIOUS", -1);
        assertEquals(1, service.getTrackIndex());
        start(service, P + "audio.action.STOP", -1);

        // A new track passes Preparing before Playing, while resuming from Paused goes straight to
        // Playing; STOP ends in Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing",
                "Preparing", "Playing", "Stopped"), HostRuns.states());
        // After STOP the title falls back to the no_track string.
        assertEquals(app.getString(R.string.no_track), service.getCurrentTitle());
    }

    @Test
    public void trackEndRepeatsUnderOneTrackAndAdvancesOrEndsUnderOff() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(tracks());
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service, P + "audio.action.PLAY", 1);

        // Under ONE_TRACK the end of track 1 replays track 1, so the index stays 1 and playback
        // goes on.
        playToEnd();
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Under OFF the end of track 1 moves to track 2, and the end of track 2, the last, stops
        // with index -1.
        playToEnd();
        assertEquals(2, service.getTrackIndex());
        assertTrue(service.isPlaying());
        playToEnd();
        assertEquals(-1, service.getTrackIndex());
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlaysFromItsOwnActions() {
        // SoundboardService answers its own soundboard.action names rather than the audio.action
        // ones.
        SoundboardService service = bind(SoundboardService.class);
        service.setPlaylist(tracks());

        start(service, P + "soundboard.action.PLAY", 1);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getTrackIndex());
        // The first posted notification should show the title with the state in parentheses.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Track 1 (Playing)", notification.extras.getString(Notification.EXTRA_TEXT));
        // a play request restarts the playing track
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        start(service, P + "soundboard.action.PLAY", 1);
        // Two seconds in, a position under one second shows the track was started over rather than
        // left running.
        assertTrue(service.getPosition() < 1000);

        start(service, P + "soundboard.action.PAUSE", -1);
        assertTrue(service.isPaused());
        start(service, P + "soundboard.action.SKIP", -1);
        assertEquals(2, service.getTrackIndex());
        assertTrue(service.isPlaying());
        start(service, P + "soundboard.action.STOP", -1);
        assertTrue(service.isStopped());
    }

    private static String uri(int i) {
        return "http://127.0.0.1/track" + i + ".mp3";
    }

    private static Playlist tracks() {
        // The track URIs are the ones registered in registerMedia; every track is marked
        // REMOTE_FILE.
        return new Playlist.PlaylistBuilder("Test/test_playlist", "test_playlist")
                .setTracks(new String[] {uri(0), uri(1), uri(2)}, new String[] {"Track 0", "Track 1", "Track 2"},
                        new String[3], new String[] {"REMOTE_FILE", "REMOTE_FILE", "REMOTE_FILE"})
                .build();
    }

    /** Creates and binds the service as a screen does, and returns it through its binder. */
    private <T extends AudioService> T bind(Class<T> serviceClass) {
        // onBind is called directly with an intent for the class; no system binding takes place.
        IBinder binder = Robolectric.buildService(serviceClass).create().get().onBind(new Intent(app, serviceClass));
        // The cast relies on the binder being a ServiceBinder whose getService returns the bound
        // instance.
        return serviceClass.cast(((ServiceBinder) binder).getService());
    }

    /**
     * A trackIndex of -1 adds no TRACK_INDEX extra, so the service acts on its current track;
     * every command uses start id 1 and is followed by an idle so its effects are complete before
     * the next assertion.
     */
    private static void start(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, service.getClass());
        if (trackIndex != -1) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

}
