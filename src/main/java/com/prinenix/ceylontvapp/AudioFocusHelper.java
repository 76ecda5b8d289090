/*
 * Wraps the system AudioManager so a player can ask for and release audio focus with a single
 * listener. The same listener object is passed to both calls, which is how the AudioManager
 * matches the abandon to the earlier request.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and gives up audio focus for a player; focus changes go to the given listener.
 */
public class AudioFocusHelper {

    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    /**
     * Create a helper whose focus changes are reported to the listener
     */
    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * Request lasting audio focus for a stream type, e.g. 3 = AudioManager.STREAM_MUSIC
     * @return true when the focus was granted
     */
    @SuppressWarnings("deprecation")
    public boolean requestFocus(int streamType) {
        // AUDIOFOCUS_GAIN asks for focus of unknown length. Any result other than
        // AUDIOFOCUS_REQUEST_GRANTED gives false.
        return audioManager.requestAudioFocus(listener, streamType, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Give up the audio focus
     */
    @SuppressWarnings("deprecation")
    public void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
