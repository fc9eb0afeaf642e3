package com.selvavel.baqarah;

import android.media.MediaMetadataRetriever;

/**
 * A file's own metadata as track info: its title as the song title and its bitrate in kbps.
 */
final class MetadataTrackInfo {
    private MetadataTrackInfo() {
    }

    /** empty() when the file has neither a title nor a bitrate. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (title == null && bitrate == null) {
            return TrackInfo.empty();
        }
        TrackInfo info = new TrackInfo();
        // The file could be read, so it counts as online.
        info.status = 1;
        info.setSongTitle(title);
        if (bitrate != null) {
            info.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return info;
    }
}
