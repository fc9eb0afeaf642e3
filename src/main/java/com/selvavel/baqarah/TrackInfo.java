/*
 * Holds listener counts, status, bitrate and song title for a track, and turns a stream server's
 * comma-separated status body into one.
 */
package com.selvavel.baqarah;

/**
 * What a stream server's status page, or a file's own metadata, tells of a track. The shared
 * empty() instance stands for "nothing usable", and callers compare against it by identity.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public void setSongTitle(String songTitle) {
        // The title is never null, so callers can use it without checks.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * Reads a status page whose body is CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE; the song
     * title may hold commas. Anything else gives empty().
     */
    public static TrackInfo parse(String html) {
        if (html == null) {
            return EMPTY;
        }
        // Drops everything through the opening body tag and from the closing one on,
        // case-insensitively and across lines; a page with no body tags is kept whole. The page
        // <html><body>3,1,5,32,2,128,Song One</body></html> leaves 3,1,5,32,2,128,Song One.
        String body = html.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps any further commas inside the last field, so a title "A, B" stays
        // whole; fewer than seven fields means the body is not a status line.
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.setSongTitle(fields[6].trim());
            return info;
        } catch (NumberFormatException e) {
            // A non-numeric value in any of the first six fields discards the whole record.
            return EMPTY;
        }
    }
}
