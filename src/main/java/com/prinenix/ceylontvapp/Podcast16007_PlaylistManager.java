/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the Intent action. Each step records a PlaylistStatus through setStatus, which keeps
 * it in a field and in shared preferences so other components can poll it through the static
 * getStatus helpers, and each outcome is reported by a broadcast. A loaded or expanded playlist is
 * kept in the static loadedPlaylist, which EXPAND and SAVE read, so they only find a playlist
 * after a successful LOAD or a call to setLoadedPlaylist. A CANCEL Intent is acted on at once in
 * onStartCommand on the main thread, which is why the shared fields are volatile.
 */
package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Podcast16007_PlaylistManager service loads, expands and saves a 
 * Playlist in the background.  Expanding builds a new Playlist from the 
 * string array resources given in the Intent.
 * 
 * The current status is stored in the shared preferences and the results 
 * are reported by broadcast Intents.  Loading and expanding can be cancelled.
 */
public class Podcast16007_PlaylistManager extends IntentService {
	/**
	 * Shared across instances and outlives the service; null until a LOAD succeeds or
	 * setLoadedPlaylist is called, and while it is null EXPAND reports ERROR_EXPANDING and SAVE
	 * reports ERROR_SAVING.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * The file helper of the latest load or save; onStartCommand and onDestroy mark it cancelled
	 * from the main thread while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL Intent and checked by LOAD after reading and by EXPAND before building; once
	 * true it stays true for this instance, so later LOAD and EXPAND requests it handles report
	 * cancellation.
	 */
	private volatile boolean cancelRequested;
	
	/**
	 * Last status passed to setStatus; broadcastError sends its name, so setStatus has to run
	 * before broadcastError.
	 */
	private volatile PlaylistStatus status;
	
	public Podcast16007_PlaylistManager() {
		super("Podcast16007_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Lets other code hand a playlist to EXPAND and SAVE without going through LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not marked cancelled, so destroying the service does not stop a
		// write; a pending or running load or expansion is stopped.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the Intent is queued, so a CANCEL reaches the loader or
		// expander while the worker thread is still busy with an earlier Intent; the CANCEL Intent
		// is still queued, and onHandleIntent does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.CANCEL".equals(action)) {
				this.cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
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
			if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, one day; zero or less turns off the age check in
				// loadPlaylist.
				long maxAgeMillis = intent.getLongExtra(
						"com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				// A null or empty filename is reported at once as ERROR_LOADING without touching
				// the file system.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					/** The cancelRequested flag is more immediate than querying
					 * the playlist loader for whether or not it was cancelled.
					 */
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loadPlaylist returns, so a cancel that arrives while the file
					// is read wins over a successful load and the playlist read is dropped.
					if (this.cancelRequested 
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist == null) {
						/** Playlist wasn't loaded, signal it */
						Intent broadcastIntent = new Intent();
						// Reached when the file is missing, stale or failed to load; the status
						// set by loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) goes in the
						// extra so receivers can tell these apart.
						broadcastIntent.setAction(
								"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS",
								status.name());
						broadcastIntent.putExtra(
								"com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(broadcastIntent);
					} else {
						/** Playlist was loaded successfully 
						 * Save the reference to the actual playlist then
						 * broadcast that the playlist was loaded
						 */
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver reacting to PLAYLIST_LOADED
							// finds it through getLoadedPlaylist; the status stays FRESH.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", 
									filename);
							
							/** Broadcast the playlist loaded notification */
							sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.EXPAND".equals(
					action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				String originalPlaylistId = null;
				boolean saveAfterExpanding = false;
				if (playlist != null) {
					// Kept so error broadcasts can name the playlist after the local variable is
					// replaced or cleared.
					originalPlaylistId = playlist.getId();
					// A missing extra gives 0, which is not a valid resource id, so getStringArray
					// would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
							"com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID", 
							0);
					int titlesResId = intent.getIntExtra(
							"com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID", 
							0);
					int descriptionsResId = intent.getIntExtra(
							"com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResId = intent.getIntExtra(
							"com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra(
							"com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test here; savePlaylist then rejects
					// it and reports ERROR_SAVING.
					saveAfterExpanding = 
							(!"".equals(filename)) 
							&& intent.getBooleanExtra(
									"com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false);
					// Snapshot taken before building so the outcome checks below report this case
					// once, even if a CANCEL arrives during the build.
					final boolean cancelledBeforeExpanding = this.cancelRequested;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.getId());
						playlist = null;
					} else if (playlist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							/** Prepare the builder for expanding the playlist */  
							expander = new Playlist.PlaylistBuilder(
									playlist.getId(),
									playlist.getName());
							if (expander != null) {
								/** Build the expanded playlist from the string array resources */
								String[] fileEntries = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								// Copies title, image, subtitle and author from the loaded
								// playlist and takes the tracks from the four arrays; id and name
								// went to the builder's constructor.
								playlist = expander
										.withTitle(playlist.getTitle())
										.withImageUrl(playlist.getImageUrl())
										.withSubtitle(playlist.getSubtitle())
										.withAuthor(playlist.getAuthor())
										.setTracks(fileEntries,
												titles,
												descriptions,
												trackTypes)
										.build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					if (cancelledBeforeExpanding) {
						// Reported above, when the cancel was found.
					} else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							/** Update the reference to the playlist */
							loadedPlaylist = playlist;
							
							/** Add playlist ID to the broadcast Intent */
							broadcastIntent.putExtra(
									"com.prinenix.ceylontvapp.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId());
							
							/** Broadcast that the playlist was expanded */
							sendBroadcast(broadcastIntent);
						}
						
						/** If the expanded Playlist should be saved to the 
						 * file system then do so now.  Do so only if the
						 * Playlist was expanded successfully.
						 */
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, so receivers see EXPANDED first
							// and then either PLAYLIST_SAVED or an ERROR broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, originalPlaylistId);
					}
				} else {
					// No playlist loaded: the playlist id is null here, so the ERROR broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, originalPlaylistId);
				}
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; a null playlist or a null or empty filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, 
						intent.getStringExtra(
								"com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME"));
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.CANCEL".equals(action)) {
				
			}
		}
	}
	
