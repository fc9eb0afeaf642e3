/*
 * Lists, for loading, expanding and saving, an in-progress value and the outcomes each can end
 * with, plus UNKNOWN.
 */
package com.selvavel.baqarah;

/** What Audio30785_PlaylistManager is doing, or how its last job ended. */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
