package com.selvavel.baqarah;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset's own metadata.
 */
public class AssetTrackInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return MetadataTrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
