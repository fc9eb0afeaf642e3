/*
 * Value type for one playlist track, passed between components as a Parcelable. Type decides where
 * the player reads the track from, while isUrl looks only at the address. Equality compares every
 * field but the hash uses only the address, so equal items always hash alike.
 */
package com.selvavel.baqarah;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets, a remote file, a live stream, or a remote
 * .m3u list that expansion opens into its tracks.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a word of the track types array; an unknown word reads as asset. */
        public static Type fromWord(String word) {
            // Case is ignored, so "url", "URL" and "Url" all give URL; a null word matches nothing
            // and falls to ASSET.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * empty() hands out this one shared instance rather than a new item on each call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String description;
    public String uri;
    /**
     * Album, artist and year start as empty strings because the constructor does not take them.
     */
    public String album = "";
    public String artist = "";
    public String year = "";
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** An address with http or https, which is played and downloaded from the network. */
    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isDownloadable() {
        return isUrl();
    }

    /** The address trimmed and without a trailing slash, for comparing two addresses. */
    public static String normalizeUri(String uri) {
        String s = uri == null ? "" : uri.trim();
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the address alone keeps the equals and hashCode contract, because equal items
        // share an address; items that differ only in other fields land in the same bucket.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match createFromParcel exactly.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the constructor arguments left to right, so they take the first three
            // strings in write order; type is filled last because it was written last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
