/*
 * Runs as an Android service that keeps a map of audio download entries keyed by source URI and
 * exposes it through the CacheStore methods, most of which forward to the current map or return an
 * empty default when none is held. Downloads, index saves and index loads are handed to separate
 * services through start intents, and their outcomes come back as broadcasts caught by three inner
 * receivers registered in onCreate. Those receivers update entry states and re-broadcast results
 * under this service's own action names. Save and load share the saving, loading and pending-load
 * fields, so a load asked for mid-save waits until the save ends. onDestroy saves the map under
 * the last loaded name.
 */
package com.selvavel.baqarah;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheStore by delegating to the held map, so bound clients and the receivers all read
 * and change one shared set of entries.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Each receiver is created and registered in onCreate, then unregistered and set back to null
     * in onDestroy; the null checks in onCreate stop a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Starts as a fresh map in the constructor, is swapped for the map delivered by a finished
     * load, and is set to null in onDestroy, after which the forwarding methods return their empty
     * defaults.
     */
    CacheStore cache;
    /**
     * saving is true from the moment a save intent is sent until the saver reports saved,
     * cancelled or error for the same name, and loadCache reads it to defer loads; loading is set
     * when a load starts and cleared when the loader reports on it.
     */
    private boolean saving, loading;
    /**
     * Names of the save and load in flight, or empty; results carrying any other name are ignored,
     * and a repeat request for the name already in flight is dropped.
     */
    private String savingFileName, loadingFileName;
    /**
     * loadedFileName is the last index name that loaded successfully and is the name onDestroy
     * saves under; pendingLoadFileName holds at most one deferred load, and a newer request
     * overwrites an older one.
     */
    String loadedFileName = "", pendingLoadFileName = "";
    /**
     * Optional outside listener; the status listener attached to the map broadcasts each state
     * change and then passes it on to this one.
     */
    private CacheStore.Listener listener;
    private final Handler handler = new Handler();
    /**
     * A map exists before onCreate runs, so onCreate's null-or-EMPTY check keeps this instance and
     * only attaches the listener to it.
     */
    public AudioCacheService() { cache = new AudioCacheMap(); }
    @Override
    public final CacheItem getItem(String key) {
        // Like the other forwarding methods, returns an empty default instead of failing once
        // onDestroy has cleared the map.
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    @Override
    public final String getCacheFolder() {
        return cache != null ? cache.getCacheFolder() : "";
    }
    @Override
    public final void setListener(CacheStore.Listener listener) {
        // Only stores the reference; it is read at every state change, so setting it later still
        // applies to the current map and to any map attached after a load.
        this.listener = listener;
    }
    @Override
    public final void setPosition(String key, int position) {
        // Setter calls made while no map is held are dropped without effect.
        if (cache != null) cache.setPosition(key, position);
    }
    @Override
    public final void setStatusAt(String key, int position, CacheItem.CacheState state) {
        if (cache != null) cache.setStatusAt(key, position, state);
    }
    @Override
    public final void setStatus(String key, CacheItem.CacheState state) {
        if (cache != null) cache.setStatus(key, state);
    }
    @Override
    public final void setPath(String key, String path) {
        if (cache != null) cache.setPath(key, path);
    }
    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cache != null) cache.setDownloaded(key, downloaded);
    }
    /**
     * Returns true when the file is already on disk (after broadcasting that) or when a download
     * was started, and false for an empty URI, no map, or storage that is not writable. For
     * example, with overwrite false and an entry marked downloaded whose file exists, nothing is
     * fetched; if that file has been removed, the code falls through and downloads it again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
        if (! overwrite && cache.isDownloaded(fromUri)) {
            String toPath = cache.getPath(fromUri);
            // The downloaded flag alone is not enough: only a file actually present at the stored
            // path skips the download.
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                // Tells sender that the file is already in the cache
                Intent intent = new Intent();
                intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (CacheSettings.isStorageWritable()) {
            // The entry is marked QUEUED before the downloader starts; the downloader's
            // DOWNLOADING broadcast later moves it on through FileDownloaderReceiver.
            cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            // Ensures that the cache dir exists
            new File(cache.getCacheFolder()).mkdirs();
            // Send intent to download
            Intent intent = new Intent(this, FileDownloader.class);
            // Creates target path
            String toPath = cache.createTargetPath(fromUri);
            // The new path is stored in the map first and the extra reads it back from there, so
            // the downloader and later getPath calls see the same path.
            cache.setPath(fromUri, toPath);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
            // Asks the downloader to request audio content; the matching unacceptable types list
            // follows below.
            intent.putExtra("com.selvavel.baqarah.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_OVERWRITE, overwrite);
            // Let's make sure this is not a page disguised in audio mime type
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.selvavel.baqarah.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
            // startService returns at once; the outcome arrives later as a broadcast handled by
            // FileDownloaderReceiver.
            startService(intent);
            return true;
        }
        return false;
    }
    /**
     * Generic error broadcast with an empty file extra and no message, used when the failing save,
     * load or download gave no text to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }
    /**
     * Sends the state by its enum name, paired with the entry key under the file extra.
     */
    final void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        intent.putExtra(EXTRA_FILE, key);
        sendBroadcast(intent);
    }
    @Override
    public final boolean isCached(String key) {
        return cache != null ? cache.isCached(key) : false;
    }
    @Override
    public final boolean isDownloaded(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }
    @Override
    public final CacheItem.CacheState getStatus(String key) {
        return cache != null ? cache.getStatus(key) : CacheItem.CacheState.NONE;
    }
    @Override
    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }
    @Override
    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }
    @Override
    public final String createTargetPath(String key) {
        return cache != null ? cache.createTargetPath(key) : "";
    }
    /**
     * Sends the whole map, cast to AudioCacheMap so the intent can carry it, to the saver service
     * and marks a save as running. An empty name, no map, or the name already being saved returns
     * without effect; a different name while a save runs replaces savingFileName, so results for
     * the earlier name are then ignored.
     */
    final void saveCache(String name) {
        if (name == null || name.length() <= 0 || cache == null ||
                name.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, name);
        // The flags are set before startService, so any loadCache call made before the saver
        // answers is deferred.
        saving = true;
        savingFileName = name;
        startService(intent);
    }
    /**
     * A load asked for while a save runs waits in pendingLoadFileName, which the saver receiver
     * drains.
     */
    final void loadCache(String name) {
        // A request for the name already loading is dropped; a different name while a load runs
        // starts a second load and takes over loadingFileName.
        if (name == null || name.length() <= 0 || cache == null ||
                name.equals(loadingFileName)) return;
        // Example: saveCache("a") then loadCache("b") leaves "b" in pendingLoadFileName, and when
        // the saver reports "a", its receiver calls loadCache("b").
        if (saving) {
            pendingLoadFileName = name;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, name);
        loading = true;
        loadingFileName = name;
        startService(intent);
        // Clears the pending name when this call is the deferred load being run, so the same load
        // is not started a second time.
        if (name.equals(pendingLoadFileName)) pendingLoadFileName = "";
    }
    /**
     * Returns false when there is no map, no URI, storage is not writable, or the entry is not
     * marked downloaded, and true otherwise, even though an existing file is removed later by
     * DeleteTask, whose result arrives in onDeleted.
     */
    public final boolean deleteCached(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 || ! CacheSettings.isStorageWritable() ||
                ! cache.isDownloaded(fromUri)) return false;
        final String path = cache.getPath(fromUri);
        // An entry marked downloaded but with no stored path counts as handled and is left
        // unchanged.
        if (path == null || path.length() <= 0) return true;
        // When the file is already gone, the entry is reset at once and no deleted broadcast is
        // sent.
        if (new File(path).exists()) {
            // Fire up an async task that do the actual deletion
            DeleteTask task = new DeleteTask(
                    new DeleteTask.DeleteListener() {
                        @Override
                        public final void onDeleted(boolean deleted) {
                            // Update the item
                            if (deleted) {
                                // The entry returns to READY with the downloaded flag cleared, so
                                // a later download call fetches the file again instead of
                                // reporting it as cached.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                // Notify the caller
                                broadcastDeleted(fromUri, path);
                            } else {
                                // Failure
                                // Notify about this attempt
                                String errorMessage = getString(R.string.unable_to_delete_file, path);
                                // This error broadcast carries both the formatted message and the
                                // URI key, unlike the no-argument broadcastError.
                                Intent intent = new Intent();
                                intent.setAction(BROADCAST_ERROR);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                intent.putExtra(EXTRA_FILE, fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }
            );
            task.execute(path);
        } else {
            // The file is not present!
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }
    /**
     * Default index name used by onStartCommand when a save or load intent has no filename extra.
     */
    private static final String AUDIO_CACHE_INDEX_FILENAME = "com.selvavel.baqarah_cache.dat";
    /**
     * Extra keys shared with the downloader, saver and loader services and with broadcast
     * listeners; sender and reader must use the same strings.
     */
    private static final String EXTRA_FILENAME = "com.selvavel.baqarah.extra.FILENAME";
    private static final String EXTRA_FROM_URI = "com.selvavel.baqarah.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selvavel.baqarah.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.selvavel.baqarah.extra.ERROR_MESSAGE";
    private static final String EXTRA_FILE = "com.selvavel.baqarah.extra.FILE";
    private static final String EXTRA_STATUS = "com.selvavel.baqarah.extra.STATUS";
    private static final String EXTRA_AUTOPLAY = "com.selvavel.baqarah.extra.AUTOPLAY";
    private static final String EXTRA_OVERWRITE = "com.selvavel.baqarah.extra.OVERWRITE";
    private static final String EXTRA_AUDIO_CACHE = "com.selvavel.baqarah.extra.AUDIO_CACHE";
    /**
     * Actions this service broadcasts to its clients, separate from the saver, loader and
     * downloader actions its receivers listen for.
     */
    private static final String BROADCAST_DOWNLOADED = "com.selvavel.baqarah.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.selvavel.baqarah.AudioCache.broadcast.DOWNLOADING";
    private static final String BROADCAST_STATUS_CHANGE = "com.selvavel.baqarah.AudioCache.broadcast.STATUS_CHANGE";
    private static final String BROADCAST_CANCELLED = "com.selvavel.baqarah.AudioCache.broadcast.CANCELLED";
    private static final String BROADCAST_DELETED = "com.selvavel.baqarah.AudioCache.broadcast.DELETED";
    private static final String BROADCAST_ERROR = "com.selvavel.baqarah.AudioCache.broadcast.ERROR";
    private static final String BROADCAST_SAVED = "com.selvavel.baqarah.AudioCache.broadcast.SAVED";
    private static final String BROADCAST_LOADED = "com.selvavel.baqarah.AudioCache.broadcast.LOADED";
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.selvavel.baqarah.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Start-intent actions compared in onStartCommand.
     */
    private static final String ACTION_START = "com.selvavel.baqarah.AudioCache.action.START",
            ACTION_SET_ITEM = "com.selvavel.baqarah.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.selvavel.baqarah.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.selvavel.baqarah.AudioCache.action.DELETE",
            ACTION_SAVE_CACHE = "com.selvavel.baqarah.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD_CACHE = "com.selvavel.baqarah.AudioCache.action.LOAD_CACHE";
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, giving clients direct
        // access to its public methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Carries only the file name and is used for both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(String name) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, name);
        sendBroadcast(intent);
    }
    /**
     * Ends the save in flight when the saver reports saved, cancelled or error for savingFileName,
     * then starts any deferred load. Each branch clears saving before calling loadCache, which
     * would otherwise just put the name back into pendingLoadFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvavel.baqarah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null) {
                    // A late result for an earlier save name returns without touching the flags.
                    if (! name.equals(savingFileName)) return; // Not the current save
                    // Notify about this change
                    Intent saveSuccessIntent = new Intent();
                    saveSuccessIntent.setAction(AudioCacheService.BROADCAST_SAVED);
                    saveSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveSuccessIntent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
                    sendBroadcast(saveSuccessIntent);
                    saving = false;
                    savingFileName = "";
                    // If a load is pending, run it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.selvavel.baqarah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null) {
                    if (! name.equals(savingFileName)) return; // Not the current save
                    broadcastCancelled(name);
                    saving = false;
                    savingFileName = "";
                    // If a load is pending, run it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.selvavel.baqarah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null) {
                    if (! name.equals(savingFileName)) return; // Not the current save
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    // If a load is pending, run it now
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Takes the loaded map from the LOADED broadcast and makes it the service's cache; cancelled
     * and error results only clear the load state, and only when the name matches loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvavel.baqarah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null) {
                    if (! name.equals(loadingFileName)) return; // Not the current load
                    loadedFileName = name;
                    // Prevent loading of the requested file in future attempts, when saving completed
                    if (name.equals(pendingLoadFileName)) pendingLoadFileName = "";
                    // Replaces the whole map, so entries held before the load are no longer seen
                    // by any method of this service.
                    cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    // Reattach the status listener to the loaded map
                    cache.setListener(new CacheStore.Listener() {
                        @Override
                        public final void onStatusChanged(String key, CacheItem.CacheState state) {
                            broadcastStatus(key, state);
                            // If there is a listener.
                            if (listener != null) listener.onStatusChanged(key, state);
                        }
                    });
                    // Notify about this change
                    Intent loadSuccessIntent = new Intent();
                    loadSuccessIntent.setAction(AudioCacheService.BROADCAST_LOADED);
                    loadSuccessIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadSuccessIntent.putExtra(AudioCacheService.EXTRA_FILENAME, name);
                    sendBroadcast(loadSuccessIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selvavel.baqarah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.selvavel.baqarah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Moves an entry to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR as the downloader reports,
     * ignoring URIs that are not in the map, and re-broadcasts downloading, downloaded and error
     * results under this service's actions.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selvavel.baqarah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignore items that are not in the cache
                if (fromUri == null || fromUri.length() <= 0 || ! cache.isCached(fromUri)) return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                broadcastDownloading(fromUri, toPath);
            }
            // Begins a new if chain after the DOWNLOADING check; since each broadcast has one
            // action, at most one branch runs.
            if ("com.selvavel.baqarah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignore items that are not in the cache
                if (fromUri == null || fromUri.length() <= 0 || ! cache.isCached(fromUri)) return;
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The flag is set before the state, so anything the state change triggers already
                // finds the entry marked downloaded.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                // The autoplay choice made in download comes back on the downloader's broadcast
                // and defaults to false when absent.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else if ("com.selvavel.baqarah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignore items that are not in the cache
                if (fromUri == null || fromUri.length() <= 0 || ! cache.isCached(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            } else if ("com.selvavel.baqarah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Ignore items that are not in the cache
                if (fromUri == null || fromUri.length() <= 0 || ! cache.isCached(fromUri)) return;
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // A message from the downloader is forwarded as is; without one the generic error
                // with an empty file extra goes out.
                if (errorMessage != null && errorMessage.length() > 0)
                    broadcastError(errorMessage);
                else
                    broadcastError();
            }
        }
    }
    /**
     * Unlike the no-argument form, this one sets the message extra and no file extra.
     */
    final void broadcastError(final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(intent);
    }
    /**
     * Tells clients a download finished, with the source URI, local path and the autoplay flag
     * from the request.
     */
    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }
    /**
     * Tells clients the downloader has begun transferring the file to toPath.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }
    /**
     * Sent only from the DeleteTask callback after the file was deleted.
     */
    private final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * Attaches the status-forwarding listener to the map and registers the three receivers,
     * resetting the save or load state along with each registration. The map is replaced only when
     * it is missing or is the shared EMPTY instance.
     */
    @Override
    public void onCreate() {
        // If there is no loaded cache, create a new one
        if (cache == null || cache == AudioCacheMap.EMPTY){
            cache = new AudioCacheMap();
        }
        // Add a listener
        cache.setListener(new CacheStore.Listener() {
            @Override
            public final void onStatusChanged(String key, CacheItem.CacheState state) {
                broadcastStatus(key, state);
                // If there is a listener.
                if (listener != null) listener.onStatusChanged(key, state);
            }
        });
        // Listens to downloads
        if (downloaderReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.selvavel.baqarah.FileDownloader.broadcast.DOWNLOADED");
            matcher.addAction("com.selvavel.baqarah.FileDownloader.broadcast.DOWNLOADING");
            matcher.addAction("com.selvavel.baqarah.FileDownloader.broadcast.CANCELLED");
            matcher.addAction("com.selvavel.baqarah.FileDownloader.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) registerLocalReceiver(downloaderReceiver, matcher);
        }
        // Listens to cache saver results
        if (saverReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.selvavel.baqarah.AudioCacheSaver.broadcast.SAVED");
            matcher.addAction("com.selvavel.baqarah.AudioCacheSaver.broadcast.CANCELLED");
            matcher.addAction("com.selvavel.baqarah.AudioCacheSaver.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerLocalReceiver(saverReceiver, matcher);
                saving = false;
                savingFileName = "";
            }
        }
        // Listens to cache loader results
        if (loaderReceiver == null) {
            IntentFilter matcher = new IntentFilter("com.selvavel.baqarah.AudioCacheLoader.broadcast.LOADED");
            matcher.addAction("com.selvavel.baqarah.AudioCacheLoader.broadcast.CANCELLED");
            matcher.addAction("com.selvavel.baqarah.AudioCacheLoader.broadcast.ERROR");
            matcher.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerLocalReceiver(loaderReceiver, matcher);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On TIRAMISU and later a runtime-registered receiver is given an export flag;
     * RECEIVER_NOT_EXPORTED stops it from receiving broadcasts sent by other apps. Earlier
     * versions use the call without a flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Unregisters all receivers before the final save, so the saver's result for that save is not
     * handled by this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Save cache if there is any loaded
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // Cleared only after saveCache has put the map into the save intent; from here the
        // forwarding methods return their empty defaults.
        cache = null;
    }

    /**
     * Dispatches start-intent actions; save and load fall back to the default index name when no
     * filename is given. START_NOT_STICKY means the system does not recreate a killed service
     * unless a new start request is delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0) name = AUDIO_CACHE_INDEX_FILENAME;
            saveCache(name);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if (name == null || name.length() == 0) name = AUDIO_CACHE_INDEX_FILENAME;
            loadCache(name);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // overwrite and autoplay default to false when the starting intent lacks them.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCached(fromUri);
        }
        return START_NOT_STICKY;
    }
}
