package com.selvavel.baqarah;

/**
 * The screen's session with the cache service; it lasts as long as the connection does.
 */
public class CacheSession {
}
