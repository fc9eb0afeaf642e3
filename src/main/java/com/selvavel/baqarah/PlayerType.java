/*
 * A single-valued enum; PodcastPreferences falls back to STREAM when nothing is stored.
 */
package com.selvavel.baqarah;

/** How the audio screen plays its tracks. */
public enum PlayerType {
    STREAM
}
