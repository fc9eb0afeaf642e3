/*
 * Formats a millisecond count as minutes and zero-padded seconds for the playback time labels.
 */
package com.selvavel.baqarah;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss", for example 65000 as "1:05". Negative times read as 0:00. */
    public static String format(int millis) {
        // Integer division drops the part second, so 1999 ms shows as 0:01, and minutes never roll
        // into hours, so 3600000 gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
