package com.prinenix.ceylontvapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the screen and service tests share: reading the requests and broadcasts the app made, and
 * the repeat and shuffle cycling that every radio screen offers.
 */
final class HostRuns {

    private static final String P = "com.prinenix.ceylontvapp.";

    private HostRuns() {
    }

    /** The next start request the app made, which must be for that service: the host's part is to run it. */
    static Intent nextStartedService(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The broadcasts sent so far with that action (after the package prefix) */
    static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : new ArrayList<Intent>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if ((P + action).equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** The repeat box cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and the shuffle box toggles both ways, each with its toast */
    static void assertRepeatCyclesAndShuffleToggles(Activity radio, Playlist playlist) {
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
            Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        for (int i = 0; i < cycle.length; i++) {
            radio.findViewById(R.id.indicator_repeat_box).performClick();
            assertEquals(cycle[i], playlist.getRepeatMode());
            assertEquals(radio.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        radio.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.getShuffleMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        radio.findViewById(R.id.indicator_shuffle_box).performClick();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.getShuffleMode());
        assertEquals(radio.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }
}
