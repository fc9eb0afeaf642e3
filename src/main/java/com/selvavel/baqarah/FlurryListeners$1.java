package com.selvavel.baqarah;

import android.util.Log;

/**
 * Told by the analytics client when its session has started.
 */
final class FlurryListeners$1 implements com.flurry.android.a.Listener {
    @Override
    public final void onSessionStarted() {
        Log.i("Analytics", "Session started");
    }
}
