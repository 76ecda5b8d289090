/*
 * Drives the soundboard's playback by sending each action intent to a matching AudioService
 * operation, and returns its own action strings and codes from the base class's getters. Playing a
 * clip while one is already playing starts it again from zero, and audio focus is requested each
 * time it is not held. onPrepared marks the track as playing and updates the notification text.
 * The playback, title, progress and completion hooks are left empty, so this service reports
 * nothing back to the screen. Binding returns a ServiceBinder wrapping this instance.
 */
package com.prinenix.ceylontvapp;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {

  private static final String ACTION_PLAY = "com.prinenix.ceylontvapp.soundboard.action.PLAY";
  private static final String ACTION_PAUSE = "com.prinenix.ceylontvapp.soundboard.action.PAUSE";
  private static final String ACTION_STOP = "com.prinenix.ceylontvapp.soundboard.action.STOP";
  private static final String ACTION_SKIP = "com.prinenix.ceylontvapp.soundboard.action.SKIP";
  private static final String ACTION_REWIND = "com.prinenix.ceylontvapp.soundboard.action.REWIND";
  private static final String ACTION_URL = "com.prinenix.ceylontvapp.soundboard.action.URL";
  private static final String ACTION_PAUSE_IF_PLAYING =
      "com.prinenix.ceylontvapp.soundboard.action.PAUSE_IF_PLAYING";
  private static final String ACTION_PLAY_IF_PAUSED =
      "com.prinenix.ceylontvapp.soundboard.action.PLAY_IF_PAUSED";

  /* ********************************************************************************************
   * Lifecycle and control
   * ********************************************************************************************/

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, or an action not listed here, is ignored, and the service still returns
    // START_NOT_STICKY.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_PLAY.equals(action)) {
        this.handlePlay(intent);
      } else if (ACTION_PAUSE.equals(action)) {
        this.pause(true);
      } else if (ACTION_SKIP.equals(action)) {
        this.skip();
      } else if (ACTION_STOP.equals(action)) {
        this.stop();
      } else if (ACTION_REWIND.equals(action)) {
        this.rewind();
      } else if (ACTION_URL.equals(action)) {
        this.playUrl(intent);
      } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
        this.pauseIfPlaying();
      } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
        // playIfPaused receives the intent, unlike pauseIfPlaying, so a resume request can carry
        // track data.
        this.playIfPaused(intent);
      }
    }
    // START_NOT_STICKY means Android will not restart this service after killing it unless more
    // intents are waiting, so a killed soundboard stays silent.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind gets a new binder wrapping this service, so clients call its methods directly.
    return new ServiceBinder<SoundboardService>(this);
  }

  @Override
  final int getPlayCode() {
    return 1;
  }

  @Override
  final int getPauseCode() {
    return 2;
  }

  @Override
  public final String getPlayAction() {
    return ACTION_PLAY;
  }

  @Override
  public final String getPauseAction() {
    return ACTION_PAUSE;
  }

  @Override
  public final String getStopAction() {
    return ACTION_STOP;
  }

  @Override
  public final String getSkipAction() {
    return ACTION_SKIP;
  }

  @Override
  public final String getRewindAction() {
    return ACTION_REWIND;
  }

  /**
   * If a track is already playing, seeks it back to the start before
   * handling the play request.
   */
  @Override
  final void handlePlay(Intent intent) {
    // SEEK_TO is checked first because the player may not support seeking; if it does not,
    // super.handlePlay runs with the position left where it is.
    if (playbackState == PlaybackState.Playing && playerControl != null
        && playerControl.canDo(PlayerControl.PlayerCommand.SEEK_TO)) {
      playerControl.seekTo(0);
    }
    super.handlePlay(intent);
  }

  @Override
  final void updateFocus() {
    // Focus is requested only when not already held, and the state changes only if the request is
    // granted; nothing here gives focus up again.
    if (focusState != FocusState.Focused && audioFocusHelper != null &&
        audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
      focusState = FocusState.Focused;
    }
  }

  @Override
  protected final void onPlaybackStarted() {
    // Nothing happens
  }

  @Override
  protected final void onPlaybackPaused() {
    // Nothing happens
  }

  @Override
  protected final void onPlaybackStopped() {
    // Nothing happens
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    this.setPlaybackState(PlaybackState.Playing);
    // The notification shows the title followed by the localized playing text in brackets.
    this.updateNotificationText(this.getCurrentTitle() + " (" +
        this.getString(R.string.audio_notification_playing) + ")");
    // afterPrepared is called last, after the state and the notification text are updated.
    this.afterPrepared();
  }

  @Override
  protected final void onTitleChanged(String title) {
    // Nothing happens
  }

  @Override
  protected final void onPlaybackCompleted() {
    // Nothing happens
  }

  @Override
  protected final void onProgressChanged(String url, long milliseconds) {
    // Nothing happens
  }

}
