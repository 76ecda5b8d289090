/*
 * Runs the app's playback. A client binds, hands over a Playlist and sets the options, then sends
 * action strings that onStartCommand routes to play, pause, skip, previous, rewind or stop.
 * playCurrent loads the playlist's current item into a new MediaPlayer and prepares it
 * asynchronously. onPrepared starts it, and the completion listener moves the playlist on. Every
 * state change goes through setPlaybackState, which copies it into the playlist and the cache's
 * CacheStore and broadcasts STATE_CHANGED. Other broadcasts report position, track, now-playing
 * text and errors.
 */
package com.prinenix.ceylontvapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current item of a playlist with a MediaPlayer: a stream URL, a file path, an asset of
 * the playlist's folder, or the file that AudioCacheService has downloaded for the item. At the end
 * of an item it moves on as the playlist's repeat and shuffle modes say. Clients bind to it, hand it
 * a playlist and send it the actions below; it reports back through broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * The states of the player; the name is sent in STATE_CHANGED
     */
    public enum PlaybackState {
        /**
         * Playing and Paused always have a prepared MediaPlayer. Preparing has a player that is
         * waiting for onPrepared, and Stopped has none.
         */
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Whether the service holds the audio focus
     */
    enum FocusState {
        NoFocus, Focused
    }

    private static final String ACTION_PLAY = "com.prinenix.ceylontvapp.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.prinenix.ceylontvapp.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.prinenix.ceylontvapp.audio.action.STOP";
    private static final String ACTION_SKIP = "com.prinenix.ceylontvapp.audio.action.SKIP";
    private static final String ACTION_PREVIOUS = "com.prinenix.ceylontvapp.audio.action.PREVIOUS";
    private static final String ACTION_REWIND = "com.prinenix.ceylontvapp.audio.action.REWIND";

    private static final String EXTRA_TRACK_INDEX = "com.prinenix.ceylontvapp.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.prinenix.ceylontvapp.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.prinenix.ceylontvapp.extra.SEEK_TO";

    private static final String NOTIFICATION_CHANNEL = "com.prinenix.ceylontvapp.audio";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Milliseconds between two POSITION_CHANGED broadcasts
     */
    private static final int POSITION_INTERVAL = 1000;

    /**
     * playerControl is non-null only from afterPrepared until the player is released. getPosition,
     * getDuration and seekTo test it to know whether the player is prepared.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerControl playerControl;
    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper audioFocusHelper;

    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * True only when the loaded item plays from a network URL, not from an asset or a cached file.
     */
    private boolean streaming;
    private int playerType = AudioManager.STREAM_MUSIC;
    private boolean seekBarUpdates;
    private boolean autoPlay;
    /**
     * useCache and playbackEnabled start on and autoPlay starts off, so a new playlist does not
     * start by itself until setAutoPlay(true).
     */
    private boolean useCache = true;
    private boolean playbackEnabled = true;
    /**
     * Position in milliseconds where the item being prepared starts
     */
    private int startPosition;
    /**
     * Holds the last text broadcast, so setNowPlayingText sends NOW_PLAYING_TEXT_CHANGED only when
     * the text differs from it.
     */
    private String nowPlayingText = "";
    private String notificationText = "";
    private Handler handler;
    private NotificationManager notificationManager;
    /**
     * Stays null until the binding to AudioCacheService connects, and again after a disconnect.
     * While it is null, items play from their URI and no cache state is written.
     */
    private CacheStore cacheStore;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Only a ServiceBinder is accepted, and its service is cast to CacheStore.
                cacheStore = (CacheStore) ((ServiceBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheStore = null;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Regaining focus only records it; a paused item stays paused.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                // another player took over: this one pauses
                focusState = FocusState.NoFocus;
                // pause(false), so a loss while already paused never toggles the item back to
                // playing. Other changes, such as a request to duck, leave playback as it is.
                pause(false);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener =
            new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // The hook runs first, while currentItem still names the finished item.
            onPlaybackCompleted();
            if (playlist == null) {
                stop();
                return;
            }
            // AUTOMATIC leaves the choice of the next index to the playlist. When the resulting
            // index is not valid, playback stops.
            playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC);
            if (playlist.isValidIndex(playlist.getCurrentIndex())) {
                // The next item always starts at its beginning, whatever startPosition held.
                startPosition = 0;
                playCurrent();
            } else {
                stop();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.audio_error_cannot_play, getCurrentTitle()));
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener. The title is read before fail stops the player, so the message
            // names the failed item.
            return true;
        }
    };

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The runnable re-posts itself only while this holds. Pausing, stopping or turning
            // updates off ends the chain at its next run.
            if (playbackState == PlaybackState.Playing && seekBarUpdates && currentItem != null) {
                final int position = getPosition();
                // The subclass hook and the broadcast get the same position, read once.
                onProgressChanged(currentItem.getUri(), position);
                final Intent intent = new Intent("com.prinenix.ceylontvapp.broadcast.POSITION_CHANGED");
                intent.putExtra("com.prinenix.ceylontvapp.extra.FILE", currentItem.getUri());
                intent.putExtra("com.prinenix.ceylontvapp.extra.SEEK_POSITION", position);
                send(intent);
                handler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    /* ********************************************************************************************
     * Lifecycle
     * ********************************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        // Position updates run on the main thread, where the service's lifecycle callbacks also
        // run.
        handler = new Handler(Looper.getMainLooper());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and a notification there must name one.
        // IMPORTANCE_LOW shows it without a sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The cache binding below connects asynchronously. cacheBound records whether bindService
        // succeeded, so onDestroy unbinds only in that case.
        audioFocusHelper = new AudioFocusHelper(this, focusListener);
        // The cache service knows which items have been downloaded, and where to
        cacheBound = bindService(new Intent("com.prinenix.ceylontvapp.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent and an unknown action are both ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                this.handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                this.pause(true);
            } else if (ACTION_STOP.equals(action)) {
                this.stop();
            } else if (ACTION_SKIP.equals(action)) {
                this.skip();
            } else if (ACTION_PREVIOUS.equals(action)) {
                this.previous();
            } else if (ACTION_REWIND.equals(action)) {
                this.rewind();
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, through which clients call the service's public methods
        // directly.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // The same clean-up as stop, but without broadcasts or a state change.
        releasePlayer();
        // The notification is identified by the class name as tag together with NOTIFICATION_ID;
        // notify and cancel must use the same pair.
        notificationManager.cancel(getClass().getName(), NOTIFICATION_ID);
        if (focusState == FocusState.Focused) {
            audioFocusHelper.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        super.onDestroy();
    }

    /* ********************************************************************************************
     * Playlist and settings
     * ********************************************************************************************/

    /**
     * Get the playlist whose current item is played, or null
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hand the service a playlist. With auto-play on, its current item starts unless it is the item
     * already loaded.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playbackEnabled && playlist != null) {
            final AudioItem item = playlist.getCurrentItem();
            // An item that is already loaded (preparing, playing or paused) with the same URI is
            // left alone, so handing over the same playlist again does not restart it.
            if (item != null && !(hasCurrentTrack() && item.isSameAs(currentItem))) {
                startPosition = 0;
                playCurrent();
            }
        }
    }

    /**
     * Get the playlist's current index, -1 if there is none
     */
    public int getTrackIndex() {
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    /**
     * Get the item that is loaded, else the playlist's current item; null without either
     */
    public AudioItem getCurrentItem() {
        // The loaded item wins even if the playlist has since moved to another index.
        if (currentItem != null) {
            return currentItem;
        }
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    /**
     * Set the player type sent with STATE_CHANGED: 2 for the podcast screens, 3 for the radios
     */
    public void setPlayerType(int playerType) {
        this.playerType = playerType;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Turn the POSITION_CHANGED broadcasts on or off
     */
    public void setSeekBarUpdates(boolean seekBarUpdates) {
        this.seekBarUpdates = seekBarUpdates;
        // Updates start here only while playing. Otherwise afterPrepared or resume starts them,
        // since both call startPositionUpdates.
        if (seekBarUpdates && playbackState == PlaybackState.Playing) {
            startPositionUpdates();
        } else {
            handler.removeCallbacks(positionUpdater);
        }
    }

    /**
     * Whether a newly set playlist starts playing at its current index
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Whether an item the cache has downloaded is played from its file instead of the network
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * While false, PLAY is ignored
     */
    public void setPlaybackEnabled(boolean playbackEnabled) {
        this.playbackEnabled = playbackEnabled;
    }

    /**
     * Set the repeat mode of the playlist held
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /**
     * Get the shuffle mode of the playlist held, SEQUENTIAL without one
     */
    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /* ********************************************************************************************
     * Actions
     * ********************************************************************************************/

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Get the action that moves to the next item
     */
    public String getSkipAction() {
        return ACTION_SKIP;
    }

    /**
     * Get the action that seeks back to the start of the item
     */
    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /**
     * Request code of the notification's play intent
     */
    int getPlayCode() {
        // The play and pause intents use different request codes, so PendingIntent keeps two
        // separate intents instead of one replacing the other.
        return 3;
    }

    /**
     * Request code of the notification's pause intent
     */
    int getPauseCode() {
        return 4;
    }

    /**
     * Play the item at TRACK_INDEX (missing or -1: the current item) from SEEK_TO. The item that is
     * loaded already goes on playing, or resumes when paused.
     */
    void handlePlay(Intent intent) {
        // -1 is the default, so an intent without TRACK_INDEX plays the playlist's current item.
        play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), intent);
    }

    /**
     * Play the playlist's item whose URI is the intent's data
     */
    void playUrl(Intent intent) {
        final String uri = intent.getDataString();
        // Without a playlist, without data, or with a URI that indexOfUri does not find, an ERROR
        // naming the URI goes out instead.
        final int index = (playlist != null && uri != null) ? playlist.indexOfUri(uri) : -1;
        if (index == -1) {
            broadcastError(getString(R.string.audio_error_not_in_playlist, uri));
        } else {
            play(index, intent);
        }
    }

    /**
     * Resume the paused item, from SEEK_TO when the intent has it
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            if (intent.hasExtra(EXTRA_SEEK_TO)) {
                // The seek happens before resume so that playback continues from the new position.
                seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
            resume();
        }
    }

    /**
     * Pause the playing item
     */
    void pauseIfPlaying() {
        pause(false);
    }

    /**
     * Pause the playing item; with toggle, a paused item resumes instead
     */
    void pause(boolean toggle) {
        if (playbackState == PlaybackState.Playing) {
            // Playing is set only by onPrepared and resume, so a player always exists to pause
            // here.
            mediaPlayer.pause();
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            // The notification stays up, but showNotification now makes it dismissable and gives
            // it a play action.
            onPlaybackPaused();
            showNotification();
        } else if (toggle && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /**
     * Move to the next item; it plays if an item was loaded
     */
    void skip() {
        if (playlist != null) {
            // MANUAL tells the playlist that the user asked to move, as opposed to the AUTOMATIC
            // move at the end of an item.
            playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
            changeTrack();
        }
    }

    /**
     * Moves back in the playlist; like skip, it plays only when an item was loaded.
     */
    private void previous() {
        if (playlist != null) {
            playlist.moveToPrevious();
            changeTrack();
        }
    }

    /**
     * Seek back to the start of the item
     */
    void rewind() {
        seekTo(0);
    }

    /**
     * Stop playing and release the player
     */
    void stop() {
        // This must run while currentItem is still set. The setPlaybackState(Stopped) below finds
        // no item and writes nothing to the cache.
        updateCacheState(PlaybackState.Stopped);
        releasePlayer();
        currentItem = null;
        streaming = false;
        startPosition = 0;
        notificationManager.cancel(getClass().getName(), NOTIFICATION_ID);
        if (focusState == FocusState.Focused) {
            audioFocusHelper.abandonFocus();
            focusState = FocusState.NoFocus;
        }
        setPlaybackState(PlaybackState.Stopped);
        onPlaybackStopped();
        // With currentItem now null, getCurrentTitle gives R.string.no_track.
        setNowPlayingText(getCurrentTitle());
        // Bound clients keep the service alive until they unbind.
        stopSelf();
    }

    /**
     * Seek the loaded item to a position in milliseconds; an item being prepared starts there
     */
    public void seekTo(int milliseconds) {
        // Once the item is prepared, the seek happens only when PlayerControl allows SEEK_TO;
        // otherwise the request is dropped.
        if (playerControl != null) {
            if (playerControl.canDo(PlayerControl.PlayerCommand.SEEK_TO)) {
                playerControl.seekTo(milliseconds);
            }
        } else if (playbackState == PlaybackState.Preparing) {
            // While preparing, the position is kept and afterPrepared seeks there, so
            // seekTo(30000) during preparation starts the item 30 s in. When stopped, the call
            // does nothing.
            startPosition = milliseconds;
        }
    }

    /* ********************************************************************************************
     * State
     * ********************************************************************************************/

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Set the state, keep the playlist's copy of it and broadcast STATE_CHANGED
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        // The cache is updated before the playlist and the broadcast, so a receiver of
        // STATE_CHANGED that reads the cache sees the new state.
        updateCacheState(state);
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        final Intent intent = new Intent("com.prinenix.ceylontvapp.broadcast.STATE_CHANGED");
        intent.putExtra("com.prinenix.ceylontvapp.extra.STATE", state.name());
        intent.putExtra("com.prinenix.ceylontvapp.extra.PLAYER_TYPE", playerType);
        // While an item is loaded this is that item. After stop it is the playlist's current item,
        // or null without a playlist.
        intent.putExtra("com.prinenix.ceylontvapp.extra.CURRENT_ITEM", getCurrentItem());
        send(intent);
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /**
     * Whether the loaded item comes from the network
     */
    public boolean isStreaming() {
        // streaming keeps its last value after the item ends, so it counts only while an item is
        // loaded.
        return hasCurrentTrack() && streaming;
    }

    /**
     * Whether an item is playing from this device
     */
    public boolean isLocalPlayback() {
        return isPlaying() && !isStreaming();
    }

    /**
     * Whether an item is loaded: preparing, playing or paused
     */
    public boolean hasCurrentTrack() {
        // currentItem is set in playCurrent before the state leaves Stopped, so both tests are
        // needed.
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    /**
     * Get the now-playing text: the loaded item's title, or R.string.no_track when none is loaded
     */
    public String getCurrentTitle() {
        if (!hasCurrentTrack()) {
            return getString(R.string.no_track);
        }
        final String title = currentItem.getTitle();
        // A null or empty title falls back to the URI.
        return (title != null && title.length() > 0) ? title : currentItem.getUri();
    }

    /**
     * Get the position in milliseconds, -1 when no item is prepared
     */
    public int getPosition() {
        // The test is playerControl, not mediaPlayer, so a player that is still preparing is never
        // asked for its position.
        return (playerControl != null) ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Get the duration in milliseconds, 0 when no item is prepared
     */
    public int getDuration() {
        return (playerControl != null) ? mediaPlayer.getDuration() : 0;
    }

    /* ********************************************************************************************
     * Player
     * ********************************************************************************************/

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state becomes Playing, and STATE_CHANGED goes out, before afterPrepared creates
        // playerControl and starts the player.
        this.setPlaybackState(PlaybackState.Playing);
        this.afterPrepared();
    }

    /**
     * Start the prepared item at its start position and show the notification
     */
    void afterPrepared() {
        playerControl = new PlayerControl(mediaPlayer);
        // A start position from SEEK_TO or seekTo is applied only if PlayerControl allows seeking.
        // It is cleared either way, so the next item starts at 0.
        if (startPosition > 0 && playerControl.canDo(PlayerControl.PlayerCommand.SEEK_TO)) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        onPlaybackStarted();
        showNotification();
        startPositionUpdates();
    }

    /**
     * Ask for the audio focus unless the service holds it
     */
    void updateFocus() {
        // Focus is requested only when not already held. A refused request leaves the state at
        // NoFocus, and playback goes on anyway.
        if (focusState != FocusState.Focused && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    /**
     * Set the text of the playback notification
     */
    void updateNotificationText(String text) {
        notificationText = text;
        // While preparing, the text is only kept and appears once the item is prepared. While
        // stopped, the next playCurrent replaces it.
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused) {
            showNotification();
        }
    }

    /**
     * Called when an item starts or resumes playing; subclasses may react
     */
    protected void onPlaybackStarted() {
    }

    /**
     * Called when the playing item is paused
     */
    protected void onPlaybackPaused() {
    }

    /**
     * Called when the player has been stopped and released
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Called when an item has played to its end, before the next one is chosen
     */
    protected void onPlaybackCompleted() {
    }

    /**
     * Called when the now-playing text changes
     */
    protected void onTitleChanged(String title) {
    }

    /**
     * Called with each position update while playing with seek-bar updates on
     */
    protected void onProgressChanged(String url, long milliseconds) {
    }

    private void play(int index, Intent intent) {
        // With playback disabled or no playlist, the request is ignored completely.
        if (!playbackEnabled || playlist == null) {
            return;
        }
        // The player type is taken from the intent even if the request then does nothing; without
        // the extra it keeps its value.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (index != -1) {
            // An invalid index is dropped without an error and without changing the current item.
            if (!playlist.isValidIndex(index)) {
                return;
            }
            playlist.setCurrentIndex(index);
        }
        final AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The same item, when already loaded, only resumes if paused. If it is preparing or
        // playing, the request is ignored and SEEK_TO is not applied.
        if (hasCurrentTrack() && item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                playIfPaused(intent);
            }
        } else {
            // A different item starts at SEEK_TO, or at 0 without it.
            startPosition = intent.getIntExtra(EXTRA_SEEK_TO, 0);
            playCurrent();
        }
    }

    private void changeTrack() {
        if (hasCurrentTrack()) {
            startPosition = 0;
            playCurrent();
        } else {
            // With nothing loaded, moving only announces the new index so screens can show it;
            // nothing starts.
            broadcastTrackChanged();
        }
    }

    private void resume() {
        // Focus may have been lost while paused, so it is requested again.
        updateFocus();
        mediaPlayer.start();
        setPlaybackState(PlaybackState.Playing);
        onPlaybackStarted();
        showNotification();
        startPositionUpdates();
    }

    /**
     * Load the playlist's current item into a new player and prepare it
     */
    @SuppressWarnings("deprecation")
    private void playCurrent() {
        // The old item's cache entry is set to STOPPED here, while currentItem still names it; the
        // next lines replace it.
        updateCacheState(PlaybackState.Stopped);
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            // With no current item, stop clears everything and broadcasts Stopped.
            stop();
            return;
        }
        updateFocus();
        // Preparing writes nothing to the cache, since updateCacheState maps only Playing, Paused
        // and Stopped.
        setPlaybackState(PlaybackState.Preparing);
        broadcastTrackChanged();
        setNowPlayingText(getCurrentTitle());
        // The notification itself is not shown until the item is prepared.
        notificationText = getCurrentTitle();

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            setDataSource(currentItem);
            // prepareAsync returns at once; onPrepared or the error listener follows later.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            fail(getString(R.string.audio_error_cannot_play, getCurrentTitle()));
        } catch (RuntimeException e) {
            // setDataSource and prepareAsync can also throw unchecked exceptions such as
            // IllegalStateException, which fail the same way.
            fail(getString(R.string.audio_error_cannot_play, getCurrentTitle()));
        }
    }

    /**
     * An asset of the playlist's folder, the cache's downloaded file, or the URI itself (a file path
     * or a stream URL)
     */
    private void setDataSource(AudioItem item) throws IOException {
        final String uri = item.getUri();
        // Reset first so that assets and cached files count as local.
        streaming = false;
        if (item.isLocal()) {
            final String folder = playlist.getFolder();
            final AssetFileDescriptor afd = getAssets().openFd(
                    (folder != null && folder.length() > 0) ? folder + "/" + uri : uri);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor is closed once the player has been given it, whether or not
                // setDataSource succeeded.
                afd.close();
            }
            return;
        }
        final String cachedPath = getCachedPath(uri);
        if (cachedPath != null) {
            mediaPlayer.setDataSource(cachedPath);
        } else {
            // Only http and https URLs count as streaming; a plain file path plays as local.
            streaming = URLUtil.isNetworkUrl(uri);
            mediaPlayer.setDataSource(uri);
        }
    }

    /**
     * Get the path of the downloaded file for a URI, null if the cache has none or is not used
     */
    private String getCachedPath(String uri) {
        if (!useCache || cacheStore == null || !cacheStore.isCached(uri)) {
            return null;
        }
        final String path = cacheStore.getPath(uri);
        // The cache's flag alone is not enough. The stored path must be non-empty and the file
        // must still exist, or the item plays from its URI.
        return (path != null && path.length() > 0 && new File(path).exists()) ? path : null;
    }

    /**
     * Keep the loaded item's cache entry in step with the player, as the screens read it back:
     * STREAMING or PLAYING while it plays, PAUSED, and STOPPED when it is stopped or replaced
     */
    private void updateCacheState(PlaybackState state) {
        if (cacheStore == null || currentItem == null) {
            return;
        }
        if (state == PlaybackState.Playing) {
            // A playing item is STREAMING when it comes from the network, and PLAYING when it
            // comes from an asset or a cached file.
            cacheStore.setStatus(currentItem.getUri(), isStreaming() ? CacheItem.CacheState.STREAMING
                    : CacheItem.CacheState.PLAYING);
        } else if (state == PlaybackState.Paused) {
            cacheStore.setStatus(currentItem.getUri(), CacheItem.CacheState.PAUSED);
        } else if (state == PlaybackState.Stopped) {
            cacheStore.setStatus(currentItem.getUri(), CacheItem.CacheState.STOPPED);
        }
    }

    private void releasePlayer() {
        // The pending update is removed first so the runnable never reads a released player.
        handler.removeCallbacks(positionUpdater);
        // With playerControl cleared, getPosition returns -1 and seekTo no longer seeks.
        playerControl = null;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void startPositionUpdates() {
        // Any pending run is removed first, so two chains never post updates side by side at twice
        // the rate.
        handler.removeCallbacks(positionUpdater);
        if (seekBarUpdates) {
            handler.post(positionUpdater);
        }
    }

    private void fail(String message) {
        // Stopping first means the ERROR broadcast follows the Stopped state.
        stop();
        broadcastError(message);
    }

    private void setNowPlayingText(String text) {
        // Setting the same text again sends nothing and does not call onTitleChanged.
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            onTitleChanged(text);
            final Intent intent = new Intent("com.prinenix.ceylontvapp.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.putExtra("com.prinenix.ceylontvapp.extra.NOW_PLAYING_TEXT", text);
            send(intent);
        }
    }

    /**
     * Show the ongoing notification while playing, or a dismissable one with a play action while
     * paused
     */
    @SuppressWarnings("deprecation")
    private void showNotification() {
        // While playing, the notification is ongoing and cannot be swiped away. In any other state
        // it is dismissable.
        final boolean playing = playbackState == PlaybackState.Playing;
        final Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, NOTIFICATION_CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(notificationText)
                .setOngoing(playing);
        // Tapping the notification opens the playlist's screen by class name when the playlist
        // names one; otherwise the notification has no tap action.
        final String activityName = (playlist != null) ? playlist.getActivityName() : null;
        if (activityName != null) {
            final Intent intent = new Intent().setClassName(this, activityName);
            // FLAG_UPDATE_CURRENT reuses one PendingIntent under request code 0, and
            // FLAG_IMMUTABLE sets the mutability that newer Android versions demand.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        if (playing) {
            // The intent names getClass(), so the action reaches this service, or its subclass,
            // through onStartCommand.
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_pause),
                    PendingIntent.getService(this, getPauseCode(), new Intent(getPauseAction(), null, this, getClass()),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        } else {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_notification_play),
                    PendingIntent.getService(this, getPlayCode(), new Intent(getPlayAction(), null, this, getClass()),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(getClass().getName(), NOTIFICATION_ID, builder.build());
    }

    private void broadcastTrackChanged() {
        final Intent intent = new Intent("com.prinenix.ceylontvapp.broadcast.TRACK_CHANGED");
        // Carries the playlist's current index, or -1 without a playlist.
        intent.putExtra(EXTRA_TRACK_INDEX, getTrackIndex());
        send(intent);
    }

    private void broadcastError(String message) {
        final Intent intent = new Intent("com.prinenix.ceylontvapp.broadcast.ERROR");
        intent.putExtra("com.prinenix.ceylontvapp.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that category
        // to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }
}