	/**
	 * Reads the file through a new PlaylistFile kept in loader so a CANCEL can reach it, sets one
	 * status per outcome and returns a playlist only when the file is fresh. A cancelled load sets
	 * no status here and returns null; the caller sees the cancel and reports it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() 
						&& !loader.isFailed()) {
					long age = now - loader.lastModified;
					// With the one-day limit, a file last modified two days earlier gives age
					// 172800000, above 86400000, so STALE; a modification time in the future gives
					// a negative age and is STALE too.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						/** Make a playlist reference from the playlist file
						 * data that was read 
						 */
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A successful write ends in PLAYLIST_SAVED; a null playlist, a null or empty filename, or an
	 * IOException falls through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null 
				&& filename != null
				&& !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for writing; keeping it in loader lets onDestroy see it, where
			// the SAVING status keeps it from being cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(
						"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				/** Fall through to set the status because an error 
				 * occurred while saving.
				 */
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously on the calling thread, so the status is stored before any
	 * broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		/** Try to store the current status in the preferences */
		SharedPreferences preferences = getSharedPreferences(
				"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", 
						status.name());
				preferencesEditor.commit();
			}
		}
	}
	/**
	 * Reads preferences rather than a service instance, so any component can call it, also when
	 * the service is not running; UNKNOWN if no status was ever stored. A stored name that is not
	 * a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(
				"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager",
				MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains("STATUS")) {
			String statusName = preferences.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status  = getStatus(wrapper); 
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status  = getStatus(wrapper); 
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The status name is always included; filename and playlist id only when non-null, so
	 * receivers must treat both as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(
				"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS", 
				this.status.name());
		if (filename != null) {
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", 
					filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.PLAYLIST_ID", 
					playlistId);
		}
		sendBroadcast(intent);		
	}
}
