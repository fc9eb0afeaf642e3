/*
 * Counterpart of AudioCacheLoader. On its worker thread it takes the map from the AUDIO_CACHE
 * extra and serializes it with AudioCacheMap.write into the named private file, replacing what was
 * there. It then broadcasts SAVED or ERROR with the file name.
 */
package com.selvavel.baqarah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache index it is handed to the app's private file of the given name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.selvavel.baqarah.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String name = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra gives null here; the exception from map.write is then caught below as a
        // RuntimeException and reported as ERROR.
        AudioCacheMap map = intent.getParcelableExtra("com.selvavel.baqarah.extra.AUDIO_CACHE");
        String result = "SAVED";
        // MODE_PRIVATE truncates any existing file, so the file holds only this map.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(name, Context.MODE_PRIVATE)))) {
            map.write(out);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome word ends the action, so receivers must filter for the SAVED and ERROR
        // actions separately; with the default category set, their filters must also list it.
        Intent done = new Intent("com.selvavel.baqarah.AudioCacheSaver.broadcast." + result);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(EXTRA_FILENAME, name);
        sendBroadcast(done);
    }
}
