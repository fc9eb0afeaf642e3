/*
 * Reads metadata for the first URI given only, pointing the retriever at it with an empty
 * request-header map.
 */
package com.selvavel.baqarah;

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
        return MetadataTrackInfo.read(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }
}
