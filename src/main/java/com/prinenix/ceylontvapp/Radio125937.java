/*
 * Shows a radio playlist in a list and drives a bound audio playback service through intents,
 * keeping the title, elapsed time, seek bar and play/pause buttons in step with it. onCreate
 * builds the controls and either builds the playlist from resource arrays or asks the playlist
 * manager service to load or expand a saved one. onStart binds the playback and cache services and
 * registers three receivers, and onStop undoes all of that. Playback broadcasts change the
 * controls only while the service holds this activity's playlist, and manager broadcasts swap in a
 * new playlist and pass it to the service. Track details are fetched asynchronously, tracked by
 * pendingTrack and pendingTask, and shown in managed dialogs.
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

import java.io.File;
import java.io.IOException;

public class Radio125937 extends SherlockListActivity implements View.OnClickListener {

	private static boolean showDefaults = true;
	/**
	 * Static, so it is shared by every instance of this activity; onCreate resolves it with the
	 * key "list" before configuring the action bar.
	 */
	private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();

	private ImageView backgroundImage;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide whether the ringtone (group 1) and notification (group 2) entries are
	 * added to the context menu, and onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	/**
	 * Inflated when track-info dialog 2 is first created; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;
	/**
	 * Track-info fields are filled by showTrackInfo or by the details callback before dialog 2 is
	 * shown, and they are saved and restored across recreation so the dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched. It is set before showDialog(3) and cleared by the
	 * result, error and cancel paths. If it is non-null in saved state, onCreate treats track info
	 * as pending.
	 */
	AudioItem pendingTrack;
	/**
	 * The running info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * Written from the Shoutcast task's error callback and read by isNewUrl, so a stream URL that
	 * failed in a recorded way is not fetched again; it is also kept in instance state.
	 */
	volatile String lastBadUrl;
	/**
	 * When true, the first point that has both a playlist and a bound service (service connection
	 * or updateListView) starts track 0 and clears it. onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set in onRetainNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can show it once the item is created.
	 */
	private boolean startProgressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for playlists that the
	 * manager service expands.
	 */
	private boolean needRefreshAction;
	int trackInfoScrollY;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask syncTask;
	private CacheStore cacheStore;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays. It turns on saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * List scroll state saved in onSaveInstanceState or onRestoreInstanceState, applied once in
	 * onResume and then cleared so a later resume does not jump back.
	 */
	private Parcelable listState;
	private SeekBar seekBar;
	private TextView timeCurrentText;
	private TextView titleText;
	/**
	 * The last text given to setTitleText. Stopped-state handling compares it with the no_track
	 * string to decide whether to blank the title.
	 */
	private String statusText;
	private Playlist playlist;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Added to list positions to turn them into playlist indices in the click and context-menu
	 * handlers.
	 */
	private int listOffset;
	/**
	 * -1 means not resolved yet, so onCreate looks the theme up only once per instance.
	 */
	private int themeId = -1;
	/**
	 * Replaced in onStart with the default play mode from PodcastPreferences.
	 */
	private PlayMode playMode = PlayMode.STREAM;

	/**
	 * Dispatches on the clicked view's id. Play passes this playlist to the service and starts it
	 * at the playlist's current index. Prev and next go to the service only when it holds this
	 * playlist; otherwise they move the local cursor and refresh the adapter so the highlighted
	 * row changes. Shuffle toggles between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
	 * and back to OFF.
	 */
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			if(viewId == R.id.play){
				if (audioService != null){
					audioService.setPlaylist(playlist);
					audioService.setPlayerType(AudioManager.STREAM_MUSIC);
					// The intent uses the service's own action string and class, so startService
					// reaches the same service this activity is bound to.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the track index sent is 0.
					intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
					startService(intent);
				}
			} else {
				if (viewId == R.id.pause){
					if (audioService != null){
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				} else {
					if (viewId == R.id.stop){
						if (audioService != null){
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							}
					} else {
						if (viewId == R.id.prev){
							// isPlayingFromPlaylist is true only when audioService is non-null, so
							// the service calls in this branch have a service to use.
							if(isPlayingFromPlaylist()){
								startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
							} else {
								if (playlist != null){
									playlist.moveToPrevious();
									BaseAdapter adapter = (BaseAdapter)getListAdapter();
									if (adapter != null){
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
							}
						} else {
							if (viewId == R.id.next){
								if(isPlayingFromPlaylist()){
									startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
								} else {
									if (playlist != null){
										playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
										BaseAdapter adapter = (BaseAdapter)getListAdapter();
										if (adapter != null){
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
									}
								}
							} else {
								if (viewId == R.id.indicator_shuffle_box){
									final Playlist.ShuffleMode mode = currentShuffleMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								} else {
									if (viewId == R.id.indicator_repeat_box){
										// A missing playlist counts as OFF, so the first tap then
										// selects ONE_TRACK.
										final Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
										switch(repeatMode){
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
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private SetRingtoneReceiver setRingtoneReceiver;

	private boolean cacheBound;

	private AudioCacheService audioCacheService;

	/**
	 * The JSON name is the file the playlist manager loads and saves. The resource path is set as
	 * the filename of playlists built here. The cache name is requested from the cache service
	 * when it connects.
	 */
	private static final String PLAYLIST_FILENAME = "Radio125937_playlist.json";
	private static final String RES_PLAYLIST_URI = "Radio125937/radio_playlist_407148_352275_125937";
	private static final String CACHE_FILENAME = "Radio125937_cache.dat";
	/**
	 * Reused by showToast so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * serviceBinding is set before bindService and serviceBound on connection. onStop unbinds when
	 * either is set and clears both, so a bind still waiting for its callback is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Alarm entries start off, and share entries start on. The share action provider in the
	 * options menu starts off, so the share item is removed there.
	 */
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareProviderEnabled = false;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so the posted dialog work runs on the activity's thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Each time the timer runs this task it flips the time text between visible and invisible. The
	 * Paused broadcast starts it; the other states stop it and force the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (timeCurrentText != null) {
				if (blinkVisible) {
					timeCurrentText.setVisibility(View.VISIBLE);
				} else {
					timeCurrentText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text. A position of -1 shows "0:00".
	 * It re-posts itself 1000 ms later only while the service is playing, so the chain ends by
	 * itself on pause or stop. Without a seek bar it posts on the time text view.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				int seekPosition;
				if (seekBar != null) {					
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentText.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Ignores every broadcast unless the service holds this activity's playlist, so another
	 * playlist playing in the same service does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingFromPlaylist()) {
				if ("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.prinenix.ceylontvapp.extra.STATE");
					// The extra must name a PlaybackState constant, because valueOf throws for a
					// null or unknown name.
					final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getCurrentTitle());
						}
						setPlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentText != null) {
							blinkTimer.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// onStop clears seekBar, so it is looked up again here before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						setPlayPauseVisibility(false);
						if (blinkTimer != null && timeCurrentText != null) {
							blinkTimer.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						setPlayPauseVisibility(true);
						if (blinkTimer != null && timeCurrentText != null) {
							blinkTimer.stop();
							timeCurrentText.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						setPlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
					}
					// Every state change refreshes the rows so each row's playing indicator
					// follows the service.
					final BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED".equals(action)) {
					int seekPosition;
					if (seekBar != null) {
						seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					} else {
						seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.formatTime(seekPosition));
					}
				} else if ("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.prinenix.ceylontvapp.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes the no_track string. Non-empty text is blanked
					// when the service is stopped and the title does not already show no_track, so
					// a finished track's name does not stay on screen.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTitleText(nowPlayingText);
				} else if ("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.prinenix.ceylontvapp.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
					// Only a non-null message replaces the title.
					if (errorMessage != null) {setTitleText(errorMessage);}
				}
			}
		}
	}

	/**
	 * Records the text in statusText even when the view cannot be found. The view is looked up
	 * lazily because onStop and playTrackAt clear the cached reference.
	 */
	private void setTitleText(String string) {
		statusText = string;
		if (titleText == null) {
			titleText = (TextView)findViewById(R.id.track_title);
		}
		if (titleText != null) {
			titleText.setText(string);
		}
	}

	/**
	 * Looks the time view up lazily; without it the text is dropped.
	 */
	private void setTimeText(String string) {
		if (timeCurrentText == null) {
			timeCurrentText = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentText != null) {
			timeCurrentText.setText(string);
		}
	}

	/**
	 * False when either the service or the playlist is null.
	 */
	private boolean isPlayingFromPlaylist() {
		// The audio service may be playing a different playlist, so we check
		// to see if it's ours.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Builds the controls, service connections, action bar and background, restores saved fields
	 * after recreation, then gets a playlist. If the manager is not already loading, an expandable
	 * playlist is requested from the manager, and any other playlist is built from resource arrays
	 * and shown at once. If it is loading, the result arrives later as a broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// On connection it caches the service and refreshes the controls, then starts blinking if
		// this playlist is paused. It reconciles playlists: an empty service gets this playlist,
		// while a service holding the same tracks has its playlist object taken over, so later
		// index changes are shared with it. A pending refresh then plays track 0.
		playbackConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				audioService = (AudioService) ((ServiceBinder) binder).getService();
				serviceBound = true;
				updatePlaybackUi();

				if (audioService != null) {
					// If our playlist is paused in the service, start blinking the time.
					if (isPlayingFromPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

					if ((playlist != null) && (audioService != null)) {
						final Playlist servicePlaylist = audioService.getPlaylist();
						if ((servicePlaylist == null) || (servicePlaylist.getSize() == 0)) {
							// The service hasn't been given a playlist yet.
							audioService.setPlaylist(playlist);
							audioService.setPlayerType(AudioManager.STREAM_MUSIC);
							audioService.setUseCache(false);
						} else {
							// The service already has a playlist; take it over
							// if it holds the same tracks.
							if (playlist.hasSameTracks(servicePlaylist)) {
								// From here the activity and the service share one Playlist
								// object, and the adapter is repointed to it.
								playlist = servicePlaylist;
								audioService.setPlayerType(AudioManager.STREAM_MUSIC);
								audioService.setUseCache(false);
								final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
								if (adapter != null) {
									adapter.setPlaylist(servicePlaylist);
								}
							}
						}

						if (pendingRefresh) {
							// The playlist was reloaded while resuming, so start
							// playing from the beginning.
							playTrackAt(0);

							pendingRefresh = false;
						}
					}
				}
			}

			// Only the bound flag is cleared; audioService keeps its last reference.
			public void onServiceDisconnected(ComponentName className) {
				serviceBound = false;
			}
		};

		// On connection the cache service is asked for the cache file; on disconnect the cache
		// store is dropped.
		cacheConnection = new ServiceConnection() {
			public void onServiceConnected(ComponentName className, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
				cacheBound = true;

				audioCacheService.requestFile(CACHE_FILENAME);
			}

			public void onServiceDisconnected(ComponentName className) {
				cacheBound = false;
				cacheStore = null;
			}
		};

		
		// Fills the stub with the radio controls. If inflation yields no view the stub is hidden.
		// If the colour parser throws IllegalArgumentException, the title keeps its layout colour.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id set in their own layout.
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			} else {
				TextView titleText = (TextView)view.findViewById(R.id.track_title);
				if (titleText != null) {
					try {
							final int color = ColorParser.parse("#bebebe"); 
							titleText.setTextColor(color);
					} catch (IllegalArgumentException e) {}
				}
			}
		}

		// Each button is found once and cached, so setPlayPauseVisibility can reuse the same
		// references.
		ImageButton button = playButton;
		if (button == null) {
			button = (ImageButton)findViewById(R.id.play);
			playButton = button;
		}
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = pauseButton;
		if (button == null) {
			button = (ImageButton)findViewById(R.id.pause);
			pauseButton = button;
		}
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = stopButton; 
		if (button == null) {
			button = (ImageButton)findViewById(R.id.stop);
			stopButton = button;
		}
		if (button != null) {
			button.setOnClickListener(this);
		}

		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		
		final ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ActionBarHelper.configure(bar, false, actionBarConfig.resolve(this, "list")); 
			ActionBarHelper.applyTheme(this, bar, themeId);
		}

		ListView listView = getListView();
		// Long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.load(backgroundImage, getResources(), R.drawable.radio125937_background_image);
			}

		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7F333333);
		}

		// A non-null bundle means the activity is being recreated, for example after rotation. A
		// saved pendingTrack sets restoreTrackInfo, which makes the playlist load use a maximum
		// age of 0.
		boolean restoreTrackInfo = false;
		boolean isPlaylistLoading;
		if (savedInstanceState != null) {
			// If we're recreating our activity (such as in response to a
			// screen orientation change), restore the state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				restoreTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared whether or not state was restored, so a restored activity does not auto-play.
		pendingRefresh = false;

		isPlaylistLoading = Radio125937_PlaylistManager.isLoading(this);
		if (!isPlaylistLoading) {
			// The playlist is not already loading in the playlist manager
			// service.
			// So we check to see if we should expand a saved playlist.

			playlistExpandable = Playlist.isExpandable(this, R.array.Radio125937_track_types, R.array.Radio125937_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The age is 0 when track info is showing or pending, and 24*60*60*1000 =
				// 86,400,000 ms otherwise.
				loadPlaylist((showingTrackInfo || restoreTrackInfo) ? 0 : (24 * 60 * 60 * 1000));
			} else {

				playlist = new Playlist.PlaylistBuilder(this)
						.setFilename(RES_PLAYLIST_URI)
						.setResources(this, R.array.Radio125937_track_files, R.array.Radio125937_track_titles, R.array.Radio125937_track_descriptions, R.array.Radio125937_track_types)
						.setRefreshMode(Playlist.RefreshMode.AUTOMATIC)
						.setShuffleMode(currentShuffleMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setOwner(getClass().getName())
						.build();
				updateListView(listView);
			}
		} else {
			// While a load is running, expandability is computed only on a fresh start, since a
			// recreated activity restored it from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio125937_track_types, R.array.Radio125937_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the manager is expanding, the refresh spinner is shown now, or deferred until the
			// menu exists.
			if (Radio125937_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityTracker.attach(this, (LinearLayout)findViewById(R.id.contentLayout));
		ThemeHelper.apply(this);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
			}
	}

	/**
	 * Binds the playback and cache services only if no bind is active or in progress, and
	 * registers each receiver only if its field is null. Because onStop clears those fields, each
	 * start registers them once. It ends by refreshing the controls, since the service may have
	 * changed while the activity was stopped.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBinding) {
			// Connect to the playback service so we can get info about
			// what we're currently playing (if anything).
			serviceBinding = true;
			Intent intent = new Intent("com.prinenix.ceylontvapp.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
			// The cache bind shares the same guard, and cacheBound becomes true only in its
			// connection callback.
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
			bindService(new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		IntentFilter filter;
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
			filter.addAction("com.prinenix.ceylontvapp.broadcast.ERROR");
			// Matching broadcasts must carry CATEGORY_DEFAULT, the only category these filters
			// add.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.prinenix.ceylontvapp.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The state of the buttons might have changed, so this lets us grab
		// them and show the right one.
		updatePlaybackUi();
	}

	/**
	 * Only expandable playlists are refreshed. An EXPANDED status starts a new expansion, a SAVED
	 * status reloads with an age of 86,400,000 ms, and other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio125937_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	/**
	 * Reapplies the list scroll state captured before recreation, once.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);

	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Writes the list position and playback state to preferences on every pause.
	 */
	@Override
	protected void onPause() {

		ActivityTracker.onPause(this);

		super.onPause();
		savePlaybackState();

		retainingConfig = false;
	}

	@Override
	protected void onUserLeaveHint() {
		if (audioService != null) {
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is busy, cancels the cache sync task,
	 * unbinds both services and unregisters the three receivers, nulling each field so onStart can
	 * redo the work. It clears the cached title and seek bar views so they are fetched again, and
	 * hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio125937_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleText = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);

	}

	/**
	 * Cancels any running info task and drops the background image drawables before releasing the
	 * view.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrack = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	
	}

	/**
	 * Records that a configuration change is retaining the instance; onPause resets the flag.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * listState is also kept in the field. The scroll offset of the track-info dialog is captured
	 * only while that dialog is showing; otherwise the previously stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (pendingTrack != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Get the information about the list's scroll position.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Starts the playlist manager service that expands the playlist in the
	 * background.
	 */
	private void expandPlaylist() {
		// Builds a playlist that has only the resource filename and modes, and hands it to the
		// manager through a static setter because the intent carries only resource ids and the
		// save filename. The manager reports the result with a PLAYLIST_EXPANDED broadcast, which
		// PlaylistManagerReceiver handles. If the builder returns null, a toast is shown and the
		// list is redrawn with the current playlist.
		Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125937_PlaylistManager.class);

		// Create the playlist and expand it.
		final Playlist playlistToExpand = new Playlist.PlaylistBuilder(this)
				.setFilename(RES_PLAYLIST_URI)
				.setRefreshMode(Playlist.RefreshMode.AUTOMATIC)
				.setShuffleMode(currentShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
		if (playlistToExpand != null) {
			// Hand the playlist to the manager so the expander can get it.
			Radio125937_PlaylistManager.setCurrentPlaylist(playlistToExpand);

			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125937_track_files);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125937_track_titles);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125937_track_descriptions);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125937_track_types);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
			intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}

	/**
	 * Creates the adapter the first time and otherwise repoints it. It then restores the scroll
	 * position saved by savePlaybackState, defaulting to row 0 at offset 0. A pending refresh
	 * plays track 0 only when the service is stopped, or paused on another playlist, and is
	 * cleared whenever both playlist and service exist.
	 */
	private void updateListView(final ListView listView) {
		if (listView == null) {
			return;
		}

		// Attach the list adapter to show the playlist in our activity.
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(Radio125937.this, playlist, R.layout.audio_list_row_radio125937));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			int top = prefs.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}

		if (pendingRefresh && playlist != null && audioService != null) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
			if(audioService.isStopped() || (audioService.isPaused() && !sameList)){playTrackAt(0);}
			pendingRefresh = false;
		}
	}

	/**
	 * Sets the playlist cursor, then reads the track through the list adapter, so an adapter must
	 * already be attached. It gives the playlist to the service and sends a play intent with the
	 * index. The title view is cleared so the next setTitleText finds it again. If the service is
	 * not bound, the same intent is used to bind and the connection callback refreshes the
	 * controls; otherwise they are refreshed now.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		final AudioItem track = (AudioItem)getListAdapter().getItem(position);
		if (track != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(AudioManager.STREAM_MUSIC);
				audioService.setUseCache(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", position);
				startService(intent);

				titleText = null;

				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The playlist index is listOffset plus the row position; a negative result plays nothing.
	 */
	@Override
	protected void onListItemClick(final ListView l, View v, int position, long id) {
		int index = listOffset + position;
		if (index >= 0) {
			playTrackAt(index);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Applies the mode to the service and the local playlist and persists its name under
	 * REPEAT_MODE. The menu path passes null text, so no toast is shown there.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null){audioService.setRepeatMode(repeatMode);}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		// Save the mode in a preference.
		SharedPreferences prefs = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Provide a quick visual confirmation for the user.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, which may be the same
	 * object, then persists it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toastText) {
		// Update the current playlist and adapter.
		if (playlist != null) {
			playlist.setShuffleMode(shuffleMode);
		}

		// Update the service, if necessary.
		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}
		if (currentPlaylist != null) {
			currentPlaylist.setShuffleMode(shuffleMode);
		}

		// Save the mode in a preference.
		SharedPreferences prefs = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		// Provide a quick visual confirmation for the user.
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Takes the mode from the local playlist first, then from the service, and falls back to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}

	/**
	 * Saves the first visible row and the top offset of its view, 0 for an empty list. If row 12
	 * is first and 30 pixels of it are scrolled off, 12 and -30 are stored. The playlist state
	 * name and current index are added when a playlist exists, and commit writes synchronously.
	 */
	private void savePlaybackState() {
		// Get the current list view position information.
		final int index = getListView().getFirstVisiblePosition();
		final View topView = getListView().getChildAt(0);
		final int top = (topView == null) ? 0 : topView.getTop();

		final SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The share item keeps its action provider only when the provider is enabled, and is removed
	 * otherwise. The refresh item is kept only for expandable playlists, and a spinner requested
	 * before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareProviderEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.inflateMenu(inflater, menu);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * An item goes first to the local switch, then to ActionBarHelper, then to the superclass,
	 * stopping at the first that handles it. Shuffle items change the mode but leave handled
	 * false, so they still reach the helper and the superclass. Repeat items count as handled only
	 * when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
		default:
			break;
		}

		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, item);
		}

		// Always pass along the ones we don't support.
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * The menu is built only for valid playlist indices. Each entry uses its group id as the
	 * action code and the row position, not the playlist index, as its item id, which
	 * onContextItemSelected reads back. The ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int index = info.position + listOffset;

		if ((playlist != null) && (playlist.isValidIndex(index))) {
			final AudioItem item = playlist.getItem(index);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());

				// The track-info entry (group 6) is added only when the playlist returns a
				// non-null item.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}

		}
	}

	/**
	 * The item id holds the row position; -1 is left to the superclass. listOffset converts it to
	 * a playlist index, and the group id chooses the action. Every listed group returns true, even
	 * when its guards do nothing.
	 */
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem aItem) {
		int index = aItem.getItemId();
		if (index != -1) {
			index += listOffset;
			switch (aItem.getGroupId()) {
			case 1:
				if (ringtoneMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					// Alarm sounds use RingtoneManager.TYPE_ALARM, not the menu group id 3.
					// getRingtoneTypeName accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and
					// TYPE_ALARM and throws for any other value.
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				Intent intent;
				if (shareMenuEnabled) {
					// intent stays null when the item or playlist is missing, so only a built send
					// intent is started.
					intent = null;
					if (playlist != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							String text = getNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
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
				break;
			case 6:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.getTrackType().isLiveStream();
						// Stores the item for dialog 3; onPrepareDialog then starts the actual
						// fetch.
						pendingTrack = item;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
						// With a bound cache service the download is requested directly; otherwise
						// a DOWNLOAD intent starts the service. Group 11 asks for autoplay, while
						// group 12 does not.
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(item.getUri(), false, true);
						} else {
							final Intent intent2 = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", item.getUri());
							intent2.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", true);
							startService(intent2);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadAudio(item.getUri(), false, false);
						} else {
							final Intent intent2 = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", item.getUri());
							intent2.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
							startService(intent2);
						}
					}
				}
				break;
			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						final AudioItem item = playlist.getItem(index);
						if (item != null) {
							audioCacheService.cancelDownload(item.getUri());
						}
					}
				}
				break;
			case 14:
				playTrackAt(index);
				break;
			case 15:
				playTrackAt(index);
				break;
			case 16:
				if (audioService != null) {
					boolean sameTrack = false;
					// Pause (group 16) and stop (group 17) act only when the row is the current
					// track of the playlist the service is holding.
					if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){sameTrack = true;}
					if(sameTrack){
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
						audioService.setUseCache(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null) {
					boolean sameTrack = false;
					if(playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){sameTrack = true;}
					if(sameTrack){
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
						audioService.setUseCache(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean listsMatch = false;
					boolean didReset = false;
					// Resets saved progress to 0. For the current track the player also seeks to
					// 0. The rows are refreshed only when something was reset.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)){listsMatch = true;}
					
					if (listsMatch) {
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
						audioService.setUseCache(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						didReset = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							didReset = true;
						}
					}
					if (didReset) {
					BaseAdapter adapter = (BaseAdapter)getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					}
				}
				break;
			case 19:
				if(playlist != null){
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(item.getUri());
						} else {
							// Without a bound cache service, deletion goes through a DELETE intent
							// instead.
							final Intent intent2 = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", item.getUri());
							startService(intent2);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
			}
			return true;
		}

		return super.onContextItemSelected(aItem);
	}

	/**
	 * Clears the pending fetch, then posts the dialog work to the handler. With real Shoutcast
	 * data the title gets the song title after two line separators, and a block lists status,
	 * current/unique, peak and max listeners, and bitrate. Otherwise only the item title is shown.
	 * Artist, album and year are blank, and the scroll position is reset.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		pendingTask = null;
		pendingTrack = null;

		if (handler != null) {
			handler.post(new Runnable() {

				public void run() {
					removeDialog(3);

					// The info is compared by reference with ShoutcastInfo.empty().
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						final String newline = System.getProperty("line.separator");
						if (shoutcast.getSongTitle().length() > 0) {
							trackInfoTitle = item.getTitle() + newline + newline + shoutcast.getSongTitle();
						} else {
							trackInfoTitle = item.getTitle();
						}
						trackInfoShoutcast = ((shoutcast.getOnlineStatus() != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline + getString(R.string.metadata_current_listeners, shoutcast.getCurrentListeners(), shoutcast.getUniqueListeners())
								+ newline + getString(R.string.metadata_peak_listeners, shoutcast.getPeakListeners()) + newline + getString(R.string.metadata_max_listeners, shoutcast.getMaxListeners()) + newline
								+ getString(R.string.metadata_bitrate, shoutcast.getBitrate());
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
				}
			});
		}
	}

	/**
	 * A null URL is never new; any other URL is new unless it equals lastBadUrl. After a recorded
	 * failure for "a", "a" gives false and "b" gives true.
	 */
	private boolean isNewUrl(String url) {
		if (url != null && !url.equals(lastBadUrl)) {return true;} 
		else {return false;}
	}

	/**
	 * Managed dialogs are created once per id and reused until removeDialog, so the track-info
	 * view is reused, and each removeDialog(3) makes the next progress dialog a fresh one. Dialog
	 * 2 clears showingTrackInfo on OK or cancel. Cancelling dialog 3 cancels the running task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
			break;
		case 3:
			final ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					if (pendingTask != null) {
						pendingTask.cancel(true);
						pendingTask = null;
						pendingTrack = null;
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
	 * Runs every time a dialog is shown. For dialog 2 it fills each section and hides the heading,
	 * line and text of any empty field. For dialog 3 it starts the fetch for pendingTrack, so
	 * showing that dialog is what triggers the network or asset read.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 2:
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							scrollView.post(new Runnable() {
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			final AudioItem item = pendingTrack;
			if (item != null) {
				// Live streams go to the Shoutcast task unless the URL failed before, in which
				// case empty info is shown straight away.
				if (item.getTrackType().isLiveStream()) {
					if (isNewUrl(item.getUri())) {
						pendingTrack = item;
						final ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ShoutcastInfoCallback() {
							public void onResult(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}

							public void onError(String url, int errorCode) {
								switch (errorCode) {
								// Only error codes -3 and -1 record the URI in lastBadUrl. Other
								// errors let the next request try again.
								case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
								// The other error codes leave lastBadUrl unchanged. Every error
								// clears the pending state, closes the progress dialog and shows a
								// toast.
								case ShoutcastInfoTask.ERROR_BAD_URL:
									lastBadUrl = url;
									break;
								default:
									break;
								}
								pendingTask = null;
								pendingTrack = null;
								removeDialog(3);
								Toast.makeText(Radio125937.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
						pendingTask = task;
						task.execute(item.getUri());
					} else {
						showTrackInfo(item, ShoutcastInfo.empty());
					}
				} else {
					pendingTrack = item;
					// Shared by the asset and remote tasks. Missing details become empty strings,
					// so their sections are hidden.
					final TrackDetailsCallback trackDetailsCallback = new TrackDetailsCallback() {
						public void onTrackDetails(final TrackDetails details) {
							removeDialog(3);
							pendingTrack = null;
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
							pendingTask = null;
							showDialog(2);
						}
					};

					if (item.isLocal()) {
						// Read the metadata from the bundled asset.
						final AssetInfoTask task = new AssetInfoTask(trackDetailsCallback);
						pendingTask = task;

						try {
							String path = item.getUri();
							final String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								// With a playlist folder of "audio" and a URI of "a.mp3", the
								// asset opened is "audio/a.mp3"; an empty folder uses the URI as
								// it is.
								path = folder + "/" + path;
							}

							final AssetFileDescriptor descriptor = Radio125937.this.getAssets().openFd(path);

							task.execute(descriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the dialog still appears with the
							// title and description.
							e.printStackTrace();

							// Show what we know without the file's metadata.
							pendingTask = null;
							pendingTrack = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										removeDialog(3);

										pendingTrack = null;
										pendingTask = null;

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
						final RemoteInfoTask task = new RemoteInfoTask(trackDetailsCallback);
						pendingTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// With no pending track, the progress dialog is removed and a toast reports the
				// failure.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio125937.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false only when the telephony manager reports PHONE_TYPE_NONE; a missing manager
	 * counts as capable.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and a ringtone only on phone hardware. The first failure shows its toast. On success the
	 * item, the playlist folder and the type go to SetRingtoneService.
	 */
	private void setAsRingtone(int position, final int type) {
		// External storage must be mounted. The type must be one of RingtoneManager.TYPE_RINGTONE,
		// TYPE_NOTIFICATION or TYPE_ALARM, since the message names it.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {item = null;}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
						// Don't set ringtone if phone is not capable of
						// receiving calls.
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();}
			} else {Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();}
		} else {
			Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings used in error toasts; any other
	 * value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int type) {
		String answer;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			answer = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			answer = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			answer = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return answer;
	}

	/**
	 * Prefers the service's current track, skipping a title equal to no_track and appending the
	 * URI when the item allows it. This branch does not check whether the service holds this
	 * playlist. Otherwise it uses this playlist's current item. Empty text falls back to the app
	 * name.
	 */
	private Intent buildShareIntent() {
		String text = "";
		if (audioService != null && audioService.hasCurrentTrack()) {
			final String trackName = audioService.getCurrentTitle();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, trackName);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isShowUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = getNowPlayingText(playlist.getCurrentItem());
		}
		if (text.length() == 0) {
			text = getString(R.string.listening_to,ActionBarHelper.getAppName(this, themeId));
			}
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}

	/**
	 * Formats the title with the non-empty artist, album and year in brackets. A title of "Song"
	 * with artist "A" and year "1999" gives "Song (A, 1999)", and the URI is appended when the
	 * item allows it. A missing title gives the URI or an empty string. The result is always
	 * passed through the listening_to string.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isShowUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.getUri();
				}
			} else {
				text = item.getUri();
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.getUri();
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * True while track-info dialog 2 is shown; it is saved so a recreated activity requests the
	 * playlist with age 0.
	 */
	boolean showingTrackInfo;

	/**
	 * If the refresh item exists, its action view becomes an indeterminate spinner; otherwise the
	 * request is kept in startProgressPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressPending = false;
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Also drops a deferred request, so a spinner asked for before the menu existed is not shown
	 * later.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressPending = false;
	}

	/**
	 * Acts only when the service holds this playlist. It sets the title only when no title view is
	 * cached, shows the position or "0:00", starts the one-second progress updates while playing,
	 * and sets the play/pause buttons.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingFromPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (titleText == null) {
					setTitleText(audioService.getCurrentTitle());
				}
				final int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.formatTime(seekPosition));
				} else {
					setTimeText("0:00");
				}
				// If the timer isn't running, and it should be, then we get
				// it running here.
				if (audioService.isPlaying() && timeCurrentText != null) {
					timeCurrentText.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			setPlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the
	 * receiver expand the playlist instead.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		final Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.LOAD", null, this, Radio125937_PlaylistManager.class);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * The playlist is handed over through the manager's static setter before the SAVE intent,
	 * which carries only the filename.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.action.SAVE", null, this, Radio125937_PlaylistManager.class);
		intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio125937_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Hands our playlist to the audio service, keeping the service's current
	 * track and state when it is playing an equivalent playlist.
	 */
	private void synchronizeWithService(final Playlist newPlaylist) {
		// Callers assign the playlist field before calling, so the identity test compares the
		// service's playlist with the new one. When they differ and are not the same playlist, the
		// method returns without touching the service.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept only when it still points at the service's
					// current item. Otherwise the new playlist is searched by item, then by URI,
					// and an index that stays invalid leaves the cursor alone.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied so the new playlist shows the same state.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			// Reached when the service had no playlist or passed the checks above; the service
			// then receives the new playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.setPlayerType(AudioManager.STREAM_MUSIC);
		}
	}

	/**
	 * Needs a bound cache service and a non-empty URI before it checks the cached file on disk.
	 */
	private boolean cachedFileExists(final String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
	}

	// Note: we set the visibility using View.GONE rather than
	// View.INVISIBLE
	// because we want the *other* button to move into the empty space.
	/* Play/Pause button management */
	private void setPlayPauseVisibility(final boolean isPlaying) {
		// The pause button shows only while playing this playlist. When both buttons are found,
		// exactly one of them is visible.
		boolean showPauseButton = isPlaying && isPlayingFromPlaylist();
		ImageButton button = playButton;
		if (button == null) {
			button = (ImageButton)findViewById(R.id.play);
			playButton = button;
		}
		if (button != null) {
			if (showPauseButton) {
				button.setVisibility(View.GONE);
			} else {
				button.setVisibility(View.VISIBLE);
			}
		}

		button = pauseButton;
		if (button == null) {
			button = (ImageButton)findViewById(R.id.pause);
			pauseButton = button;
		}
		if (button != null) {
			if (showPauseButton) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
		}

	/**
	 * Empty or null text is ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the field, gets repeat
	 * OFF and the current shuffle mode, and is synced with the service and shown. A failed load
	 * starts an expansion. An expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist manager has loaded the playlist.
				boolean servicePlaylistMatches = false;
				// servicePlaylistMatches is decided against the playlist held before this broadcast,
				// because the field is replaced a few lines below.
				final Playlist currentPlaylist = Radio125937.this.playlist;
				// A service without a playlist counts as matching, so it receives the new playlist
				// further down.
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
						servicePlaylistMatches = true;
					}
				}

				// Pull the playlist off the queue in the playlist manager
				// service.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				// Read before the field is replaced, so the shuffle mode carries over from the old
				// playlist, or the service, or SEQUENTIAL.
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist receivedPlaylist = Radio125937_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					synchronizeWithService(playlist);

					// Update the UI.
					updateListView(getListView());

					// Save the playlist.
					savePlaylist();

					// servicePlaylistMatches can be true only when audioService was non-null, so
					// this call has a service.
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
					}

					// The last thing to do is let the UI update itself!
					updatePlaybackUi();

					// If we're paused on this playlist, turn on blinking.
					if (audioService != null && isPlayingFromPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}

				}
			} else if ("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Apparently we weren't able to load the playlist.
				// Let's try expanding it now to create a new one...
				expandPlaylist();
			} else if ("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The playlist manager has expanded the playlist for us.
				boolean servicePlaylistMatches = false;
				// Same handover as a load, but without savePlaylist, since the expansion intent
				// already asked the manager to save. The spinner is hidden even when no playlist
				// was queued.
				final Playlist currentPlaylist = Radio125937.this.playlist;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
						servicePlaylistMatches = true;
					}
				}

				// Get the list off the queue in the playlist manager service.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				final Playlist receivedPlaylist = Radio125937_PlaylistManager.getCurrentPlaylist();
				if (receivedPlaylist != null) {
					playlist = receivedPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					synchronizeWithService(playlist);

					updateListView(getListView());
					if (servicePlaylistMatches) {
						audioService.setPlaylist(playlist);
						audioService.setPlayerType(AudioManager.STREAM_MUSIC);
					}
				}
				hideRefreshProgress();
			} else if ("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do after saving.
			} else if ("com.prinenix.ceylontvapp.Radio125937.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws
				// otherwise; only ERROR_EXPANDING has an effect.
				final String statusName = intent.getStringExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			// Cache broadcasts are currently ignored.
		}
	}

	/**
	 * Reconciles the cache service's per-URI records with the playlist on a background thread,
	 * reading the activity's fields directly. The result says whether anything changed, and the UI
	 * thread uses it to decide on a redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Each loop checks isCancelled before every item, so onStop's cancel ends the scan early.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				// With verification off, or when the file is missing, the cached flag of a cached
				// item is cleared; it is kept only when verification is on and the file exists.
				final boolean verifyFiles = CachePreferences.shouldVerifyFiles();
				final boolean autoDownload = CachePreferences.shouldAutoDownload();

				if (audioService != null) {
					final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service is on another playlist, items are compared with
					// AudioItem.empty() instead of the service's track.
					final AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					final int size = playlist.getSize();
					for (int index = 0; (index < size) && !isCancelled(); index++) {
						final AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String uri = item.getUri();
						final boolean isCurrentTrack = item.isSameAs(currentTrack);
						if (audioCacheService.containsItem(uri)) {
							final CacheItem cacheItem = audioCacheService.getItem(uri);
							if (cacheItem.isCached() && !(verifyFiles && cachedFileExists(uri))) {
								audioCacheService.setItemFlag(uri, false);
								changed = true;
							}
							// Queued items are downloaded when auto-download is on. An item still
							// marked playing or streaming that is not the service's current track
							// is set to STOPPED.
							final CacheItem.CacheState state = cacheItem.getState();
							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
									audioCacheService.downloadAudio(item.getUri(), false, false);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isCurrentTrack)) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// The current track's record is set to STREAMING, PLAYING or PAUSED to
						// match the service, even when it had no record before.
						if (isCurrentPlaylist && isCurrentTrack) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a playback service only the cached flags are checked.
					final int size = playlist.getSize();
					for (int index = 0; (index < size) && !isCancelled(); index++) {
						final AudioItem item = playlist.getItem(index);
						if (item == null) {
							continue;
						}
						final String uri = item.getUri();
						if (audioCacheService.containsItem(uri) && audioCacheService.getItem(uri).isCached()
								&& !(verifyFiles && cachedFileExists(uri))) {
							audioCacheService.setItemFlag(uri, false);
							changed = true;
						}
					}
				}
			}
			return new Boolean(changed);
		}

		/**
		 * Redraws the rows only when the scan changed something and was not cancelled.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {
			if (!isCancelled() && (result == true)) {
				final BaseAdapter adapter = (BaseAdapter)getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
