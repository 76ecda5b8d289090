/*
 * Read by name from the preference, so renaming a constant would stop it matching the preference's
 * values.
 */
package com.prinenix.ceylontvapp;

/**
 * How the episode screen plays an episode that is not in the cache yet: stream it at once, or
 * download it first and play the downloaded file. The names are the values of DEFAULT_PLAY_MODE
 * in xml/podcast_prefs.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
