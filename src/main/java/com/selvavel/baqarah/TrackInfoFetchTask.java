/*
 * Fetches a live stream's status page over HTTP in the background and parses it into a TrackInfo,
 * falling back to empty() on a non-200 answer or any I/O failure.
 */
package com.selvavel.baqarah;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, /7.html on the stream's host and port.
 */
public class TrackInfoFetchTask extends TrackInfoLoader<String> {

    /** Told of the track info, and of the page and response code of a request. */
    public interface Callback {
        void onTrackInfo(TrackInfo trackInfo);

        void onResponse(String htmlPart, int responseCode);
    }

    public TrackInfoFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            // Only the scheme, host and port of the stream URL are kept. A URL without a port has
            // getPort() of -1, which makes the new URL use the scheme's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Stream servers answer their status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return TrackInfo.empty();
                }
                // The page is stored in the shared html field before parsing, so the listener
                // still receives it when parsing yields empty().
                html = Playlist.readAll(connection.getInputStream());
            } finally {
                // The connection is closed even when the response-code check returns early or the
                // read throws.
                connection.disconnect();
            }
            return TrackInfo.parse(html);
        } catch (IOException e) {
            return TrackInfo.empty();
        }
    }
}
