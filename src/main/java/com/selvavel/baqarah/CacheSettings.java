/*
 * Static checks for the download cache. Storage counts as writable only in the MEDIA_MOUNTED
 * state, so read-only or removed storage reads as false, and auto-download stays off until code in
 * the package sets the flag.
 */
package com.selvavel.baqarah;

import android.os.Environment;

public final class CacheSettings {
    /** Whether queued items start downloading by themselves; the app has no setting for it. */
    static boolean autoDownload;

    private CacheSettings() {
    }

    public static boolean isStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
