/*
 * Stand-in for the analytics service's client library (not the real one): it keeps the settings
 * the application hands it and sends nothing anywhere. Only the members AndromoApplication calls.
 */
package com.flurry.android;

import android.content.Context;

public final class a {
    /** Told once the analytics session has started. */
    public interface Listener {
        void onSessionStarted();
    }

    /** The settings a session starts with. */
    public static final class a_2 {
        public static Listener a;
        public boolean b = true;
        public int c = 5;
        public long d = 10000L;
        public boolean e = true;
        public boolean f = false;
        public boolean g = true;
        public int h = 0;
    }

    private static String version;
    private static String apiKey;

    private a() {
    }

    /** Records the version of the client the app was built against. */
    public static void a(String clientVersion) {
        version = clientVersion;
    }

    /** Starts a session with the given settings; nothing leaves the device. */
    public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
                         boolean captureUncaughtExceptions, boolean pulseEnabled, boolean reportLocation,
                         int performanceMetrics, Context context, String key) {
        apiKey = key;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }
}
