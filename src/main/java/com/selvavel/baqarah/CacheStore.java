/*
 * Contract that AudioCacheMap implements: there, setters create an item for a key, getters fall
 * back to an empty item, and status changes reach the single registered Listener. getFileName and
 * createTargetPath turn an address into a file location inside getCacheFolder.
 */
package com.selvavel.baqarah;

/**
 * The cache's items, each kept under its track's address.
 */
public interface CacheStore {

    interface Listener {
        /**
         * In AudioCacheMap this is called on whatever thread changed the status, after the new
         * state is stored.
         */
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    CacheItem getItem(String key);

    /** The cache folder's path (getCacheDir would clash with Context's in the service). */
    String getCacheFolder();

    void setListener(Listener listener);

    void setPosition(String key, int position);

    void setStatusAt(String key, int position, CacheItem.CacheState state);

    void setStatus(String key, CacheItem.CacheState state);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    CacheItem.CacheState getStatus(String key);

    String getPath(String key);

    String getFileName(String key);

    String createTargetPath(String key);
}
