/*
 * Base for AsyncTasks that produce a TrackInfo. Subclasses do the work in doInBackground and may
 * store the page they read in html; onPostExecute then passes both to the listener.
 */
package com.selvavel.baqarah;

import android.os.AsyncTask;

/**
 * Loads a track's info off the main thread and hands it to its listener on the main thread:
 * empty() when nothing usable came back, with the HTML the server sent, if any.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo, String html);
    }

    private final Listener listener;
    /** The page the server answered with, kept for the listener. */
    protected volatile String html;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // A null listener drops the result, and a null result is replaced with empty() so
        // listeners can compare by identity.
        if (listener != null) {
            listener.onTrackInfoLoaded(trackInfo != null ? trackInfo : TrackInfo.empty(), html);
        }
    }
}
