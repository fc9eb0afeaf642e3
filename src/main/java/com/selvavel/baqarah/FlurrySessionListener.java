/*
 * Writes an informational log line under the "Analytics" tag each time the analytics client
 * reports that a new session has begun.
 */
package com.selvavel.baqarah;

import android.util.Log;

import com.flurry.android.FlurryAgentListener;

/**
 * Told by the analytics client when its session has started.
 */
final class FlurrySessionListener implements FlurryAgentListener {
    @Override
    public final void onSessionStarted() {
        Log.i("Analytics", "Session started");
    }
}
