/*
 * A thread-shared index of cache items keyed by track address, persisted in two forms. A compact
 * stream format is written by write and read back by read; AudioCacheSaver and AudioCacheLoader
 * use it. The same fields go through a Parcel so the map can travel as an intent extra. Setters
 * create entries on demand, and getters never create them. setStatus is the only change reported
 * to the listener.
 */
package com.selvavel.baqarah;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache the service holds: a map from a track's address to its CacheItem, with target paths
 * inside the cache folder on external storage. Status changes are told to its listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Every access to the map itself goes through a synchronized method: obtain, getItem,
     * isCached, write or writeToParcel.
     */
    private final HashMap<String, CacheItem> items = new HashMap<>();
    private CacheStore.Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Creates the entry on its first write, so after any setter has run for a key, isCached stays
     * true for it.
     */
    private synchronized CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.selvavel.baqarah/cache/audio").getPath();
    }

    @Override
    public void setListener(CacheStore.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String key, int position) {
        obtain(key).position = position;
    }

    @Override
    public void setStatusAt(String key, int position, CacheItem.CacheState state) {
        // The position is stored first, so a listener told of the new state already finds the new
        // position in place.
        setPosition(key, position);
        setStatus(key, state);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        // The listener is read once into a local, so a listener cleared between the check and the
        // call is never called through null.
        CacheStore.Listener l = listener;
        if (l != null) {
            l.onStatusChanged(key, state);
        }
    }

    @Override
    public void setPath(String key, String path) {
        obtain(key).path = path;
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        obtain(key).isExternal = downloaded;
    }

    @Override
    public synchronized boolean isCached(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isDownloaded(String key) {
        return getItem(key).isExternal;
    }

    @Override
    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    @Override
    public String getPath(String key) {
        return getItem(key).path;
    }

    /** The last part of the address, which the cached file keeps. */
    @Override
    public String getFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        return name != null ? name : "";
    }

    /** A path in the cache folder, made unique by the address's hash. */
    @Override
    public String createTargetPath(String key) {
        // The hexadecimal hash prefix keeps apart addresses that share a last segment. For
        // example, .../x/a.mp3 and .../y/a.mp3 get different prefixes in front of a.mp3.
        return new File(getCacheFolder(), Integer.toHexString(key.hashCode()) + "_" + getFileName(key)).getPath();
    }

    /**
     * The record layout is the count, then for each entry the key, state name, downloaded flag,
     * path and position; read must take them back in exactly this order. writeUTF limits each
     * string to 65535 encoded bytes and throws on a null path.
     */
    public synchronized void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.isExternal);
            out.writeUTF(item.path);
            out.writeInt(item.position);
        }
    }

    /**
     * Mirrors write field for field; valueOf throws IllegalArgumentException when a stored state
     * name is not a CacheState constant. The listener is never stored, so a map that is read back
     * has none until setListener is called.
     */
    public static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.isExternal = in.readBoolean();
            item.path = in.readUTF();
            item.position = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Uses the same field order as write, but over a Parcel, and CREATOR must read in that order;
     * the flag goes as an int, 1 or 0, and any nonzero value reads back as true.
     */
    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.state.name());
            out.writeInt(item.isExternal ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.position);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // obtain is private but reachable here because the creator is nested in this
                // class.
                CacheItem item = map.obtain(in.readString());
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.isExternal = in.readInt() != 0;
                item.path = in.readString();
                item.position = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
