/*
 * Shows a radio playlist as a list and drives playback through a bound AudioService, with an
 * AudioCacheService bound alongside it for downloads and cached progress. In onCreate the playlist
 * is either built from resource arrays or, when it is expandable, requested from
 * Radio125931_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist and list contents. onStart binds both services and registers the broadcast
 * receivers, and onStop unbinds and unregisters them, so service references and receivers only
 * change inside that pair. Play, pause, stop, skip and seek requests go out as service intents
 * built from action strings the bound AudioService supplies, while AudioServiceReceiver updates
 * the title, time text, seek bar and play/pause buttons from the service's broadcasts. Track
 * details are fetched in the background behind progress dialog 3 and shown in dialog 2, and the
 * fetched fields survive recreation through the saved-state bundle.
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

/**
 * onClick switches on the clicked view's id; onCreate attaches this listener to the play, pause
 * and stop buttons when they are found.
 */
public class Radio125931 extends SherlockListActivity implements View.OnClickListener {
    /**
     * This field and the track fields below feed dialog 2. Each finished lookup overwrites all of
     * them, onSaveInstanceState writes them out and onCreate reads them back, so a reopened dialog
     * after rotation shows the same text.
     */
    String trackDescription;

    private static boolean enabled = true;
    /**
     * Static, so one config object is shared by every instance; onCreate resolves it for the
     * activity name "list" before configuring the action bar.
     */
    private static ActionBarHelper.ActionBarConfig actionBarConfig = new ActionBarHelper.ActionBarConfig();

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Set while the cache service is bound to this activity
    private boolean cacheBound;

    /**
     * Null until cacheConnection connects. Download and delete actions in the context menu then
     * fall back to starting AudioCacheService with an intent, while cancel and reset-progress need
     * this reference.
     */
    private AudioCacheService cacheService;

    /**
     * Created in onCreateDialog for id 2 and kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Title shown in dialog 2; for live streams it may hold the item title followed by two
     * blank-line separators and the current song title.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line listener and bitrate summary built in displayTrackInfo; an empty string hides the
     * whole section.
     */
    String trackShoutcast;

    /**
     * Vertical scroll of the dialog's scroll view; saved only while dialog 2 is showing, reset to
     * 0 for every new lookup and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched; non-null means a lookup is pending. It is saved under
     * "GettingTrackInfo", and when onCreate finds it the playlist load uses a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; each result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    // Last URL whose track info lookup failed
    volatile String lastFailedUrl;

    /**
     * Set true in onRetainNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * List scroll state held between onRestoreInstanceState or onSaveInstanceState and the next
     * onResume, which applies it once and clears it.
     */
    private Parcelable listState;
    /**
     * Assigned in onCreateOptionsMenu only when needRefreshAction is set; while it is null,
     * showRefreshProgress records the request in startProgressWhenReady instead of showing a
     * spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set for expandable playlists; decides whether the refresh item stays in the options menu. It
     * is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be on screen; cleared by the dialog's OK button and by cancel.
     * When restored as true, onCreate loads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Added to list positions to get playlist indexes, for example offset 0 and position 5 give
     * index 5; list clicks and context-menu actions both use it.
     */
    private int listOffset;
    /**
     * Playlist shown in the list. It is replaced by manager broadcasts, and by the service's own
     * playlist object when onServiceConnected finds the same tracks there.
     */
    private Playlist playlist;
    private CacheStore cacheStore;

    /**
     * Looked up lazily on the Stopped broadcast and cleared in onStop; while it is null,
     * progressUpdater updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Flipped on every blinkTimer tick and decides whether the time text is shown or hidden on the
     * next tick.
     */
    private boolean blinkVisible;
    /**
     * -1 means not resolved yet; onCreate fills it once from ActionBarHelper, and the same id is
     * used later for theming and the app name in share text.
     */
    int themeId = -1;

    /**
     * Set in audioConnection.onServiceConnected and cleared only in onDestroy, so after onStop it
     * can still point at the last bound service.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * serviceBound means connected and serviceBinding means bindService was called; onStart binds
     * only when both are false, which keeps it from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Capability flags that gate the context-menu entries and their actions; the constructor
     * enables only sharing.
     */
    private boolean canSetRingtone;
    private boolean canSetNotification;
    private boolean canSetAlarm;
    private boolean canShare;
    /**
     * Decides whether onCreateOptionsMenu wires up a ShareActionProvider or removes the share
     * item.
     */
    private boolean showShareAction;

    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity, which on Android is the main thread.
     */
    private final Handler handler;

    /**
     * Display rotation captured at the end of onCreate; stays -1 if no display is returned.
     */
    private int rotation;

