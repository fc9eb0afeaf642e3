/*
 * Java class initialization of Holder creates the single instance exactly once, the first time
 * Holder is used.
 */
package com.selvavel.baqarah;

/**
 * Remote configuration helper, created once when the application starts. This app has no remote
 * values, so it holds none.
 */
public final class RemoteConfig {
    private RemoteConfig() {
    }

    public static final class Holder {
        public static final RemoteConfig INSTANCE = new RemoteConfig();
    }
}
