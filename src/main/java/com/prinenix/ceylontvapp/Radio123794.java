/*
 * Runs a list screen for one radio playlist, with play, pause, stop, previous and next controls
 * and a track info dialog. onStart binds the audio and cache services and registers three
 * broadcast receivers, and onStop undoes all of it, so service calls and UI updates only happen
 * between those two callbacks. The playlist is either built at once from resource arrays or, when
 * it is expandable, loaded or expanded by the playlist manager service and delivered back through
 * PlaylistManagerReceiver, which swaps it in and syncs it with the audio service. Track info is
 * fetched while progress dialog 3 shows and then displayed in dialog 2, and that dialog's fields
 * survive recreation through the saved-instance Bundle.
 */
package com.prinenix.ceylontvapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.prinenix.ceylontvapp.AudioService.PlaybackState;
import com.prinenix.ceylontvapp.Playlist.AdvanceMode;
import com.prinenix.ceylontvapp.Playlist.PlaylistBuilder;
import com.prinenix.ceylontvapp.Playlist.RefreshMode;
import com.prinenix.ceylontvapp.Playlist.RepeatMode;
import com.prinenix.ceylontvapp.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives clicks from the playback control buttons through onClick; list rows and context menu
 * items are handled by the ListActivity callbacks further down.
 */
public class Radio123794 extends SherlockListActivity implements View.OnClickListener {

	private static boolean initialAutoPlay = true;

	private ImageView backgroundImage;
	
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and
	 * unregistered and nulled in onStop, so at most one instance of each is registered per
	 * start/stop cycle.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode, so STREAM only holds
	 * until the first onStart.
	 */
	private PlayMode playMode = PlayMode.STREAM; 

	private CacheStore cacheStore;
	
	/**
	 * Created once by showToast and then reused, so a new message replaces the text of the visible
	 * toast instead of queueing another toast behind it.
	 */
	private Toast toast = null;
	/**
	 * Set in onServiceConnected and kept after onServiceDisconnected; only onDestroy nulls it, so
	 * code that checks it for null can still reach a service whose connection has dropped.
	 */
	private AudioService audioService;
	/**
	 * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds when this
	 * or serviceBinding is set.
	 */
	private boolean serviceBound = false;
	/**
	 * Set just before bindService so that onStart and playTrack do not start a second binding
	 * while the first connection is still pending.
	 */
	private boolean serviceBinding = false;
	
	/**
	 * Inflated each time dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * These strings are the contents of dialog 2. They are written by the fetch callbacks and
	 * saved in the Bundle, so a recreated activity shows the same text; a null or empty field
	 * hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched while dialog 3 shows; it is saved as "GettingTrackInfo",
	 * and a non-null value after restore marks the fetch as pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running fetch task, cancelled from the cancel listener of dialog 3 and from onDestroy, and
	 * cleared by every callback path that finishes a fetch.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL whose status-page fetch last failed with ERROR_NO_STATUS_PAGE or ERROR_BAD_URL;
	 * isNewBadUrl compares against it so that URL is answered with empty info instead of being
	 * fetched again.
	 */
	volatile String lastBadUrl;
	/**
	 * True from when a fetch result is stored until dialog 2 is dismissed with OK or cancelled;
	 * while true, onSaveInstanceState records the dialog's scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * When true, the first service connection or populateList with a bound service starts track 0
	 * and then clears it; onCreate resets it to false.
	 */
	private boolean startPlaybackOnConnect;
	/**
	 * True between onRetainNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	
	// Option flags
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = false;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips after every tick, so two
	 * ticks make one full blink.
	 */
	private boolean blinkVisible = false;
	
