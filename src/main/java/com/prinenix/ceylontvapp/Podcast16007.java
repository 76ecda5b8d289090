/*
 * Lists one podcast's episodes and drives their playback and offline caching through two bound
 * services: AudioService for playback and AudioCacheService for downloads. onCreate either builds
 * the playlist straight from resource arrays or asks Podcast16007_PlaylistManager to load or
 * expand it, and the result returns as a broadcast that PlaylistManagerReceiver installs in the
 * list adapter and, when this list is the one playing, in AudioService. onStart binds both
 * services and registers four receivers, and onStop undoes each of these, so the two methods must
 * stay paired. After a service connects, a CacheSyncTask reconciles each track's cache flags and
 * play state with what the services report. The shared field playlist may be replaced by a
 * different object whenever a load or expand result arrives.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import java.util.Date;

/**
 * This shows all of the tracks in the playlist in a scrolling list and
 * allows the user to jump to any track.
 */
public class Podcast16007 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so every instance of this activity shares it. While it is false, onCreateContextMenu
     * adds neither the download entry nor the download-and-play entry, even for remote tracks that
     * are not cached.
     */
    private static boolean offlineCacheEnabled = false;
    /**
     * Resolved in onCreate with the key "list" to configure the action bar. Because it is static,
     * one object serves every instance of the activity.
     */
    private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();
    /**
     * A value of -1 means the theme is not yet known. onCreate asks ActionBarHelper only in that
     * case. onStart, the share texts and the action bar styling all read the stored id afterwards.
     */
    int themeId = -1;
    /**
     * Taken from the default display at the end of onCreate. It stays -1 when the window manager
     * returns no display.
     */
    private int displayRotation = -1;
    /**
     * The episode list in use. Load and expand broadcasts replace it with a new object, and
     * onServiceConnected replaces it with the service's own playlist when the tracks match, so
     * code that reads it more than once may see different objects.
     */
    private Playlist playlist;
    /**
     * Set when playbackConnection connects. onServiceDisconnected clears only serviceBound and
     * leaves this reference in place. onDestroy drops it.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on every onStart, so a changed preference applies the next
     * time the screen becomes visible.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private CacheStore cacheListing;
    /**
     * Bound in onStart through cacheConnection. It is also given to the list adapter as its cache
     * store, and it answers the per-URI questions about cached, queued, downloading and playing
     * state that the menus and CacheSyncTask ask.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop. The null checks in onStart keep a receiver from being registered
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created once and then reused by setRepeatMode. A repeated tap therefore replaces the text of
     * the toast already on screen instead of queuing another toast.
     */
    private Toast statusToast = null;
    /**
     * serviceBinding is set when bindService is called, and serviceBound is set when the
     * connection arrives. bindPlaybackService checks both, so a second call made before the
     * callback does not bind again.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * When true, the first of onServiceConnected or updateListView that finds both a playlist and
     * the service starts track 0 and then clears the flag. onCreate resets it to false on every
     * creation.
     */
    private boolean pendingAutoPlay;
    /**
     * Together with the next two flags, gates the ringtone, notification and alarm groups in
     * onContextItemSelected. While a flag is false, picking that group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates both the share entry in onCreateContextMenu and the handling of that entry in
     * onContextItemSelected.
     */
    private boolean shareEnabled = true;
    /**
     * While this is false, onCreateOptionsMenu removes the share action and does not attach the
     * ShareActionProvider.
     */
    private boolean shareMenuEnabled = false;
    private ImageView backgroundImage;
    private View trackInfoView;
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Read and then flipped on each blink run. The label is shown when the flag was true before
     * the flip, so runs alternate between shown and hidden.
     */
    private boolean labelVisible = false;
    /**
     * The most recent sync task. Each service connection and each LOADED broadcast for the cache
     * file assigns a new task here, and onStop cancels whichever task is held at that moment.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the thread that constructs the activity, so the runnables that showTrackInfo and
     * onPrepareDialog post run on that thread's looper.
     */
    private final Handler handler = new Handler();

    // State of the track info dialog, saved across configuration changes
    int trackInfoScrollY;
    /**
     * The title string and the five text fields that follow it are filled by showTrackInfo. Each
     * is written to the bundle in onSaveInstanceState and read back in onCreate, so
     * onPrepareDialog can refill a recreated info dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a detail lookup is pending. It is saved under "GettingTrackInfo", and
     * onCreate uses its presence to skip the playlist refresh after a restart.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. Cancelling the progress dialog or destroying the activity calls
     * cancel(true) on it and clears it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against each live-stream URI by isNewUrl. It is volatile, so a write made on any
     * thread is visible to the UI thread. It is saved and restored under the key "LastBad7Html",
     * which both places must keep identical.
     */
    volatile String lastBadUrl;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it.
     * onSaveInstanceState records scroll state only while it is set, and onCreate passes a max age
     * of 0 when it was set.
     */
    boolean showingTrackInfo;

    /**
     * Holds the refresh menu item only while the options menu kept that item. While it is null,
     * showRefreshProgress records the request in progressPending instead of showing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Added to ListView positions to turn them into playlist indices. At its default of 0 the two
     * numbers are the same.
     */
    private int listOffset;
    /**
     * Scroll state of the ListView, captured by onSaveInstanceState or onRestoreInstanceState.
     * onResume applies it once and then clears it.
     */
    private Parcelable listState;
    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays the request, and it is also saved across restarts.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives restarts through the bundle.
     */
    private boolean refreshActionNeeded;
    /**
     * True when Playlist.isExpandable reports that the track types and files need expanding by the
     * manager. It selects the load or expand path in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
	/**
	 * Set by onRetainNonConfigurationInstance during a configuration change and cleared again by
	 * the next onPause.
	 */
	private boolean retainingInstance;

    /**
     * Joined under the "Podcast16007/" prefix to form PLAYLIST_SLUG, which every Playlist builder
     * here receives as its filename.
     */
    private static final String PLAYLIST_NAME = "podcast_playlist_407148_352275_16007";
    /**
     * Passed to the builders through setOwner. It names the episode activity class that
     * onListItemClick opens.
     */
    private static final String PLAYLIST_CLASS =
            "com.prinenix.ceylontvapp.Podcast16007_Episode";

    /**
     * The file name sent to the playlist manager with every load, save and expand request.
     */
    private static final String PLAYLIST_FILENAME = "Podcast16007_playlist.json";
    /**
     * Requested from the cache service as soon as it connects. The LOADED broadcast is acted on
     * only when it carries this exact name.
     */
    private static final String CACHE_FILENAME = "Podcast16007_cache.dat";
    /**
     * One day, passed as the maximum playlist age on normal loads. onCreate passes 0 instead when
     * it restarts to show track info.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Combines the folder prefix with PLAYLIST_NAME. Every Playlist builder in this class uses it
     * as the filename.
     */
    private static final String PLAYLIST_SLUG = "Podcast16007/" + PLAYLIST_NAME;
    // Dialog constants
    private static final int DIALOG_ABOUT = 0;
    /**
     * These two ids go to showDialog and removeDialog and are switched on in onCreateDialog and
     * onPrepareDialog. Unlike DIALOG_ABOUT, they are package-private.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * File in which the ShareActionProvider in the options menu records its share history.
     */
    private static final String SHARE_HISTORY_FILE_NAME = "share_history.xml";

    /**
     * This key and the three below carry resource array ids, not the array contents, in the expand
     * intent built by expandPlaylist.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    // Context menu groups
    private static final int PI_SET_RINGTONE = 1;
    /**
     * Context menu group ids. onCreateContextMenu passes the list position as the item id, and
     * onContextItemSelected switches on the group and rebuilds the track index from that id.
     */
    private static final int PI_SET_NOTIFICATION_SOUND = 2;
    private static final int PI_SET_ALARM_SOUND = 3;
    private static final int PI_SHARE = 4;
    private static final int PI_VIEWINFOS = 6;
    private static final int PI_DOWNLOAD_AND_PLAY = 11;
    private static final int PI_DOWNLOAD = 12;
    private static final int PI_CANCEL_DOWNLOAD = 13;
    private static final int PI_PLAY_STREAMING = 14;
    private static final int PI_PLAY = 15;
    private static final int PI_PAUSE = 16;
    private static final int PI_STOP = 17;
    private static final int PI_REWIND = 18;
    private static final int PI_DELETE_FROM_CACHE = 19;

    /**
     * On connection, either hands this list to an idle service or adopts the service's own
     * playlist when the tracks match. It then starts a cache sync and any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
    	        IBinder service) {
            // The binder is cast to ServiceBinder, so the service must return that type from
            // onBind or this line throws ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).getService();
            serviceBound = true;
            if (playlist != null && audioService != null) {
	            final Playlist currentPlaylist = audioService.getPlaylist();
	            // A missing or empty playlist in the service means nothing is queued, so this list
	            // is handed over. When the service holds a different playlist, it is left
	            // untouched, and neither the player type nor seek bar updates change.
	            if (currentPlaylist == null || currentPlaylist.getSize() == 0) {
	                // Nothing in the background service yet: give it our playlist
	                audioService.setPlaylist(playlist);
	                audioService.setPlayerType(2);
	                audioService.setSeekBarUpdates(true);
	            } else { // Current playlist from service has something
                    if (playlist.hasSameTracks(currentPlaylist)) {
    	                // Lists match: use the one from the background service
	                    playlist = currentPlaylist;
    	                audioService.setPlayerType(2);
    	                audioService.setSeekBarUpdates(true);
    	                final EpisodeListAdapter adapter = (EpisodeListAdapter)getListAdapter();
    	                if (adapter != null) {
    	                    adapter.setPlaylist(currentPlaylist);
    	                }
                    }
                }
	            // Started only after the playlist question is settled, so the sync compares
	            // against the playlist that will actually be shown.
	            cacheSyncTask = new CacheSyncTask();
	            if (cacheSyncTask != null) {
	                cacheSyncTask.execute();
	            }
                // An autoplay requested before the service was ready runs here, with the first
                // track, and then cannot run a second time.
                if (pendingAutoPlay) {
                    playItem(0);
                    pendingAutoPlay = false;
                }
            }
            // Makes onPrepareOptionsMenu run again, so the go-to-current-track item can appear now
            // that the service's playlist is known.
            invalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // serviceBinding stays true from the original bind call, so bindPlaybackService will
            // not bind again until onStop clears both flags.
            serviceBound = false;
        }
    };

    /**
     * Keeps the adapter and CacheSyncTask supplied with the cache service while it is bound, and
     * withdraws it from the adapter on disconnect.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
            cacheServiceBound = true;
            // Asks the service to load the cache file. The resulting LOADED broadcast for this
            // name starts another sync pass in AudioCacheServiceReceiver.
            audioCacheService.requestFile(CACHE_FILENAME);

            // If we're playing this playlist, let's notify the service
            if (audioService != null && playlist != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // Seek bar updates are turned back on only when the service is already playing
                // this same playlist.
                if (playingThisPlaylist) {
	                audioService.setSeekBarUpdates(true);
                }
            }
            final EpisodeListAdapter adapter = (EpisodeListAdapter)getListAdapter();
            if (adapter != null) {
            	// From here on, the adapter reads each row's cached and download state from the
            	// service.
            	adapter.setCacheStore(audioCacheService);
            }
            // This second start point covers the case where the cache service connects after the
            // playback service. Each pass does nothing until both playlist and audioCacheService
            // are set.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Disconnecting removes the adapter's cache store so the rows stop reading from a
            // service that is gone.
            cacheServiceBound = false;
            cacheListing = null;
            final EpisodeListAdapter adapter = (EpisodeListAdapter)getListAdapter();
            if (adapter != null) {
                adapter.setCacheStore(null);
            }
        }
    };

    // Toggles the visibility of the "current time" label
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is still written to the seek bar, but the label shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts every 1000 ms only while the service reports playing. After a pause
                    // or stop the loop ends and must be posted again from elsewhere to resume.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This receives status messages from the cache service, which is used
     * for local storage of podcast episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Dispatches on the action string. Download and delete results are matched to this list by
		 * URI, so broadcasts about other podcasts' URIs are dropped.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
			    // A status change may affect any row, so the whole list is redrawn rather than one
			    // item.
			    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			} else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.prinenix.ceylontvapp.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
                // indexOfUri gives -1 for URIs that are not in this playlist, and those are
                // ignored. Without the AUTOPLAY extra, a finished or already cached download
                // changes nothing here.
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null) {
                        trackIndex = playlist.indexOfUri(fromUri);
                    }
                    if (trackIndex != -1) {
                        // For autoplay, the playlist goes to the service first so the PLAY
                        // intent's track index refers to this list. The service is then started
                        // and bound in case no connection exists yet.
                        if (intent.getBooleanExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false)) {
                            if (audioService != null) {
                                // Set playlist to streaming mode if we're
                                // autoplaying
                                audioService.setPlaylist(playlist);
                                audioService.setPlayerType(2);
                                audioService.setSeekBarUpdates(true);
                            }
                            final Intent startIntent = new Intent("com.prinenix.ceylontvapp.audio.action.PLAY",
                                    null, Podcast16007.this, AudioService.class);
                            startIntent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
                            startService(startIntent);
                            bindPlaybackService();
                        }
                    }
                }
			} else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.DELETED".equals(action)) {
			    final String fromUri = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FROM_URI");
			    // The toast appears only when the deleted URI belongs to this playlist.
			    if (fromUri != null && fromUri.length() > 0) {
			        if (playlist != null) {
			            if (playlist.indexOfUri(fromUri) != -1) {
			                Toast.makeText(Podcast16007.this, R.string.downloaded_file_deleted,
			                        Toast.LENGTH_LONG).show();
			            }
			        }
			    }
			} else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.LOADED".equals(action)) {
			    final String filename = intent.getStringExtra("com.prinenix.ceylontvapp.extra.FILENAME");
			    // Broadcasts for other cache file names are skipped, so another list's cache load
			    // does not trigger a sync here.
			    if (filename != null && filename.equals(CACHE_FILENAME)) {
    				// Starting background task to sync the list's cache flags
			        cacheSyncTask = new CacheSyncTask();
			        if (cacheSyncTask != null) {
			            cacheSyncTask.execute();
			        }
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
			    }
			} else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR".equals(action)) {
			    final String status = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
			    // A missing or empty error message shows no toast.
			    if (status != null && status.length() > 0) {
					Toast.makeText(Podcast16007.this, status, Toast.LENGTH_LONG).show();
			    }
			}
		}
    }

    /**
     * This receives status messages from the Service, such as a notification
     * that the current track has changed, so that we can update the seek
     * bar and other controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only deal with broadcasts if we are playing this playlist
			if (isPlayingThisPlaylist()) {
    			if ("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED".equals(action)) {
                    final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
    			} else if ("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
	    				// The seek position defaults to 0 when the extra is absent. The time view
	    				// is looked up here if onStop or an earlier path left it null.
	    				int seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
	    				seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatTime(seekPosition));
                        }
                    }
    			} else if ("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			} else if ("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED".equals(action)) {
    			} else if ("com.prinenix.ceylontvapp.broadcast.ERROR".equals(action)) {
    			    final String status = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
    			    // The error text replaces the track title line and is kept in statusText so it
    			    // survives a restart.
    			    if (status != null) {
    					setStatusText(status);
    			    }
    			}
			}
		}
    }

    /**
     * Registered in onStart for the ringtone service's two results. Both branches are empty, so
     * receiving either broadcast changes nothing.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.prinenix.ceylontvapp.SetRingtoneService.ERROR".equals(action)) {
			}
		}
    }

    /**
     * This receives status messages from the Service which handles the playlist,
     * such as a results from a playlist download.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Remember whether we are playing this playlist
				final boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is forced OFF, while shuffle comes from getShuffleMode. That call runs
                // before the swap, so it reads the mode of the outgoing playlist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist newPlaylist = Podcast16007_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncWithServicePlaylist(playlist);
				    updateListView(getListView());
				    // A loaded playlist is written back at once. The expand branch below does not
				    // save, because expandPlaylist already asks the manager to save after
				    // expanding.
				    savePlaylist();
				    // syncWithServicePlaylist has usually handed the list over already. This
				    // second hand-off covers the case where the service holds no playlist.
				    if (playingThisPlaylist) {
				        // If we are playing the playlist, update background service
				        audioService.setPlaylist(playlist);
				        audioService.setPlayerType(2);
				    }
	                invalidateOptionsMenu();
				}
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
				// If play list doesn't exist, expand it
				expandPlaylist();
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
				// Remember whether we are playing this playlist
                final boolean playingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Podcast16007_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);
                    updateListView(getListView());
                    if (playingThisPlaylist) {
                        // If we are playing the playlist, update background service
                        audioService.setPlaylist(playlist);
                        audioService.setPlayerType(2);
                    }
                    invalidateOptionsMenu();
                }
                // Runs even when no new playlist arrived, so the spinning refresh action always
                // stops after an expand result.
                hideRefreshProgress();
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
			} else if ("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
				final String statusString = intent.getStringExtra(
                        "com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS");
				if (statusString != null) {
    				// Enum.valueOf throws IllegalArgumentException for a name that PlaylistStatus
    				// does not define. Only ERROR_EXPANDING has an effect here.
    				final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Background task to sync up the locally-cached audio files with
     * the ListView and in-memory list of audio items.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Each instance can run once. Callers therefore create a new task for every pass instead
         * of re-executing an old one.
         */
        public CacheSyncTask() {
            super();
        }

        @Override
        protected final Boolean doInBackground(Object... args) {
        	boolean needsListRefresh = false;
        	// Read once, so a list loaded meanwhile doesn't mix its tracks into this pass.
        	final Playlist playlist = Podcast16007.this.playlist;
            if (playlist != null && audioCacheService != null) {
                // The first preference keeps cached flags whose file still exists. The second
                // restarts queued downloads on this pass.
                boolean alwaysKeepOfflineCache = CachePreferences.shouldVerifyFiles();
                boolean autoDownloadOnStartup = CachePreferences.shouldAutoDownload();
                if (audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(
                            audioService.getPlaylist());
                    AudioItem currentItem;
                    // Outside this playlist, AudioItem.empty() stands in for the current item, so
                    // isSameAs fails for every track.
                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int trackCount = playlist.getSize();
                    // isCancelled is checked before every track, so cancel(true) from onStop ends
                    // the pass between items.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    	final AudioItem item = playlist.getItem(i);
                    	if (item != null) {
                           final String uriString = item.getUri();
                           final boolean isCurrentItem = item.isSameAs(currentItem);
                           if (audioCacheService.containsItem(uriString)) {
                               final CacheItem cacheItem = audioCacheService.getItem(uriString);
                               // A cached flag is cleared unless keeping is on and the file
                               // exists. With keeping off, the flag is cleared even when the file
                               // is still on disk.
                               if (cacheItem.isCached()) {
                                   // Keep the flag if the cached file is to be kept
                                   // and still exists
                                   boolean skipCleanup = false;
                                   File cachedFile = null;
                                   if (audioCacheService != null && uriString != null && uriString.length() > 0) {
                                       cachedFile = new File(audioCacheService.getPath(uriString));
                                   }
                                   if (alwaysKeepOfflineCache) {
                                       if (cachedFile != null && cachedFile.exists()) {
                                           skipCleanup = true;
                                       }
                                   }
                                   if (!skipCleanup) {
	                                   audioCacheService.setItemFlag(uriString, false);
                                       needsListRefresh = true;
                                   }
                               }
                               final CacheItem.CacheState cacheState = cacheItem.getState();
                               // Queued downloads restart only when auto-download is on and the
                               // item is downloadable and not a live stream. The final false
                               // argument requests no autoplay.
                               if (autoDownloadOnStartup && cacheState == CacheItem.CacheState.QUEUED) {
                                   // When starting up, restart any downloads that were queued
                                   if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                       audioCacheService.downloadAudio(item.getUri(), false, false);
                                   }
                               } else if (cacheState == CacheItem.CacheState.PLAYING
                                       || cacheState == CacheItem.CacheState.STREAMING) {
                                   // Make sure all of the streaming and playing flags are cleared
                                   if (!playingThisPlaylist || !isCurrentItem) {
                                       audioCacheService.setStatus(uriString, CacheItem.CacheState.STOPPED);
                                       needsListRefresh = true;
                                   }
                               }
                           }
                           // The current track's state is then rewritten from the service. Playing
                           // becomes STREAMING or PLAYING, paused becomes PAUSED, and a stopped
                           // service leaves the track as it is.
                           if (playingThisPlaylist && isCurrentItem) {
                               if (audioService.isPlaying()) {
                                   if (audioService.isStreaming()) {
	                                   audioCacheService.setStatus(uriString, CacheItem.CacheState.STREAMING);
                                   } else {
	                                   audioCacheService.setStatus(uriString, CacheItem.CacheState.PLAYING);
                                   }
                                   needsListRefresh = true;
                               } else if (audioService.isPaused()) {
                                   // If this is our current track, and our service is paused,
                                   // set the status to paused
	                               audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                   needsListRefresh = true;
                               }
                           }
                    	}
                    }
                } else {
                    // Not connected to audio service: just clean up stale
                    // cache flags
                    final int trackCount = playlist.getSize();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.getUri();
                            if (audioCacheService.containsItem(uri)) {
                                final CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.isCached()) {
                                    // Keep the flag if the cached file is to be kept
                                    // and still exists
                                    boolean skipCleanup = false;
                                    File cachedFile = null;
                                    if (audioCacheService != null && uri != null && uri.length() > 0) {
                                        cachedFile = new File(audioCacheService.getPath(uri));
                                    }
                                    if (alwaysKeepOfflineCache) {
                                        if (cachedFile != null && cachedFile.exists()) {
                                            skipCleanup = true;
                                        }
                                    }
                                    if (!skipCleanup) {
                                        audioCacheService.setItemFlag(uri, false);
                                        needsListRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed so onPostExecute receives it. False means no row needs
            // redrawing.
            return new Boolean(needsListRefresh);
        }

        @Override
        protected final void onPostExecute(Boolean needsListRefresh) {
            // Runs on the UI thread. A cancelled task or a pass with no changes leaves the list as
            // it is.
            if (!isCancelled() && needsListRefresh) {
                final BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, "list"));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }
        final ListView listView = getListView();
        // Long presses on rows then reach onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
	        ImageLoader.load(backgroundImage, getResources(), R.drawable.podcast16007_background_image);
        }

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
    		// An ARGB colour with alpha 0x7F, so about half of the background image shows through
    		// the grey.
    		frosting.setBackgroundColor(0x7F333333);
        }

        boolean startedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means the progress dialog was open, and that blocks the usual
            // playlist refresh below.
            if (trackInfoItem != null) {
                startedGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplying the saved text fills the title view, which setStatusText looks up itself.
            if (statusText != null) {
                setStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingAutoPlay = false;
        // While the manager is loading or expanding, no new request is sent. Its broadcast will
        // deliver the playlist, and on a restore the flags already come from the bundle.
        if (Podcast16007_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast16007_track_types,
                        R.array.Podcast16007_track_files);
            }
	        // The spinner shows only during an expand. If the menu is not built yet,
	        // progressPending defers it.
	        if (Podcast16007_PlaylistManager.isExpanding(this)) {
            	showRefreshProgress();
	        }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast16007_track_types,
                    R.array.Podcast16007_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // If we're starting up to show track info after rotation, don't
                // refresh the list.
                long maxAge = (showingTrackInfo || startedGettingTrackInfo)
                        ? 0L : DEFAULT_PLAYLIST_MAX_AGE;
                loadPlaylist(maxAge);
            } else {
		        // A fixed list is built from the four resource arrays in MANUAL refresh mode, with
		        // repeat OFF, and is shown straight away.
		        playlist = new Playlist.PlaylistBuilder(this)
		        .setFilename(PLAYLIST_SLUG)
		        .setResources(this, R.array.Podcast16007_track_files,
		                R.array.Podcast16007_track_titles,
		                R.array.Podcast16007_track_descriptions,
		                R.array.Podcast16007_track_types)
		        .setRefreshMode(Playlist.RefreshMode.MANUAL)
		        .setShuffleMode(getShuffleMode())
		        .setRepeatMode(Playlist.RepeatMode.OFF)
		        .setOwner(PLAYLIST_CLASS)
		        .build();
		        updateListView(listView);
            }
        }

        // Connect the slider volume control to music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Binds activity tracking to the layout. The matching onStart, onResume, onPause, onStop
        // and onDestroy calls follow in the lifecycle methods.
        ActivityTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));
        ThemeHelper.apply(this);

        // Initialize display rotation so we can tell when the screen rotates
        final Display defaultDisplay = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Rebinds both services and registers the four receivers. Each step is guarded by its flag or
     * null check, so a start that follows a partial stop does not repeat work.
     */
    @Override
    protected void onStart() {
    	super.onStart();
        ActivityTracker.onStart(this);
        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        bindPlaybackService();
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            final Intent bindIntent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.START",
        			null, this, AudioCacheService.class);
        	// BIND_AUTO_CREATE creates the cache service if needed. cacheConnection then sets
        	// cacheServiceBound.
        	bindService(bindIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioCacheReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter(
	                "com.prinenix.ceylontvapp.AudioCache.broadcast.DOWNLOADED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.STATUS_CHANGE");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ALREADY_IN_CACHE");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.DELETED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.LOADED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.CANCELLED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.AudioCache.broadcast.ERROR");
	        // This receiver and the three below are all registered with CATEGORY_DEFAULT, so their
	        // filters match only broadcasts sent with that category.
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioCacheReceiver = new AudioCacheServiceReceiver();
	        if (audioCacheReceiver != null) {
	            registerReceiver(audioCacheReceiver, intentFilter);
	        }
        }

        if (audioServiceReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter(
	                "com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
	        intentFilter.addAction("com.prinenix.ceylontvapp.broadcast.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	            registerReceiver(audioServiceReceiver, intentFilter);
	        }
        }

        if (setRingtoneReceiver == null) {
	        final IntentFilter intentFilter = new IntentFilter(
	        		"com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET");
	        intentFilter.addAction("com.prinenix.ceylontvapp.SetRingtoneService.ERROR");
	        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	            registerReceiver(setRingtoneReceiver, intentFilter);
	        }
        }

        if (playlistManagerReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(
					"com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
    }

    /**
     * After the activity comes back from being stopped, an expandable playlist is refreshed
     * according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If this is an expandable playlist, check whether it needs
        // to be expanded or reloaded.
        if (playlistExpandable) {
	        ActivityTracker.onRestart();
	        PlaylistStatus status = Podcast16007_PlaylistManager.getStatus(this);
	        // An EXPANDED status triggers a new expand. SAVED triggers a reload checked against
	        // the one-day age. Any other status does nothing.
	        if (status == PlaylistStatus.EXPANDED) {
	            expandPlaylist();
	        } else if (status == PlaylistStatus.SAVED) {
	            // Load without expanding, but still check freshness
	            loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE);
	        }
        }
    }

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

	@Override
    protected void onPause() {
        ActivityTracker.onPause(this);
		super.onPause();

        saveListState();
		retainingInstance = false;
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
        super.onStop();

        // If expanding playlist, save it when we exit
        if (playlistExpandable && !Podcast16007_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
	        cacheSyncTask.cancel(true);
        	cacheSyncTask = null;
        }
        // Both flags are cleared so the next onStart binds again. A bind still pending is
        // unbound as well.
        if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // The adapter loses its cache store before the cache service is unbound, so no row reads
        // from it afterwards.
        final EpisodeListAdapter adapter = ((EpisodeListAdapter)getListAdapter());
        if (adapter != null) {
            adapter.setCacheStore(null);
        }
        if (cacheServiceBound || cacheServiceBinding) {
        	unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }
        if (audioCacheReceiver != null) {
        	unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
        	unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
        	unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
        }
        // Dropping these views makes setStatusText and the receivers find them again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

	@Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Records that the activity is being retained across a configuration change. The flag stays
     * true until the next onPause.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        // The same state is kept in listState as well, so onResume can apply it when the activity
        // instance survives.
        outState.putParcelable("listState", listState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while the info dialog is visible. Otherwise the last
        // value of trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Hands the newly loaded playlist to the background service, keeping the
     * service's current track and player state where possible.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkState();
                // Compares the service's playlist with the field, which both callers set to
                // newPlaylist just before. If the service plays another podcast, nothing is handed
                // over.
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the service's
                    // current item. Otherwise the item is searched for in the new list, first as
                    // an item and then by URI. For example, index 3 whose item differs gets a
                    // search.
                    int newTrackIndex = currentPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem streamingPlayingItem = audioService.getCurrentItem();
                        if (streamingPlayingItem != null) {
                            newTrackIndex = newPlaylist.indexOf(streamingPlayingItem);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(streamingPlayingItem.getUri());
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }
                    // Make sure we aren't dealing with a weird
                    // playlist that contains nothing
                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // The service's state is copied only when the service had a playlist. The
                // hand-over below happens in every case that reaches it.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.setPlayerType(2);
        }
    }

    /**
     * Asks the manager to expand the playlist, passing an empty shell playlist through
     * setLoadedPlaylist and the resource array ids in the intent. It then starts the refresh
     * spinner.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast16007_PlaylistManager.class);
		Playlist playlist = new Playlist.PlaylistBuilder(this)
                .setFilename(PLAYLIST_SLUG)
                .setRefreshMode(Playlist.RefreshMode.MANUAL)
                .setShuffleMode(getShuffleMode())
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setOwner(PLAYLIST_CLASS)
                .build();
        if (playlist != null) {
            // The builder receives no resource arrays here. The manager gets them as ids in the
            // intent, together with the request to save after expanding.
            Podcast16007_PlaylistManager.setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILES_RES_ID, R.array.Podcast16007_track_files);
            intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Podcast16007_track_titles);
            intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast16007_track_descriptions);
            intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast16007_track_types);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            // If no shell playlist can be built, the current list is redrawn instead.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Creates the adapter on first use and otherwise points the existing one at the current
     * playlist. It then restores scroll position and runs a pending autoplay.
     */
    private void updateListView(ListView listView) {
        if (listView != null) {
            // Add the list items to the list view
            if (getListAdapter() == null) {
                setListAdapter(new EpisodeListAdapter(this, playlist, audioCacheService
					));
            } else {
                EpisodeListAdapter adapter = ((EpisodeListAdapter)getListAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    // The cache store is replaced only when a service is bound, so an unbound
                    // moment does not clear one the adapter already holds.
                    if (audioCacheService != null) {
                        adapter.setCacheStore(audioCacheService);
                    }
                }
            }

            // Restore the original scrolled position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                // These values come from saveListState, and both default to 0. For example, 12 and
                // -30 put row 12 at 30 pixels above the top.
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {
                // Start playing if the service is stopped, or paused on
                // another playlist
                boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another playlist.
                // In every case the flag is then cleared.
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !playingThisPlaylist)) {
                    playItem(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

	/**
	 * Makes the index current, hands the playlist to the service, and starts PLAY with the track
	 * index and any saved progress. It binds if not yet bound.
	 */
	private void playItem(int index) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(index);
	    }
	    // The adapter is read without a null check, so this must not be called before
	    // updateListView has set it.
	    AudioItem selectedItem = (AudioItem)getListAdapter().getItem(index);
		if (selectedItem != null && audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.setPlayerType(2);
            audioService.setSeekBarUpdates(true);
	        final Intent intent = new Intent(audioService.getPlayAction(), null,
	                this, audioService.getClass());
	        intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
			    int seekTo = audioCacheService.getProgress(selectedItem.getUri());
			    // A saved progress of 0 or more is sent as the seek position, so a partly heard
			    // episode resumes where it stopped.
			    if (seekTo >= 0) {
	                intent.putExtra("com.prinenix.ceylontvapp.extra.SEEK_TO", seekTo);
			    }
            }
			startService(intent);
			trackTitleView = null;
			// The PLAY intent doubles as the bind intent when there is no connection yet.
			if (!serviceBound) {
	        	bindService(intent, playbackConnection, BIND_AUTO_CREATE);
	        	serviceBinding = true;
	        }
		}
    }

    @Override
    protected void onListItemClick(ListView list, View listItem, int index, long id) {
	    // The selected row is opened in the episode screen. The playlist travels through the
	    // manager's static setter, not the intent.
	    final int selectedTrack = listOffset + index;
	    if (selectedTrack >= 0) {
    		final Intent newIntent = new Intent(this, Podcast16007_Episode.class);
            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		newIntent.putExtra("TRACK_INDEX", selectedTrack);
    		Podcast16007_PlaylistManager.setLoadedPlaylist(playlist);
    		ActivityTracker.launch(this, new ActivityLauncher(this, newIntent));
	    }
    	super.onListItemClick(list, listItem, index, id);
    }

	/**
	 * Applies the mode to the service and the playlist, stores it by enum name under REPEAT_MODE,
	 * and shows statusMessage unless it is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
	    if (audioService != null) {
	        audioService.setRepeatMode(repeatMode);
	    }
	    if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
		SharedPreferences preferences = getSharedPreferences("com.prinenix.ceylontvapp.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
        if (statusMessage != null && statusMessage.length() > 0) {
            if (statusMessage != null && statusMessage.length() > 0) {
                if (statusToast == null) {
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (statusToast != null) {
                    statusToast.setText(statusMessage);
                    statusToast.show();
                }
            }
        }
	}

	/**
	 * Takes the shuffle mode from the playlist, then from the service, and otherwise uses
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
	    Playlist.ShuffleMode shuffleMode = null;
	    if (shuffleMode == null) {
	        if (playlist != null) {
	            shuffleMode = playlist.getShuffleMode();
	        } else if (audioService != null) {
		        shuffleMode = audioService.getShuffleMode();
	        } else {
	            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
	    }
	    return shuffleMode;
	}

	/**
	 * Stores the first visible row, its top offset, the playback state and the current track in
	 * the activity's preferences.
	 */
	private void saveListState() {
		int firstVisibleItem = getListView().getFirstVisiblePosition();
		View firstVisibleView = getListView().getChildAt(0);
		// With no child views the offset is 0. A partly scrolled row gives a negative top.
		int topOffset = firstVisibleView == null ? 0 : firstVisibleView.getTop();
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				editor.putInt("listTop", topOffset);
				if (playlist != null) {
				    editor.putString("playerState", playlist.getPlaybackState().name());
				    editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                final ShareActionProvider actionProvider = (ShareActionProvider)
                        shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName(SHARE_HISTORY_FILE_NAME);
                    actionProvider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        ActionBarHelper.inflateMenu(inflater, menu);
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is shown now that the refresh item is
            // available.
            if (progressPending) {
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
        final MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                visible = (playingThisPlaylist && currentTrackIndex != -1);
            }
            gotoCurrentTrackItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
	            startService(new Intent(audioService.getStopAction(), null,
	                    this, audioService.getClass()));
            }
            handled = true;
            break;

        case R.id.preferences:
    		startActivity(new Intent(this, PodcastPreferences.class));
            handled = true;
            break;

        case R.id.refresh:
            // Remember the current playlist scroll position, as it may get reset
            // if we end up reloading the playlist.
            saveListState();

            // Expand the playlist again and show the animated Refresh action.
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(buildShareIntent());
            handled = true;
            break;

        // These two shuffle cases leave handled false, so the item continues on to ActionBarHelper
        // and the superclass.
        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;

        case R.id.repeat_mode_off:
            // Each repeat choice counts as handled only when a playlist exists.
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

        // Opens the current track's screen only when the service plays this playlist. In every
        // other case it shows a no-track toast.
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(
                        audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
			    if (playingThisPlaylist && currentTrackIndex != -1) {
			        final Intent newIntent = new Intent(this, Podcast16007_Episode.class);
		            newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    newIntent.putExtra("TRACK_INDEX", currentTrackIndex);
				    Podcast16007_PlaylistManager.setLoadedPlaylist(playlist);
				    startActivity(newIntent);
                } else {
        	        Toast.makeText(this, R.string.no_current_track,
        	                Toast.LENGTH_LONG).show();
        	    }
            } else {
        	    Toast.makeText(this, R.string.no_current_track,
        	            Toast.LENGTH_LONG).show();
        	}
            handled = true;
            break;
        }
        return handled
                || ActionBarHelper.handleOptionsItem(this, item)
                || super.onOptionsItemSelected(item);
    }

	/**
	 * True only when the service and the playlist exist and the service's playlist is this same
	 * one.
	 */
	private boolean isPlayingThisPlaylist() {
	    return (audioService != null && playlist != null &&
	            playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        /*
         * Context menu groups: 1 - Ringtone ops 2 - Notification ops 3 - Alarm
         * ops 4 - Share ops
         */
        super.onCreateContextMenu(menu, v, menuInfo);
        final AdapterView.AdapterContextMenuInfo uiAdapterContextMenuInfo =
                (AdapterView.AdapterContextMenuInfo) menuInfo;
        // A long press on a row outside the playlist gets no menu entries at all.
        final int trackIndex = listOffset + uiAdapterContextMenuInfo.position;
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // Set the header to the track name
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                // This branch covers remote downloadable tracks that are not cached. Local,
                // non-downloadable and cached tracks take the else branch.
                if (item != null && item.isDownloadable() && !item.isLocal()
                        && !audioCacheService.isCached(item.getUri())) {
                    if (offlineCacheEnabled) {
                        final String uriString = item.getUri();
                        // Allow option to download if item is not already
                        // queued or being downloaded or played
                        boolean canDownload = false;
                        if (audioCacheService != null) {
                            final CacheItem.CacheState cacheState = audioCacheService.getStatus(uriString);
                            // Download is offered unless the track is already queued, downloading,
                            // downloaded or playing. While the track streams, download-and-play is
                            // hidden and plain download stays.
                            canDownload = cacheState != CacheItem.CacheState.QUEUED
                                    && cacheState != CacheItem.CacheState.DOWNLOADING
                                    && cacheState != CacheItem.CacheState.DOWNLOADED
                                    && cacheState != CacheItem.CacheState.PLAYING;
                        }
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.getUri()) != CacheItem.CacheState.STREAMING) {
                                menu.add(PI_DOWNLOAD_AND_PLAY, uiAdapterContextMenuInfo.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(PI_DOWNLOAD, uiAdapterContextMenuInfo.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    final String uriString = item.getUri();
                    if (audioCacheService != null
                            && audioCacheService.getStatus(uriString) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(PI_CANCEL_DOWNLOAD, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    // Allow option to play this via streaming if item is not already
                    // being downloaded or played
                    boolean canStream = false;
                    if (audioCacheService != null) {
                        final CacheItem.CacheState cacheState = audioCacheService.getStatus(uriString);
                        // Streaming is offered unless the track is already streaming, downloading,
                        // downloaded or playing.
                        canStream = cacheState != CacheItem.CacheState.STREAMING
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                    }
                    if (canStream) {
                        menu.add(PI_PLAY_STREAMING, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // The current-track checks use the service's live state. The else branch below
                    // uses the playlist's recorded playback state instead.
                    final boolean currentTrackSelected = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    if (currentTrackSelected && audioService.isPlaying()) {
                        menu.add(PI_PAUSE, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (currentTrackSelected && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(PI_STOP, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(PI_REWIND, uiAdapterContextMenuInfo.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(item.getUri()) > 0) {
                        menu.add(PI_REWIND, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {
                    final boolean currentTrackSelected = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex);
                    final AudioService.PlaybackState playbackState = playlist.getPlaybackState();
                    // Play is offered for any track except the current one while it is Playing.
                    // Pause is added during Playing or Preparing.
                    if (!currentTrackSelected || playbackState != AudioService.PlaybackState.Playing) {
	                    // Start playing the selected track
					    menu.add(PI_PLAY, uiAdapterContextMenuInfo.position, 0,
					            R.string.audio_context_menu_play);
                    }
                    if (currentTrackSelected) {
				        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing) {
						    menu.add(PI_PAUSE, uiAdapterContextMenuInfo.position, 0,
						            R.string.audio_context_menu_pause);
					    }
		                // Stop the selected track
                        if (playbackState != AudioService.PlaybackState.Stopped) {
					        menu.add(PI_STOP, uiAdapterContextMenuInfo.position, 0,
					                R.string.audio_context_menu_stop);
                        }
				        // Start from the beginning
                        if (audioService != null && audioService.getPosition() > 0) {
		                    menu.add(PI_REWIND, uiAdapterContextMenuInfo.position, 0,
		                            R.string.audio_context_menu_rewind);
				        }
                    } else {
                        int lastPosition = audioCacheService.getProgress(item.getUri());
                        if (lastPosition > 0) {
	                    	menu.add(PI_REWIND, uiAdapterContextMenuInfo.position, 0,
	                            R.string.audio_context_menu_rewind);
                        }
                    }
                    // Delete appears only for a track whose file is in the cache.
                    if (item != null && audioCacheService.isCached(item.getUri())) {
                        menu.add(PI_DELETE_FROM_CACHE, uiAdapterContextMenuInfo.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                // Share the current item via a system Share intent
                menu.add(PI_SHARE, uiAdapterContextMenuInfo.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        final int listPosition = item.getItemId();
        if (listPosition != -1) {
            final int selectedTrack = listPosition + listOffset;
            switch (item.getGroupId()) {
                case PI_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(selectedTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                case PI_SET_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case PI_SET_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(selectedTrack, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case PI_SHARE:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem selectedItem =
                            		playlist.getItem(selectedTrack);
                            if (selectedItem != null) {
		                        String listeningToString =
		                                getListeningToText(selectedItem);
            				    // An empty text falls back to one that names the app.
            				    if (listeningToString.length() == 0) {
	                                listeningToString = getString(R.string.listening_to,
	                                        ActionBarHelper.getAppName(this, themeId));
            				    }
		                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		                        shareIntent.setType("text/plain");
		                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
		                                listeningToString);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case PI_VIEWINFOS:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(selectedTrack);
                        if (currentItem != null) {
	                        currentItem.getTrackType().isLiveStream();
                            // The dialog's onPrepareDialog starts the lookup for this item.
                            trackInfoItem = currentItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
				    break;

                case PI_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(selectedTrack);
	                    if (currentItem != null && currentItem.isDownloadable()
	                            && !currentItem.getTrackType().isLiveStream()) {
		                    // With the cache service bound, the download is requested directly
		                    // with autoplay on. Otherwise an intent with AUTOPLAY true starts the
		                    // service, and its DOWNLOADED broadcast then starts playback.
		                    if (audioCacheService != null) {
		                        audioCacheService.downloadAudio(currentItem.getUri(), false, true);
		                    } else {
							    final Intent downloadIntent = new Intent(
							            "com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
							    downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI",
							            currentItem.getUri());
							    downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", true);
							    startService(downloadIntent);
		                    }
	                    }
				    }
                    break;

                case PI_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(selectedTrack);
	                    if (currentItem != null && currentItem.isDownloadable()
	                            && !currentItem.getTrackType().isLiveStream()) {
		                    if (audioCacheService != null) {
		                        audioCacheService.downloadAudio(currentItem.getUri(), false, false);
		                    } else {
							    final Intent downloadIntent = new Intent(
							            "com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
							    downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI",
							            currentItem.getUri());
							    downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
							    startService(downloadIntent);
		                    }
	                    }
				    }
                    break;

                case PI_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem currentItem = playlist.getItem(selectedTrack);
                        if (currentItem != null) {
	                        audioCacheService.cancelDownload(currentItem.getUri());
                        }
                    }
                    break;

                // Both play choices go through playItem, which decides streaming or cached
                // playback from the service's side.
                case PI_PLAY_STREAMING:
                    playItem(selectedTrack);
                    break;

                case PI_PLAY:
                    playItem(selectedTrack);
                    break;

                case PI_PAUSE:
                    // Pause the selected track if it's currently playing
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.setPlayerType(2);
                        audioService.setSeekBarUpdates(true);
                        startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case PI_STOP:
                    // Stop the selected track if it's currently playing
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(selectedTrack)) {
                        audioService.setPlayerType(2);
                        audioService.setSeekBarUpdates(true);
                        startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                    }
                    break;

                case PI_REWIND:
                    // Rewind the selected track
                    if (audioService != null && playlist != null) {
                        boolean needsListRefresh = false;
                        // For the current track, this seeks to 0 and resets the saved progress.
                        // For other tracks, it resets only the saved progress.
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(selectedTrack)) {
                            audioService.setPlayerType(2);
                            audioService.setSeekBarUpdates(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
                            }
                            needsListRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(selectedTrack), 0);
                            needsListRefresh = true;
                        }
                        if (needsListRefresh) {
	                        final BaseAdapter adapter = (BaseAdapter)getListAdapter();
	                        if (adapter != null) {
	                            adapter.notifyDataSetChanged();
	                        }
                        }
                    }
                    break;

                case PI_DELETE_FROM_CACHE:
                    if (playlist != null) {
                        final AudioItem currentItem = playlist.getItem(selectedTrack);
                        if (currentItem != null) {
                            // Without a bound cache service, the delete goes out as a DELETE
                            // intent, and the DELETED broadcast then shows the toast.
                            if (audioCacheService != null) {
		                        audioCacheService.deleteFromCache(currentItem.getUri());
                            } else {
							    final Intent deleteIntent = new Intent(
							            "com.prinenix.ceylontvapp.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
							    deleteIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI",
							            currentItem.getUri());
							    startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default:
                    // An unknown group returns the superclass result directly, skipping the
                    // handled flag.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Can be called off the UI thread. It clears the lookup state, then posts work that removes
     * the progress dialog, fills the info fields from the item and the stream data, and opens the
     * info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
	        handler.post(new Runnable() {
	            @Override
	            public final void run() {
	            	removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // An empty or null info object leaves only the item title, with no stream
                    // section. A song title is appended after two line separators, for example "Ep
                    // 1", blank line, "Song".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.getTitle() + lineSeparator +
                                    lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.getTitle();
                        }
                        // Any online status other than 0 counts as online. The counts fill format
                        // strings joined with line separators.
                        String status = shoutcastInfo.getOnlineStatus() != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status +
                          	    lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        shoutcastInfo.getCurrentListeners(),
                                        shoutcastInfo.getUniqueListeners()) +
                                  lineSeparator +
                                  getString(R.string.metadata_peak_listeners,
                                          shoutcastInfo.getPeakListeners()) +
                                    lineSeparator +
                                    getString(R.string.metadata_max_listeners,
                                            shoutcastInfo.getMaxListeners()) +
                                  lineSeparator +
                                  getString(R.string.metadata_bitrate,
                                          shoutcastInfo.getBitrate());
                    } else {
                        trackInfoTitle = item.getTitle();
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.getDescription();
                    // The scroll position resets so a new dialog opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.getUri());
	            }
	        });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        // For example, with lastBadUrl null, any non-null URL is new. A URL equal to lastBadUrl is
        // not.
        boolean isNew = false;
        if (url != null && !url.equals(lastBadUrl)) {
            isNew = true;
        }
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        	case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;

	        case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int id) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
	            break;

	        case DIALOG_GETTING_TRACK_INFO:
	            final ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
	            dialog = getTrackInfoDialog;
	            getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
	            getTrackInfoDialog.setIndeterminate(true);
	            getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and removes the dialog, so the next
                        // request creates it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
	                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title shows a placeholder instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the new text has been laid out.
                            // Otherwise scrollTo could be clamped to the old height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
	        // Live streams are queried through ShoutcastInfoTask, asset files through
	        // AssetInfoTask and other URIs through RemoteInfoTask. Each task's callback leads to
	        // the track info dialog.
	        final AudioItem item = trackInfoItem;
	        if (item != null) {
		        if (item.getTrackType().isLiveStream()) {
		            // When isNewUrl is false (a null URI, or one equal to lastBadUrl), the
		            // dialog is shown at once with no stream data.
		            if (isNewUrl(item.getUri())) {
                        trackInfoItem = item;
                        final ShoutcastInfoTask.ShoutcastInfoCallback callback = new Podcast16007_ShoutcastInfoCallback(this, item);
		                final ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(callback);
		                trackInfoTask = shoutcastInfoTask;
		                shoutcastInfoTask.execute(new String[]{item.getUri()});
		            } else {
		                showTrackInfo(item, ShoutcastInfo.empty());
		            }
		        } else {
                    trackInfoItem = item;
			        final TrackDetailsCallback callback = new Podcast16007_TrackDetailsCallback(this, item);
	                if (item.isLocal()) {
	                    final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
	                    trackInfoTask = assetInfoTask;
		                // For example, folder "audio" and file "a.mp3" give "audio/a.mp3". A null
		                // or empty folder leaves the file name alone.
		                String path;
		                try {
		                    final String filename = item.getUri();
		                    final String mediaFolder = playlist.getFolder();
		                    if (mediaFolder != null && !"".equals(mediaFolder)) {
		                        path = mediaFolder + "/" + filename;
		                    } else {
		                        path = filename;
		                    }
		                    assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
		                } catch (IOException e) {
		                    e.printStackTrace();
		                    trackInfoTask = null;
		                    trackInfoItem = null;
		                    if (handler != null) {
			                    handler.post(new Podcast16007_BasicTrackInfo(this, item));
		                    }
		                }
		            } else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteInfoTask;
		                remoteInfoTask.execute(new String[]{item.getUri()});
		            }
		        }
	        } else {
                // A null item means the track is gone, so a message is shown instead
                // of running a lookup.
                if (handler != null) {
	                handler.post(new Podcast16007_TrackInfoErrorToast(this));
                }
	        }
	    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts SetRingtoneService for the track, refusing when external storage is not mounted, the
     * track is a live stream or missing, or a ringtone is asked for on a device with no phone.
     */
    private void setRingtone(int selectedTrack, int type) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
	        if (playlist != null) {
	            AudioItem item = null;
	            if (playlist.isValidIndex(selectedTrack)) {
	                item = playlist.getItem(selectedTrack);
	            }
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
		        		// With no TelephonyManager, the type stays CDMA and counts as a phone.
		        		// Only PHONE_TYPE_NONE blocks, and it blocks only TYPE_RINGTONE.
		        		int phoneType = TelephonyManager.PHONE_TYPE_CDMA;
		                TelephonyManager tm = (TelephonyManager)
		                        getSystemService(TELEPHONY_SERVICE);
		                if (tm != null) {
		                	phoneType = tm.getPhoneType();
		                }
		                boolean connected = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		                if (connected || type != RingtoneManager.TYPE_RINGTONE) {
		                    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
		                    serviceIntent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_ITEM", item);
				            serviceIntent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_FOLDER",
				                    playlist.getFolder());
		                    serviceIntent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_TYPE", type);
		                    startService(serviceIntent);
		                } else {
		                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
		                    		Toast.LENGTH_LONG).show();
		                }
                	}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
	        } else {
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the ringtone type, for toasts and alerts
     *
     * @param type The ringtone type.
     * @return The name of the specified ringtone type.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Any type other than ringtone, notification or alarm throws, which also breaks
                // the toasts that call this.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds a text/plain share intent. It prefers the service's current title and URI, then the
     * playlist's current item, then a text naming the app.
     */
    private Intent buildShareIntent() {
        String listeningToString = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getCurrentTitle();
            // A title equal to the no-track string is treated as no title, and only the URI is
            // shared.
            if (trackTitle != null && trackTitle.length() > 0
                    && !trackTitle.equals(getString(R.string.no_track))) {
                listeningToString = getString(R.string.listening_to, trackTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
                if (listeningToString.length() > 0) {
                    listeningToString += " ";
                }
                listeningToString += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningToString = getListeningToText(playlist.getCurrentItem());
        }
        if (listeningToString.length() == 0) {
            listeningToString = getString(R.string.listening_to,
                    ActionBarHelper.getAppName(this, themeId));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                listeningToString);
        return shareIntent;
    }

    /**
     * Wraps the item's title, optional details and URI in the listening-to string. A null item
     * gives an empty title.
     */
    private String getListeningToText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                // If we have a title, build the string to include as
                // many of these extra fields as possible
                String album = item.getAlbum();
                String artist = item.getArtist();
                String releaseDate = item.getDate();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                Date date = DateParser.parseDate(releaseDate);
                boolean hasDate = date != null;
                // For example, album "A", artist "B" and a date give "T (A, B, date) uri". Artist
                // alone gives "T (B) uri". A date that DateParser cannot parse is left out.
                if (hasAlbum || hasArtist || hasDate) {
                    String extraText = title + " (";
                    if (hasAlbum) {
                        extraText += album;
                        if (hasArtist) {
                            extraText += ", " + artist;
                        }
                        if (hasDate) {
                            String dateString = DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            extraText += ", " + dateString;
                        }
                    } else if (hasArtist) {
                        extraText += artist;
                        if (hasDate) {
                            String dateString = DateUtils.formatDateTime(this,
                                    date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                    DateUtils.FORMAT_ABBREV_ALL);
                            extraText += ", " + dateString;
                        }
                    } else if (hasDate) {
                        String dateString = DateUtils.formatDateTime(this,
                                date.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        extraText += dateString;
                    }
                    title = extraText + ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                title += item.getUri();
            } else {
                // If there's no title, use the filename
                title = item.getUri();
                if (title != null && title.length() > 0) {
                    title = item.getUri();
                } else {
                    title = "";
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /** Handles clicks on the player control buttons. */
    @Override
    public void onClick(View v) {
        if (v != null) {
	        int control = v.getId();
	        // Play passes the playlist's current index, or 0 when there is no playlist.
	        if (control == R.id.play) {
				if (audioService != null) {
				    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(2);
	                Intent intent = new Intent(audioService.getPlayAction(), null,
	                        this, audioService.getClass());
			        intent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX",
			                (playlist != null ? playlist.getCurrentIndex() : 0));
	                intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
	        } else if (control == R.id.pause) {
				if (audioService != null) {
	                startService(new Intent(audioService.getPauseAction(), null,
	                        this, audioService.getClass()));
				}
			} else if (control == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
					        this, audioService.getClass()));
				}
			} else if (control == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise the
                // playlist's own index moves and the rows are redrawn.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        } else if (control == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
	        } else if (control == R.id.indicator_shuffle_box) {
	            String statusMessage = null;
	            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
	                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
	                statusMessage = getString(R.string.audio_shuffle_is_on);
	            } else {
	                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	                statusMessage = getString(R.string.audio_shuffle_is_off);
	            }
	        } else if (control == R.id.indicator_repeat_box) {
                // Each tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // toast for the new mode.
                Playlist.RepeatMode loopingMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
	            if (loopingMode == Playlist.RepeatMode.OFF) {
	                // Set mode to repeating current track
	                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
	                        getString(R.string.repeating_current_song));
	            } else if (loopingMode == Playlist.RepeatMode.ONE_TRACK) {
	                // Set mode to repeating all songs
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
	                        getString(R.string.repeating_all_songs));
	            } else if (loopingMode == Playlist.RepeatMode.ALL_TRACKS) {
	                // Set mode to repeat off
	                setRepeatMode(Playlist.RepeatMode.OFF,
	                        getString(R.string.repeat_is_off));
	            }
	        }
        }
	}

	/**
	 * Shows the spinner now if the refresh item exists. Otherwise it sets progressPending so
	 * onCreateOptionsMenu shows it later.
	 */
	private void showRefreshProgress() {
	    if (refreshMenuItem != null) {
	        refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
	        progressPending = false;
	    } else {
	        progressPending = true;
	    }
	}

	/**
	 * Also clears progressPending, so a request deferred earlier is not replayed once the menu
	 * appears.
	 */
	private void hideRefreshProgress() {
	    if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
	    }
	    progressPending = false;
	}

    private void loadPlaylist(long maxAgeMilliseconds) {
        // Asks the playlist manager service to load the saved playlist; the
        // result arrives as a broadcast.
        final Intent intent = new Intent("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.LOAD",
                null, this, Podcast16007_PlaylistManager.class);
       intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
       // onCreate passes 0 here while track info is shown and one day otherwise. onRestart always
       // passes one day.
       intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
       startService(intent);
    }

    /**
     * Asks the manager to save the playlist. The playlist is passed through the static
     * setLoadedPlaylist and only the file name goes in the intent.
     */
    private void savePlaylist() {
	    final Intent intent = new Intent("com.prinenix.ceylontvapp.Podcast16007.PlaylistManager.action.SAVE",
	            null, this, Podcast16007_PlaylistManager.class);
	    intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
	    Podcast16007_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text for saving across restarts. The title view is looked up again whenever
     * onStop or playItem has cleared it.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Looks up the time view only when it is null, then sets the text if the view exists.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
	 * Call this to bind the playback service.
	 */
    private void bindPlaybackService() {
	    // A bind is made only when neither bound nor binding. The flag is set before bindService,
	    // so a second call in between is skipped.
	    if (!serviceBound && !serviceBinding) {
	        serviceBinding = true;
            final Intent bindIntent = new Intent("com.prinenix.ceylontvapp.audio.action.START",
    			null, this, AudioService.class);
            bindIntent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 2);
        	bindService(bindIntent, playbackConnection, BIND_AUTO_CREATE);
	    }
	}

}
