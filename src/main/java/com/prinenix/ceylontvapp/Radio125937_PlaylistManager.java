/*
 * An IntentService that loads, expands and saves one playlist, sharing the result through the
 * static currentPlaylist so other components can read it. onHandleIntent runs each LOAD, EXPAND or
 * SAVE intent in turn on a worker thread. onStartCommand sees a CANCEL intent on the main thread
 * and flags the current loader and expander straight away. Each step records a PlaylistStatus
 * through setStatus, which also writes it to SharedPreferences for the static getStatus helpers.
 * Each outcome is reported by a broadcast: LOADED, NOT_LOADED, EXPANDED, SAVED or ERROR.
 */
package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio125937_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.CANCEL";

  private static final String LOADED =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String NOT_LOADED =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String EXPANDED =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String SAVED =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ERROR =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String PREFERENCES_NAME =
      "com.prinenix.ceylontvapp.Radio125937.PlaylistManager";

  /**
   * Set from onStartCommand on the main thread and read by the worker thread, hence volatile; only
   * the cancel path assigns it, so it stays true for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Holds whichever PlaylistFile is loading or saving, so a cancel or onDestroy can flag it while
   * the worker thread is inside load.
   */
  private volatile Playlist.PlaylistFile playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Kept in memory so broadcasts can attach the latest status name without reading preferences
   * back.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives this service instance: LOAD and EXPAND write it on success, while
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Radio125937_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /* ********************************************************************************************
   * Lifecycle and control
   * ********************************************************************************************/

  public Radio125937_PlaylistManager() {
    super("Radio125937_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone so a save in progress is not cut off; an expander is
    // cancelled whatever the status.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
        playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Handled here rather than in onHandleIntent because queued intents run one at a time, so a
      // CANCEL would otherwise wait behind the very load it should stop. The intent is still
      // passed to super afterwards, and onHandleIntent then ignores it.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistLoader != null) {
          playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();
      Playlist playlist;

      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86,400,000 ms, which is 24 hours; a value of zero or less turns the age
        // check in loadPlaylist off.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        if (filename == null || "".equals(filename)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(filename, null);
        } else {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // A cancel can arrive from the flag, the loader or the expander, and any of them wins
          // over the load result, including a loaded playlist, which is then dropped.
          if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistExpander != null && playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(filename, null);
          } else if (playlist == null) {
            Intent broadcast = new Intent();
            broadcast.setAction(NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          } else if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }

      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);

        Resources resources;

        // EXPAND builds on whatever playlist the last LOAD or EXPAND left in currentPlaylist; with
        // none, it fails at once with an error broadcast that has no file or ID.
        playlist = currentPlaylist;
        if (playlist != null) {

          final String playlistId = playlist.getId();
          // All four IDs default to 0 and must name existing string-array resources, since each
          // one is passed to getStringArray.
          final int trackFilesArrayResId =
              intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int trackTitlesArrayResId =
              intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int trackDescriptionsArrayResId =
              intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesArrayResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here; a null filename passes, and savePlaylist
          // then reports ERROR_SAVING after the EXPANDED broadcast.
          final boolean save =  ("".equals(filename) == false) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // Captured once so that a cancel arriving during the build is reported by the expander
          // check below rather than by this branch a second time.
          final boolean cancelledBeforeExpanding = cancelled;
          if (cancelledBeforeExpanding) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlist.getId());
            playlist = null;
          } else if (playlist == null ||
              (resources = this.getResources()) == null) {
            playlist = null;
          } else {
            // Stored in the field before building so onStartCommand or onDestroy can cancel the
            // build while it runs.
            playlistExpander = new Playlist.PlaylistBuilder(playlist.getId(), playlist.getTitle());
            if (playlistExpander == null) {
              playlist = null;
            } else {
              playlist =
                  playlistExpander.withDirectory(playlist.getDirectory())
                      .withTitle(playlist.getSummary())
                      .withImageUrl(playlist.getImageUrl())
                      .withCategory(playlist.getCategory())
                      .setTracks(resources.getStringArray(trackFilesArrayResId),
                          resources.getStringArray(trackTitlesArrayResId),
                          resources.getStringArray(trackDescriptionsArrayResId),
                          resources.getStringArray(trackTypesArrayResId)).build();
            }
          }
          if (cancelledBeforeExpanding) {
            // Reported above, when the cancel was found.
          } else if (playlistExpander != null && playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, playlistId);
          } else if (playlist == null) {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
          } else {
            this.setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
              sendBroadcast(broadcast);
            }
            // Saving runs only after the EXPANDED broadcast, so receivers learn of the new
            // playlist even if the save then fails.
            if (save) {
              this.savePlaylist(playlist, filename);
            }
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);

        this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellations are handled in the onStartCommand() method.
      }
    }
  }

  /* ********************************************************************************************
   * Utilities
   * ********************************************************************************************/

  private Playlist loadPlaylist(String source, long maxAgeMillis) {
    Playlist playlist = null;
    // Replaces any earlier loader, so a later cancel reaches this load.
    playlistLoader = new Playlist.PlaylistFile();

    if (playlistLoader != null) {

      try {

        // Taken before load, so the time the load itself takes does not count towards the file's
        // age.
        final long loadMillis = System.currentTimeMillis();

        playlistLoader.load(this, source);

        // If the load was cancelled or failed, null is returned. A cancelled load keeps LOADING
        // here and the caller reports CANCELLED_LOADING; a failed one is ERROR_LOADING.
        if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
          // Example: with loadMillis 1,000,000, lastModified 400,000 and maxAgeMillis 500,000, the
          // age is 600,000, which is over the limit, so the result is STALE with a null playlist.
          // A file dated in the future gives a negative age and is also STALE.
          final long ageMillis = loadMillis - playlistLoader.lastModified;
          if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
            this.setStatus(PlaylistStatus.STALE);
          } else {
            playlist = playlistLoader.toPlaylist(this);
            this.setStatus(PlaylistStatus.FRESH);
          }
        } else if (playlistLoader.isFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // Listed before IOException because FileNotFoundException is its subclass; a missing file
        // is reported as NOT_FOUND rather than as a general error.
        this.setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    } else {
      this.setStatus(PlaylistStatus.SAVING);
      // Wraps the playlist in a new PlaylistFile and puts it in the loader field, so onDestroy
      // sees a SAVING status and leaves this save running.
      playlistLoader = new Playlist.PlaylistFile(playlist);
      if (playlistLoader == null) {
        return;
      }

      try {

        playlistLoader.save(this, filename);
        this.setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
        // Returns on success so that only the exception path falls through to the ERROR_SAVING
        // report below.
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // commit writes the status synchronously, so getStatus called from another component straight
    // after sees the new value.
    final SharedPreferences shared =
        this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (shared != null) {
      final SharedPreferences.Editor editor = shared.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences shared =
        context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    // With no status saved yet, UNKNOWN is returned.
    if (shared != null && shared.contains("STATUS")) {
      status = PlaylistStatus.valueOf(
          shared.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    // EXPANDING counts as loading as well as busy, so callers of both helpers treat an expand in
    // progress as blocking.
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isBusy(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction(ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field, so callers must call setStatus before this to report the right cause.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);
  }

}
