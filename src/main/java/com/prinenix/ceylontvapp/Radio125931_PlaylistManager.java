package com.prinenix.ceylontvapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 *         <p/>
 *         An IntentService to load, expand and save Playlist objects and keep
 *         track of the current Playlist in memory - as well as container class
 *         for the current Playlist and that Playlist's status in
 *         memory / storage.<br/>
 *         <p/>
 *         Loading a Playlist: <br/>
 * 
 *         <pre class="prettyprint">
 * 	Intent intent = new Intent(this, Radio125931_PlaylistManager.class);
 * 	intent.setAction(Radio125931_PlaylistManager.ACTION_LOAD);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_FILENAME, filename);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_MAX_AGE, 5 * 60 * 1000L); // 5 minutes in ms
 * 	startService(intent);
 * 	</pre>
 * 
 *         Expanding a Playlist: <br/>
 * 
 *         <pre class="prettyprint">
 * 	Intent intent = new Intent(this, Radio125931_PlaylistManager.class);
 * 	intent.setAction(Radio125931_PlaylistManager.ACTION_EXPAND);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.trackTypes);
 * 	intent.putExtra(Radio125931_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true); // Not required; defaults to false.
 * 	startService(intent);
 * 	</pre>
 * 
 */
public class Radio125931_PlaylistManager extends IntentService {
	/**
	 * Holds the playlist shared by all callers in the process. It outlives any single service
	 * instance, and LOAD and EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	// This allows OnDestroy to interrupt
	// the loading of the playlist.
	private volatile Playlist.PlaylistFile loader;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read and write them.
	 */
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;

	public Radio125931_PlaylistManager() {
		super("Radio125931_PlaylistManager");

		// Only the in-memory copy starts as UNKNOWN; the status stored in preferences keeps
		// whatever was last written.
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Static setter for current Playlist object.
	 * 
	 * @param p
	 */
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Static getter for current Playlist object.
	 * 
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	/**
	 * A loader is left running while status is SAVING, so a save in progress can finish. The
	 * builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Interrupt the loader / builder tasks if running.
		// We don't stop the user from saving the current playlist.

		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null
					&& (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}

		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Cancellation is handled here because this runs on the main thread as soon as the intent
	 * arrives. onHandleIntent would only see it after all earlier queued intents finish.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// This will set a flag to bail out.
				cancelled = true;

				// We also signal the loader that cancellation has occurred.
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				// Cancel the playlist building process.
				if (builder != null) {
					builder.cancel();
				}

				// The cancelled flag is never reset, so any LOAD or EXPAND still queued on this
				// instance reports a cancellation.
				stopSelf();
			}
		}

		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				/**
				 * LOADING
				 */
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to DEFAULT_MAX_AGE_MILLISECS; 0 or a negative value
				// turns the age check off.
				final long maxAgeInMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE,
						DEFAULT_MAX_AGE_MILLISECS);

