package com.selvavel.baqarah;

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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the control buttons, the row-tap listener and the context-menu
 * builder for the playlist adapter, which gets this activity for all three roles in
 * refreshAdapter. Context-menu entries carry the action in their group id and the list position in
 * their item id.
 */
public class Audio30785
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Intent actions sent to Audio30785_PlaylistManager: LOAD reads the saved playlist file,
     * EXPAND builds one from resources, SAVE writes the current one.
     */
    protected static final String ACTION_LOAD =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.action.SAVE";
    /**
     * Broadcast actions the manager sends back; onStart registers PlaylistManagerReceiver for all
     * five, and the receiver dispatches on them.
     */
    protected static final String BROADCAST_PLAYLIST_SAVED =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_LOADED =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR =
            "com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.ERROR";

    /**
     * The same file name goes into the LOAD, EXPAND and SAVE intents, so what onStop saves is what
     * the next LOAD reads.
     */
    private static final String PLAYLIST_FILENAME = "Audio30785_playlist.json";
    /**
     * Handed to the cache service when it connects; the connection callback compares it with the
     * cache file the service already has loaded.
     */
    private static final String CACHE_FILENAME = "Audio30785_cache.dat";

    /**
     * Request code for the system write-settings screen; onActivityResult reacts only to this code
     * and passes everything else straight to the superclass.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    // Permission request codes for setting a ringtone, notification or alarm sound
    private static final int REQUEST_SET_RINGTONE     = 1;
    /**
     * These three codes also serve as runtime-permission request codes and as the
     * pendingRequestCode value; onRequestPermissionsResult and requestStorageThenSetRingtone map
     * each to a RingtoneManager type.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM        = 3;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate
     * id space from the permission codes even where numbers coincide.
     */
    private static final int DIALOG_TRACK_INFO  = 2;
    static final int DIALOG_PLEASE_WAIT = 3;

    private static boolean firstLaunch = true;

    // Make this persist across rotations
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Background color for the controls bar, taken from onToolbarSwatchReady when it reports a
     * real color.
     */
    private int     toolbarColor;
    /**
     * Last text passed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether to blank the title.
     */
    private String  statusText;

    // Audio service
    private AudioService          audioService;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver  audioServiceReceiver;
    private SetRingtoneReceiver   setRingtoneReceiver;
    /**
     * Background pass that refreshes cache states; started when the cache service connects and
     * cancelled in onStop.
     */
    private CacheStateTask        cacheTask;

    //    For onActivityResult()
    int                         activityIndex      = -1;
    /**
     * Which ringtone type and list position are waiting on a permission dialog, the settings
     * screen or a permission result; -1 means nothing is pending, and every outcome path resets
     * both.
     */
    private   int               pendingRequestCode = -1;
    private   int               pendingItemIndex   = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType          playerType      = PlayerType.STREAM;
    protected RecyclerView      recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the playlist is obtained through the manager service instead of being built
     * directly; saved across recreation so onCreate and onRestart keep the same path.
     */
    private boolean             playlistExpandable;
    /**
     * When true, refreshAdapter or the service connection starts track 0 once and then clears the
     * flag; onCreate sets it false.
     */
    private boolean             resumePlaylistPending;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection; onStart
     * binds only when both are false, and onStop unbinds when either is true, so a request that
     * has not connected yet is still released.
     */
    private boolean             serviceBound       = false;
    private boolean             serviceBinding     = false;
    private boolean             retainingConfig;

    /** Represents the list of songs */
    private Playlist playlist;

    /**
     * One Toast reused for every status message, so a new message replaces the text of the shown
     * one instead of queuing another toast.
     */
    private Toast              toast                = null;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; showRefreshButton and
     * hideRefreshButton act on it only when present.
     */
    private MenuItem           refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress that arrived before the menu existed;
     * onCreateOptionsMenu honours it, and it is saved across recreation.
     */
    private boolean            startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists because
     * expansion shows its progress there.
     */
    private boolean            needRefreshAction;

    /**
     * Feature switches checked both when building the context menu and when handling its
     * selections.
     */
    private boolean ringtoneEnabled          = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled        = true;
    private boolean shareEnabled             = true;
    private boolean shareMenuEnabled         = true;

    private int displayRotation = -1;

    // ------------------------------------------------------------------------
    //  Track info dialog
    // ------------------------------------------------------------------------

    private View    trackInfoView;
    //    For track info dialog
    int             trackInfoScrollY;

    /**
     * Text shown in the track-info dialog; showTrackInfo fills them, onPrepareDialog displays them
     * and the instance state carries them across recreation so a showing dialog can be rebuilt.
     */
    String          trackInfoTitle;
    String          trackInfoAlbum;
    String          trackInfoArtist;
    String          trackInfoYear;
    String          trackInfoShoutcast;
    String          trackInfoDescription;
    /**
     * Item whose info is being fetched while the please-wait dialog is up; non-null also makes
     * onCreate treat the dialog as showing, and it is saved as a parcelable.
     */
    AudioItem       pendingTrackInfoItem;
    /**
     * Loader currently fetching track info; cancelled when the please-wait dialog is cancelled and
     * in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Html handed to the loader listener when a stream gave no usable info; volatile because that
     * listener may write it from a thread other than the one reading it in isHtmlChanged.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState reads it to capture the scroll position.
     */
    boolean         showingTrackInfo;

    /**
     * Builds the share text for an item: the title followed by whichever of album, artist and year
     * are non-empty in parentheses, plus the address when the item is a URL, or just the address
     * when there is no title. For example title "Intro", no album, artist "Band", year "1999"
     * gives "Intro (Band, 1999)". A null item leaves the inner text empty, and the result is
     * always passed through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                boolean hasAlbum  = ( (album != null) && (album.length() > 0) );
                boolean hasArtist = ( (artist != null) && (artist.length() > 0) );
                boolean hasYear   = ( (year != null) && (year.length() > 0) );

                // Each optional part is joined with ", " only after a previous part exists, so no
                // leading or doubled separators appear.
                if (hasAlbum || hasArtist || hasYear) {
                    s += title + " (";
                    if (hasAlbum) {
                        s += album;
                        if (hasArtist) {
                            s += ", " + artist;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasArtist) {
                        s += artist;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.isUrl()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                // Without a title the address alone names the item; an empty address leaves the
                // text empty.
                String streamName = item.uri;
                if ( (streamName != null) && (streamName.length() > 0) ) {
                    s = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Silently ignores null or empty messages; the Toast is created once with empty text and its
     * text is swapped on each call.
     */
    private void showToast(final String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Creates the PlaylistAdapter on the first call and only swaps its playlist afterwards, so
     * scroll state and view holders survive a playlist change. It then scrolls to the row index
     * saved by savePlaylistState under "listIndex", defaulting to the top.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // Supply RecyclerView.Adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            final int firstVisibleItem = pref.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }

        // Starts track 0 when the service is stopped, or paused on a different playlist; a service
        // that is playing, or paused on this same playlist, is left alone. The flag is cleared
        // either way so this runs once.
        if (resumePlaylistPending && playlist != null && audioService != null) {
            // Are service and playlist the same?
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean same = playlist.isSamePlaylist(servicePlaylist);
            boolean notPlaying = audioService.isStopped();
            boolean shouldPlay = notPlaying || (audioService.isPaused() && !same);
            if (shouldPlay) {
                playTrackAt(0);
            }

            resumePlaylistPending = false;
        }
    }

    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int themeColor = 0xdfffffff;
    private int themeTintColor = 0xdfffffff;

    /**
     * On connect, takes the service instance from the binder and reconciles playlists: an empty
     * service playlist receives this one, while a service already on the same playlist replaces
     * the activity's copy so both share one object with the service's current index and state.
     * Either way playback restarts from position 0 without auto-resume. Repeat and shuffle icons
     * are refreshed last because they read preferences and the playlist just settled.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist check, so the seek bar reflects whatever the service is
            // doing even when it plays another playlist.
            updateSeekBar();

            // Blink the position while paused
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update playlist
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // Service has nothing loaded yet, so it takes this activity's playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Make playlist member the same as the service playlist.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    // Get the current adapter and update it.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The adapter may still hold the activity's old playlist object, so it is
                    // pointed at the service's instance too.
                    if (adapter != null) {
                        final PlaylistAdapter pa = (PlaylistAdapter) adapter;
                        pa.setPlaylist(servicePlaylist);
                    }
                }

                if (resumePlaylistPending) {
                    // Play first track
                    playTrackAt(0);

                    resumePlaylistPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    // ------------------------------------------------------------------------
    //  Cache service
    // ------------------------------------------------------------------------
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSession    cacheSession;

    /**
     * On connect, tells the cache service which cache file belongs to this screen: with nothing
     * loaded it loads that file; with a different file loaded it records this name as pending and
     * saves the loaded one first; with the same file loaded it clears any pending name. It then
     * starts CacheStateTask to bring the per-item cache states up to date.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();

            cacheBound = true;

            AudioCacheService cacheService = audioCacheService;
            String fileName = CACHE_FILENAME;

            if (fileName.length() > 0) {
                if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
                    cacheService.loadCache(fileName);
                } else if (!fileName.equals(cacheService.loadedFileName)) {
                    // Save the loaded cache before loading this one
                    cacheService.pendingLoadFileName = fileName;
                    cacheService.saveCache(cacheService.loadedFileName);
                } else {
                    cacheService.pendingLoadFileName = "";
                }
            }

            // Mark the playing, paused and streaming items, and clear files that are gone
            cacheTask = new CacheStateTask();
            // The task holds the activity through this field rather than as an inner class
            // instance, and reads playlist and service fields through it from its background
            // thread.
            cacheTask.audio = Audio30785.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Dropping cacheBound lets the next onStart bind again.
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Blinks the current time while paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the current-time label between visible and invisible; blinkVisible
            // holds the visibility to apply on the following run. stopBlinking forces the label
            // visible again.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second while it plays: updates the seek bar and time
     * label, then reposts itself through the seek bar. Once the service is not playing it stops
     * rescheduling, so nothing keeps running while paused or stopped. A position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            if (pos != -1) {
                progressBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                progressBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // Update position next second while playing
            if (audioService.isPlaying()) {
                progressBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    // ------------------------------------------------------------------------
    //  PlaylistAdapter.ContextMenuCreator Implementation
    // ------------------------------------------------------------------------

    @Override
    public final void createContextMenu(ContextMenu contextMenu,
                                        int position) {
        // Entries are added only for a valid position; the group id selects the action and the
        // item id stores the position, which onContextItemSelected reads back. Groups: 1 ringtone,
        // 2 notification, 3 alarm, 4 share, 6 track info, 11 to 13 and 19 cache actions, 14 to 18
        // playback. A null item still gets the ringtone, share and similar entries, with a generic
        // header.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices isPhone accepts; setRingtoneForItem
            // repeats that check.
            if (ringtoneEnabled && isPhone()) {
                contextMenu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                contextMenu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                contextMenu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }

            // Groups 11-13 and 19 reach the cache: only remote files, never live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                contextMenu.add(11, position, 0,
                        R.string.audio_context_menu_download);
                contextMenu.add(12, position, 0,
                        R.string.audio_context_menu_add_to_cache);
                contextMenu.add(13, position, 0,
                        R.string.audio_context_menu_cancel_download);
                contextMenu.add(19, position, 0,
                        R.string.audio_context_menu_delete);
            }

            if (item != null) {
                contextMenu.add(14, position, 0,
                        R.string.audio_context_menu_play_now);
                contextMenu.add(15, position, 0,
                        R.string.audio_context_menu_play_next);
                contextMenu.add(16, position, 0,
                        R.string.audio_context_menu_pause);
                contextMenu.add(17, position, 0,
                        R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0,
                        R.string.audio_context_menu_rewind);
            }
        }
    }

    // ------------------------------------------------------------------------
    //  Android Activity Lifecycle Events
    // ------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the grant was given and a request is
        // still pending, the flow continues with the storage permission; otherwise the pending
        // request is dropped. The superclass still sees every result afterwards.
        switch (requestCode) {
            case REQUEST_CHANGE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        // Continue with the storage permission
                        requestStorageThenSetRingtone(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        // One listener serves all control buttons, so the view id selects the action.
        int id = v.getId();

        // Play button
        if (id == R.id.play) {
            // Play hands the service this playlist and asks it to play the playlist's current
            // index, or index 0 with no playlist; the action and target class come from the
            // service itself.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getActionPlay(),
                        null,
                        this,
                        audioService.getClass());
                final int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.selvavel.baqarah.extra.TRACK_INDEX", index);
                intent.putExtra("com.selvavel.baqarah.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        }

        // Pause button
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionPause(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Stop button
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getActionStop(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        // Prev button
        else if (id == R.id.prev) {
            // When the service is playing this playlist it moves the track; otherwise only the
            // activity's selection moves and the list is redrawn, with no playback started.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getActionPrev(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Move back in the playlist
                playlist.previous();

                // Just notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Next button
        else if (id == R.id.next) {
            // Same split as the previous button: the service advances when it plays this playlist,
            // else only the selection moves, with the advance marked as manual.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getActionNext(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // Advance playlist
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Just notify the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }

        // Shuffle and repeat buttons
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
            // back to OFF. Both read the current state from preferences, so the choice survives
            // restarts.
            Playlist.PlaybackOrder mode = getShuffleMode();
            if (mode == Playlist.PlaybackOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // The item ID carries the list position
        int position = item.getItemId();

        // Ignore -1 for position
        if (position != -1) {
            switch (item.getGroupId()) {
                // Ringtone
                case 1 :
                    handled = true;

                    // Setting a sound needs two grants in order: writing system settings (asked
                    // through the settings screen when missing) and then storage (asked through a
                    // runtime permission), after which SetRingtoneService does the work. The
                    // request code rides along so the later callbacks know which sound type to
                    // set.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;

                // Notification
                case 2 :
                    handled = true;

                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_SET_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;

                // Alarm sound
                case 3 :
                    handled = true;

                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetRingtone(REQUEST_SET_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;

                // Share
                case 4 :
                    handled = true;

                    // Shares the selected row's description as plain text; if the description is
                    // empty the activity title is used instead, and a missing item or playlist
                    // only shows an error toast.
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem selectedItem =
                                    playlist.getItem(position);

                            if (selectedItem == null) {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String nowPlayingDescription = describeItem(selectedItem);
                                if (nowPlayingDescription.length() == 0) {
                                    String activityName      = ActivityNames.getActivityTitle(this, activityIndex);
                                    nowPlayingDescription = getString(R.string.listening_to, activityName);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingDescription);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Track info
                case 6 :
                    // Only records the item and opens the please-wait dialog; onPrepareDialog
                    // starts the actual loader for pendingTrackInfoItem.
                    handled = true;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            pendingTrackInfoItem = selectedItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                    break;

                // Download
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        // Live streams can't be downloaded
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            boolean isStream = selectedItem.type.isLiveStream();

                            if (!isStream) {
                                // With the cache service bound the download is started directly;
                                // otherwise the service is started with a DOWNLOAD intent. The
                                // third argument here matches the AUTOPLAY extra of the intent
                                // path, true for this entry.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.selvavel.baqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvavel.baqarah.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.selvavel.baqarah.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;

                // Add to cache
                case 12:
                    handled = true;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        // Live streams can't be downloaded
                        if (selectedItem != null && selectedItem.isDownloadable()) {
                            boolean isStream = selectedItem.type.isLiveStream();

                            if (!isStream) {
                                // Same as the download entry but with AUTOPLAY false, so the file
                                // is only stored in the cache.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.selvavel.baqarah.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.selvavel.baqarah.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.selvavel.baqarah.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Cancel download
                case 13:
                    handled = true;

                    // Cancel the item if downloading, else do nothing
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            String fromUri = selectedItem.uri;
                            AudioCacheService cacheService = audioCacheService;

                            // A download is cancelled only when the cache reports this address as
                            // DOWNLOADING; the cancel intent goes to FileDownloader through the
                            // cache service's context.
                            if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItem.CacheState cacheState = cacheService.cache.getStatus(fromUri);

                                if (cacheState != CacheItem.CacheState.QUEUED && cacheState == CacheItem.CacheState.DOWNLOADING) {
                                    Intent intent = new Intent("com.selvavel.baqarah.FileDownloader.action.CANCEL", null, cacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.selvavel.baqarah.extra.FROM_URI", fromUri);
                                    cacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                // Play now
                case 14 :
                    handled = true;

                    playTrackAt(position);
                    break;

                // Play next
                case 15 :
                    handled = true;

                    playTrackAt(position);
                    break;

                // Pause current item
                case 16 :
                    // Pause acts only when the service is playing this playlist and the row is its
                    // current track; for any other row nothing happens.
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem =  playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem =  isCurrentItem && playlist.isCurrentIndex(position);

                        if (isSelectedItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getActionPause(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Stop
                case 17:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem = isCurrentItem && playlist.isCurrentIndex(position);

                        if (isSelectedItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);

                            Intent intent = new Intent(audioService.getActionStop(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Rewind
                case 18:
                    // For the current track of the playing playlist the service seeks to 0 and the
                    // cached resume position is reset; for other rows only the cached position is
                    // reset, which needs the cache service. The list is redrawn only if something
                    // changed.
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSelectedItem = isCurrentItem && playlist.isCurrentIndex(position);
                        boolean changed = false;

                        if (isSelectedItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Delete from storage
                case 19:
                    handled = true;

                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null) {
                            // Deletion goes to the bound cache service directly, or through a
                            // DELETE intent when it is not bound.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.selvavel.baqarah.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.selvavel.baqarah.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {	// position == -1
            return super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);

        setToolbarTitle(R.string.Audio30785_activity_title);

        // Inflates the control bar into the stub; View.NO_ID keeps the inflated layout's own id,
        // which onToolbarSwatchReady later uses to find the bar and color it.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause buttons
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Prev and next buttons
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler view is required: later code such as playTrackAt and the receivers reads
        // its adapter without a null check.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's position in the activity class list
        if (activityIndex == -1) {
            // Finds this class in the configured activity list by comparing its full name with the
            // package name plus each entry; the index stays -1 when none matches. ActivityNames
            // uses it for the fallback share text.
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int n = 0; n < activityClassNames.length; n++) {
                if (className.equals(prefix + activityClassNames[n])) {
                    index = n;
                    break;
                }
            }
            activityIndex = index;
        }

        // Restore instance state variables
        boolean wasShowingTrackInfo = false;

        // Restores the state written by onSaveInstanceState; the keys must match exactly. A
        // pending fetch counts as a showing dialog, so the playlist reload below is not delayed
        // behind one.
        if (savedInstState != null) {
            showingTrackInfo = savedInstState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstState.getParcelable("GettingTrackInfo");
            wasShowingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstState.getString("TrackInfoArtist");
            trackInfoYear = savedInstState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstState.getString("StatusText");
            if (statusText != null) {
                // The title view is set directly so the last status shows before any service
                // broadcast arrives.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstState.getBoolean("PlaylistIsExpandable");
        }

        resumePlaylistPending = false;

        // When the manager is idle, expandable playlists are reloaded from the saved file and
        // built-in playlists are constructed here. When it is busy loading or expanding, its
        // result will arrive as a broadcast, so only the flags are set and the progress shown for
        // an expansion.
        if (!Audio30785_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);

            // Expandable playlists always need the refresh action, for the indicator during
            // expansion.
            if (playlistExpandable) {
                // Since expansion will occur, we need the refresh item in the action bar
                needRefreshAction = true;

                // Reload at once when track info is shown, else only if older than a day
                loadPlaylistIfStale(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } // Built-in audio playlist
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id as loadPlaylistFromResources, so both paths describe one
                // playlist.
                builder.id = "Audio30785/playlist_280182_270287_30785";
                builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

                // Load playlist from resources
                Resources res = getResources();

                builder.setTracks(
                    res.getStringArray(R.array.Audio30785_track_files),
                    res.getStringArray(R.array.Audio30785_track_titles),
                    res.getStringArray(R.array.Audio30785_track_descriptions),
                    res.getStringArray(R.array.Audio30785_track_types));

                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Shuffle and repeat come from preferences so the rebuilt playlist keeps the
                // user's last choice.
                builder.playbackOrder = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();

                this.playlist = builder.build();
                this.refreshAdapter();
            }
        } // Loading or expanding currently
        else {
            // After a recreation the restored flags are kept; on a fresh start they are computed
            // here.
            if (savedInstState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // If we are expanding then we need the progress indicator.
            if (Audio30785_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout = this.findViewById(R.id.contentAdLayout);
        AdsHelper.loadBanner(this, bannerLayout);

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            this.displayRotation = d.getRotation();
        }

        // White is the starting color for the controls; onToolbarSwatchReady may recolor them once
        // the toolbar colors are known.
        applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // The track-info dialog wraps a view kept in trackInfoView so onPrepareDialog can fill it
        // each time it is shown; OK and cancel both clear showingTrackInfo. The please-wait dialog
        // is indeterminate, and cancelling it stops the loader and removes the dialog so the next
        // showDialog creates a fresh one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);

                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            case DIALOG_PLEASE_WAIT:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancel the running track info request
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar as an icon when enabled and removed from the menu
        // otherwise.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh button
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancel track info request
        if ( (trackInfoTask != null) ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        final int id = item.getItemId();

        // Share what is playing
        if (id == R.id.share) {
            result = true;
            String nowPlayingDescription = "";

            if (audioService != null && audioService.isPrepared()) {
                String trackTitle = audioService.getNowPlayingText();

                if ( (trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)) ) {
                    nowPlayingDescription = getString(R.string.listening_to, trackTitle);
                }

                // Add stream address if present
                AudioItem streamItem = audioService.getCurrentItem();
                if (streamItem != null && streamItem.isUrl()) {
                    if (nowPlayingDescription.length() > 0) {
                        nowPlayingDescription += " ";
                    }
                    nowPlayingDescription += streamItem.uri;
                }
            }
            // If not playing, but something selected, share the selected item
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem selectedItem = playlist.getCurrentItem();
                nowPlayingDescription = describeItem(selectedItem);
            }

            if (nowPlayingDescription.length() == 0) {
                final String activityName = ActivityNames.getActivityTitle(this, activityIndex);
                nowPlayingDescription = getString(R.string.listening_to, activityName);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingDescription);
            startActivity(intent);
        }

        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getActionStop(),
                        null,
                        this,
                        audioService.getClass());

                startService(stopIntent);
            }
            result = true;
        }

        // Refresh from resources
        else if (id == R.id.refresh) {
            // Saves list position and track first, then asks the manager to expand the playlist
            // from resources again.
            result = true;

            savePlaylistState();

            loadPlaylistFromResources();
        }

        // Shuffle mode on
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        }

        // Shuffle mode off
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        }

        // Repeat off
        else if (id == R.id.repeat_mode_off) {
            // Repeat entries report the item as handled only when a playlist exists; otherwise the
            // superclass gets a chance at it.
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        }

        // Repeat single track
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        }

        // Repeat all tracks
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                result = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        }

        // Go to current track
        else if (id == R.id.goto_current_track) {
            result = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save selected song and list position
        savePlaylistState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track-info view each time it is shown: the title is always visible, falling
        // back to track_has_no_title, while artist, album, year, stream status and description
        // each hide their heading, divider and text when empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View heading, line;

                // Set title
                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // Always show title, sometimes null or empty
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null ||
                        trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null ||
                        trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null ||
                        trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView2 = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            scrollView2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_PLEASE_WAIT) {
            // Starts the loader that fits the item. A live stream is queried over the network
            // unless its address equals the remembered bad html, in which case empty info is shown
            // at once; an asset is read through a file descriptor; any other item is fetched
            // remotely. Each loader reports through showTrackInfo.
            final AudioItem audioItem = pendingTrackInfoItem;

            if (audioItem != null) {
                // Live stream: ask the stream server
                if (audioItem.type.isLiveStream()) {
                    if (isHtmlChanged(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;

                        TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                            @Override
                            public void onTrackInfoLoaded(TrackInfo trackInfo, String html) {
                                // Remember the page that gave no usable info
                                if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                                    lastBadHtml = html;
                                }
                                showTrackInfo(audioItem, trackInfo);
                            }
                        };

                        TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(listener);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } // Asset or remote file
                else {
                    pendingTrackInfoItem = audioItem;

                    TrackInfoLoader.Listener listener = new TrackInfoLoader.Listener() {
                        @Override
                        public void onTrackInfoLoaded(TrackInfo trackInfo, String html) {
                            showTrackInfo(audioItem, trackInfo);
                        }
                    };

                    boolean isAssetResource = audioItem.isAsset();
                    if (isAssetResource) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            // Assets live under the playlist folder when one is set: folder
                            // "audio" and uri "a.mp3" open "audio/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            // When the asset cannot be opened the fetch is dropped and the dialog
                            // removal is posted, so it happens after onPrepareDialog returns
                            // rather than during it.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_PLEASE_WAIT);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PLEASE_WAIT);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // ShuffleMode submenu
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entries that match the stored shuffle and repeat modes each time the
        // menu opens.
        if (shuffleMode != null) {
            SubMenu submenu = shuffleMode.getSubMenu();
            if (submenu != null) {
                Playlist.PlaybackOrder mode = getShuffleMode();
                int itemId = mode == Playlist.PlaybackOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // RepeatMode submenu
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu submenu = repeatMode.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode current = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                if (current == Playlist.RepeatMode.OFF) {
                    itemId = R.id.repeat_mode_off;
                } else if (current == Playlist.RepeatMode.ALL_TRACKS) {
                    itemId = R.id.repeat_mode_all;
                } else if (current == Playlist.RepeatMode.ONE_TRACK) {
                    itemId = R.id.repeat_mode_single;
                }

                MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults) {
        // The request code names the sound type, and the position comes from pendingItemIndex,
        // saved when the request was made; an empty result array means the dialog was dismissed.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not, including unknown codes.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED manager status triggers a new expansion, a
        // SAVED status a reload if the file is older than a day, and any other status nothing.
        if (playlistExpandable) {
            AdsHelper.refresh();

            PlaylistManagerStatus status = Audio30785_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                loadPlaylistFromResources();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        // Keys here must match those read in onCreate; the scroll offset is read from the live
        // view only while the dialog shows.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.selvavel.baqarah.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.selvavel.baqarah.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service
        if (!cacheBound) {
            // cacheBound takes the result of bindService at once, so a failed bind can be retried
            // on the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Start to receive notifications
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selvavel.baqarah.broadcast.STATE_CHANGED");
            filter.addAction("com.selvavel.baqarah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.selvavel.baqarah.broadcast.POSITION_CHANGED");
            filter.addAction("com.selvavel.baqarah.broadcast.TRACK_CHANGED");
            filter.addAction("com.selvavel.baqarah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receive ringtone set notifications
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.selvavel.baqarah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.selvavel.baqarah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //	Receive Audio30785_PlaylistManager callbacks
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    Audio30785.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Audio30785.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Audio30785.BROADCAST_PLAYLIST_SAVED);
            filter.addAction(Audio30785.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Audio30785.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Picks up the service state for the case where the connection already exists.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is written only when the manager is neither saving nor expanding, which
        // avoids overlapping saves.
        if (playlistExpandable && !Audio30785_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding uses both flags so a bind still in progress is also released.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes setTrackTitle and updateSeekBar look them up again on
        // the next start.
        trackTitleView = null;
        progressBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 means no swatch color, so the bar keeps its current background; the text color is
        // still applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
                Context context,
                Intent intent) {
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // another playlist's playback does not change this screen.
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.selvavel.baqarah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatusText = intent.getStringExtra("com.selvavel.baqarah.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while stopped is blanked unless the
                // title already reads no_track.
                if (newStatusText == null || newStatusText.length() == 0) {
                    newStatusText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Suppress status text while stopped
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newStatusText = "";
                        }
                    }
                }
                setTrackTitle(newStatusText);
            } else if ("com.selvavel.baqarah.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.selvavel.baqarah.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.selvavel.baqarah.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.selvavel.baqarah.broadcast.STATE_CHANGED"
                    .equals(action)) {
                // Buttons, blinking and the seek bar follow the reported state: Playing starts
                // progress polling, Paused blinks the time, Preparing resets to "0:00" and shows
                // the new title, Stopped resets progress and clears the title. The list is redrawn
                // after any state change.
                String state = intent.getStringExtra("com.selvavel.baqarah.extra.STATE");
                intent.getIntExtra("com.selvavel.baqarah.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // Reset seekbar
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clear the title unless it already reads "No track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))
                                ) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.selvavel.baqarah.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.selvavel.baqarah.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }

    }

    // ======================================================================================
    //                                          Broadcast Receivers
    // ======================================================================================
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was loaded
            if (Audio30785.BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, because it must compare the
                // service's playlist with the old one; the service is resynced only if it had none
                // or was on that playlist.
                boolean syncService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist fetchedPlaylist = Audio30785_PlaylistManager.getCurrentPlaylist();

                if (fetchedPlaylist != null) {
                    playlist = fetchedPlaylist;

                    // Restore shuffle and repeat state
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat icon states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save into internal storage
                    savePlaylistToFile();

                    // If service playlist should be synced
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Start blinking if paused
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }

            // No saved playlist, so expand one from the resources
            else if (Audio30785.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist was found, so it is expanded from resources instead.
                loadPlaylistFromResources();
            }

            // The playlist was expanded
            else if (Audio30785.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // Same sync rule as for a loaded playlist; no save follows because the expand
                // intent already asked the manager to save.
                boolean syncService =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist fetchedPlaylist = Audio30785_PlaylistManager.getCurrentPlaylist();

                if (fetchedPlaylist != null) {
                    playlist = fetchedPlaylist;

                    // Restore shuffle and repeat state
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;

                    syncPlaylist(playlist);

                    refreshAdapter();

                    // Update shuffle and repeat icon states
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // If service playlist should be synced
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The progress started by loadPlaylistFromResources ends here, or on an expansion
                // error below.
                hideRefreshButton();
            } else if (Audio30785.BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (Audio30785.BROADCAST_ERROR.equals(action)) {
                String lastStatus = intent.getStringExtra("com.selvavel.baqarah.PlaylistManager.extra.STATUS");
                if (lastStatus != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(lastStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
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
            if ("com.selvavel.baqarah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.selvavel.baqarah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Checks the cache state of every playlist item in the background
    final class CacheStateTask extends AsyncTask {
        /**
         * Set by the caller before execute; the background loop reaches the activity's playlist
         * and services through it.
         */
        Audio30785 audio;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            // One pass over the playlist: cached external files that are gone, or whose storage is
            // not mounted, are marked not downloaded; queued items start downloading when
            // auto-download is on; PLAYING or STREAMING marks left on items that are not current
            // become STOPPED; the current item gets STREAMING, PLAYING or PAUSED from the service.
            // Returns whether any status changed.
            boolean changed = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                // Do we have an external storage mounted?
                String state = Environment.getExternalStorageState();
                boolean isExt = Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (audio.audioService != null) {
                    boolean playingCurrent = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the service plays another playlist an empty item stands in, and
                    // playingCurrent also gates the status step, so no row is marked current.
                    if (playingCurrent) {
                        audioItem = audio.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }

                    final int count = audio.playlist.size();
                    // The loop checks isCancelled between items so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String streamName = item.uri;
                        boolean isThisPlaying;

                        if (audioItem != null && item.uri != null &&
                                audioItem.uri != null) {
                            // Addresses are normalized and compared ignoring case, so "Track.MP3"
                            // and "track.mp3" count as the same item.
                            isThisPlaying = AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(audioItem.uri));
                        } else {
                            isThisPlaying = false;
                        }

                        if (audio.audioCacheService.isCached(streamName)) {
                            CacheItem cacheItem = audio.audioCacheService.getItem(streamName);

                            // Was an external file deleted?
                            if (cacheItem.isExternal && !(isExt && audio.hasCachedFile(streamName))) {
                                audio.audioCacheService.setDownloaded(streamName, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrent || !isThisPlaying)) {
                                audio.audioCacheService.setStatus(streamName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (playingCurrent && isThisPlaying) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setStatus(streamName, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    audio.audioCacheService.setStatus(streamName, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setStatus(streamName, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the missing-external-file check runs.
                    final int count = audio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String streamName = item.uri;
                            if (audio.audioCacheService.isCached(streamName)
                                    && audio.audioCacheService.getItem(streamName).isExternal
                                    && !(isExt && audio.hasCachedFile(streamName))) {
                                audio.audioCacheService.setDownloaded(streamName, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The list is redrawn only for a finished, uncancelled pass that changed something and
            // while the view still exists.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio30785_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only under the theme named "material".
        return Audio30785.themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred request so a later menu build does not show it.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Schedules the first blink after the controller's interval; the running flag stops a second
     * schedule while one is active.
     */
    private void startBlinking() {
        if (blinkController != null) {
            BlinkController controller = blinkController;
            if (!controller.running) {
                controller.handler.postDelayed(controller.blinkRunnable, controller.interval);
                controller.running = true;
            }
        }
    }

    /**
     * Needs the time view to exist; it cancels the scheduled blink and leaves the label visible.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            BlinkController controller = blinkController;
            controller.handler.removeCallbacks(controller.blinkRunnable);
            controller.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if the cached reference was dropped, then zeroes it and the time label.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Reads the stored name from the shared "AudioActivity" preferences, defaulting to OFF;
     * setRepeatMode writes the same key. Enum valueOf throws for a name that is not a constant.
     * The playlist and service are consulted only if no mode came from preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences pref = getSharedPreferences(
                "com.selvavel.baqarah.AudioActivity", MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // If no preference, does playlist have a mode?
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode with the "PLAYLIST_MODE" key and SEQUENTIAL as default.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder mode = null;

        SharedPreferences pref = getSharedPreferences(
                "com.selvavel.baqarah.AudioActivity", MODE_PRIVATE);

        if (pref != null) {
            mode = Playlist.PlaybackOrder.valueOf(pref.getString("PLAYLIST_MODE",
                    Playlist.PlaybackOrder.SEQUENTIAL.name()));
        }

        // If no preference, does playlist have a mode?
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackOrder;
            } else if (audioService != null) {
                mode = audioService.getPlaybackOrder();
            } else {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }

        // Stores the first completely visible row, or 0 when no row is fully visible, together
        // with the playlist state and current index. commit writes before returning, so the value
        // is in place before refreshAdapter reads it.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        listIndex = listIndex == -1 ? 0 : listIndex;

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);

                if (playlist != null) {
                    edit.putString("playerState",
                            playlist.state.name());
                    edit.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                edit.commit();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static setter rather than in the intent, and is
     * set before startService so the manager finds it when handling SAVE.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                Audio30785.ACTION_SAVE, null, this,
                Audio30785_PlaylistManager.class);
        intent.putExtra(
                "com.selvavel.baqarah.PlaylistManager.extra.FILENAME",
                Audio30785.PLAYLIST_FILENAME);

        // Hand the latest state to the manager
        Audio30785_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * True only when both exist and the service's playlist counts as the same one; most control
     * and broadcast paths use this as their guard.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;

        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            // Are service and playlist the same?
            result = playlist.isSamePlaylist(servicePlaylist);
        }

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;

        // Before Android 6.0 writing system settings needs no runtime grant, so only newer
        // versions are checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasCachedFile(String url) {
        // A file counts only if the cache service is bound, the address is non-empty and the path
        // it maps to exists.
        return audioCacheService != null && url != null && url.length() > 0
                && new File(audioCacheService.getPath(url)).exists();
    }

    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the request, then sets the sound at once if storage is already granted. Otherwise it
     * asks, first explaining in a dialog when the platform suggests a rationale; the grant result
     * arrives in onRequestPermissionsResult with the request code as its key.
     */
    private void requestStorageThenSetRingtone(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio30785.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The request code here doubles as the ringtone type selector when the result
                // comes back.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_SET_RINGTONE:
                    setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The sound was set synchronously, so nothing remains pending.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need in a dialog; OK opens the system write-settings page for this package and
     * the outcome returns to onActivityResult with REQUEST_CHANGE_SETTINGS, while Cancel or
     * dismissal drops the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingItemIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.selvavel.baqarah"));
                                startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        // The same click listener serves OK and Cancel, and it tells them apart by the button
        // constant it receives.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    private void setRingtoneForItem(
            final int position,
            int type) {
        // Needs external storage
        String state = Environment.getExternalStorageState();
        // Checks run in order: storage mounted, playlist present, valid position, not a live
        // stream, and for ringtones a phone device. Each failure shows a toast naming the sound
        // type; only when all pass does SetRingtoneService get the item, playlist folder and type.
        if (false == Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;

            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }

            if (selectedItem == null) {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            } else {
                // Live streams can't be used as ringtones
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
                // Not a phone and ringtone has been selected
                else if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    // Start the service to set the ringtone
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.selvavel.baqarah.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.selvavel.baqarah.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.selvavel.baqarah.SetRingtoneService.RINGTONE_TYPE",
                            type);
                    startService(intent);
                }
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        final String result;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException, and this class passes only those three.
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

    private void setTrackTitle(final String newStatusText) {
        // statusText is stored even when the view is missing, so it can be saved and compared
        // later.
        statusText = newStatusText;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newStatusText);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the current index first so the adapter and service see the new track. The item is read
     * through the adapter's playlist; without an item or a service nothing plays. If the service
     * is not bound yet, the play intent is also used to bind it.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getActionPlay(), null, this, audioService.getClass());
            intent.putExtra("com.selvavel.baqarah.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes updateSeekBar write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void updateSeekBar() {
        // Looked up each time because onStop drops the reference. The bar is enabled only while
        // the service plays this playlist; for a prepared track it sets maximum, position and
        // total time and starts one-second polling if playing. User drags seek the service and
        // update the time label; programmatic changes are ignored.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Buttons follow isPlaying here, so a prepared but paused track shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
            }
        }
    }

    /**
     * The parameter shadows the field, and callers pass the field itself. When the service's
     * playlist differs field by field but is still the same playlist, the current index is
     * recovered: the service's index if its item matches what is playing, else the first exact
     * match of the playing item, else the first case-insensitive address match. The playlist then
     * takes the service's state and is handed to the service.
     */
    private void syncPlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.initialize();

                Playlist current = this.playlist;
                boolean playlistsAreEqual;
                if (current == servicePlaylist) {
                    playlistsAreEqual = true;
                } else if (current != null) {
                    playlistsAreEqual = ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.path, current.path)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.playbackOrder, current.playbackOrder)
                            && ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsAreEqual = false;
                }

                // A service on a genuinely different playlist stops the sync early, so the service
                // keeps its own playlist.
                if (!playlistsAreEqual) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If the service's current track is not the one playing, look the playing item up
                    if (index == -1 ||
                            !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        index = -1;
                        if (audioItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (audioItem.equals(playlist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }

                            // Try less strict comparison
                            if (index == -1) {
                                String streamUri = audioItem.uri;
                                if (playlist.items != null && streamUri != null) {
                                    int size = playlist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (streamUri.equalsIgnoreCase(playlist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // If found, then use the new index
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                playlist.state = audioService.getState();
            }

            // Associate playlist with service again
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the service, the playlist, the icon and preferences in that order, then
     * shows the message if one was given; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusMessage) {
        // Update service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update playlist
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences pref = getSharedPreferences(
                "com.selvavel.baqarah.AudioActivity", MODE_PRIVATE);

        // Store preference
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        // Alert user to new state
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    private void updatePlayPauseButtons(boolean hidePlay) {
        // The pause button shows only when asked and this playlist is what the service plays;
        // exactly one of the two buttons is visible afterwards.
        boolean isPlaying = hidePlay &&
                isPlayingPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // -1 means: take the text color from the toolbar theme
        if (textColor == -1) {
            // A text color of -1 means the color comes from the toolbar theme; with no toolbar
            // theme the previous value stays.
            int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeAttributes.getTextColor(ThemeAttributes.wrapTheme(this, toolbarTheme));
            }
        } else {
            themeColor = textColor;
        }

        // The tint color marks inactive shuffle and repeat icons; it equals the text color unless
        // the toolbar theme supplies its own tint. Active states switch back to themeColor in the
        // icon updaters.
        themeTintColor = themeColor;
        int toolbarTheme = ThemeAttributes.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeTintColor = ThemeAttributes.getTintColor(ThemeAttributes.wrapTheme(this, toolbarTheme), themeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(themeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat buttons
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    /**
     * Updates the activity's playlist, reshuffling it when shuffle turns on, then the service's
     * playlist, then the icon and preference. The service reuses this shuffle order when it has no
     * items or the same item count, so both follow one sequence: an order of 10 entries is copied
     * to a service with 10 items, while a service with 12 gets its own shuffle.
     */
    private void setShuffleMode(Playlist.PlaybackOrder playlistMode, String statusMessage) {
        // Update playlist
        if (playlist != null) {
            playlist.playbackOrder = playlistMode;

            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        boolean synced = false;

        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playlistMode;

            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                // If in sync, use that shuffled sequence
                if (playlist != null) {
                    synced = playlist != null &&
                            playlist.shuffleOrder != null &&
                            (servicePlaylist.items == null ||
                                    servicePlaylist.items.size() == 0 ||
                                    playlist.shuffleOrder.size() == servicePlaylist.items.size());

                    if (synced) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    }
                }

                // Otherwise, generate new sequence
                if (!synced) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences pref = getSharedPreferences(
                "com.selvavel.baqarah.AudioActivity", MODE_PRIVATE);

        // Store preference
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Alert user to new state
        if (statusMessage != null && statusMessage.length() > 0) {
            showToast(statusMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon with the tint color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in themeColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF :
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK :
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS :
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(
                            ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, modes and owner, then asks it to
     * expand the four track arrays into it, save to the playlist file and broadcast the result.
     * The refresh progress stays up until the EXPANDED or expansion-error broadcast hides it.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent(
                Audio30785.ACTION_EXPAND, null, getApplicationContext(),
                Audio30785_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio30785/playlist_280182_270287_30785";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.playbackOrder = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();

        Audio30785_PlaylistManager.setCurrentPlaylist(
                builder.build());

        // Tell the manager which resources to expand
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio30785_track_files);
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio30785_track_titles);
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio30785_track_descriptions);
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio30785_track_types);

        intent.putExtra(
                "com.selvavel.baqarah.PlaylistManager.extra.FILENAME",
                Audio30785.PLAYLIST_FILENAME);

        // Save as soon as expanded
        intent.putExtra(
                "com.selvavel.baqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshButton();
    }

    /**
     * The manager gets the file name and a maximum age in milliseconds. DAY_IN_MILLIS accepts a file
     * up to one day old, and 0 asks for a reload at once.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // The manager answers with a LOADED or NOT_LOADED broadcast; NOT_LOADED makes the receiver
        // expand from resources instead.
        Intent intent = new Intent(Audio30785.ACTION_LOAD, null, this, Audio30785_PlaylistManager.class);
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", Audio30785.PLAYLIST_FILENAME);
        intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Clears the fetch state at once and posts the dialog work to the main thread, because loader
     * listeners may call in from elsewhere. Valid info puts the song title two line breaks after
     * the item title and builds a stream block of online or offline status, current and unique
     * listeners, peak, maximum and bitrate; invalid info shows only the item title. Artist, album
     * and year are blanked so their sections hide, and the scroll resets to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PLEASE_WAIT);

                    TrackInfo trackInfo = info;
                    boolean isValid = trackInfo != null &&
                            trackInfo != TrackInfo.empty();

                    if (isValid) {
                        String crLf = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crLf + crLf + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A status of 0 reads as offline and any other value as online.
                        trackInfoShoutcast  =
                                (trackInfo.status != 0) ?
                                getString(R.string.metadata_status_online)  + crLf:
                                getString(R.string.metadata_status_offline) + crLf;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + crLf;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,    trackInfo.peakListeners) + crLf;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,     trackInfo.maxListeners) + crLf;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,           trackInfo.bitrate);
                    }

                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    private boolean isHtmlChanged(String html) {
        // False for a null argument or one equal to lastBadHtml; callers use true to decide a
        // stream request is worth making.
        return html != null &&
                !html.equals(lastBadHtml);
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the tint color; SHUFFLE only recolors it to themeColor
     * and keeps its current drawable.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL :
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE :
                    shuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(themeTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
}
