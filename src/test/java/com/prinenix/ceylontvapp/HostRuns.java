package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import com.prinenix.ceylontvapp.stubs.StandInServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * What the screen and service tests share: the stand-in server and its stations' streams, running
 * and reading the requests and broadcasts the app made, the Track info menu item, a cancel sent to
 * a playlist manager, the repeat cycling of the radio screens and the podcast list, and the radio
 * screens' shuffle.
 */
final class HostRuns {

    /**
     * Prefix prepended to the short action and extra names callers pass, so
     * "broadcast.STATE_CHANGED" matches the full action string.
     */
    private static final String P = "com.prinenix.ceylontvapp.";

    /**
     * Private, so this holder of static helpers is never instantiated.
     */
    private HostRuns() {
    }

    /** The stand-in on the port that the app's arrays and feed name; null when one already serves there, which will do */
    static StandInServer startStandIn() throws IOException {
        // The port is fixed because the app's resources point at it; a server on any other port
        // would not be reached.
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT);
        try {
            server.start();
            return server;
        } catch (BindException e) {
            return null;
        }
    }

    /** Stops a stand-in that startStandIn started */
    static void stop(StandInServer server) {
        // Null means startStandIn found the port taken, so this run did not start a server and
        // must not stop one.
        if (server != null) {
            server.stop();
        }
    }

    /** The stand-in stations' streams as the player finds them: an hour long, prepared at once */
    static void addStationStreams() {
        // Stations are numbered 1 to 3 in the stream paths.
        for (int i = 1; i <= 3; i++) {
            // 3600000 ms is one hour, and a preparation delay of 0 makes prepare finish at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8089/radio" + i + "/stream"),
                    new ShadowMediaPlayer.MediaInfo(3600000, 0));
        }
    }

    /** Runs the requests to AudioService that the app made, as the host would; the others are dropped */
    static void runAudioService(AudioService audioService) {
        Intent intent;
        // Drains every queued start request, so later reads see only requests made after this
        // call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Requests for other services, such as a playlist manager, are consumed here and not
            // run.
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                // Every request is delivered with flags 0 and startId 1.
                audioService.onStartCommand(intent, 0, 1);
            }
        }
        // Idling runs what the commands posted to the main looper, such as broadcasts and screen
        // updates, before the caller checks the service.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next start request the app made, which must be for that service: the host's part is to run it. */
    static Intent nextStartedService(Class<?> service) {
        // Expects a request to be queued and looks only at the head of the queue, so a different
        // service's request first fails the assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The broadcasts sent so far with that action (after the package prefix) */
    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // Loops over a copy of the shadow's broadcast list rather than the live list.
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            // Matching is on the full action string, so actions that share a prefix are kept
            // apart.
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The last broadcast sent with that action (after the package prefix), null if none */
    static Intent lastSent(String action) {
        List<Intent> found = sent(action);
        // Broadcasts are kept in send order, so the last match is the newest.
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** The playback states that AudioService has broadcast so far, in order */
    static List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : sent("broadcast.STATE_CHANGED")) {
            // The state is a string extra under the prefixed key; a broadcast without it adds null
            // to the list.
            states.add(intent.getStringExtra(P + "extra.STATE"));
        }
        return states;
    }

    /** The repeat box cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and the shuffle box toggles both ways, each with its toast */
    static void assertRepeatCyclesAndShuffleToggles(Activity radio, Playlist playlist) {
        // Both checks assume the screen starts with repeat OFF and shuffle SEQUENTIAL; the repeat
        // cycle ends back at OFF, and the two shuffle clicks end back at SEQUENTIAL.
        assertRepeatCycles(radio, playlist);

        // Each click must flip the playlist's mode and show the matching toast.
        radio.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.getShuffleMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.getShuffleMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A CANCEL that a screen's playlist manager gets before an EXPAND starts: the expansion is
     * reported once, as cancelled. handle runs an intent through the manager's onHandleIntent.
     */
    static void assertCancelBeforeExpandIsReportedOnce(Service manager, String screen, Consumer<Intent> handle) {
        // Actions are scoped by screen, for example prefix +
        // "Podcast16007.PlaylistManager.action.CANCEL".
        String prefix = P + screen + ".PlaylistManager.";
        // CANCEL goes through onStartCommand rather than handle, so the manager sees it at once,
        // before the EXPAND is handled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL", null, manager, manager.getClass()), 0, 1);
        handle.accept(new Intent(prefix + "action.EXPAND"));
        // Idling delivers the broadcasts that the expansion posted.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> errors = sent(screen + ".PlaylistManager.broadcast.ERROR");
        // Exactly one ERROR broadcast shows that the cancelled expansion is reported once.
        assertEquals(1, errors.size());
        // The status extra key is shared by all screens and is not scoped by screen name.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(),
                errors.get(0).getStringExtra(P + "PlaylistManager.extra.STATUS"));
    }

    /** The list screens' context-menu item Track info (group 6) for a row */
    static MenuItem trackInfo(int row) {
        // The row number becomes the item's id, and group 6 selects the Track info action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        return item;
    }

    /** The repeat box cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its toast */
    static void assertRepeatCycles(Activity screen, Playlist playlist) {
        // The expected modes after each click, starting from OFF; cycle[i] pairs with toasts[i].
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
            Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < cycle.length; i++) {
            screen.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(cycle[i], playlist.getRepeatMode());
            // Compares against the string resource, so the check follows whatever text the
            // resources hold.
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }
    }
}
