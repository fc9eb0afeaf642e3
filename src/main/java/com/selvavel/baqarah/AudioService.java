/*
 * Start intents carry the play, pause, stop, previous and next actions into onStartCommand, while
 * a bound screen reads state through the getters. Each new track releases the old player and
 * builds a fresh MediaPlayer that prepares asynchronously. onPrepared starts it, and onCompletion
 * asks the playlist for the next track. onError, or a setup failure, stops playback and broadcasts
 * an error message. setState copies every state into the playlist as well as broadcasting it.
 */
package com.selvavel.baqarah;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist the screen hands it with a MediaPlayer, and tells of every change by
 * broadcast. Asset tracks come from the app's assets (under the playlist's folder when it has
 * one), url and stream tracks from their addresses.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.selvavel.baqarah.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.selvavel.baqarah.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.selvavel.baqarah.audio.action.STOP";
    private static final String ACTION_PREV = "com.selvavel.baqarah.audio.action.PREV";
    private static final String ACTION_NEXT = "com.selvavel.baqarah.audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = "com.selvavel.baqarah.extra.TRACK_INDEX";

    /** Where the next track starts, in milliseconds, when auto-resume is on. */
    public int startPosition;
    /**
     * Together with startPosition, decides whether onPrepared seeks before starting a track.
     */
    private boolean autoResume;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release. Position, duration, seek, pause and
     * resume all check it, because a MediaPlayer throws IllegalStateException when used before it
     * is prepared.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    /**
     * These expose the action strings, so callers can build the start intents that onStartCommand
     * understands.
     */
    public String getActionPlay() { return ACTION_PLAY; }
    public String getActionPause() { return ACTION_PAUSE; }
    public String getActionStop() { return ACTION_STOP; }
    public String getActionPrev() { return ACTION_PREV; }
    public String getActionNext() { return ACTION_NEXT; }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            // -1 means no index was given, so the playlist's current track plays, or the first one
            // when the current index is negative.
            if (playlist != null && index == -1) {
                index = Math.max(playlist.getCurrentIndex(), 0);
            }
            // Play on the paused track resumes it; any other track starts from its beginning.
            if (state == PlaybackState.Paused && playlist != null && currentItem != null
                    && currentItem == playlist.getItem(index)) {
                resume();
            } else {
                playTrack(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // previous and next move the playlist's index themselves and return whether there is a
            // track to go to; only then is that track started.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the process is killed, the service is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public Playlist getPlaylist() { return playlist; }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoResume(boolean autoResume) { this.autoResume = autoResume; }

    public PlaybackState getState() { return state; }

    public boolean isPlaying() { return state == PlaybackState.Playing; }

    public boolean isPaused() { return state == PlaybackState.Paused; }

    public boolean isStopped() { return state == PlaybackState.Stopped; }

    public boolean isPrepared() { return prepared; }

    /** True when the current track comes from the network. */
    public boolean isStreaming() { return currentItem != null && currentItem.isUrl(); }

    public AudioItem getCurrentItem() { return currentItem; }

    public String getNowPlayingText() { return nowPlayingText; }

    /**
     * -1 means no prepared player, for example while a track is still preparing or after stop.
     */
    public int getPosition() { return prepared ? player.getCurrentPosition() : -1; }

    public int getDuration() { return prepared ? player.getDuration() : -1; }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // Broadcast only when the seek reaches a prepared player; the position is in
            // milliseconds.
            broadcast(new Intent("com.selvavel.baqarah.broadcast.POSITION_CHANGED")
                    .putExtra("com.selvavel.baqarah.extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private void playTrack(int index) {
        // An invalid index or a missing playlist leaves the current player as it is.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The old player is released before a new one is made, so two tracks never play at once;
        // this also clears prepared, so the getters return -1 until onPrepared.
        releasePlayer();
        currentItem = item;
        nowPlayingText = item.title;
        // Listeners see Preparing and the new track before any audio starts.
        setState(PlaybackState.Preparing);
        broadcast(new Intent("com.selvavel.baqarah.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.selvavel.baqarah.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.selvavel.baqarah.extra.NOW_PLAYING_TEXT", nowPlayingText));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Asset tracks are relative to the playlist folder; for example, folder "music"
                // and uri "a.mp3" open the asset path "music/a.mp3".
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The caller owns the descriptor, and MediaPlayer no longer needs it once
                // setDataSource returns, so it is closed here.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once and playback begins in onPrepared, so network sources
            // do not block the main thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // unable_to_play takes the track title as its format argument.
            fail(getString(R.string.unable_to_play, item.title));
        }
    }

    private void resume() {
        // Pause and resume act only from the matching state with a prepared player; otherwise they
        // do nothing and broadcast nothing.
        if (prepared && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        if (prepared && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // prepared is cleared first, so the getters stop calling into the player before it is
        // released.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Stopping comes first, so receivers of ERROR already see the state as Stopped.
        stop();
        broadcast(new Intent("com.selvavel.baqarah.broadcast.ERROR")
                .putExtra("com.selvavel.baqarah.extra.ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        broadcast(new Intent("com.selvavel.baqarah.broadcast.STATE_CHANGED")
                .putExtra("com.selvavel.baqarah.extra.STATE", newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Seeks only when autoResume is on and the start is positive. startPosition is not reset
        // here, so it applies to every track that prepares while it stays set.
        if (autoResume && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Goes on by the playlist's repeat mode and order, or stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // TRACK_ENDED, unlike the MANUAL reason used for the next action, lets the playlist apply
        // its repeat rules to a natural end.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
