/*
 * Background task that hands an open asset descriptor's file, start offset and length to
 * MetadataTrackInfo.read through the retriever it supplies, and returns the track info it builds.
 * The descriptor is closed whatever the outcome.
 */
package com.selvavel.baqarah;

import android.content.res.AssetFileDescriptor;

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
        // Only the first descriptor passed to execute is used.
        final AssetFileDescriptor file = files[0];
        try {
            // The offset and length are needed because an asset descriptor can point into a larger
            // file rather than at a file of its own.
            return MetadataTrackInfo.read(retriever ->
                    retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
        } finally {
            // Closing in finally frees the descriptor even when reading throws.
            try {
                file.close();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