				Playlist p = null;

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeInMillisecs);

					// Cancellation is checked before the result, so a playlist that did load is
					// dropped and never becomes current.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}

					else if (p != null) {
						// Playlist was loaded successfully and is fresh / not stale.
						if (p != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is set before the broadcast so receivers can
							// read it through getCurrentPlaylist.
							Radio125931_PlaylistManager.currentPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist was either loaded but is stale or could not be loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell why nothing was loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				/**
				 * EXPANDING
				 */
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on the in-memory current playlist. Without a prior load or
				// setCurrentPlaylist it reports ERROR_EXPANDING with neither filename nor ID.
				final Playlist p = getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				String playlistId = null;

				if (p != null) {
					// Keep the ID for the error broadcasts.
					playlistId = p.getId();

					// All four resource IDs must be supplied. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for an ID that does not
					// exist.
					final int filesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID,
							0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A missing (null) filename still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = false;
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}

					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						// If we were cancelled, then exit now before we
						// waste any computing resources building Playlist.
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.getId());
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// build runs.
							builder = new Playlist.PlaylistBuilder(
									p.getId(), p.getName());
							if (builder != null) {
								// Load the string arrays named by the resource IDs.

								final String[] files = r
										.getStringArray(filesResId);
								final String[] titles = r
										.getStringArray(titlesResId);
								final String[] descriptions = r
										.getStringArray(descriptionsResId);
								final String[] trackTypes = r
										.getStringArray(trackTypesResId);

								// Format, version, entries and timestamp come from the current
								// playlist. The four arrays are passed by position as files,
								// titles, descriptions and track types.
								expandedPlaylist = builder
										.setFormat(p.getFormat())
										.with(p.getVersion()).with(p.getEntries())
										.with(p.getTimestamp())
										.setTracks(files, titles,
												descriptions,
												trackTypes)
										.build();
							}
						}
					}

					// A cancelled builder takes precedence over a null result, so callers see
					// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (cancelledBeforeExpanding) {
						// Reported above, when the cancel was found.
					} else if (builder != null && builder.isCancelled()) {
						// Cancelled while building the playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before the broadcast so receivers get the expanded playlist
							// from getCurrentPlaylist.
							Radio125931_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									currentPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}

						// savePlaylist overwrites EXPANDED with SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast.
						if (saveAfterExpanding) {
							// Save only after the expanded playlist has been broadcast.
							savePlaylist(expandedPlaylist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				/**
				 * SAVING
				 */
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				/**
				 * CANCEL
				 * Nothing to do here; cancellation is handled in onStartCommand.
				 */
			}
		}
	}

	/**
	 * This loads a Playlist object. If the Playlist hasn't been updated in the
	 * requested amount of time (based on its date last modified), then it
	 * returns null and the status is set to STALE.
	 * 
	 * @param filename
	 * @param maxAgeInMillisecs:
	 *            The max age; a value of 0 or less disables the age check.
	 * 
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		// Stays null for a stale, missing, unreadable, cancelled or failed file; only the FRESH
		// path returns a playlist.
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Note the timestamp for later calculation if need be.
				final long currTime = System.currentTimeMillis();

				// The current time is taken before load, so time spent loading is not counted
				// toward the age.
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {
					final long filetime = loader.lastModified;
					// With the default of 86,400,000 ms, a file modified 25 hours ago has an age
					// of 90,000,000 ms and is STALE. A file modified in the future gives a
					// negative age and is also STALE.
					final long age = currTime - filetime;

					if (maxAgeInMillisecs > 0
							&& (age < 0 || age > maxAgeInMillisecs)) {
						// Either the date_last_modified time is greater than
						// the current time, which should never be
						// the case,
						// or the actual time difference exceeds the designated
						// max_age;
						// Either way, the Playlist object is to be treated as
						// bad / stale.
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fex) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// for NOT_FOUND to be reported apart from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); // Allows user to know what
														// the exact status is.
			} catch (java.io.IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * This saves a Playlist object to the specified file.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Set only once save returns without throwing. Every other path, including a null playlist
		// or a null or empty filename, ends in ERROR_SAVING with an error broadcast.
		boolean success = false;

		if (playlist != null
				&& filename != null
				&& !"".equals(filename)) {
			// Indicate that the playlist is getting saved.

			setStatus(PlaylistStatus.SAVING);
			// Point the loader at the playlist to be saved.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}

			// The new loader replaces the field while status is SAVING, so onDestroy leaves it
			// running.
			try {
				loader.save(this, filename);
				success = true;

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * This method centralizes the setting of Playlist status.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Status is kept both in memory and in preferences so static callers such as getStatus can
		// read it from any context.
		this.status = status;

		/* Update the playlist preference bundle */

		SharedPreferences settings = getSharedPreferences(
				"com.prinenix.ceylontvapp.Radio125931.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				// The enum name is stored and getStatus parses it with valueOf, so renaming a
				// constant makes old stored values throw IllegalArgumentException.
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so the stored value is current when setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * This method is used to allow client to get current status of Playlist.
	 * 
	 * @param context
	 * @return
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// UNKNOWN only when nothing has ever been stored. Otherwise this is the last written
		// status, which outlives the service and may describe a task that is no longer running.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.prinenix.ceylontvapp.Radio125931.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null
				&& settings.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Convenience method that tells whether the stored status is EXPANDING.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that tells whether the stored status is LOADING or EXPANDING.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		// EXPANDING also counts as loading here.
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method that tells whether the stored status is SAVING or EXPANDING.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status always goes with the error; filename and ID are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Key of the status entry in this class's preference file.
	 */
	private final static String PREF_STATUS = "STATUS";

	/**
	 * Broadcast when Playlist successfully loaded.
	 * <br />
	 * This allows client to get a reference to the instance.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast when Playlist wasn't loaded either due to its not existing, or being too old (stale).
	 * <br />
	 * This is more like an error than an actual event.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast when Playlist successfully expanded.
	 * <br />
	 * This allows client to get notified that the instance has been expanded.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast when Playlist successfully saved.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/*
	 * Broadcast when an error occurs with the Playlist. Use this for errors loading, expanding, and saving.
	 */
	public final static String BROADCAST_ERROR = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.ERROR";

	/**
	 * Action to cancel the Radio125931_PlaylistManager.
	 * <br/>
	 * This obviously takes no additional data.
	 */
	public final static String ACTION_CANCEL = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.CANCEL";

	/**
	 * Action to load the Playlist object.
	 * <br/>
	 * This requires the {@link #EXTRA_FILENAME} extra to be present.
	 */
	public final static String ACTION_LOAD = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.LOAD";

	/**
	 * Action to expand the current Playlist object.
	 * This requires value for each of the "files", "titles", "descriptions", and "trackTypes" elements.
	 */
	public final static String ACTION_EXPAND = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.EXPAND";

	/**
	 * Action to save the current Playlist object to the designated filename.
	 * This requires the {@link #EXTRA_FILENAME} extra to be set.
	 */
	public final static String ACTION_SAVE = "com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.SAVE";

	/**
	 * ID of the Playlist.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.prinenix.ceylontvapp.PlaylistManager.extra.PLAYLIST_ID";

	/*
	 * Filename of playlist file.
	 */
	public final static String EXTRA_FILENAME = "com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME";

	/**
	 * Current PlaylistStatus.
	 */
	public final static String EXTRA_STATUS = "com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS";

	/**
	 * Used exclusively with action ACTION_LOAD.
	 * <br />
	 * The max age of a Playlist, expressed in ms.
	 * <br/>
	 * It is an optional setting.
	 * Else, it defaults to DEFAULT_MAX_AGE_MILLISECS.
	 */
	public final static String EXTRA_MAX_AGE = "com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. The product fits in an int before it is
	 * widened to long.
	 */
	public final static long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	/**
	 * Used exclusively with action ACTION_EXPAND.
	 * <br/>
	 * The resource ID of the string array for the files.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * Used exclusively with action ACTION_EXPAND.
	 * <br/>
	 * The resource ID of the string array for the titles.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * Used exclusively with action ACTION_EXPAND.
	 * <br/>
	 * The resource ID of the string array for the descriptions.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * Used exclusively with action ACTION_EXPAND.
	 * <br/>
	 * The resource ID of the string array for the trackTypes.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Used exclusively with action {@link #ACTION_EXPAND}.
	 * <br />
	 * This allows client to specify that the Playlist should be saved as well when it is expanded.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

}