	// Saved state flags
	private Parcelable listState;
	/**
	 * Refresh menu item, kept only while needsRefresh is true; showProgress swaps its action view
	 * for a spinner and cannot do so while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a showProgress call made before the menu existed, so onCreateOptionsMenu can replay
	 * it once refreshItem is set; it is also saved in the Bundle.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	/**
	 * Whether the playlist comes from the playlist manager; it controls saving in onStop and
	 * reloading in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread, where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();
	
	private ServiceConnection audioConnection = new ServiceConnection() {
		// Reconciles the two playlists on connect. A missing or empty service playlist is replaced
		// by ours. One with the same tracks replaces ours and the adapter's. Any other is left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a ServiceBinder; getService returns the instance whose methods
			// the rest of the class calls directly.
			audioService = (AudioService)((ServiceBinder)service).getService();

			serviceBound = true;

			// Refreshes the title, time and buttons first; refreshNowPlaying does nothing unless
			// the service is already playing this playlist.
			refreshNowPlaying();

			if (audioService != null) {
				// Paused playback stops the blink timer so the time view stops toggling while
				// nothing advances.
				if (isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
					if (blinkTimer != null) blinkTimer.stop();
				}
			}

			// See if we need to start music playing
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
					// No playlist in the server yet. Send it ours.
					audioService.setPlaylist(playlist);
					// Every hand-over of a playlist to the service in this class is followed by
					// the same player type, the music stream.
					audioService.setPlayerType(AudioManager.STREAM_MUSIC);
					audioService.setAutoPlay(false);
				} else if (playlist.hasSameTracks(servicePlaylist)) {
					// Server has the same playlist with the same tracks. Use its copy.
					playlist = servicePlaylist;
					audioService.setPlayerType(AudioManager.STREAM_MUSIC);
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null) adapter.setPlaylist(servicePlaylist);
				}
				// Runs after the playlist reconciliation so the service already holds a playlist
				// when track 0 is requested; the flag is cleared so a later reconnect does not
				// restart playback.
				if (startPlaybackOnConnect) {
					playTrack(0);
					startPlaybackOnConnect = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service){
			// The cache binder is also a ServiceBinder; cacheService is then used by the context
			// menu and CacheSyncTask.
			cacheService = (AudioCacheService)((ServiceBinder)service).getService();
			cacheBound = true;

			// Ask for the cache file.
			cacheService.requestFile("Radio123794_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache store depends on the cache service connection, so it is dropped when that
			// connection goes.
			cacheStore = null;
		}
	};

	// Views that can change based on our connection to the service. 
	private ImageButton playButton;
	/**
	 * titleView and progressBar are nulled in onStop and looked up again lazily, so they never
	 * outlive a stop of the activity.
	 */
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView timeView;
	private TextView titleView;
	private SeekBar progressBar;
	
	
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Each tick of the timer runs this runnable, which shows or hides the time view according to
	 * blinkVisible and then flips that flag.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeView != null) {
				if (blinkVisible) {
					timeView.setVisibility(View.VISIBLE);
				} else {
					timeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Added to a list position to get the playlist index, in row clicks and both context menu
	 * callbacks; at its default of 0 the two are equal.
	 */
	private int listOffset;
	/**
	 * Shows the service position in the seek bar and time view, then posts itself again 1000 ms
	 * later while the service reports isPlaying, so the chain ends on its own when playback stops
	 * or pauses. A position of -1 means there is none: the bar is set to -1 and the time reads
	 * 0:00.
	 */
	private Runnable positionUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) return;
			
			if (progressBar != null) {
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					progressBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					progressBar.setProgress(seekPosition);	
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					progressBar.postDelayed(positionUpdater, 1000);
				}				
			} else {
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeView.postDelayed(positionUpdater, 1000);
				}
			}
		}
	};
	/**
	 * Last text given to setTitleText; it is saved in the Bundle, and the Stopped and now-playing
	 * handlers compare it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Playlist the list adapter shows; it is replaced by the service's copy on connect or by the
	 * playlist manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;

	
	/**
	 * Static, so the action bar configuration is shared by every instance of this activity
	 * and survives recreation.
	 */
	static private ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();

	/**
	 * -1 marks the theme as not yet looked up; onCreate resolves it once through
	 * ActionBarHelper.getThemeId.
	 */
	int themeId = -1;

	/**
	 * Builds the views, restores dialog and progress state from the Bundle, and then either builds
	 * the playlist at once or asks the playlist manager to load it. Service binding waits for
	 * onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		// The stub is replaced by the radio control layout; with NO_ID as the inflated id, the
		// inflated root keeps the id from its own layout.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View newView = stub.inflate();
			if (newView == null) {
				stub.setVisibility(View.GONE);	
			} else {
				TextView title = (TextView)newView.findViewById(R.id.track_title);
				if (title != null) {
					// ColorParser.parse may throw IllegalArgumentException; the exception is
					// caught and the layout's own text color stays.
					try {
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException ex) {
					}
				}
			}
		}

		// Each button is looked up only while its field is null; clicks on all three go to
		// onClick.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);
		
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// actionBarConfig is static, so every instance resolves the same shared configuration
			// for the "list" screen.
			ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		// Long presses on rows now open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.radio123794_background_image);
		}
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}

		// True when the track info dialog was showing or its info was being fetched.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch was in progress (trackInfoItem was saved) or the dialog itself was showing.
			trackInfoPending = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, the top of the description, when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is put back into the title view at once instead of waiting for
			// the service.
			if (statusText != null) setTitleText(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		startPlaybackOnConnect = false;
		// When the playlist manager is already loading, no new request is sent and the result
		// arrives by broadcast; only the progress spinner is restored.
		if (!Radio123794_PlaylistManager.isLoading(this)) { 
			// The track types and files arrays decide whether the playlist needs the playlist
			// manager or can be built here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio123794_track_types, R.array.Radio123794_track_files);	
			if (playlistExpandable) {
				needsRefresh = true;
				
				long maxAgeMillis;
				// A saved playlist younger than one day (24*60*60*1000 = 86,400,000 ms) is
				// accepted; when the track info dialog was showing or being fetched, a max age of
				// 0 is passed instead.
				if (!showingTrackInfo && !trackInfoPending) {
					maxAgeMillis = 24 * 60 * 60 * 1000;	
				} else {
					maxAgeMillis = 0;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlist: built synchronously from the four resource arrays, so
				// the list can be filled at once without waiting for any broadcast.
				playlist = new PlaylistBuilder(this)
					.setFilename("Radio123794/radio_playlist_407148_352275_123794")
					.setResources(this, R.array.Radio123794_track_files, R.array.Radio123794_track_titles, R.array.Radio123794_track_descriptions, R.array.Radio123794_track_types)
					.setRefreshMode(RefreshMode.AUTOMATIC)
					.setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
					.setOwner(getClass().getName())
					.build();
				populateList(listView);
			}
		} else {
			// On a fresh start the flags are computed; after recreation the values restored from
			// the Bundle are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio123794_track_types, R.array.Radio123794_track_files);	
				needsRefresh = playlistExpandable;
			}
			if (Radio123794_PlaylistManager.isExpanding(this)) {
				// If the service is expanding, we want a progress icon
				showProgress();
			}
		}

		// Volume keys adjust the music stream, the stream every playlist hand-over in this class
		// asks the service to use.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		ActivityTracker.attach(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			// Stays at its default of -1 when the window manager returns no display.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Rotation of the default display when onCreate ran, or -1 when it was unknown.
	 */
	private int displayRotation = -1;
	
	/**
	 * Binds both services and registers the receivers; onStop reverses each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Both bindings start together under the audio binding flags; the cache binding has its
		// own cacheBound flag that only onServiceConnected sets.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.START", null, this, AudioService.class);
			// The player type travels in the bind intent as well as in the later setPlayerType
			// calls.
			intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		
		if (audioReceiver == null) {
			// The audio service announces state, now-playing text, position, track changes and
			// errors; AudioServiceReceiver handles each action.
			final IntentFilter audioServiceFilter = new IntentFilter("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.prinenix.ceylontvapp.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) registerReceiver(audioReceiver, audioServiceFilter);
		}
		
		if (ringtoneReceiver == null) {
			final IntentFilter setRingtoneFilter = new IntentFilter("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.prinenix.ceylontvapp.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) registerReceiver(ringtoneReceiver, setRingtoneFilter);
		}
		
		if (playlistReceiver == null) {
			// The playlist manager reports load, failed load, save, expansion and error results
			// here; PlaylistManagerReceiver handles them.
			final IntentFilter playlistFilter = new IntentFilter("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) registerReceiver(playlistReceiver, playlistFilter);
		}

		// Brings the screen up to date right away when a service reference is already held;
		// otherwise onServiceConnected does it.
		refreshNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are re-synced with the playlist manager when the activity
		// comes back from being stopped.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio123794_PlaylistManager.getStatus(this);
	
			if (status == PlaylistStatus.EXPANDED) {
				// The list was expanded while we were stopped. Re-expand the playlist.
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// The playlist is saved; load it if it is younger than 24 hours.
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Hands the playlist manager an empty playlist shell through its static setCurrentPlaylist,
	 * plus the resource array ids as extras, and starts the expansion. The manager saves the
	 * result after expanding, and PLAYLIST_EXPANDED brings it back to PlaylistManagerReceiver. If
	 * the shell cannot be built, a toast is shown and the list is refilled from the current
	 * playlist.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio123794_PlaylistManager.class);
		
		// Unlike the non-expandable builder in onCreate, no resource arrays are set here; the
		// manager receives them through the intent extras instead.
		Playlist expandablePlaylist = new PlaylistBuilder(this)
				.setFilename("Radio123794/radio_playlist_407148_352275_123794")
				.setRefreshMode(RefreshMode.AUTOMATIC)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		
		if (expandablePlaylist != null) {
			Radio123794_PlaylistManager.setCurrentPlaylist(expandablePlaylist);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio123794_track_files);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio123794_track_titles);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio123794_track_descriptions);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio123794_track_types);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio123794_playlist.json");
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
			// hideProgress.
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();			
			ListView listView = getListView();
			populateList(listView);
		}
	}

	
	@Override 
	protected void onResume() {
		super.onResume();

		// Applied here rather than in onRestoreInstanceState so the list has its adapter and rows
		// before it scrolls; the field is cleared so the state is applied only once.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		
		ActivityTracker.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Persists the first visible row and its offset so populateList can scroll back there
		// later.
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is not saved while the manager is already saving or expanding it.
		if (playlistExpandable && !Radio123794_PlaylistManager.isSavingOrExpanding(this)) {	
			savePlaylistFile();
		}
		
		// The sync task is cancelled before the services are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		
		// Unbinding while a bind is still pending is allowed, so either flag triggers
		// unbindService.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped so they are looked up again after a restart; playTrack drops titleView for the
		// same reason.
		titleView = null;
		progressBar = null;

		// Only clears the spinner and the pending flag; an expansion in progress shows its spinner
		// again when onCreate sees isExpanding.
		hideProgress();
	 		
		ActivityTracker.onStop(this);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// A running fetch is cancelled so its callback cannot show dialogs after the activity is
		// gone.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		this.audioService = null;
		
		// Both the image and the background drawable are released, then the view reference.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only marks that a configuration change is in progress; the retained object itself comes
		// from the superclass.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save off the list state. We'll restore it in onResume().
		ListView listView = getListView();
		// Also stored in the field, so onResume applies it if the activity resumes without being
		// recreated.
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		// Written only while a fetch is running, so after restore a null trackInfoItem means no
		// fetch was pending.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		
		// The scroll offset is read only while dialog 2 is shown; otherwise only the last stored
		// value remains in the field.
		if (showingTrackInfo) {
			// If the dialog is showing, get its scroll position
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY(); 
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// These flags restore the spinner, the refresh menu item and the playlist source after
		// recreation.
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	/**
	 * Runs after onCreate and before onResume; onResume applies the list state read here.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Called after onCreate
		super.onRestoreInstanceState(state);
		listState = state.getParcelable("listState");
	}
	
	/**
	 * Creates the adapter on the first call and only swaps its playlist afterwards, then scrolls
	 * to the row and offset that saveListPosition stored. When playback on connect is requested
	 * and a service is bound, track 0 starts only if the service is preparing, or is paused on a
	 * different playlist.
	 */
	private void populateList(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio123794));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) adapter.setPlaylist(playlist);
			}

			// Restore the last position
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Both values default to 0, the top of the list, when nothing was saved yet.
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			if (startPlaybackOnConnect) {
				if (playlist != null && audioService != null) {
					boolean servicePlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isPreparing() || (audioService.isPaused() && !servicePlaylistMatches)) {
						playTrack(0);
					}

					// Cleared only when a playlist and service are present; otherwise the request
					// stays for onServiceConnected.
					startPlaybackOnConnect = false;
				}
			}
		}
	}
	
	/**
	 * Moves the playlist cursor to trackIndex, gives the service the playlist, and starts playback
	 * with a play intent carrying TRACK_INDEX. If the service is not bound yet, the same intent
	 * binds it; otherwise the now-playing views refresh.
	 */
	private void playTrack(int trackIndex) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(trackIndex);
    	}
		// The item is read through the adapter, so trackIndex must be a valid adapter position.
		AudioItem item = (AudioItem)getListAdapter().getItem(trackIndex);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.setPlayerType(AudioManager.STREAM_MUSIC);
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the title view makes refreshNowPlaying look it up again and show the new
			// track's title.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshNowPlaying();
			}
		}	
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// trackIndex is the clicked position shifted by listOffset; a negative result is skipped.
		int trackIndex = position + listOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the repeat mode to the service and to this playlist, persists its name under
	 * REPEAT_MODE in the shared preferences file that setShuffleMode also uses, and shows the
	 * message only when it is non-empty.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences prefs = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
	
		if (toastMessage != null && toastMessage.length() > 0) {	
			showToast(toastMessage);
		}
	}

	/**
	 * Applies the shuffle mode to this playlist and to the service's playlist, which can be the
	 * same object, persists it under PLAYLIST_MODE, and shows the message only when it is
	 * non-empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		
		if (playlist != null) {
			playlist.setShuffleMode(mode);
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setShuffleMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {	
			showToast(toastMessage);
		}
	}
	
	/**
	 * Takes the mode from this playlist if there is one, otherwise from the service, otherwise
	 * SEQUENTIAL.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode playerShuffleMode = null;
		if (playerShuffleMode == null) {
			if (playlist != null) {
				playerShuffleMode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					playerShuffleMode = audioService.getShuffleMode();
				} else {
					playerShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playerShuffleMode;
	}

	
	/**
	 * Stores the first visible row and its top edge in pixels, plus the playlist's playback state
	 * and current index. For example, row 5 scrolled up by 20 px gives listIndex 5 and listTop
	 * -20, and setSelectionFromTop(5, -20) in populateList puts it back.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View row = getListView().getChildAt(0);
		// An empty list has no first child, so the offset falls back to 0.
		int listTop = row == null ? 0 : row.getTop();
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
		
	/**
	 * Inflates the options menu, wires or removes the share action provider, and keeps the refresh
	 * item only when needsRefresh; a spinner requested earlier is shown now that refreshItem
	 * exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareMenuEnabled) {
			// Get the ShareActionProvider and assign the share intent
			MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null) {        
	        	ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
	        	if (shareActionProvider != null) {
	        		shareActionProvider.setShareHistoryFileName("share_history.xml");
	        		// The share text is built when the menu is created, from whatever track is
	        		// current at that moment.
	        		shareActionProvider.setShareIntent(buildShareIntent());
	        	}
	        }
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.inflateMenu(inflater, menu);
		
		if (needsRefresh) {
			// refreshItem must be set before showProgress runs, since showProgress only sets the
			// pending flag while it is null.
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Stop sends the service its stop action, refresh re-expands the playlist, share sends a text
	 * intent, and the shuffle and repeat items set those modes. Anything this switch does not mark
	 * as handled is offered to ActionBarHelper and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
				
			case R.id.refresh:
				// Saving the scroll position first lets populateList restore it when the expanded
				// playlist arrives.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;

			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
				
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
				
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
				
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		return handled || ActionBarHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist; the receivers, refreshNowPlaying and the prev and next buttons all depend on it.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the long-press menu. Each entry's item id is the list position and its group id picks
	 * the action: 6 track info, 1 ringtone (only on a phone-capable device), 2 notification sound,
	 * 3 alarm sound, 4 share. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

		// The playlist index is used to read the item, but the menu entries carry the unshifted
		// list position; onContextItemSelected adds listOffset again.
		int position = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
	
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneEnabled && isCellular()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
	
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		} 
	}

	/**
	 * Turns the item id back into a playlist index and dispatches on the group id. The download,
	 * cancel, delete and reset groups call the cache service directly when it is bound and
	 * otherwise send it an intent. Groups 16 and 17 act only when the service is on this playlist
	 * and this index is its current track.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int pos = item.getItemId();
		boolean handled = false;
		if (pos != -1) {
			pos += listOffset;

			switch (item.getGroupId()) {
			case 1:
				// Every group answers true even when its feature flag is off, so the superclass
				// only sees items outside these groups.
				if (ringtoneEnabled) {
					setAsRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				}
				handled = true;
				break;
			case 2:
				if (notificationEnabled) {
					setAsRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				}
				handled = true;
				break;
			case 3:
				if (alarmEnabled) {
					setAsRingtone(pos, RingtoneManager.TYPE_ALARM);
				}
				handled = true;
				break;
			case 4:
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							// Builds the share text for the selected row rather than for the
							// current track; when that text is empty, the app name is used.
							String nowPlaying = formatNowPlaying(selectedItem);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				handled = true;
				break;
			case 6:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						selectedItem.getTrackType().isLiveStream();
						// onPrepareDialog(3) reads trackInfoItem to start the fetch.
						trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				handled = true;
				break;
			case 11:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.getTrackType().isLiveStream()) {
								if (cacheService != null) {
									// The third argument carries the same choice as the AUTOPLAY
									// extra in the intent path: true here, false in group 12.
									cacheService.downloadAudio(selectedItem.getUri(), false, true);
								} else {
									Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", true);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
			case 12:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						if (selectedItem.isDownloadable()) {
							if (!selectedItem.getTrackType().isLiveStream()) {
								if (cacheService != null) {
									cacheService.downloadAudio(selectedItem.getUri(), false, false);
								} else {
									Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", selectedItem.getUri());
									intent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				handled = true;
				break;
			case 13:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem selectedItem = playlist.getItem(pos);
						if (selectedItem != null) {
							cacheService.cancelDownload(selectedItem.getUri());
						}
					}
				}
				handled = true;
				break;
			// Groups 14 and 15 both start playback at the selected index.
			case 14:
				playTrack(pos);
				handled = true;
				break;
			case 15:
				playTrack(pos);
				handled = true;
				break;
			case 16:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.setPlayerType(AudioManager.STREAM_MUSIC);
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 17:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
							audioService.setPlayerType(AudioManager.STREAM_MUSIC);
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			case 18:
				// Seeks the service to 0 when the row is the track it is playing, and resets the
				// cached progress of the row's URI to 0 when the cache service is bound. The list
				// is redrawn only if one of these happened.
				if (audioService != null && playlist != null) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = sameList && playlist.isCurrentIndex(pos);
					boolean didReset = false;
					if (sameTrack) {
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
						}
						didReset = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(pos), 0);
						didReset = true;
					}
					if (didReset) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();		
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				handled = true;
				break;
			case 19:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(pos);
					if (selectedItem != null) {
						// When the cache service is not bound, the delete request goes by intent,
						// which starts the service if needed.
						if (cacheService != null) {
							cacheService.deleteFromCache(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", selectedItem.getUri());
							startService(intent);
						}
					}
				}
				handled = true;
				break;
			}
		}
		if (handled) {
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Stores the title, listener statistics and description of a stream in the dialog fields and
	 * shows dialog 2. The work is posted to the handler, so it runs on the UI thread even when a
	 * callback calls from elsewhere; the task and item are cleared at once.
	 */
	private void showTrackDetails(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable () {
				@Override
				public void run() {
					// Dialog 3 is removed rather than dismissed, so the next showDialog(3) creates
					// it again and onPrepareDialog starts a new fetch.
					removeDialog(3);
					// The comparison is by reference (!=) with what ShoutcastInfo.empty() returns.
					if (info != null && info != ShoutcastInfo.empty()) {
						final String nl = System.getProperty("line.separator");
						String songTitle = info.getSongTitle();
						if (songTitle.length() > 0) {
							// A song title is put on its own line two line separators below the
							// item title, for example "Station", a blank line, then "Song".
							trackInfoTitle = item.getTitle() + nl + nl + songTitle;
						} else {
							trackInfoTitle = item.getTitle();
						}
						// The status line reads online for any non-zero online status, followed by
						// lines for current and unique listeners, peak listeners, maximum
						// listeners and bitrate.
						trackInfoShoutcast = 
							(info.getOnlineStatus() != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)) + nl + 
							getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + nl + 
							getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + nl + 
							getString(R.string.metadata_max_listeners, info.getMaxListeners()) + nl + 
							getString(R.string.metadata_bitrate, info.getBitrate()); 
					} else {
						trackInfoTitle = item.getTitle();
						
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.getDescription();
					trackInfoScrollY = 0;
					showingTrackInfo = true;
				
					showDialog(2);
					isNewBadUrl(item.getUri());
				}
			});
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadUrl, so a null URL counts as bad and
	 * goes to the empty-info path.
	 */
	private boolean isNewBadUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	// Hands the loaded playlist to the audio service, carrying over its current track and state.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Our own playlist is already in the service when isIdentical holds, so only its playback state
		// is copied. A service playlist with different content is left as it is, and the loaded
		// list is not handed over.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					// The service's index counts only when it points at the item the service is
					// playing; otherwise that item is searched in the loaded list, first as the
					// same object and then by URI. For example, if the service plays the item with
					// URI u and the loaded list holds u at index 4, the loaded list's current
					// index becomes 4.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = loadedPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(serviceItem.getUri());
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the loaded list, leaves the loaded list's
					// current index as it was.
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// Reached both for this playlist and for one that matched the loaded list; in both
				// cases the loaded list takes over the service's playback state.
				loadedPlaylist.setPlaybackState(audioService.getState());
			}
			// With no playlist in the service, the loaded list is handed over as it is.
			audioService.setPlaylist(loadedPlaylist);
			audioService.setPlayerType(AudioManager.STREAM_MUSIC);
		}
	}
	
	/**
	 * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog, and 3 is an indeterminate
	 * progress dialog shown while track info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// A fresh view is inflated each time the dialog is created, and onPrepareDialog fills
			// it.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			// OK and cancel both clear showingTrackInfo, so a dismissed dialog is not saved and
			// not shown again after recreation.
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running fetch and removes the dialog, so
			// its result is not shown.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
		
	}

	/**
	 * Runs every time a dialog is shown, so each showDialog(3) starts a new track-info fetch for
	 * trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2: each section (heading, divider line and text) is shown when its field is
		// non-empty and hidden with GONE otherwise. The title is the only field that is always
		// shown, with a fallback text when it is empty.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView;
					
					textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
						if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
						if (artistLineView != null) artistLineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
						if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
						if (albumLineView != null) albumLineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
						if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
						if (yearLineView != null) yearLineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
						if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							// The scroll is posted so it runs after the text has been laid out;
							// trackInfoScrollY is 0 for fresh info and the saved offset after
							// recreation.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
						if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3: the fetch chosen depends on the item. Live streams fetch stream info from
			// their URL, local items read tags from an asset file descriptor, and other items read
			// tags remotely; every path ends in dialog 2 or in a toast.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// Live streams get stream info from their URL. A URL whose fetch already
					// failed goes straight to the dialog with empty info.
					if (isNewBadUrl(item.getUri())) {
						trackInfoItem = item;		
						ShoutcastInfoTask.ShoutcastInfoCallback callback = new ShoutcastInfoTask.ShoutcastInfoCallback() {
							@Override
							public void onResult(ShoutcastInfo metadata) {
								showTrackDetails(item, metadata);
							}
							@Override
							public void onError(String urlString, int error) {
								// Only a missing status page or a bad URL is recorded as
								// lastBadUrl; after any other error the same URL is fetched again
								// next time.
								switch (error) {
								case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
								case ShoutcastInfoTask.ERROR_BAD_URL:
									lastBadUrl = urlString;
									break;
								default:
									break;
								}
								// Clears the fetch state and removes the progress dialog before
								// telling the user the info could not be read.
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(3);
								Toast.makeText(Radio123794.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						};
						ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					} else {
						showTrackDetails(item, ShoutcastInfo.empty());
					}
				} else {
					// Other items read tags, either from a local asset or through a remote
					// fetch. Both paths finish in onTrackDetails.
					trackInfoItem = item;
					
					TrackDetailsCallback callback = new TrackDetailsCallback() {
						@Override
						public void onTrackDetails(TrackDetails details) {
							// Tag results always show the item's own title and description; a null
							// details object leaves artist, album and year empty.
							removeDialog(3);
							trackInfoItem = null;
							trackInfoTitle = item.getTitle();
							if (details != null) { 
								trackInfoArtist = details.getArtist();
								trackInfoAlbum = details.getAlbum();
								trackInfoYear = details.getYear();
							} else {
								trackInfoArtist = ""; 
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(2);
						}
					};
					
					if (item.isLocal()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;

						// The asset path is the playlist folder joined with the item URI, for
						// example folder "music" and URI "a.mp3" give "music/a.mp3"; with no
						// folder the URI is used as it is.
						try {
							String uri = item.getUri();
							String baseFolder = playlist.getFolder();
							String assetUri;
							if (baseFolder == null || "".equals(baseFolder)) {
								assetUri = uri;
							} else {
								assetUri = baseFolder + "/" + uri;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(assetUri);
							
							task.execute(descriptor);
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable () {
									@Override
									public void run() {
										removeDialog(3);
										trackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = ""; 
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// A remote item ends in the same onTrackDetails callback as a local one.
						RemoteInfoTask task = new RemoteInfoTask(callback);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
				
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed and
				// a toast is shown, posted through the handler.
				if (handler != null) {
					handler.post(new Runnable () {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio123794.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
						}
					});
				}
			}
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * TelephonyManager counts as cellular.
	 */
	private boolean isCellular() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for a ringtone, that the device has a phone radio. The first
	 * failed check shows its toast; if all pass, SetRingtoneService receives the item, the
	 * playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int index, int rtype) {
		String sdCardStatus = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(sdCardStatus)) {
			String ringtoneName = ringtoneTypeLabel(rtype);
			String message = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem selectedItem = null;
			if (playlist.isValidIndex(index)) {
				selectedItem = playlist.getItem(index);
			}
			if (selectedItem != null) {
				if (selectedItem.getTrackType().isLiveStream()) {
					String ringtoneName = ringtoneTypeLabel(rtype);
					String message = getString(R.string.unable_to_set_live_stream, ringtoneName);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();	
				} else if (!isCellular() && rtype == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_TYPE", rtype);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
			}
		}
	} 

		
	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; every call in this class passes one of those three types.
	 */
	private String ringtoneTypeLabel(int type) {
		String result;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			result = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			result = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			result = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	/**
	 * Prefers the service's current track: its title, unless empty or equal to the no_track
	 * string, then its URI if the item shows URLs. Without a service track it uses the playlist's
	 * current item through formatNowPlaying. Any text that is still empty becomes the listening_to
	 * string with the app name.
	 */
	private Intent buildShareIntent() {
		String nowPlaying = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			String title = audioService.getCurrentTitle();
			if (title != null && title.length() > 0 && 
				!title.equals(getString(R.string.no_track))) {
				nowPlaying = getString(R.string.listening_to, title);
			}
			AudioItem currentItem = audioService.getCurrentItem();
			if (currentItem != null && currentItem.isShowUrl()) {
				// The URI is separated from the title by one space, or stands alone when there is
				// no title.
				if (nowPlaying.length() > 0) nowPlaying += " ";
				nowPlaying += currentItem.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			nowPlaying = formatNowPlaying(playlist.getCurrentItem());
		}
		
		if (nowPlaying.length() == 0) {
			nowPlaying = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
		return intent;
	}

	/**
	 * Formats an item as its title followed by the non-empty parts of artist, album and year in
	 * parentheses, then its URI if the item shows URLs; an item without a title falls back to its
	 * URI. For example, title "Song", artist "A", no album and year "1999" give "Song (A, 1999)".
	 * The result is always passed through the listening_to string, even when it is empty.
	 */
	private String formatNowPlaying(AudioItem currentItem) {
		String nowPlaying = "";
		if (currentItem != null) {
			nowPlaying = currentItem.getTitle();
			if (nowPlaying != null && nowPlaying.length() > 0) {
				String artist = currentItem.getArtist();
				String album = currentItem.getAlbum();
				String year = currentItem.getYear();
				boolean hasArtist = artist != null && artist.length() > 0; 
				boolean hasAlbum = album != null && album.length() > 0; 
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying += " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}
				if (currentItem.isShowUrl()) {
					if (nowPlaying.length() > 0) nowPlaying += " ";
					nowPlaying += currentItem.getUri();
				}
			} else {
				String uri = currentItem.getUri();
				if (uri != null && uri.length() > 0) {
					nowPlaying = currentItem.getUri();
				} else {
					nowPlaying = "";
				}
			}
		} else {
			nowPlaying = "";
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Play hands the playlist to the service and starts its current index, or 0 without a
	 * playlist. Prev and next go to the service only while it holds this playlist; otherwise they
	 * only move this playlist's cursor and redraw the list. The shuffle box toggles the mode, and
	 * the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		final int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(AudioManager.STREAM_MUSIC);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The player type is sent both to the service object and in the intent.
				intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
				startService(intent);
			}
			
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
		} else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();
					BaseAdapter adapter = (BaseAdapter)getListAdapter();		
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}

		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter)getListAdapter();		
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
				}
			}

		} else if (id == R.id.indicator_shuffle_box) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat_box) {
			RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:				
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows the spinner in the refresh item, or records the request in progressPending when the
	 * menu is not built yet.
	 */
	private void showProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}
	
	/**
	 * Removes the spinner if the item exists and always drops any pending request.
	 */
	private void hideProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}		
		progressPending = false;
	}

	/**
	 * Updates the title, the time and the play and pause buttons only while the service holds this
	 * playlist. The title is read only when titleView has not been looked up yet, and while the
	 * service plays the position updater is started 1000 ms later.
	 */
	private void refreshNowPlaying() {
		if (audioService != null) {
			if (isPlayingPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					if (titleView == null) {
						setTitleText(audioService.getCurrentTitle());
					}
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeView != null) {
							timeView.postDelayed(positionUpdater, 1000);
						}
					}
				} else {
					setTimeText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is younger than the given
	 * age; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.action.LOAD", null, this, Radio123794_PlaylistManager.class);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio123794_playlist.json");
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	
	private void savePlaylistFile() {
		Intent intent = new Intent("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.action.SAVE", null, this, Radio123794_PlaylistManager.class);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio123794_playlist.json");
		// The playlist travels to the manager through a static field, so it is set before the save
		// intent is sent.
		Radio123794_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
		
	/**
	 * Walks the playlist in the background and brings the cache entries in line with the files and
	 * the service: it clears pins whose files are missing, starts queued downloads when
	 * auto-download is on, and moves stale PLAYING or STREAMING entries to STOPPED. The activity
	 * field must be set before execute, since doInBackground reads it throughout.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio123794 activity;

		@Override
		protected final void onCancelled() {}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean verifyFiles = CachePreferences.shouldVerifyFiles();
				boolean autoDownload = CachePreferences.shouldAutoDownload();
				if (activity.audioService != null) {
					boolean servicePlaylistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service is on another playlist, the current item is
					// AudioItem.empty(), which the isCurrent checks compare against.
					AudioItem currentItem = servicePlaylistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int i = 0;
					int count = activity.playlist.getSize();
					// The loop also checks isCancelled, so the cancel from onStop ends it between
					// items.
					for (; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.getUri();
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.isCached()) {
									// A pinned entry stays pinned only when shouldVerifyFiles is on
									// and its file exists on disk. Otherwise the pin is cleared.
									if (!(verifyFiles && (activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.getState();
								// Queued entries start downloading only with auto-download on, and
								// only for downloadable items that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.getTrackType().isLiveStream()) {
											activity.cacheService.downloadAudio(item.getUri(), false, false);
										}
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!servicePlaylistMatches || !isCurrent) {
											// Not the item the service is on, so it is no longer playing.
											activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							
							// The service's current track gets STREAMING or PLAYING while it
							// plays, PAUSED while it is paused, and no change otherwise.
							if (servicePlaylistMatches && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the pin check runs, since no playback state
					// can be compared.
					int i = 0;
					int count = activity.playlist.getSize();
					for (; i < count && !isCancelled(); ++i) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String url = item.getUri();
							if (activity.cacheService.containsItem(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.isCached()) {
									if (!(verifyFiles && (activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists()))) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
							}
						}
					}					
				}
			}
			// The flag is returned boxed and unboxed again in onPostExecute.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list redraws only when an entry changed and the task was not cancelled.
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();		
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio123794 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies audio service broadcasts to the screen, but only while the service holds this
	 * playlist; while it holds another, every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingPlaylist()) {
				if ("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED".equals(action)) {
					final String stateName = intent.getStringExtra("com.prinenix.ceylontvapp.extra.STATE");
					intent.getIntExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 0);
					
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// anything else.
					switch (PlaybackState.valueOf(stateName)) {
						case Preparing:
							if (audioService != null) {
								setTitleText(audioService.getCurrentTitle());
							}
							updatePlayButtons(true);
							// Preparing, Stopped and Playing start the blink timer and show the
							// time view; Paused stops the timer.
							if (blinkTimer != null && timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							break;
						case Stopped:
							// onStop nulls progressBar, so this case looks it up again before
							// resetting it.
							if (progressBar == null) {
								progressBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (progressBar != null) {
								progressBar.setProgress(0);
							}
							setTimeText("0:00");
							updatePlayButtons(false);
							if (blinkTimer != null && timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTitleText("");
							}
							break;
						case Playing:
							refreshNowPlaying();
							updatePlayButtons(true);
							if (blinkTimer != null && timeView != null) {
								blinkTimer.start();
								timeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							updatePlayButtons(false);
							if (blinkTimer != null) blinkTimer.stop();
							break;
						default:
							break;
					}
					// Rows are redrawn after any state change so they reflect the new playback
					// state.
					BaseAdapter adapter = (BaseAdapter)getListAdapter();		
					if (adapter != null) adapter.notifyDataSetChanged();
				} else if ("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the views for the new position
					if (progressBar != null) {
						int seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
						progressBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						int seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					}
				} else if ("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.prinenix.ceylontvapp.extra.NOW_PLAYING_TEXT");
					// Empty text is shown as the no_track string; non-empty text that arrives
					// while the service is stopped blanks the title, unless the title already
					// reads no_track.
					if (nowPlaying != null && nowPlaying.length() != 0) {
						if (audioService != null && audioService.getState() == PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = getString(R.string.no_track);
					}
					setTitleText(nowPlaying);
				} else if ("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.prinenix.ceylontvapp.broadcast.ERROR".equals(action)) {
					final String errorMessage = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
					if (errorMessage != null) setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Hides play and shows pause only when playback is on and the service is on this playlist; in
	 * every other case play shows and pause hides.
	 */
	private void updatePlayButtons(boolean playing) {
		boolean isPlayingPlaylist = playing ? isPlayingPlaylist() : false;
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlayingPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlayingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this one
	 * with repeat OFF and the current shuffle mode, is synced with the service and shown in the
	 * list. A failed load starts an expansion, and an expansion error removes the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean servicePlaylistMatches;
				// Worked out before the playlist is replaced: the service matches when it has no
				// playlist or holds the same playlist as this one did before the swap.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					servicePlaylistMatches = false;
				} else {
					servicePlaylistMatches = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				// Read before the swap, so the new playlist keeps the old playlist's shuffle mode.
				ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Radio123794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
	        		populateList(getListView());
	        		// The loaded playlist is saved again at once through the manager.
	        		savePlaylistFile();
	        		// Handed over again even when syncServicePlaylist left the service's list in
	        		// place, as long as the service matched before the swap.
	        		if (servicePlaylistMatches) {
	        			audioService.setPlaylist(playlist);
	        			audioService.setPlayerType(AudioManager.STREAM_MUSIC);
	        		}
	        		refreshNowPlaying();
	        		if (audioService != null) {
        				if (isPlayingPlaylist()) {
		        			if (audioService.getState() == PlaybackState.Paused) {
		        				if (blinkTimer != null) {
		        					blinkTimer.stop();
		        				}
	        				}
	        			}
	        		}
				}
			} else if ("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Couldn't load the playlist. Run the service to go get it.
				expandPlaylist();
			} else if ("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean servicePlaylistMatches;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
					servicePlaylistMatches = false;
				} else {
					servicePlaylistMatches = true;
				}

				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio123794_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncServicePlaylist(playlist);
	        		populateList(getListView());
	        		if (servicePlaylistMatches) {
	        			audioService.setPlaylist(playlist);
	        			audioService.setPlayerType(AudioManager.STREAM_MUSIC);
	        		}
				}
				// The spinner goes away whether or not the manager supplied a playlist.
				hideProgress();
			} else if ("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.prinenix.ceylontvapp.Radio123794.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must name a PlaylistStatus constant, since valueOf throws
					// for anything else.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
		
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.prinenix.ceylontvapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Ignores null or empty messages; otherwise reuses the one toast, so repeated taps on the
	 * shuffle or repeat box replace its text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Looks the time view up lazily, and does nothing if the layout has none.
	 */
	private void setTimeText(String text) {
		if (timeView == null) timeView = (TextView)findViewById(R.id.time_current);
		if (timeView != null) timeView.setText(text);
	}

	/**
	 * statusText is stored even when there is no title view, so the text is still saved and
	 * restored.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null) titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Scroll offset of the track info description: 0 for new info, read from the dialog in
	 * onSaveInstanceState and applied again when dialog 2 is prepared.
	 */
	int trackInfoScrollY;	
}
