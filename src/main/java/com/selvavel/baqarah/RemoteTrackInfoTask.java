package com.selvavel.baqarah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote file's own metadata.
 */
public class RemoteTrackInfoTask extends TrackInfoLoader<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return MetadataTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
