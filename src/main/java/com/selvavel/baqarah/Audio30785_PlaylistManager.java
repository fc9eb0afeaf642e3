/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist and checks its
 * age, EXPAND builds a full playlist from string-array resources, and SAVE writes the current
 * playlist to a private file. Each result is reported by broadcast. The status is kept both in a
 * field and in SharedPreferences, so other components can query it through the static getters. The
 * playlist itself lives in a static field, so EXPAND and SAVE work on whatever LOAD, a previous
 * EXPAND or setCurrentPlaylist left there. CANCEL is caught in onStartCommand on the main thread,
 * where it raises a flag and cancels the active loader or builder.
 */
package com.selvavel.baqarah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio30785_PlaylistManager extends IntentService {

  /**
   * Returns the playlist last loaded, expanded or set, or null if none of those has happened in
   * this process.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the status that setStatus persisted. A stored name that is not a constant of
   * PlaylistManagerStatus makes valueOf throw.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistManagerStatus defaultStatus = PlaylistManagerStatus.UNKNOWN;

    // The preferences name and mode must match setStatus, or the status written there would not be
    // seen here.
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.selvavel.baqarah.Audio30785.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences == null) || (!preferences.contains("STATUS"))) {
      return defaultStatus;
    }

    // The fallback name is never used, because the key's presence was checked above.
    return PlaylistManagerStatus.valueOf(preferences.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistManagerStatus.EXPANDING;
  }

  /**
   * Reads the persisted status once, so both comparisons test the same value.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.LOADING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistManagerStatus currentStatus = getStatus(contextWrapper);
    return (currentStatus == PlaylistManagerStatus.SAVING) || (currentStatus == PlaylistManagerStatus.EXPANDING);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reports the status field as it stands, so each caller sets the failing status first and the
   * receiver can tell the cause.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * Returns a playlist only when the file reads fully and is fresh enough, and the status becomes
   * FRESH, STALE, NOT_FOUND or ERROR_LOADING. A cancelled or FAILED read returns null and leaves
   * the status unchanged. The loader is kept in a field so that onStartCommand and onDestroy can
   * cancel it mid-read.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null) {
      try {
        // The current time is taken before reading, so the age is measured from when the load
        // started.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        boolean stopped = this.loader.isCancelled();
        if (!stopped) {
          stopped = this.loader.state == Playlist.PlaylistLoader.LoadState.FAILED;
          if (!stopped) {
            long age = now - this.loader.timestamp;
            // A maxAgeMillis of 0 or less disables the age check, and a negative age counts as
            // stale. With the one-day default, a file saved 25 hours ago is STALE.
            if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
              playlist = new Playlist(this.loader, this);
              setStatus(PlaylistManagerStatus.FRESH);
              return playlist;
            }
            setStatus(PlaylistManagerStatus.STALE);
            return playlist;
          }
        }
      } catch (FileNotFoundException notFound) {
        setStatus(PlaylistManagerStatus.NOT_FOUND);
        return playlist;
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(PlaylistManagerStatus.ERROR_LOADING);
        return playlist;
      }
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty file name skips writing and goes straight to ERROR_SAVING
   * with an error broadcast. A successful write sets SAVED and sends PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName))) {
      setStatus(PlaylistManagerStatus.SAVING);
      // A writer wrapping the playlist replaces the loader field, so the cancel paths see the
      // write in progress.
      this.loader = new Playlist.PlaylistLoader(playlist);
      Playlist.PlaylistLoader writer = this.loader;
      try {
        if (writer != null) {
          writer.state = Playlist.PlaylistLoader.LoadState.WRITING;
          DataOutputStream stream = null;
          try {
            stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            writer.write(stream);
            writer.state = Playlist.PlaylistLoader.LoadState.FINISHED;
          } catch (IOException ioException) {
            writer.state = Playlist.PlaylistLoader.LoadState.FAILED;
            throw ioException;
          } finally {
            if (stream != null) {
              try {
                stream.flush();
              } finally {
                stream.close();
              }
            }
          }
          setStatus(PlaylistManagerStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", fileName);
          sendBroadcast(intent);
        }
        // This is reached only after a write with no exception, and it skips the ERROR_SAVING path
        // below.
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistManagerStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * Updates the in-memory status for broadcasts and onDestroy, and persists it for getStatus.
   * commit writes synchronously, so another component reads the new value once this returns.
   */
  private void setStatus(PlaylistManagerStatus newStatus) {
    this.status = newStatus;
    SharedPreferences.Editor editor;
    SharedPreferences preferences = getSharedPreferences("com.selvavel.baqarah.Audio30785.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * IntentService needs this no-argument constructor so Android can create it, and the name labels
   * its worker thread.
   */
  public Audio30785_PlaylistManager() {
    super("Audio30785_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the writer's state is left alone. Otherwise, a loader still
    // READING or WRITING when the service is destroyed is marked CANCELLED.
    if ((this.status != PlaylistManagerStatus.SAVING) && (this.loader != null) && (((this.loader.state == Playlist.PlaylistLoader.LoadState.READING) || (this.loader.state == Playlist.PlaylistLoader.LoadState.WRITING)))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    // A builder that is still pending or running is cancelled.
    if ((this.expander != null) && (((this.expander.state == Playlist.PlaylistBuilder.BuildState.PENDING) || (this.expander.state == Playlist.PlaylistBuilder.BuildState.RUNNING)))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      String fileName;
      Playlist loadedPlaylist;
      if ("com.selvavel.baqarah.Audio30785.PlaylistManager.action.LOAD".equals(action)) {
        // LOADING is persisted before reading, so isLoadingOrExpanding reports true for the whole
        // load.
        setStatus(PlaylistManagerStatus.LOADING);
        fileName = intent.getStringExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day.
        long maxAgeMillis = intent.getLongExtra("com.selvavel.baqarah.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        // A missing or empty file name fails at once with ERROR_LOADING.
        if ((fileName != null) && (!"".equals(fileName))) {
          loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
          // Cancellation is checked after the load returns and outranks a loaded result, so a
          // cancelled load never replaces the current playlist.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()))) {
            setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (loadedPlaylist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is replaced before the broadcast, so receivers that call
            // getCurrentPlaylist get the new one.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(loadedIntent);
          } else {
            // This covers STALE, NOT_FOUND, ERROR_LOADING and a failed read still marked LOADING,
            // and the STATUS extra tells the receiver which one applied.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", fileName);
            sendBroadcast(notLoadedIntent);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      } else if ("com.selvavel.baqarah.Audio30785.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistManagerStatus.EXPANDING);
        Playlist sourcePlaylist = currentPlaylist;
        // EXPAND needs a current playlist; without one, it reports ERROR_EXPANDING with neither a
        // file name nor an id.
        if (sourcePlaylist != null) {
          String playlistId = sourcePlaylist.id;
          // All four array ids must be supplied, because the 0 default is not a valid resource id.
          int filesResId = intent.getIntExtra("com.selvavel.baqarah.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.selvavel.baqarah.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.selvavel.baqarah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.selvavel.baqarah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String saveFileName = intent.getStringExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME");
          // Only an empty name blocks saving. A null name still reads the flag, and savePlaylist
          // then ends in ERROR_SAVING.
          boolean emptyFileName = "".equals(saveFileName);
          boolean saveAfterExpanding = false;
          if (!emptyFileName) {
            saveAfterExpanding = intent.getBooleanExtra("com.selvavel.baqarah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
          } else if (sourcePlaylist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The builder is stored in the field so a CANCEL arriving during the build can reach
              // it, and it copies the source playlist's metadata before the tracks are added.
              this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
              if (this.expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = sourcePlaylist.author;
                this.expander.image = sourcePlaylist.image;
                this.expander.description = sourcePlaylist.description;
                this.expander.category = sourcePlaylist.category;
                // The four arrays are passed as parallel lists of file, title, description and
                // track type.
                expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled builder outranks any result it produced.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistManagerStatus.EXPANDED);
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.selvavel.baqarah.Audio30785.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            // The shared playlist is set before the broadcast, so receivers see the expanded
            // version.
            currentPlaylist = expandedPlaylist;
            expandedIntent.putExtra("com.selvavel.baqarah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            sendBroadcast(expandedIntent);
            // Saving comes after the EXPANDED broadcast, so the status then moves on to SAVED or
            // ERROR_SAVING even though expansion succeeded.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, saveFileName);
            }
          } else if (!this.cancelled) {
            // A cancel that came before building has been reported above.
            setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.selvavel.baqarah.Audio30785.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again, and a null current playlist or file name ends in
        // ERROR_SAVING.
        setStatus(PlaylistManagerStatus.SAVING);
        fileName = intent.getStringExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, fileName);
      } else {
        // Cancelling is handled in onStartCommand
        if ("com.selvavel.baqarah.Audio30785.PlaylistManager.action.CANCEL".equals(action)) {
          // Any other action also falls through here, with no status change or broadcast.
          return;
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect while an
    // earlier intent is still being handled on the worker thread.
    if ((intent != null) && ("com.selvavel.baqarah.Audio30785.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // stopSelf with no id requests a stop regardless of other start requests, which leads to
      // onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so it outlives each service instance and is shared with callers for as long as the
   * process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * An in-memory mirror of the persisted status, read for broadcast extras and the onDestroy
   * check.
   */
  private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

}
