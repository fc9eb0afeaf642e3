/*
 * Turns a media file's title and bitrate metadata into a TrackInfo. The caller supplies how the
 * retriever reaches the file through Source, so local and remote files share one reading path.
 */
package com.selvavel.baqarah;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A file's own metadata as track info: its title as the song title and its bitrate in kbps.
 */
final class MetadataTrackInfo {

    /** Points the retriever at the file. */
    interface Source {
        void open(MediaMetadataRetriever retriever);
    }

    private MetadataTrackInfo() {
    }

    /** empty() when the file cannot be read or has neither a title nor a bitrate. */
    static TrackInfo read(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.open(retriever);
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Only a file with neither value gives empty(). A title with no bitrate still yields
            // an online track with the default bitrate.
            if (title == null && bitrate == null) {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            // The file could be read, so it counts as online.
            info.status = 1;
            info.setSongTitle(title);
            if (bitrate != null) {
                // The retriever reports bits per second, so 128000 becomes 128; integer division
                // drops any remainder, so 127999 gives 127.
                info.bitrate = Integer.parseInt(bitrate) / 1000;
            }
            return info;
        } catch (RuntimeException e) {
            return TrackInfo.empty();
        } finally {
            // This runs on every path, including the early returns, so the retriever is always
            // released.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to free
            }
        }
    }
}