    /**
     * Sets the starting state; playMode is STREAM only until onStart reads the default from
     * PodcastPreferences.
     */
    public Radio125931() {
        super();
        cacheBound = false;
        cacheService = null;
        trackInfoScrollY = 0;
        lastFailedUrl = null;
        retainingInstance = false;
        listState = null;
        refreshMenuItem = null;
        needRefreshAction = false;
        showingTrackInfo = false;
        listOffset = 0;
        playlist = null;
        cacheStore = null;
        seekBar = null;
        blinkVisible = false;
        themeId = -1;
        playMode = PlayMode.STREAM;
        audioService = null;
        audioServiceReceiver = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneReceiver = null;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        canShare = true;
        showShareAction = false;
        handler = new Handler();
        rotation = -1;
    }

    /**
     * Builds the screen, then obtains the playlist. Saved state is read before the playlist branch
     * because tryingTrackInfo and showingTrackInfo decide the load's max age, and
     * playlistExpandable may be kept from the bundle while the manager is busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate the ViewStub with player controls
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // The stub is pointed at the radio controls layout before inflating, so the play,
            // pause and stop lookups below find views from that layout.
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id from the inflated layout's own root.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsLayout = controlsStub.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (controlsLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView title = (TextView) controlsLayout.findViewById(R.id.track_title);
                if (title != null) {
                    try {
                        // Light grey title text; if ColorParser rejects the string, the exception
                        // is swallowed and the layout's own colour stays.
                        title.setTextColor(ColorParser.parse("#bebebe"));
                    }
                    catch(IllegalArgumentException ex) {
                        // ignored
                    }
                }
            }
        }

        // Buttons are looked up only when not yet cached; updateButtons uses the same lazy
        // pattern, so each id is searched for at most once while found.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        if(themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        // The action bar is configured only if one exists, using the shared config resolved for
        // "list" and the theme id chosen above.
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {

            final String activityName = "list";
            ActionBarHelper.configure(actionBar, false, actionBarConfig.resolve(this, activityName));
            ActionBarHelper.applyTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        // Registering the list makes long presses build the per-track menu in onCreateContextMenu.
        this.registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.load(backgroundImage, getResources(), R.drawable.radio125931_background_image);
        }

        final View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // ARGB colour: alpha 0x7F, 127 of 255 or about half opacity, over dark grey 0x333333,
            // laid over the background image.
            final int colorFrost = 0x7F333333;
            frosting.setBackgroundColor(colorFrost);
        }

        // Becomes true when a track lookup was pending at save time; it forces a fresh playlist
        // load below.
        boolean tryingTrackInfo = false;
        // Keys match those written in onSaveInstanceState; absent strings come back null and
        // absent booleans false.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                tryingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown again right away; setTrackTitle also stores it back
            // in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Cleared on each create; populateList and onServiceConnected act on it only when it is
        // true.
        pendingAutoPlay = false;
        // When the manager is not busy, the playlist is either loaded through it (expandable) or
        // built here from resources.
        if (!Radio125931_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio125931_track_types, R.array.Radio125931_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. A dialog being restored or a pending lookup passes 0
                // instead, so the saved copy must have an age of zero to be accepted.
                final long maxAgeMillis = (showingTrackInfo || tryingTrackInfo) ? 0 : 86400000L;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Non-expandable case: the playlist comes straight from the four resource arrays
                // with automatic refresh, repeat off and the current shuffle mode, owned by this
                // class's name, and it is listed at once.
                playlist = new Playlist.PlaylistBuilder(this).setFilename("Radio125931/radio_playlist_407148_352275_125931").setResources(this, R.array.Radio125931_track_files, R.array.Radio125931_track_titles, R.array.Radio125931_track_descriptions, R.array.Radio125931_track_types).setRefreshMode(Playlist.RefreshMode.AUTOMATIC).setShuffleMode(currentShuffleMode()).setRepeatMode(Playlist.RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                populateList(listView);
            }
        }
        else {
            // Manager busy: on a fresh start expandability is computed here, and on recreation the
            // saved value is kept. The spinner is requested only while expanding, and it waits for
            // the menu if needed.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio125931_track_types, R.array.Radio125931_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio125931_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityTracker.attach(this, (LinearLayout) findViewById(R.id.contentLayout));

        ThemeHelper.apply(this);

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * Binds and registers everything that onStop tears down, then refreshes the now-playing
     * controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        ActivityTracker.onStart(this);

        ActionBarHelper.refreshTheme(getSupportActionBar(), themeId);

        // Re-read on every start so changes in preferences made elsewhere take effect.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both services are bound in one guarded step. The audio bind carries the music stream
        // type as PLAYER_TYPE, and the cache bind needs no extras.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent bindingIntent = new Intent("com.prinenix.ceylontvapp.audio.action.START", null, this, AudioService.class);
            bindingIntent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
            bindService(bindingIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and nulls the field, so registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
            filter.addAction("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
            filter.addAction("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
            filter.addAction("com.prinenix.ceylontvapp.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.prinenix.ceylontvapp.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Listens for all five manager outcomes; PlaylistManagerReceiver handles the loaded,
        // not-loaded, expanded and error cases.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With audioService still null after a first bind request this does nothing, and
        // onServiceConnected does the refresh instead.
        updateNowPlaying();
    }

    /**
     * For expandable playlists, picks up work the manager finished while the activity was stopped:
     * an EXPANDED status re-runs the expansion and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio125931_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Saved list state is applied once and then dropped, so later resumes keep the user's
        // current scroll.
        if (listState != null) {
            final ListView listView = this.getListView();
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

    /**
     * Writes the list position and playback info to preferences on every pause, so populateList
     * can restore the scroll later.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
        if (this.audioService != null) {

        }
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is already
     * saving or expanding it, cancels any sync task, unbinds, unregisters, then drops cached views
     * and the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio125931_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is cleared as well, so the next onStart binds again. A bind still
        // pending is unbound too.
        if (serviceBound || serviceBinding) {
            // If we bound to the service we must unbind.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The cache service is unbound separately because its connection is tracked by cacheBound,
        // not by the audio flags.
        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // With titleView null, the next updateNowPlaying writes the title again from the service
        // after restart.
        titleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a stale spinner request is not replayed when the
        // menu is rebuilt.
        hideRefreshProgress();

        ActivityTracker.onStop(this);
    }

    /**
     * Cancels a pending lookup and drops the service reference. The background image's drawables
     * are released so the view no longer holds the bitmaps.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);

        super.onDestroy();

        if (audioService != null) {

        }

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

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * listState is stored both in the bundle and in the field. The track-info fields are always
     * written, and the scroll position only while dialog 2 is showing; otherwise onCreate reads
     * the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final ListView listView = this.getListView();

        listState = listView.onSaveInstanceState();
        // Read back in onRestoreInstanceState and applied in onResume.
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll value is read live from the dialog's scroll view so the exact position is
        // saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Runs after onStart; the list state is applied later in onResume, once the list has its
     * adapter.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A settings-only playlist
     * (filename, refresh, shuffle, repeat, owner) is handed over through the static setter first,
     * and the manager saves the result and reports back with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio125931_PlaylistManager.class);

        Playlist current = new Playlist.PlaylistBuilder(this)
            .setFilename("Radio125931/radio_playlist_407148_352275_125931")
            .setRefreshMode(Playlist.RefreshMode.AUTOMATIC)
            .setShuffleMode(currentShuffleMode())
            .setRepeatMode(Playlist.RepeatMode.OFF)
            .setOwner(this.getClass().getName())
            .build();

        // If no template could be built, a toast explains it and the current playlist is listed
        // again.
        if (current != null) {
            Radio125931_PlaylistManager.setCurrentPlaylist(current);

            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILES_RES_ID", R.array.Radio125931_track_files);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio125931_track_titles);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio125931_track_descriptions);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio125931_track_types);
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio125931_playlist.json");
            intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            // Shows the spinner now, or defers it until the refresh menu item exists.
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            final ListView listView = this.getListView();
            populateList(listView);
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * saved by savePosition (defaults index 0, offset 0), then checks for a pending auto-play.
     */
    private void populateList(ListView listView) {
        if(listView != null) {
            if (this.getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio125931));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                final int listTop = settings.getInt("listTop", 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (pendingAutoPlay && playlist != null && audioService != null) {

                boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts track 0 only if the service is stopped, or paused on a
                // different playlist; for example, a service paused on this playlist is left
                // paused.
                if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
                    this.playIndex(0);
                }

                // Cleared once checked with a service present, so a later populateList does not
                // start playback again.
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Marks the index current, then has the service play it: the playlist goes to the service,
     * auto-play is turned off, and a play intent carries TRACK_INDEX.
     */
    private void playIndex(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter at the same index; if it is null, nothing is sent to
        // the service.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null) {

            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                audioService.setAutoPlay(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", index);
                this.startService(playIntent);

                // Forces the next updateNowPlaying to rewrite the title from the service.
                titleView = null;

                // If the service was not yet connected, it is bound with the same play intent;
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateNowPlaying();
                }
            }
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View v, int position, long id) {
        // Converts the row position to a playlist index; negative results are ignored, but the
        // base handler still runs.
        final int listPos = listOffset + position;
        if (listPos >= 0) {
            playIndex(listPos);
        }
        super.onListItemClick(listView, v, position, id);
    }

    /**
     * Applies a repeat mode to the service and the local playlist, persists its name under
     * REPEAT_MODE in the shared AudioActivity preferences, and shows toastText when it is
     * non-empty.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        SharedPreferences settings = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before this method returns.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, which may be the
     * same object after onServiceConnected, then persists it under PLAYLIST_MODE.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (playlist != null) {
            playlist.setShuffleMode(mode);
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setShuffleMode(mode);
        }

        SharedPreferences settings = getSharedPreferences("com.prinenix.ceylontvapp.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Resolves the shuffle mode from the local playlist first, then from the service, then
     * SEQUENTIAL; a null from the playlist's getter is returned as is.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset, for example row 12 scrolled up by 30 px
     * gives listIndex 12 and listTop -30, which populateList feeds to setSelectionFromTop. It also
     * stores the playback state name and current track.
     */
    private void savePosition() {
        final ListView listView = getListView();

        final int listIndex = listView.getFirstVisiblePosition();
        final View itemView = listView.getChildAt(0);
        // With no visible child the offset is taken as 0.
        final int listTop = ((itemView == null) ? 0 : itemView.getTop());

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                final Playlist playlist = this.playlist;
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Builds the options menu. The share provider is wired only when showShareAction is set,
     * ActionBarHelper adds its items, and the refresh item is kept only when needRefreshAction is
     * set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                if (shareProvider != null) {
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    shareProvider.setShareIntent(createShareIntent());
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActionBarHelper.inflateMenu(inflater, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that the refresh item is
            // known.
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        }
        else {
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
     * Handles the activity's own items and leaves handled false for the rest, which then go to
     * ActionBarHelper and finally to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;

        case R.id.refresh:
            savePosition();
            expandPlaylist();
            handled = true;
            break;

        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;

        // The shuffle cases leave handled false, so ActionBarHelper and the base class still see
        // these items afterwards.
        case R.id.shuffle_mode_on:
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through as well.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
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

        // fall through to here if not handled
        if (!handled) {
            handled = ActionBarHelper.handleOptionsItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * True only when the service holds the same playlist as the list; play, prev, next and the
     * receivers all depend on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Builds the long-press menu. Each item's id is the list position and its group id picks the
     * action in onContextItemSelected; nothing is added when the index is not valid in the
     * playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int index = listOffset + info.position;
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.getTitle());
            // Group 6 opens track info; it is offered only when the playlist returns an item.
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony hardware, as reported by isPhoneAvailable.
        if (canSetRingtone && this.isPhoneAvailable()) {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Item id -1 goes to the base class. Other ids are list positions, turned into playlist
     * indexes by adding listOffset, and the group id chooses the action; unknown groups return the
     * base class's result.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {

        boolean handled = true;

        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        }
        else {
            index += listOffset;

            // How you handle it depends on which group id was used
            switch (item.getGroupId()) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
            // while its capability flag is on.
            case 1:
                if (canSetRingtone) {
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (canSetNotification) {
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (canSetAlarm) {
                    setSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            // Shares a text line for the chosen track; when describeItem returns an empty string,
            // a line with the app name is used instead.
            case 4:
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem contextItem = playlist.getItem(index);

                        if (contextItem != null) {
                            String itemDescription = describeItem(contextItem);
                            if (itemDescription.length() == 0) {
                                itemDescription = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(index);

                    if (contextItem != null) {
                        contextItem.getTrackType().isLiveStream();
                        // Storing the item and showing dialog 3 starts the lookup in
                        // onPrepareDialog.
                        trackInfoItem = contextItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(index);

                    // Groups 11 and 12 download a non-live, downloadable track; the third argument
                    // to downloadAudio matches the AUTOPLAY extra of the fallback intent, true for
                    // 11 and false for 12.
                    if (contextItem != null && contextItem.isDownloadable()) {
                        if (!contextItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(contextItem.getUri(), false, true);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", contextItem.getUri());
                                downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(index);
                    if (contextItem != null && contextItem.isDownloadable()) {
                        if (!contextItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadAudio(contextItem.getUri(), false, false);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", contextItem.getUri());
                                downloadIntent.putExtra("com.prinenix.ceylontvapp.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if (playlist != null && cacheService != null) {
                    AudioItem contextItem = playlist.getItem(index);
                    if (contextItem != null) {
                        cacheService.cancelDownload(contextItem.getUri());
                    }
                }
                break;

            case 14:
                // Play
                playIndex(index);
                break;

            case 15:
                playIndex(index);
                break;

            case 16:
                // Pause and stop (groups 16 and 17) act only when the service is on this playlist
                // and the chosen index is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind: for the current track in the service it seeks to 0 and resets cached
            // progress; for any other track it resets only the cached progress. The list is
            // redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        updated = true;
                    }

                    if (updated) {
                        BaseAdapter adapter = (BaseAdapter)this.getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track from the cache, through the bound service or else through a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(index);
                    if (contextItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(contextItem.getUri());
                        }
                        else {
                            Intent deleteIntent = new Intent("com.prinenix.ceylontvapp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.prinenix.ceylontvapp.extra.FROM_URI", contextItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
        }

        return handled;
    }

    /**
     * Fills the track-info fields from a stream status result and opens dialog 2. The task and
     * item are cleared at once, and the UI work is posted through the handler so it runs on the
     * main thread.
     */
    private void displayTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                    public void run() {
                        removeDialog(3);

                        // A null result or the shared empty instance gives just the item title and
                        // no status section.
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackTitle = item.getTitle();
                            trackShoutcast = "";
                        }
                        else {
                            String newline = System.getProperty("line.separator");
                            if (info.getSongTitle().length() > 0) {
                                // For example, item title "Station" and song title "Tune" give
                                // "Station", two line separators, then "Tune".
                                trackTitle = item.getTitle() + newline + newline + info.getSongTitle();
                            }
                            else {
                                trackTitle = item.getTitle();
                            }
                            // Five lines are built: online or offline (any nonzero status counts
                            // as online), current and unique listeners, peak, maximum, and
                            // bitrate.
                            trackShoutcast = ((info.getOnlineStatus() != 0) ? Radio125931.this.getString(R.string.metadata_status_online) : Radio125931.this.getString(R.string.metadata_status_offline)) + newline + Radio125931.this.getString(R.string.metadata_current_listeners, info.getCurrentListeners(), info.getUniqueListeners()) + newline + Radio125931.this.getString(R.string.metadata_peak_listeners, info.getPeakListeners()) + newline + Radio125931.this.getString(R.string.metadata_max_listeners, info.getMaxListeners()) + newline + Radio125931.this.getString(R.string.metadata_bitrate, info.getBitrate());
                        }

                        trackArtist = "";
                        trackAlbum = "";
                        trackYear = "";
                        trackDescription = item.getDescription();
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                        isNewFailure(item.getUri());
                    }
                });
        }
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog drops it. Id 0 comes
     * from DialogFactory, 2 is the track-info dialog and 3 the progress dialog; each lookup ends
     * with removeDialog(3), so the next lookup gets a new progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent and kept in a field so onPrepareDialog can fill it
                // each time it is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setTitle(R.string.track_info_dialog_title);
                infoBuilder.setView(trackInfoView);
                infoBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on OK and on cancel keeps the dialog from
                            // reopening after a restart.
                            showingTrackInfo = false;
                        }
                    });

                infoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = infoBuilder.create();
                break;

            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(this.getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the task and forgets the item; with no task
                // running, the dialog is only dismissed by the platform.
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Stop the pending track info lookup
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
     * Runs on every showDialog. Id 2 fills each section and hides it when its text is empty; id 3
     * starts the background lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title shows the "no title" string instead of a blank
                        // heading.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title.setText(trackTitle);
                        }
                        else {
                            title.setText(this.getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together, so an empty
                    // field leaves no stray heading; album, year, status and description repeat
                    // this pattern.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a posted runnable, so it runs after
                            // this pass has set the description text instead of before the view is
                            // laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Captured as a final local so the callbacks below keep the item even after the
                // field is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get a stream status query; other tracks get tag details from an
                    // asset or a remote file.
                    if (item.getTrackType().isLiveStream()) {
                        // A URL equal to lastFailedUrl skips the query; for example, after a
                        // bad-URL error for one address, asking again for that address goes
                        // straight to the dialog with empty status.
                        if (isNewFailure(item.getUri())) {
                            trackInfoItem = item;

                            ShoutcastInfoTask.ShoutcastInfoCallback dialogCallback =
                                new ShoutcastInfoTask.ShoutcastInfoCallback() {
                                    public void onResult(ShoutcastInfo info) {
                                        displayTrackInfo(item, info);
                                    }

                                    public void onError(String url, int error) {
                                        // Only the no-status-page and bad-URL errors record the
                                        // URL; other errors allow a retry on the next request.
                                        switch (error) {
                                        case ShoutcastInfoTask.ERROR_NO_STATUS_PAGE:
                                        case ShoutcastInfoTask.ERROR_BAD_URL:
                                            // Remember the URL so the lookup is not retried
                                            lastFailedUrl = url;
                                            break;

                                        default:
                                            break;
                                        }
                                        trackInfoTask = null;
                                        trackInfoItem = null;
                                        removeDialog(3);
                                        Toast.makeText(Radio125931.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                    }
                                };

                            // The task is kept in trackInfoTask so a cancel on the progress dialog
                            // can stop it.
                            ShoutcastInfoTask showTask = new ShoutcastInfoTask(dialogCallback);
                            trackInfoTask = showTask;
                            showTask.execute(new String[]{item.getUri()});
                        }
                        else {
                            // The same URL failed before; show the track info without retrying
                            displayTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else {
                        // The callback closes the progress dialog, copies artist, album and year
                        // from the details (blanks when null), clears the status text and opens
                        // dialog 2.
                        trackInfoItem = item;
                        TrackDetailsCallback callback =
                            new TrackDetailsCallback() {
                                public void onTrackDetails(TrackDetails details) {
                                    removeDialog(3);
                                    trackInfoItem = null;
                                    trackTitle = item.getTitle();
                                    if (details != null) {
                                        trackArtist = details.getArtist();
                                        trackAlbum = details.getAlbum();
                                        trackYear = details.getYear();
                                    }
                                    else {
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                    }
                                    trackShoutcast = "";
                                    trackDescription = item.getDescription();
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    trackInfoTask = null;
                                    showDialog(2);
                                }
                            };

                        // Local items are read from the app's assets; all others go to
                        // RemoteInfoTask with their URI.
                        if (item.isLocal()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String path = item.getUri();

                                // A non-empty playlist folder is prefixed, so folder "a" and URI
                                // "b.mp3" open asset "a/b.mp3".
                                String folder = playlist.getFolder();
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }

                                // openFd throws IOException for an asset that cannot be opened
                                // this way, which leads to the fallback below.
                                AssetFileDescriptor fd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{fd});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // On failure the dialog still opens, with the title and
                                // description only and the other fields blank.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3);
                                                trackInfoItem = null;
                                                trackInfoTask = null;
                                                trackTitle = item.getTitle();
                                                trackArtist = "";
                                                trackAlbum = "";
                                                trackYear = "";
                                                trackShoutcast = "";
                                                trackDescription = item.getDescription();
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(2);
                                            }
                                        });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.getUri()});
                        }
                    }
                }
                else {
                    // With no item to look up, the progress dialog is closed and a toast reports
                    // the failure.
                    if (handler != null) {
                        handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);

                                    Toast.makeText(Radio125931.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when there is no TelephonyManager or it reports a phone type other than NONE; a device
     * that reports PHONE_TYPE_NONE gives false.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream, and that a ringtone has a phone. It then sends the item,
     * folder and type to SetRingtoneService; each failed check shows its own toast.
     */
    private void setSound(int index, int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                final AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.getTrackType().isLiveStream()) {
                        if (this.isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = this.getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String text = this.getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value; every
     * caller in this class passes one of those three.
     */
    private String soundTypeName(int type) {
        String name = null;

        switch(type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = this.getString(R.string.ringtone);
            break;

        case RingtoneManager.TYPE_ALARM:
            name = this.getString(R.string.alarm_sound);
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            name = this.getString(R.string.notification_sound);
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    /**
     * Builds share text from the service's current track when there is one: "listening to" plus
     * the title, skipped when the title is the no-track placeholder, plus the URL if the item
     * shows it. Otherwise it describes the playlist's current item, and an empty result falls back
     * to the app name.
     */
    private Intent createShareIntent() {
        String itemDescription = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String currentTitle = audioService.getCurrentTitle();
            if (currentTitle != null && currentTitle.length() > 0
                && !currentTitle.equals(this.getString(R.string.no_track))) {
                itemDescription = this.getString(R.string.listening_to, currentTitle);
            }

            final AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isShowUrl()) {
                if (itemDescription.length() > 0) {
                    // A space separates the URL from any text already built; with no usable title
                    // the URL stands alone.
                    itemDescription += " ";
                }
                itemDescription += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            itemDescription = describeItem(currentItem);
        }

        if (itemDescription.length() == 0) {
            itemDescription = this.getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
        }

        final Intent shareIntent;
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);

        return shareIntent;
    }

    /**
     * Formats "Title (Artist, Album, Year)", leaving out missing parts; for example, title "Song",
     * no artist, album "Alb" and year "1999" give "Song (Alb, 1999)". With no title the URI alone
     * is used and no parenthesis is added, and the result is always wrapped in the listening-to
     * string.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";

        if (item != null) {
            itemDescription = item.getTitle();
            if (itemDescription == null || itemDescription.length() == 0) {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    itemDescription = item.getUri();
                }
                else {
                    itemDescription = "";
                }
            }
            else {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    itemDescription += " (";

                    if (hasArtist) {
                        itemDescription += artist;
                        if (hasAlbum) {
                            itemDescription += ", " + album;
                        }
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        itemDescription += album;
                        if (hasYear) {
                            itemDescription += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        itemDescription += year;
                    }

                    itemDescription += ")";
                }

                // The URL is appended only in the titled branch and only when the item asks for it
                // to be shown.
                if (item.isShowUrl()) {
                    if (itemDescription.length() > 0) {
                        itemDescription += " ";
                    }
                    itemDescription += item.getUri();
                }
            }
        }

        return this.getString(R.string.listening_to, itemDescription);
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Prev and next go to the service only when it holds this playlist; otherwise they
     * just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.prinenix.ceylontvapp.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", AudioManager.STREAM_MUSIC);
                    startService(playIntent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (this.isPlayingThisPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter= (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (this.isPlayingThisPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter= (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle_box:
                // The shuffle box toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
                // new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat_box:
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF; with no playlist it
                // counts as OFF and moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        }
    }

    /**
     * Last text passed to setTrackTitle; it is saved with the instance state and compared against
     * the no-track placeholder by the receiver.
     */
    private String statusText;

    /**
     * Records a spinner request made while the refresh item did not exist; onCreateOptionsMenu
     * honours it and hideRefreshProgress clears it.
     */
    private boolean startProgressWhenReady;

    /**
     * Puts an indeterminate progress view in the refresh item, or records the request when the
     * item is not there yet.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service plays this playlist. The title is written only while titleView is
     * null, the time shows the position or "0:00" for -1, and while playing progressUpdater is
     * scheduled 1000 ms later; the buttons follow the playing state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            int pos;
            if (audioService.hasCurrentTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(audioService.getCurrentTitle());
                }
                pos = audioService.getPosition();
                if (pos != -1) {
                    this.setTimeText(TimeFormatter.formatTime(pos));
                }
                else {
                    this.setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                this.setTimeText("0:00");
            }

            this.updateButtons(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * answer comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.LOAD", null, this, Radio125931_PlaylistManager.class);
        intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio125931_playlist.json");
        intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the save intent
     * starts, so the manager has it when the intent arrives.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.action.SAVE", null, this, Radio125931_PlaylistManager.class);
        intent.putExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.FILENAME", "Radio125931_playlist.json");
        Radio125931_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hand a freshly loaded playlist to the service, keeping the position of its current track
    private void updateServicePlaylist(Playlist newAudioPlaylist) {
        // When the service already holds a playlist, this finds its current track's position in
        // the new one. The service's own index is kept if it still points at the service's current
        // item; otherwise the item is searched by identity and then by URI, for example moving
        // from index 4 to 6. If the service holds an unrelated playlist, the method returns
        // without changing it.
        if (audioService != null && newAudioPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newAudioPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newAudioPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newAudioPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    if (newAudioPlaylist.isValidIndex(currentIndex)) {
                        newAudioPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state before it replaces the
                // service's playlist.
                newAudioPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newAudioPlaylist);
            audioService.setPlayerType(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Pause is shown instead of play only when playback is on and the service holds this playlist;
     * the buttons are looked up lazily as in onCreate.
     */
    private void updateButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && this.isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
        }

    }

    /**
     * When true, the first track is started once the list and the service are both ready;
     * populateList and onServiceConnected clear it after acting.
     */
    private boolean pendingAutoPlay;
    private PlayMode playMode;
    /**
     * One Toast is reused, so a new message replaces the text of the current one instead of
     * queueing another.
     */
    private Toast toast;
    /**
     * Found lazily by setTimeText; blinkTimer and progressUpdater use it once it has been found.
     */
    private TextView timeCurrent;
    /**
     * While null, updateNowPlaying rewrites the title from the service; playIndex and onStop null
     * it to force that.
     */
    private TextView titleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean playlistExpandable;

    private CacheSyncTask cacheSyncTask;

    /**
     * Ignores null or empty messages and creates the shared Toast on first use.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so onSaveInstanceState can still save
     * the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * False for a null URL or for the URL that last failed; for example, after a failure on
     * address A, A gives false and any other address true.
     */
    private boolean isNewFailure(String url) {
        return (url != null && !url.equals(lastFailedUrl));
    }

    private ServiceConnection audioConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder, and its service to AudioService.
                audioService = (AudioService) ((ServiceBinder) service).getService();
                serviceBound = true;
                updateNowPlaying();
                if (audioService != null) {
                    if (isPlayingThisPlaylist()) {
                        // A service paused on this playlist starts the blinking time display at
                        // once.
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                    if (playlist != null && audioService != null) {
                        final Playlist servicePlaylist = audioService.getPlaylist();

                        // A service with no playlist, or an empty one, is given the activity's
                        // playlist without starting playback.
                        if (servicePlaylist == null || servicePlaylist.getSize() == 0) {
                            // Set the current playlist in the service
                            audioService.setPlaylist(playlist);
                            audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.hasSameTracks(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                            audioService.setAutoPlay(false);

                            final PlaylistAdapter adapter = (PlaylistAdapter)Radio125931.this.getListAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }

                        if (pendingAutoPlay) {
                            playIndex(0);
                            pendingAutoPlay = false;
                        }
                    }
                }
            }

            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };

    private ServiceConnection cacheConnection =
        new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // After binding, the cache service is asked for this activity's cache file.
                cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
                cacheBound = true;
                cacheService.requestFile("Radio125931_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                cacheStore = null;
            }
        };

    /**
     * Reconciles cache records with playlist items in the background and returns a Boolean telling
     * whether anything changed. The radio field must be set before execute, because doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio125931 radio;

        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (radio.playlist != null && radio.cacheService != null) {
                final boolean verifyFiles = CachePreferences.shouldVerifyFiles();
                final boolean autoDownload = CachePreferences.shouldAutoDownload();

                if (radio.audioService != null) {
                    boolean serviceHasPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is on another playlist, the current track is a placeholder
                    // item, so isCurrent is judged against it.
                    AudioItem currentTrack = (serviceHasPlaylist) ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int size = radio.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        String uri;

                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.getUri();
                            final boolean isCurrent = item.isSameAs(currentTrack);
                            if (radio.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem;
                                cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.isCached()) {
                                    boolean found = false;
                                    // Disk presence is checked only when verification is enabled;
                                    // otherwise found stays false, so every cached item here gets
                                    // its flag cleared.
                                    if (verifyFiles) {
                                        if (radio.cacheService != null
                                            && uri != null
                                            && uri.length() > 0) {
                                            String cachePath = radio.cacheService.getPath(uri);
                                            File f = new File(cachePath);
                                            found = f.exists();
                                        }
                                    }

                                    if (!found) {
                                        // Not confirmed on disk, so no longer counted as cached
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = cacheItem.getState();
                                // Queued items are downloaded when auto-download is on and the
                                // track is downloadable and not live.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                        radio.cacheService.downloadAudio(item.getUri(), false, false);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING
                                         || status == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING record is reset to STOPPED unless it
                                    // is the service's current track on this playlist.
                                    if (!serviceHasPlaylist || !isCurrent) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (serviceHasPlaylist && isCurrent) {
                                // It should match the pause state of the service
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        radio.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int size = radio.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        String uri;

                        final AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            uri = item.getUri();
                            if (radio.cacheService.containsItem(uri)) {
                                final CacheItem cacheItem;
                                cacheItem = radio.cacheService.getItem(uri);

                                if (cacheItem.isCached()) {
                                    boolean found = false;
                                    if (verifyFiles) {
                                        if (radio.cacheService != null
                                            && uri != null
                                            && uri.length() > 0) {
                                            String cachePath = radio.cacheService.getPath(uri);
                                            File f = new File(cachePath);
                                            found = f.exists();
                                        }
                                    }

                                    if (!found) {
                                        // Not confirmed on disk, so no longer counted as cached
                                        radio.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task leaves the list as it is; otherwise the list redraws only when
            // something changed.
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        protected final void onCancelled() {

        }
    }

    /**
     * Each tick shows or hides the time text by blinkVisible; it is started on Paused and stopped
     * with the text forced visible on Playing, Stopped and Preparing.
     */
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
                public final void run() {
                    if (timeCurrent != null) {
                        if (blinkVisible) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Updates the position once and reschedules itself every 1000 ms while the service is playing.
     * A position of -1 sets the seek bar to -1 and the text to "0:00", and the view used for
     * posting is the seek bar when it exists.
     */
    private Runnable progressUpdater =
        new Runnable() {
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int newPosition = audioService.getPosition();
                        if (newPosition != -1) {
                            seekBar.setProgress(newPosition);
                            setTimeText(TimeFormatter.formatTime(newPosition));
                        }
                        else {
                            seekBar.setProgress(newPosition);
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else {
                        int newPosition = audioService.getPosition();
                        if (newPosition != -1) {
                            setTimeText(TimeFormatter.formatTime(newPosition));
                        }
                        else {
                            setTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            timeCurrent.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.prinenix.ceylontvapp.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.prinenix.ceylontvapp.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED".equals(action)) {
                    final String newState = intent.getStringExtra("com.prinenix.ceylontvapp.extra.STATE");
                    intent.getIntExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // name.
                    switch (AudioService.PlaybackState.valueOf(newState)) {

                    case Playing:
                        updateNowPlaying();
                        updateButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updateButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            updateButtons(false);
                            if (blinkTimer != null && timeCurrent != null) {
                                blinkTimer.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }

                            // On Stopped the title is cleared, except when it already shows the
                            // no-track placeholder.
                            if ((statusText != null) && !statusText.equals(Radio125931.this.getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updateButtons(true);
                        if (blinkTimer != null && timeCurrent != null) {
                            blinkTimer.stop();
                            timeCurrent.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                    }

                    // After any state change the list is redrawn so the rows reflect the new
                    // state.
                    BaseAdapter adapter= (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                    else {
                        int seekPosition = intent.getIntExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.formatTime(seekPosition));
                    }
                }
                else if ("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.prinenix.ceylontvapp.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track placeholder; with the service stopped, other
                    // text is replaced by an empty title unless the title already shows that
                    // placeholder.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Radio125931.this.getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(Radio125931.this.getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }

                    setTrackTitle(nowPlaying);
                }
                else if ("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track changes
                }
                else if ("com.prinenix.ceylontvapp.broadcast.ERROR".equals(action)) {
                    // Error messages from the service take the place of the title text.
                    String msg = intent.getStringExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }

        }
    }

    /**
     * Turns manager broadcasts into playlist changes: loaded and expanded results replace the
     * playlist, not-loaded starts an expansion, and an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final Playlist newPlaylist = Radio125931_PlaylistManager.getCurrentPlaylist();
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the same one as the old list.
                final boolean servicePlaylistMatches = (audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                if (newPlaylist != null) {
                    // A new playlist always starts with repeat off, but keeps the shuffle mode
                    // read from the old playlist before replacing it.
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    updateServicePlaylist(playlist);

                    populateList(getListView());

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (servicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                    }

                    updateNowPlaying();


                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }

                }
            }
            else if ("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved copy, the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist newPlaylist = Radio125931_PlaylistManager.getCurrentPlaylist();
                final boolean oldServicePlaylistMatches = (audioService != null
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist)));
                if (newPlaylist != null) {
                    final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    final Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                    playlist = newPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);

                    updateServicePlaylist(playlist);

                    populateList(getListView());


                    if (oldServicePlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.setPlayerType(AudioManager.STREAM_MUSIC);
                    }

                }

                // The spinner stops whether or not the manager supplied a playlist.
                hideRefreshProgress();
            }
            else if ("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.prinenix.ceylontvapp.Radio125931.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.prinenix.ceylontvapp.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Enum valueOf throws on a STATUS name that PlaylistStatus does not define;
                    // only ERROR_EXPANDING has an effect here.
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
        Radio125931 radio;

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }
}
