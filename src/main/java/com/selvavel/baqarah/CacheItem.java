/*
 * Mutable record that AudioCacheMap keeps for each address; its stream and parcel formats read and
 * write it field by field.
 */
package com.selvavel.baqarah;

/**
 * One track in the cache: its state, where its file goes, whether the file is downloaded
 * (isExternal) and the position saved for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() returns this for unknown keys; AudioCacheMap only ever reads from it.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    /** The downloaded flag: the track's file is in the cache folder on external storage. */
    public boolean isExternal;
    /**
     * Starts empty rather than null, since writeUTF cannot write null.
     */
    public String path = "";
    public int position;

    public static CacheItem empty() {
        return EMPTY;
    }
}
