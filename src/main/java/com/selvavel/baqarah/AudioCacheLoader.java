/*
 * IntentService that, on its worker thread, opens the named private file, decodes it with
 * AudioCacheMap.read, and broadcasts the LOADED action with the file name and the map as extras.
 * Any failure other than a missing file, including a stored state name that no longer exists, is
 * sent under the ERROR action with a null map.
 */
package com.selvavel.baqarah;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index from the app's private file of the given name. With no such file yet
 * the index is new and empty, so that it is saved back under that name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.selvavel.baqarah.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        Intent done = new Intent("com.selvavel.baqarah.AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap map;
        // try-with-resources closes the stream on every path, including when read throws partway
        // through.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(name)))) {
            map = AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            map = null;
            // Only the action is swapped; the same intent with the same extras is sent below.
            done.setAction("com.selvavel.baqarah.AudioCacheLoader.broadcast.ERROR");
        }
        // With this category set, a receiver's filter must also list CATEGORY_DEFAULT, since every
        // category on an intent has to appear in the filter for it to match.
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, name);
        done.putExtra("com.selvavel.baqarah.extra.AUDIO_CACHE", map);
        sendBroadcast(done);
    }
}
