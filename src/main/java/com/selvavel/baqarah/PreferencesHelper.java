/*
 * The single instance sits in a nested Holder class, so it is created when Holder is first used.
 */
package com.selvavel.baqarah;

/**
 * Application-wide preferences helper, created once when the application starts.
 */
public final class PreferencesHelper {
    private PreferencesHelper() {
    }

    public static final class Holder {
        public static final PreferencesHelper INSTANCE = new PreferencesHelper();
    }
}
