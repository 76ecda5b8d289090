/*
 * Shows one podcast episode from the playlist loaded by the playlist manager and lets the user
 * play, pause, stream, rewind, download, cancel or delete it. Binding to the audio playback
 * service and the audio cache service happens in onStart, and both are released in onStop. Three
 * broadcast receivers, registered over the same span, keep the status text, seek bar, time labels,
 * download bar and menus in step with service events. The shown track is held in playlist and
 * trackIndex, and showTrack fills the screen from them. Most handlers compare an event's file URI
 * with getCurrentFileUri before touching the UI. Playback requests go out as service intents
 * through startAndBindPlayback, while cache actions call the bound cache service or fall back to a
 * started-service intent.
 */
package com.prinenix.ceylontvapp;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

/**
 * Extends the ActionBarSherlock activity, so options menus use its Menu and MenuItem types while
 * context menus still arrive as the platform android.view.MenuItem, as onContextItemSelected
 * shows.
 */
public class Podcast16007_Episode extends SherlockActivity
{
	/**
	 * Context menu ids. addContextItem adds them with group 0 and order 0, and
	 * onContextItemSelected switches on them, so each value has to stay distinct from the others
	 * and from the options menu ids.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	// Index of this activity in the activity class list, -1 until looked up
	int activityIndex = -1;

	/**
	 * Static, so it is shared by every instance. It gates the download, cancel and delete options
	 * items and the download entries of the context menu.
	 */
	private static boolean downloadEnabled = true;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * The list this screen shows. onServiceConnected may replace it with the service's own
	 * instance, so the current index and playback state read here are the service's.
	 */
	private Playlist playlist;
	/**
	 * -1 means no track is shown yet. showTrack sets it only when the playlist has an item at the
	 * requested index, and onSaveInstanceState saves it.
	 */
	private int trackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private ImageView backgroundImage;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private boolean shareEnabled = false;
	/**
	 * The preference default, re-read in onStart, and used by the play button and the Play context
	 * entry. The Stream context entry passes PlayMode.STREAM instead.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Each bound flag is paired with a requested flag. The requested flag is set before
	 * bindService, so a second onStart cannot bind again while a connection is pending. onStop
	 * clears both after unbinding.
	 */
	private boolean audioBound;
	private boolean audioBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Static, so all instances share one resolved action bar configuration.
	 */
	private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();
	/**
	 * Phase of the blinking current-time label, flipped on each blinkTimer tick.
	 */
	private boolean blinkVisible;
	/**
	 * Refreshes the seek bar and current time once a second while the service is playing. It
	 * re-posts itself only while the service reports playing. It stops when playback pauses or
	 * stops, when onStop clears seekBar, or when the service is unbound.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// Only move the bar when the service is on this playlist and on the track
					// shown here; otherwise the tick just keeps itself scheduled.
					boolean sameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = sameList && audioService.getTrackIndex() == trackIndex;
					if (sameTrack)
					{
						int pos = audioService.getPosition();
						// A position of zero or less shows as the start of the track.
						if (pos > 0)
						{
							seekBar.setProgress(pos);
							setCurrentTime(TimeFormatter.formatTime(pos));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					// Pausing ends the loop. updatePlaybackUi posts a new tick when playback
					// resumes.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressTicker, 1000);
				}
			}
		}
	};
	/**
	 * Runs when binding completes, which onStart requests and startAndBindPlayback may also
	 * request. It reconciles this screen's playlist with the one the service holds, then refreshes
	 * the playback UI and menus.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is expected to be the app's ServiceBinder. Its getService result is cast
			// to AudioService.
			audioService = (AudioService)((ServiceBinder)service).getService();
			if (audioService != null)
			{
				audioBound = true;
				updatePlaybackUi();
				if (playlist != null)
				{
					// Four cases follow. With an empty service list, ours is handed over. With the
					// same tracks, the service's instance is adopted. With another list that is
					// preparing, playing or paused, nothing changes so that playback is not
					// interrupted. With another list that is idle, ours is handed over.
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList == null || serviceList.getSize() == 0)
					{
						// We can't play anything, just mark this list as the one to use
						audioService.setPlaylist(playlist);
						// Every bind, play intent and setPlayerType call in this class uses player
						// type 2, and the STATE_CHANGED receiver only reacts to that type.
						audioService.setPlayerType(2);
					}
					else if (playlist.hasSameTracks(serviceList))
					{
						// Same list, we're good to go.
						playlist = serviceList;
					}
					else if (serviceList.getPlaybackState() == AudioService.PlaybackState.Preparing
						|| serviceList.getPlaybackState() == AudioService.PlaybackState.Playing
						|| serviceList.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						// If this playlist is loaded and active, don't change anything
					}
					else
					{
						// Another playlist is loaded but idle, so set this one as the active one
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(2);
					}
					// Rebuilds the options menu so onPrepareOptionsMenu can evaluate the
					// go-to-track item now that the service is available.
					invalidateOptionsMenu();
					if (audioService != null)
					{
						// If this track is the paused one, update the time display
						if (playlist.getCurrentIndex() == trackIndex)
						{
							// When the service is paused on the shown track, the time label stops
							// blinking and holds steady.
							if (audioService.getState() == AudioService.PlaybackState.Paused)
							{
								AudioItem current = playlist.getCurrentItem();
								if (current != null && current.isSameAs(audioService.getCurrentItem()))
								{
									stopBlinking();
								}
							}
						}
					}
				}
				else
				{
					// See if this is the same list we're already playing.
					// If it is, make sure our UI matches the playback
					Playlist serviceList = audioService.getPlaylist();
					// No playlist was loaded for this screen, so the service's list is adopted.
					// This needs player type 2 and either an exact activity-name match or a class
					// name containing the list's activity key.
					if (serviceList != null && serviceList.getSize() > 0
						&& audioService.getPlayerType() == 2)
					{
						// The fully qualified class name of this activity.
						String activityName = getClass().getName();
						if (activityName.equals(serviceList.getActivityName())
							|| activityName.contains(serviceList.getActivityKey()))
						{
							// Ready to go
							playlist = serviceList;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}
		// Android calls this when the connection is lost, not on unbindService. Clearing the
		// reference makes the null checks elsewhere skip service calls.
		public void onServiceDisconnected(ComponentName className)
		{
			// Clearing audioBound without audioBindRequested means onStart will not request
			// another bind.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Once the cache service is bound, this loads the cache file for this screen and updates the
	 * status text, stored position and cache menu items for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;
			if (audioCacheService != null)
			{
				// The same file name is saved in onStop and matched in the LOADED broadcast, which
				// then refreshes the menus.
				audioCacheService.requestFile("Podcast16007_cache.dat");
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusForFile(item.getUri());
						if (audioService != null)
						{
							// When the service is playing this very track, the live position comes
							// from updatePlaybackUi and progressTicker, so the stored cache
							// progress is not applied over it.
							boolean playingNow = playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.getTrackIndex() == trackIndex;
							if (!playingNow)
							{
								updateProgressForFile(item.getUri());
							}
						}
						else
							updateProgressForFile(item.getUri());
					}
					// The cache state is known only now, so the download, cancel and delete items
					// can be set.
					updateCacheMenuItems();
				}
			}
		}
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Reads the playMode field at click time, so a preference change applied in onStart
			// takes effect without re-creating the listener.
			playEpisode(playMode);
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Builds the views, registers long-press context menus, sets the action bar title and
	 * background, and restores the track saved by onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast16007);
		
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			try
			{
				// If the colour string fails to parse, the exception is ignored and the text keeps
				// its layout colour.
				statusView.setTextColor(ColorParser.parse("#bebebe"));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		// Buttons are looked up only when not already held, and updatePlayPauseButtons uses the
		// same lazy rule.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play button, the pause button or the button container opens the
			// menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		// Finds this screen's position in the activity class list. Each entry is prefixed with the
		// package name and compared with the fixed class name. For example, entries Home and
		// Podcast16007 give index 1. With no match the index stays -1, and the title falls back to
		// the app name.
		if (activityIndex == -1)
		{
			int[] arrayIdList = { R.array.activity_000_classes };
			// The labelled break leaves both loops at the first match.
			outer:
			for (int arrayId : arrayIdList)
			{
				String[] names = getResources().getStringArray(arrayId);
				String packagePrefix = getPackageName() + ".";
				int ix = 0;
				for (String name : names)
				{
					String fullName = packagePrefix + name;
					if ("com.prinenix.ceylontvapp.Podcast16007".equals(fullName))
					{
						activityIndex = ix;
						break outer;
					}
					ix++;
				}
			}
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			// The resolved config comes from the static actionBarConfig, so every instance uses
			// the same settings.
			ActionBarHelper.configure(actionBar, true, actionBarConfig.resolve(this, "list"));
			if (activityIndex >= 0)
			{
				String title = ActionBarHelper.getActivityTitle(this, activityIndex);
				ActionBarHelper.setActionBarTitle(actionBar, title);
			}
			else
			{
				ActionBarHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast16007_background_image);
		// A half-transparent overlay laid over the background image.
		View frostView = findViewById(R.id.background_frosting);
		if (frostView != null)
			frostView.setBackgroundColor(0x7F333333); // Semi-transparent dark grey

		// Recover our state
		if (savedInstanceState != null)
		{
			// The key is always written by onSaveInstanceState, so the saved index is available
			// here.
			trackIndex = savedInstanceState.getInt("Track");
			// The track is shown only if a playlist is held. Otherwise onStart loads the playlist
			// and shows the restored index.
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1)
		{
			Intent i = getIntent();
			if (i != null)
			{
				// This local shadows the field. showTrack assigns the field only when the index
				// has an item, so -1 leaves nothing shown.
				int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast16007_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}
		ActivityTracker.attach(this, null);
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Loads the playlist and shows the track if needed, re-reads the play mode, requests both
	 * service bindings and registers the three receivers. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
		if (playlist == null)
		{
			playlist = Podcast16007_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null)
		{
			// An index already chosen, restored or shown earlier takes precedence over the intent
			// extra.
			if (trackIndex != -1)
			{
				showTrack(trackIndex);
			}
			else
			{
				Intent i = getIntent();
				if (i != null)
				{
					int trackIndex = i.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Re-read on every start, so returning from the preferences screen applies a changed
		// default.
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			// The START action and player type travel with the bind intent. BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent bind = new Intent("com.prinenix.ceylontvapp.audio.action.START", null,
				getApplicationContext(), AudioService.class);
			bind.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
			this.bindService(bind, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			Intent bind = new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			this.bindService(bind, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Prepare to get updates from the audio service
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.prinenix.ceylontvapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, filter);
		}
		if (audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DELETED");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.LOADED");
			filter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
				registerReceiver(audioCacheReceiver, filter);
		}
		// The bindings complete asynchronously, so the service is usually not bound yet.
		// onServiceConnected calls this again once it is.
		updatePlaybackUi();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		ActivityTracker.onResume(this);
	}

	/**
	 * Stores the new intent so later getIntent calls in onStart see its track index. It also takes
	 * the latest loaded playlist and shows the requested track when an index is given.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			// A null result from the manager keeps the current playlist.
			Playlist list = Podcast16007_PlaylistManager.getLoadedPlaylist();
			if (list != null)
				playlist = list;
			int newIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newIndex != -1)
			{
				showTrack(newIndex);
			}
		}
	}

	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
	}

	/**
	 * Persists the cache, releases both services and all receivers, and drops cached view
	 * references so they are looked up again after the next start.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (audioCacheService != null)
		{
			// Uses the bound cache service when there is one. Otherwise a SAVE_CACHE intent
			// carrying the file name lets the service save on its own.
			audioCacheService.saveCache("Podcast16007_cache.dat");
		}
		else
		{
			// Save without waiting for the service to start up first
			Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.SAVE_CACHE", null,
				getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.prinenix.ceylontvapp.extra.FILENAME", "Podcast16007_cache.dat");
			startService(intent); // Let it run separately
		}
		// Unbinding clears both flags, so the next onStart binds afresh.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		// Clearing seekBar also ends the progressTicker loop, whose first check needs a seek bar.
		statusText = null;
		seekBar = null;
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		// Releases the background drawable held by the image view.
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Finishes directly after telling the tracker, so nothing else runs on back.
	 */
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		this.finish();
	}

	// ---------------------- State management --------------------------

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Read back as "Track" in onCreate.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// ---------------------- Menu management --------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflates the episode menu and keeps references to the go-to-track, download, cancel and
		// delete items. updateGotoTrackItem and updateCacheMenuItems later toggle them without a
		// full rebuild.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// With shareEnabled off, the share item is removed from the menu.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider share = (ShareActionProvider)shareItem.getActionProvider();
				if (share != null)
				{
					// The share provider keeps its target history in this file.
					share.setShareHistoryFileName("share_history.xml");
					String chooserTitle = "";
					String title = getTitle().toString();
					if (playlist != null)
					{
						// Builds the text to share from the shown item. For a title Ep 5, artist
						// A, album B and a parseable date, the result is Ep 5 (A, B, formatted
						// date) followed by a space and the URI. An unparseable date is left out.
						// If the playlist has no item at trackIndex, the shared text gets an empty
						// string.
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							title = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							boolean hasArtist = artist != null && artist.length() > 0;
							boolean hasAlbum = album != null && album.length() > 0;
							boolean hasDate = date != null && date.length() > 0;
							// The parentheses are added only when at least one of artist, album or
							// date is non-empty.
							if (hasArtist || hasAlbum || hasDate)
							{
								title += " (";
								if (hasArtist)
								{
									title += artist;
									if (hasAlbum)
										title += ", " + album;
									if (hasDate)
									{
										java.util.Date releaseDate = DateParser.parseDate(date);
										if (releaseDate != null)
										{
											title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasAlbum)
								{
									title += album;
									if (hasDate)
									{
										java.util.Date releaseDate = DateParser.parseDate(date);
										if (releaseDate != null)
										{
											title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else if (hasDate)
								{
									java.util.Date releaseDate = DateParser.parseDate(date);
									if (releaseDate != null)
										title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
								title += ")";
							}
							// The item URI always follows the title, separated by one space.
							title += " ";
							title += item.getUri();
							chooserTitle = title;
						}
					}
					else
						chooserTitle = title;
					// A plain-text ACTION_SEND intent whose text is the listening_to string with
					// the composed title filled in.
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
				    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, chooserTitle));
				    share.setShareIntent(intent);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// ActionBarHelper may add its own items after this screen's items.
		ActionBarHelper.inflateMenu(inflater, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-track item is shown only when the service holds this playlist, has a current
		// index and that index differs from the shown track. For example, with the service at
		// index 3 and track 1 shown it is visible; with track 3 shown it is hidden.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean thisPlaylistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int nowPlayingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(thisPlaylistIsActive && nowPlayingIndex != -1 && nowPlayingIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
		// With downloadEnabled set, the download, cancel and delete items follow the cache state of the track.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Download-related items apply only to an item that is downloadable and not yet
			// cached. Download also needs canDownload, and cancel needs the file to be queued or
			// downloading.
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(fileUri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canDownload(fileUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isQueued(fileUri));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri()));
		}
		else
		{
			// Without a bound cache service or a playlist, all three cache items are hidden.
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Be sure to call the super class.
        boolean ret = true;
        switch (menuItem.getItemId())
        {
			// Stop is sent when the service holds this playlist, whatever track it is on.
			case R.id.stop:
				if (isPlayingCurrent())
				{
					Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// Delete, download and cancel act on the shown track's URI. Delete and download fall
			// back to a started-service intent carrying FROM_URI when the cache service is not
			// bound. Cancel does nothing in that case.
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFromCache(getCurrentFileUri());
				}
				else
				{
					// Delete without waiting for the service to start up first
					Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", getCurrentFileUri());
					startService(intent); // Let it run separately
				}
				break;
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(getCurrentFileUri(), false, false);
				}
				else
				{
					// Download without waiting for the service to start up first
					Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", getCurrentFileUri());
					// AUTOPLAY false means the file is only downloaded, not played when it
					// arrives.
					intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
					startService(intent); // Let it run separately
				}
				break;
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case R.id.rewind:
				// Rewind seeks the service to 0 and clears the stored progress of the playlist's
				// current item. The seek bar is reset only when the shown track is the one
				// playing.
				if (isPlayingCurrent())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
							audioCacheService.setProgress(item.getUri(), 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			// Jumps the screen to the playlist's current track, and shows a toast when there is
			// none or no playlist.
			case R.id.goto_current_track:
				{
					int nowPlaying = -1;
					if (playlist != null)
					{
						nowPlaying = playlist.getCurrentIndex();
						if (nowPlaying != -1)
							showTrack(nowPlaying);
						else
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;
            // Ids not handled here go to ActionBarHelper first, then to the superclass.
            default:
                if (!ActionBarHelper.handleOptionsItem(this, menuItem))
                    ret = super.onOptionsItemSelected(menuItem);
        }
        return ret;
    }

	/**
	 * Adds an item only when its id is not yet in the menu, so repeated calls on one menu never
	 * add duplicates.
	 */
	private static void addContextItem(ContextMenu menu, int itemId, int textId)
	{
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, textId);
	}

	/**
	 * Builds the long-press menu from the cache and playback state. Without a bound cache service
	 * or a playlist, only the header is set.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCacheService != null && playlist != null)
			{
				AudioItem item = playlist.getItem(trackIndex);
				// A downloadable item that is not cached gets the download entries, Cancel,
				// Stream, Pause and Stop, but no Play entry.
				if (item != null && item.isDownloadable() && !audioCacheService.isCached(getCurrentFileUri()))
				{
					// Not currently cached, offer download and cache options
					if (downloadEnabled && canDownload(getCurrentFileUri()))
					{
						// Download and play passes autoplay true to the cache service.
						addContextItem(menu, CONTEXT_MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
					if (isQueued(getCurrentFileUri()))
					{
						addContextItem(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
					}
					// Stream is hidden when the file's cache state is already streaming,
					// downloading, downloaded, playing or paused.
					boolean canStream = true;
					String fileUri = getCurrentFileUri();
					if (audioCacheService != null)
					{
						CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
						if (state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.DOWNLOADING
							|| state == CacheItem.CacheState.DOWNLOADED
							|| state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.PAUSED)
							canStream = false;
					}
					if (canStream)
						addContextItem(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addContextItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addContextItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
				else if (audioService != null)
				{
					// Can't download, just offer to play
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addContextItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
					// Pause needs the shown track to be the service's current track and playing.
					// Stop also accepts paused.
					if (isCurrentTrackActive() && audioService.isPlaying())
						addContextItem(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
						addContextItem(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					// No audio service is bound here, so isCurrentTrackActive is false and Play is
					// always added.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addContextItem(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				}
				// Rewind appears only once the seek bar has moved past 0.
				if (seekBar != null)
				{
					if (seekBar.getProgress() > 0)
						addContextItem(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
				}
				// Delete is offered whenever the shown track's file is cached.
				if (audioCacheService.isCached(getCurrentFileUri()))
				{
					addContextItem(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean handled = true;
		// Handles the entries added by onCreateContextMenu and passes any other id to the
		// superclass.
		switch (item.getItemId())
		{
			case CONTEXT_MENU_DELETE:
				if (audioCacheService != null)
				{
					audioCacheService.deleteFromCache(getCurrentFileUri());
				}
				else
				{
					// Delete without waiting for the service to start up first
					Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", getCurrentFileUri());
					startService(intent); // Let it run separately
				}
				break;
			case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
				// With autoplay true, the cache receiver starts playback when a DOWNLOADED or
				// ALREADY_IN_CACHE broadcast for this URI carries AUTOPLAY true.
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(getCurrentFileUri(), false, true);
				}
				else
				{
					// Download and play without waiting for the service to start up first
					Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", true);
					startService(intent); // Let it run separately
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.downloadAudio(getCurrentFileUri(), false, false);
				}
				else
				{
					// Download without waiting for the service to start up first
					Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
					startService(intent); // Let it run separately
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				break;
			case CONTEXT_MENU_STREAM:
				// Stream ignores the preferred play mode.
				playEpisode(PlayMode.STREAM);
				break;
			// Play uses the preferred play mode, exactly like the play button.
			case CONTEXT_MENU_PLAY:
				playEpisode(playMode);
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause is sent only when the shown track is the service's current track.
				if (isCurrentTrackActive())
				{
					pausePlayback();
				}
				break;
			case CONTEXT_MENU_STOP:
				if (isPlayingCurrent())
				{
					Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			// Rewind uses the same steps as the rewind options item.
			case CONTEXT_MENU_REWIND:
				if (isPlayingCurrent())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							audioCacheService.setProgress(audioItem.getUri(), 0);
					}
					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				break;
			default:
				// Be sure to call through to the superclass just in case
				handled = super.onContextItemSelected(item);
				break;
		}
		return handled;
	}

	// ----------------------- UI Management ---------------------------

	private SeekBar getSeekBar()
	{
		// The seek bar is looked up lazily, and onStop sets it to null.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private boolean isPlayingCurrent()
	{
		// True when the service holds this playlist, on any track. isCurrentTrackActive also needs
		// the service's track index to equal trackIndex. For example, with the service on track 2
		// and track 5 shown, this is true and isCurrentTrackActive is false.
		return audioService != null
			&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isCurrentTrackActive()
	{
		return audioService != null
			&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.getTrackIndex() == trackIndex;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			// Dialog id 0 comes from DialogFactory, and other ids go to the superclass.
			case 0:
				dialog = DialogFactory.create(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Returns false when the cache service is unbound or the file is queued, downloading,
	 * downloaded or playing. Any other state returns true.
	 */
	private boolean canDownload(String fileUri)
	{
		boolean canDownload = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
			if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
				&& state != CacheItem.CacheState.DOWNLOADED
				&& state != CacheItem.CacheState.PLAYING)
				canDownload = true;
		}
		return canDownload;
	}

	/**
	 * Returns true only for QUEUED or DOWNLOADING, and false when the cache service is unbound.
	 */
	private boolean isQueued(String fileUri)
	{
		boolean isQueued = false;
		if (audioCacheService != null)
		{
			CacheItem.CacheState state = audioCacheService.getStatus(fileUri);
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
				isQueued = true;
		}
		return isQueued;
	}

	/**
	 * Pauses only when the service is on the shown track. The cache entry is marked PAUSED before
	 * the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		boolean playingNow = audioService != null
			&& playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
			&& audioService.getTrackIndex() == trackIndex;

		if (playingNow)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * The seek bar position becomes the start position of playback, and 0 when no seek bar is
	 * found.
	 */
	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	/**
	 * Starts the shown track according to how its item is stored. Stream-only and remote items,
	 * and cached downloadable items, are played with a PLAY intent. Uncached downloadable items
	 * are streamed in STREAM mode and otherwise downloaded with autoplay. Local items start
	 * nothing here.
	 */
	private void playEpisode(PlayMode playMode)
	{
		// An invalid index or a missing playlist does nothing.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				// The service gets this playlist, player type 2 and playback enabled before the
				// PLAY intent arrives.
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setPlaybackEnabled(true);
			}
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				if (audioItem.isStreamOnly() || audioItem.isRemoteOnly())
				{
					Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
					// The start position goes both into the intent and into the cache progress, so
					// the same spot is remembered for this URI.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.prinenix.ceylontvapp.extra.SEEK_TO", seekPosition);
					if (audioCacheService != null)
						audioCacheService.setProgress(audioItem.getUri(), seekPosition);
					// The status is updated before the service starts, so the text changes
					// immediately.
					setStatusFromCache(CacheItem.CacheState.PLAYING);
					startAndBindPlayback(intent);
				}
				else if (audioItem.isLocal())
				{
					// Local files don't need to be cached
				}
				else if (audioItem.isDownloadable())
				{
					// See if it is cached, should be streamed or should be downloaded
					if (audioCacheService != null)
					{
						// A cached copy plays with no download.
						if (audioCacheService.isCached(audioItem.getUri()))
						{
							// Cached file present, don't need to download
							Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.prinenix.ceylontvapp.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.getUri(), seekPosition);
							// If the service is already streaming this same file, the status stays
							// STREAMING even though a cached copy exists.
							boolean streamingNow = audioService != null
								&& audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri())
								&& audioService.isStreaming();
							if (streamingNow)
								setStatusFromCache(CacheItem.CacheState.STREAMING);
							else
								setStatusFromCache(CacheItem.CacheState.PLAYING);
							startAndBindPlayback(intent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							// Didn't download it, but still ready to play
							Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.prinenix.ceylontvapp.extra.SEEK_TO", seekPosition);
							audioCacheService.setProgress(audioItem.getUri(), seekPosition);
							// If the service is already playing this file from local storage, the
							// status reads PLAYING rather than STREAMING.
							boolean localPlaying = audioService != null
								&& audioService.getCurrentItem() != null && isCurrentFile(audioService.getCurrentItem().getUri())
								&& audioService.isLocalPlayback();
							if (localPlaying)
								setStatusFromCache(CacheItem.CacheState.PLAYING);
							else
								setStatusFromCache(CacheItem.CacheState.STREAMING);
							startAndBindPlayback(intent);
						}
						else
						{
							// If canDownload fails, for instance because the file is already
							// queued or downloading, nothing starts.
							if (canDownload(audioItem.getUri()))
							{
								String uri = audioItem.getUri();
								if (uri != null && uri.length() > 0)
								{
									if (StorageHelper.isStorageAvailable())
									{
										// The current seek position is stored first, so autoplay
										// after the download can resume there.
										audioCacheService.setProgress(audioItem.getUri(), getSeekPosition());
										// A false result means the download did not start, and a
										// toast reports it.
										if (!audioCacheService.downloadAudio(uri, false, true))
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
									else
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private String getCurrentFileUri()
	{
		// Empty when there is no playlist or track. isCurrentFile rejects empty values, so such a value
		// never matches a broadcast.
		return playlist != null && playlist.getItem(trackIndex) != null ? playlist.getItem(trackIndex).getUri() : "";
	}

	private boolean isCurrentFile(String fileUri)
	{
		// Null and empty URIs never match, even when getCurrentFileUri itself returns empty.
		return fileUri != null && fileUri.length() > 0
			&& fileUri.equals(getCurrentFileUri());
	}

	/**
	 * Shows a cache state's display text in the status line, looking the view up if needed.
	 */
	private void setStatusFromCache(CacheItem.CacheState state)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			// Stopped and ready tracks show no status
			if (state != CacheItem.CacheState.STOPPED && state != CacheItem.CacheState.READY)
				statusText.setText(state.getDisplayText(this));
			else
				statusText.setText("");
		}
	}

	/**
	 * Shows free text such as buffering, byte progress or error messages in place of a state's
	 * display text.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	// ---------------------- Content management -------------------------

	/**
	 * Show the given track (no transition animation).
	 *    This just sets up the UI for the selected track, and will usually 
	 *    currently be playing, paused, or stopped.
	 * @param trackIndex
	 */
	private void showTrack(int trackIndex)
	{
		// An index without an item, including -1, leaves the screen and trackIndex unchanged.
		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				this.trackIndex = trackIndex;
				String title = audioItem.getTitle();
				String description = audioItem.getDescription();
				String date = "";
				// A parseable date is shown as a relative span from now, measured to the minute.
				// An unparseable non-empty date string is shown as it stands, and an empty one
				// hides the date line.
				if (audioItem.getDate() != null && audioItem.getDate().length() > 0)
				{
					java.util.Date episodeDate = DateParser.parseDate(audioItem.getDate());
					java.util.Date now = new java.util.Date();
					if (episodeDate != null)
					{
						date = DateUtils.getRelativeTimeSpanString(
							episodeDate.getTime(),
							now.getTime(),
							DateUtils.MINUTE_IN_MILLIS,
							DateUtils.FORMAT_ABBREV_RELATIVE
								| DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
						date = audioItem.getDate();
				}
				
				TextView titleText = (TextView)this.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}

				TextView trackText = (TextView)this.findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null)
				{
					// The count is one-based. For example, trackIndex 0 in a 10-item list passes 1
					// and 10 to the x_of_y string.
					String trackCount = getString(R.string.x_of_y,
						Integer.valueOf(this.trackIndex + 1), Integer.valueOf(playlist.getSize()));
					if (trackText != null)
					{
						trackText.setText(trackCount);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
					{
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)this.findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateText != null)
						dateText.setVisibility(View.GONE);
				}
				TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					if (description != null)
						descriptionText.setText(description);
					else
						descriptionText.setText(getString(R.string.no_description));
				}
				TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistText = (TextView)this.findViewById(R.id.artist_text);
				String artist = audioItem.getArtist();
				// The artist heading, divider and text are shown or hidden together.
				if (artist != null && artist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Status and stored position come from the cache first. If a service is bound, the
				// state block below overrides them.
				updateStatusForFile(audioItem.getUri());
				updateProgressForFile(audioItem.getUri());

				// The duration is in seconds and the seek bar works in milliseconds, so 90 seconds
				// gives a maximum of 90000. Without a positive duration, the maximum and total
				// time are left as they were.
				if (audioItem.getDuration() > 0)
				{
					setTotalTime(TimeFormatter.formatDuration(audioItem.getDuration()));
					if (getSeekBar() != null)
						seekBar.setMax(audioItem.getDuration() * 1000); // seconds to milliseconds
				}
				// Both menu helpers change visibility only when it differs from the current value.
				updateGotoTrackItem();
				updateCacheMenuItems();
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
					// Maps the service state to the UI. Playing refreshes the live bar, blinks and
					// shows the cache state or PLAYING. Paused stops blinking. Stopped resets the
					// bar, blinks and shows the cache state or STOPPED. Preparing blinks and shows
					// buffering for an uncached download. The STATE_CHANGED receiver repeats this
					// mapping, so the two must be changed together.
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Playing)
					{
						updatePlaybackUi();
						startBlinking();
						setStatusFromCache(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						setStatusFromCache(CacheItem.CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						setStatusFromCache(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							if (currentItem != null)
							{
								// Buffering is shown only when the item is downloadable and no
								// cached copy is known, including when the cache service is
								// unbound.
								if (currentItem.isDownloadable() && (audioCacheService == null
									|| !audioCacheService.isCached(currentItem.getUri())))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Applies the same go-to-track rule as onPrepareOptionsMenu while the menu already exists, and
	 * rebuilds the menu only when visibility changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean was = gotoTrackItem.isVisible();
			boolean wantVisible = audioService != null && trackIndex != -1 && isPlayingCurrent()
				&& (playlist != null && playlist.getCurrentIndex() != trackIndex);
			if (was != wantVisible)
			{
				gotoTrackItem.setVisible(wantVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Keeps the download, cancel and delete items in step with cache events between menu
	 * preparations. Here cancel needs the DOWNLOADING state, while onPrepareOptionsMenu also
	 * accepts QUEUED.
	 */
	private void updateCacheMenuItems()
	{
		boolean updated = false;
		if (audioCacheService != null && playlist != null)
		{
			String fileUri = getCurrentFileUri();
			AudioItem item = playlist.getItem(trackIndex);
			// Same downloadable rule as in onPrepareOptionsMenu: a downloadable item whose file is
			// not yet cached.
			boolean downloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(fileUri);
			if (downloadItem != null)
			{
				boolean was = downloadItem.isVisible();
				boolean wantVisible = downloadable && canDownload(fileUri);
				if (was != wantVisible)
				{
					downloadItem.setVisible(wantVisible);
					updated = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean was = cancelDownloadItem.isVisible();
				boolean wantVisible = downloadable && audioCacheService != null
					&& audioCacheService.getStatus(fileUri) == CacheItem.CacheState.DOWNLOADING;
				if (was != wantVisible)
				{
					cancelDownloadItem.setVisible(wantVisible);
					updated = true;
				}
			}
			if (deleteItem != null)
			{
				boolean was = deleteItem.isVisible();
				boolean wantVisible = item != null && item.isDownloadable() && audioCacheService.isCached(getCurrentFileUri());
				if (was != wantVisible)
				{
					deleteItem.setVisible(wantVisible);
					updated = true;
				}
			}
		}
		else
		{
			// Without a cache service or a playlist, any visible cache item is hidden.
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				updated = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				updated = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				updated = true;
			}
		}
		// The menu is rebuilt at most once, and only if some item changed.
		if (updated)
			invalidateOptionsMenu();
	}

	/**
	 * NONE, or an unbound cache service, counts as no information and yields the default. For
	 * example, an unbound service with the default PLAYING returns PLAYING.
	 */
	private CacheItem.CacheState getCacheStateOr(String fileUri, CacheItem.CacheState def)
	{
		CacheItem.CacheState state = audioCacheService != null
			? audioCacheService.getStatus(fileUri) : CacheItem.CacheState.NONE;
		return state != CacheItem.CacheState.NONE ? state : def;
	}

	/**
	 * Does nothing while the cache service is unbound.
	 */
	private void updateStatusForFile(String fileUri)
	{
		if (audioCacheService != null)
		{
			setStatusFromCache(audioCacheService.getStatus(fileUri));
		}
	}

	private void updateProgressForFile(String fileUri)
	{
		if (audioCacheService != null)
		{
			int progress = audioCacheService.getProgress(fileUri);
			// Only a positive stored position is applied. Zero leaves the bar and time label as
			// they were.
			if (progress > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatTime(progress));
				}
			}
		}
	}

	/**
	 * Moves the bar and time label back to the start.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Syncs the seek bar with the service. If the service is on the shown track, maximum, position
	 * and total come from the service and a tick is posted. Otherwise the stored cache position is
	 * shown. The touch listener is attached only while a service is bound.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again on each call, since onStop sets it to null.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null)
			{
				boolean samePlaylist = playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist());

				boolean playingThisTrack = samePlaylist && audioService.getTrackIndex() == trackIndex;
				// hasCurrentTrack and the same-track test must both pass before service values are
				// used.
				if (audioService.hasCurrentTrack() && playingThisTrack)
				{
					seekBar.setMax(audioService.getDuration());
					int pos = audioService.getPosition();
					if (pos > 0)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					// A duration of zero or less shows a total time of 0:00.
					int dur = audioService.getDuration();
					if (dur > 0)
						setTotalTime(TimeFormatter.formatTime(dur));
					else
						setTotalTime("0:00");
					// Starts the once-per-second refresh loop of progressTicker.
					if (audioService.isPlaying())
					{
						// Periodic ticks on the seek bar
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else
				{
					AudioItem track = null;
					if (playlist != null)
						track = playlist.getItem(trackIndex);
					// Not the playing track, so the last stored position for this URI is shown, or
					// 0 when none is stored or the cache is unbound.
					if (audioCacheService != null && track != null)
					{
						int progress = audioCacheService.getProgress(track.getUri());
						if (progress > 0)
						{
							seekBar.setProgress(progress);
							setCurrentTime(TimeFormatter.formatTime(progress));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					else
						seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags act; programmatic setProgress calls also arrive here
						// with fromUser false.
						if (fromUser)
						{
							if (audioService != null)
							{
								boolean samePlaylist = playlist != null
										&& playlist.isSamePlaylist(audioService.getPlaylist());
								boolean playingThisTrack = samePlaylist            
										&& audioService.getTrackIndex() == trackIndex;
								// The service is moved only when it is playing the shown track.
								// The new position is still shown and stored, so a later play
								// starts from it through getSeekPosition.
								if (playingThisTrack)
									audioService.seekTo(progress);
								setCurrentTime(TimeFormatter.formatTime(progress));
								// Save the progress in the cache for this track
								if (audioCacheService != null)
									audioCacheService.setProgress(getCurrentFileUri(), progress);
							}
						}
					}
				});
				// The pause button shows only when the service is playing the shown track.
				updatePlayPauseButtons(audioService.isPlaying() && playingThisTrack);
			}
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons, and points the container's click at the
	 * matching action.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * The total-time label is looked up lazily. Nothing happens if the layout has no such view.
	 */
	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}

	/**
	 * The current-time label is looked up lazily. blinkTimer and startBlinking act only after this
	 * or another path has found it.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	/**
	 * Starting the service lets playback continue after the activity unbinds. If the service is
	 * not bound, the same intent is used to bind, and onServiceConnected refreshes the UI. If it
	 * is bound, the UI is refreshed now.
	 */
	private void startAndBindPlayback(Intent intent)
	{
		startService(intent);
		if (!audioBound)
		{
			// Bind so the UI can follow the playback
			audioBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// Already bound, just refresh the playback UI
			updatePlaybackUi();
		}
	}

	/**
	 * Each tick applies the current phase to the time label and then flips it, so the label
	 * alternates between shown and hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Stops the timer. The label keeps whatever visibility the last tick left.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	/**
	 * Blinking needs the time label to have been found. The label is shown right away, so each
	 * blink cycle starts visible.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	// ----------------- Broadcast Receivers ------------------

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to playback broadcasts: state changes, position updates, track changes and
		 * errors. It is registered only between onStart and onStop.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.prinenix.ceylontvapp.extra.STATE");
				int playerType = intent.getIntExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 0);
				AudioItem current = intent.getParcelableExtra("com.prinenix.ceylontvapp.extra.CURRENT_ITEM");
				// The state is applied only when the player type is 2 and the broadcast's item is
				// this playlist's current item at the shown index. Any other state change resets
				// the bar, shows Play and blinks the time label.
				if (playerType == 2
					&& playlist != null
					&& current != null
					&& playlist.getCurrentIndex() == trackIndex
					&& current.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra has to be the exact name of a PlaybackState constant, since
					// valueOf throws for any other value.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updatePlaybackUi();
						startBlinking();
						setStatusFromCache(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlinking();
						setStatusFromCache(CacheItem.CacheState.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startBlinking();
						setStatusFromCache(getCacheStateOr(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlinking();
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								if (currentItem.isDownloadable() && (audioCacheService == null
									|| !audioCacheService.isCached(currentItem.getUri())))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// A newly playing state may make the go-to-track item visible or hidden.
					if (playbackState == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			}
			else if ("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileUri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILE");
				// Positions for other files are ignored. For the shown file, the position moves
				// the bar and is stored in the cache.
				if (isCurrentFile(fileUri))
				{
					int pos = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatTime(pos));
					}
					// Save the progress in the cache for this track
					if (audioCacheService != null)
						audioCacheService.setProgress(fileUri, pos);
				}
			}
			else if ("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service when it moves to another track in this list. An index with
				// no item, such as the -1 default, is ignored by showTrack.
				int track = intent.getIntExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", -1);
				// Follows the service when it moves to another track in this list.
				if (track != trackIndex && isPlayingCurrent())
					showTrack(track);
			}
			else if ("com.prinenix.ceylontvapp.broadcast.ERROR".equals(action))
			{
				// Playback errors show the ERROR state only while the service is bound.
				if (audioService != null)
				{
					setStatusFromCache(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to cache broadcasts. The LOADED broadcast must name this screen's cache file, and the
	 * other actions must carry the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
				if (filename != null && filename.equals("Podcast16007_cache.dat"))
				{
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.prinenix.ceylontvapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Completion and already-cached both hide the download bar and refresh the menus.
				// AUTOPLAY then decides between starting playback and just showing DOWNLOADED.
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateCacheMenuItems();
					boolean autoplay = intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
					if (autoplay)
					{
						// Downloaded, now start playing it
						Intent playIntent = new Intent("com.prinenix.ceylontvapp.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
						setStatusFromCache(CacheItem.CacheState.PLAYING);
						if (uri != null && audioCacheService != null && playlist != null)
						{
							// Keeps the service's current position with the new status. -1 marks
							// an unbound service or one on another track, and then only the status
							// is changed.
							int progress = isCurrentTrackActive()
								? audioService.getPosition() : -1;
							if (progress != -1)
								audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheState.PLAYING);
							else
								audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
						}
						// The PLAY intent carries the track index and player type but no SEEK_TO.
						// Any resume point rests in the cache progress written above or in
						// playEpisode.
						playIntent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
						startAndBindPlayback(playIntent);
					}
					else
					{
						// UI doesn't need to change, just show it as cached
						setStatusFromCache(CacheItem.CacheState.DOWNLOADED);
						// When not autoplaying, the service's position is stored with DOWNLOADED
						// whenever the service is bound, whatever track it is on.
						if (uri != null && audioCacheService != null && playlist != null)
						{
							int progress = audioService != null
								? audioService.getPosition() : -1;
							if (progress != -1)
								audioCacheService.setProgressAndStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);
							else
								audioCacheService.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					// The deleted message stays for 4500 ms, 4.5 seconds. Then the status returns
					// to the service state, or to the cache state when idle or unbound, and the
					// menus are refreshed.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										setStatusFromCache(CacheItem.CacheState.PLAYING);
									else if (audioService.isPaused())
										setStatusFromCache(CacheItem.CacheState.PAUSED);
									else
									{
										if (audioCacheService != null)
											setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
									}
								}
								else
								{
									if (audioCacheService != null)
										setStatusFromCache(audioCacheService.getStatus(getCurrentFileUri()));
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast16007_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					setStatusFromCache(CacheItem.CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors and status changes name the file in the FILE extra, while the other
				// cache actions use FROM_URI.
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILE");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
					// A non-empty error message replaces the state text, and otherwise the ERROR
					// state is shown.
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILE");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					String state = intent.getStringExtra("com.prinenix.ceylontvapp.extra.STATUS");
					if (state != null)
					{
						// The STATUS extra has to be the exact name of a CacheState constant for
						// valueOf.
						CacheItem.CacheState status = CacheItem.CacheState.valueOf(state);
						setStatusFromCache(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reacts to file-downloader broadcasts for the shown track's URI, showing byte progress,
	 * cancellation or errors. Cancellation and errors hide the download bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					long byteCount = intent.getLongExtra("com.prinenix.ceylontvapp.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.prinenix.ceylontvapp.extra.TOTAL_BYTES", 0);
					String message = null;
					// With a known total, the message gives bytes done out of the total and the
					// bar uses scaled values. With a total of 0, only the byte count is shown and
					// the bar is left alone.
					if (totalBytes > 0)
					{
						message = TimeFormatter.formatProgressBytes(context, byteCount, totalBytes,
							context.getString(R.string.downloading_x_of_y_bytesize));
						int progress = TimeFormatter.scaleBytes(byteCount);
						int total = TimeFormatter.scaleBytes(totalBytes);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(total);
							downloadProgress.setProgress(progress);
							// The bar hides once scaled progress reaches the total. For example, 5
							// of 10 keeps it visible and 10 of 10 hides it.
							downloadProgress.setVisibility(progress < total
								? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						message = TimeFormatter.formatBytesProgress(context, byteCount,
							context.getString(R.string.downloading_x_bytesize));
					}
					setStatusMessage(message);
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					setStatusFromCache(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateCacheMenuItems();
				}
			}
			else if ("com.prinenix.ceylontvapp.FileDownloader.broadcast.ERROR".equals(action))
			{
				String uri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
				if (uri != null && uri.length() > 0
					&& uri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
					{
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					}
					else
					{
						setStatusFromCache(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null)
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					if (downloadProgress != null)
						downloadProgress.setVisibility(View.GONE);
					updateCacheMenuItems();
				}
			}
		}
	}
}
