/*
 * Answers which commands the current source supports by asking the wrapped MediaPlayer, and passes
 * seeks on to it.
 */
package com.prinenix.ceylontvapp;

import android.media.MediaPlayer;

/**
 * Wraps a prepared MediaPlayer and tells which commands its current source allows.
 */
public class PlayerControl {

    /**
     * Commands a source may or may not allow
     */
    public enum PlayerCommand {
        SEEK_TO
    }

    private final MediaPlayer mediaPlayer;

    /**
     * Create a control for a prepared media player
     */
    public PlayerControl(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * Whether the command can be carried out: seeking needs a source with a known duration, which
     * a live stream does not have
     */
    public boolean canDo(PlayerCommand command) {
        if (command == PlayerCommand.SEEK_TO) {
            // MediaPlayer gives -1 for a stream without a length, so a positive duration marks a
            // seekable source.
            return mediaPlayer.getDuration() > 0;
        }
        // Any command without a rule here is refused.
        return false;
    }

    /**
     * Seek to a position in milliseconds
     */
    public void seekTo(int milliseconds) {
        mediaPlayer.seekTo(milliseconds);
    }
}
