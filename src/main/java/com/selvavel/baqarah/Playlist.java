/*
 * Keeps a track list with a cursor and moves that cursor forward or back, in sequential or
 * shuffled order, under a repeat mode. PlaylistBuilder assembles a playlist from parallel resource
 * arrays and can fetch remote .m3u lists over HTTP, splicing their entries in place.
 * PlaylistLoader writes a playlist as timestamped JSON and reads it back; the
 * Playlist(PlaylistLoader, Context) constructor then takes over the loaded fields. Navigation goes
 * through order(), which rebuilds shuffleOrder whenever its length no longer matches the item
 * count. The loader and builder state fields are volatile, so a cancel set on one thread is seen
 * by the loop working on another.
 */
package com.selvavel.baqarah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * A list of tracks with a current index, a playback order and a repeat mode. In shuffle order the
 * tracks are played in the order shuffleOrder gives, a list of item indexes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum PlaylistOrigin { AUTOMATIC, USER }

    /** Why the playlist moves on: the user asked for it, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Shared by all playlists and created lazily by initialize(); shuffle() calls initialize()
     * first, so it is never null when used.
     */
    private static Random random;

    public String id;
    public String title;
    public String author;
    public String image;
    public String description;
    public String category;
    public String name;
    public String path;
    public String folder;
    /**
     * size() treats a null list as empty, so the index helpers still work if this public field is
     * set to null.
     */
    public ArrayList<AudioItem> items = new ArrayList<>();
    /**
     * Either null or a permutation of the item indexes 0..size()-1. order() replaces it whenever
     * its length differs from size(), for example after tracks are added.
     */
    public ArrayList<Integer> shuffleOrder;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public String ownerClassName;
    /**
     * The playback state that PlaylistAdapter shows; PlaylistLoader does not store it, so a loaded
     * playlist starts as Stopped.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    /**
     * Used by the loader and the builder, which fill the public fields directly.
     */
    Playlist() {
    }

    /** The playlist a loader has read from its file. */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        id = read.id;
        title = read.title;
        author = read.author;
        image = read.image;
        description = read.description;
        category = read.category;
        name = read.name;
        path = read.path;
        folder = read.folder;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        playbackOrder = read.playbackOrder;
        repeatMode = read.repeatMode;
        origin = read.origin;
        ownerClassName = read.ownerClassName;
        currentIndex = read.currentIndex;
    }

    /** Makes sure the shared random source for shuffling exists. */
    public static synchronized void initialize() {
        if (random == null) {
            random = new Random();
        }
    }

    /** True when the track types hold a remote list, which has to be expanded into its tracks. */
    public static boolean isExpandable(Context context) {
        return Arrays.asList(context.getResources().getStringArray(R.array.Audio30785_track_types))
                .contains("playlist");
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * With 3 items, both 5 and -2 store -1.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * The -1 check means no index matches when there is no current track, not even -1 itself.
     */
    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Playlists with the same id are the same playlist, whatever their tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /** A new random order of all tracks, starting with the current one. */
    public void shuffle() {
        initialize();
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
        if (isValidIndex(currentIndex)) {
            // remove(Integer) removes by value, not by position. For example, order [2,0,1] with
            // current 0 becomes [0,2,1]. With no valid current track the order stays fully random.
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /** The item indexes in the order they are played. */
    private ArrayList<Integer> order() {
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            // A missing order, or one built for another item count, is rebuilt. Because shuffle()
            // moves the current track to the front, the rebuild restarts the shuffled sequence
            // from here.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the next track in playback order. At a track's end in ONE_TRACK mode the track
     * stays. After the last track it wraps in ALL_TRACKS mode; otherwise nothing changes and false
     * is returned. With no current track it goes to the first.
     */
    public boolean next(AdvanceReason reason) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK holds the track only when it ends on its own; a MANUAL next still advances.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = order();
        // Finds where the current item sits in playback order. With order [2,0,1] and current 0,
        // the position is 1 and the next index is 1. From current 1 (position 2), ALL_TRACKS wraps
        // to 2, while OFF returns false and keeps 1.
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track, or one missing from the order, play starts at the first entry
            // of the order, which in shuffle mode is not necessarily item 0.
            currentIndex = order.get(0);
        } else if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Moves to the previous track in playback order, wrapping to the last in ALL_TRACKS mode. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        ArrayList<Integer> order = order();
        int position = order.indexOf(currentIndex);
        if (position == -1) {
            // With no current track it goes to the first entry of the order, not the last.
            currentIndex = order.get(0);
        } else if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Reads a playlist from, and writes it to, the app's private JSON file. The file holds the
     * time it was written, so the manager can tell a fresh file from a stale one.
     */
    public static class PlaylistLoader {
        public enum LoadState { READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED and read() will see it once the
         * file text is in.
         */
        public volatile LoadState state;
        /**
         * Milliseconds since the epoch at which the file was written; only read() fills it.
         * write() stamps the current time into the file but leaves this field unchanged.
         */
        public long timestamp;
        /**
         * Set by the one-argument constructor before write(), or by a successful read().
         */
        Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void read(Context context, String fileName) throws IOException {
            // Setting READING first discards a cancel made before the call; only a cancel made
            // while the file is being read takes effect.
            state = LoadState.READING;
            // If opening or reading the file fails, the exception propagates and the state stays
            // READING.
            InputStream in = context.openFileInput(fileName);
            String text;
            try {
                text = readAll(in);
            } finally {
                // Closed in finally, so the stream is released even when reading throws.
                in.close();
            }
            // A cancel returns here before parsing, leaving the playlist and timestamp as they
            // were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = LoadState.FINISHED;
            } catch (JSONException e) {
                // Malformed JSON, or a missing required key, ends as FAILED without an exception.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes only the UTF-8 JSON text, with no length prefix, which matches read() taking the
         * whole file. The caller owns and closes out, and state is not changed here.
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = toJson(playlist);
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped, so callers deal with a single exception type.
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // Under org.json, a null value removes the key, so null fields are simply absent;
            // fromJson's optString(..., null) then restores them as null.
            json.put("id", p.id).put("title", p.title).put("author", p.author).put("image", p.image)
                    .put("description", p.description).put("category", p.category).put("name", p.name)
                    .put("path", p.path).put("folder", p.folder).put("ownerClassName", p.ownerClassName)
                    .put("playbackOrder", p.playbackOrder.name()).put("repeatMode", p.repeatMode.name())
                    .put("origin", p.origin.name()).put("currentIndex", p.currentIndex);
            // A null shuffleOrder is left out, and fromJson leaves it null, so order() builds one
            // when it is needed.
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            // Each item must have a type, because type.name() is called on it.
            for (AudioItem item : p.items) {
                items.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("album", item.album).put("artist", item.artist)
                        .put("year", item.year).put("type", item.type.name()));
            }
            return json.put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = json.optString("id", null);
            p.title = json.optString("title", null);
            p.author = json.optString("author", null);
            p.image = json.optString("image", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.name = json.optString("name", null);
            p.path = json.optString("path", null);
            p.folder = json.optString("folder", null);
            p.ownerClassName = json.optString("ownerClassName", null);
            // Unlike the text fields, these three are required: getString throws JSONException
            // when a key is absent.
            p.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                // Each item's uri and type are required; a missing title or description becomes an
                // empty string.
                AudioItem item = new AudioItem(o.optString("title"), o.optString("description"),
                        o.getString("uri"), AudioItem.Type.valueOf(o.getString("type")));
                // optString without a default turns a missing album, artist or year into an empty
                // string, so a null value comes back as "" after a round trip.
                item.album = o.optString("album");
                item.artist = o.optString("artist");
                item.year = o.optString("year");
                p.items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                p.shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    p.shuffleOrder.add(order.getInt(i));
                }
            }
            // Goes through setCurrentIndex so a stored index past the item list becomes -1; the
            // items are added first so the range check counts them.
            p.setCurrentIndex(json.optInt("currentIndex", -1));
            return p;
        }
    }

    /**
     * Builds a playlist from the track resource arrays: setTracks takes every entry as it is,
     * addTracks opens each remote list into its tracks.
     */
    public static class PlaylistBuilder {
        public enum Source { RESOURCES }

        public enum BuildState { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String author;
        public String image;
        public String description;
        public String category;
        public String folder;
        public String ownerClassName;
        public Source source;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile, so cancel() called from another thread stops addTracks between entries.
         */
        public volatile BuildState state = BuildState.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        /**
         * The length of files sets the track count. The other arrays may be shorter or null, and
         * their missing entries become empty strings through at(). PLAYLIST entries are kept as
         * single tracks, and each call appends to earlier ones.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Type.fromWord(at(types, i))));
            }
            return this;
        }

        /**
         * Like setTracks, but each remote list is fetched and its entries added in its place. A
         * list that cannot be fetched is left out. A cancel stops before the next entry.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A builder already cancelled stays CANCELLED instead of being set running again.
            if (!isCancelled()) {
                state = BuildState.RUNNING;
            }
            // The cancel check runs before each entry, so a fetch already under way finishes and
            // its tracks are still added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.fromWord(at(types, i));
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        items.addAll(fetchList(files[i], at(titles, i), at(descriptions, i)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                }
            }
            return this;
        }

        /**
         * Copies the item list, so later adds to the builder do not change the built playlist,
         * though the AudioItem objects are shared. currentIndex stays -1, so the shuffle is fully
         * random. A cancelled builder still returns what it gathered, and its state stays
         * CANCELLED.
         */
        public Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.title = title;
            p.author = author;
            p.image = image;
            p.description = description;
            p.category = category;
            p.folder = folder;
            p.ownerClassName = ownerClassName;
            p.origin = origin;
            p.playbackOrder = playbackOrder;
            p.repeatMode = repeatMode;
            p.items = new ArrayList<>(items);
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                p.shuffle();
            }
            if (!isCancelled()) {
                state = BuildState.FINISHED;
            }
            return p;
        }

        /**
         * A null or short array gives "": at(null, 0) and at({"a"}, 1) both return "".
         */
        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The tracks of an .m3u list: each line that is not a comment is an address, relative to
         * the list's own; an #EXTINF line before it gives its title, else the list's title.
         */
        private static ArrayList<AudioItem> fetchList(String address, String listTitle, String listDescription) throws IOException {
            URL url = new URL(address);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Ten-second limits on connecting and on each read; without them the connection's
            // defaults wait with no limit.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ArrayList<AudioItem> result = new ArrayList<>();
            try {
                // Any status other than 200 drops the whole list.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String line;
                String entryTitle = null;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The title is whatever follows the first comma, so "#EXTINF:123,Track
                        // one" gives "Track one". Without a comma the entry falls back to the
                        // list's title.
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Resolves against the list's own URL: a line "b.mp3" in a list whose path
                        // ends "/dir/list.m3u" becomes ".../dir/b.mp3". Absolute lines pass
                        // through unchanged.
                        String entry = new URL(url, line).toString();
                        result.add(new AudioItem(entryTitle != null ? entryTitle : listTitle, listDescription, entry, AudioItem.Type.URL));
                        // Cleared so that an #EXTINF title applies only to the entry right after
                        // it.
                        entryTitle = null;
                    }
                }
            } finally {
                // Runs even when the status check throws.
                connection.disconnect();
            }
            return result;
        }
    }

    /**
     * Reads to the end of the stream in 8 KB chunks and decodes once at the end, so a multi-byte
     * UTF-8 character split across two chunks still decodes correctly. It does not close in.
     */
    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
