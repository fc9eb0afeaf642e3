/*
 * Handles each intent on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from extras, then setRingtone inserts a media-store row, copies the track's bytes
 * into the file behind it and sets the system default. The reply broadcast carries RINGTONE_SET
 * with the new content URI, or the ERROR action on failure, and in both cases the requested type.
 * On Android 10 and later the media store creates the file; earlier versions write into the public
 * folder and register its path.
 */
package com.selvavel.baqarah;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared folder for a ringtone, notification or alarm sound, adds it to
 * the media store as one, and makes it that type's default. Tells the outcome by broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Keys for the three extras read from the incoming intent; the type key is also reused in the
     * reply.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.selvavel.baqarah.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.selvavel.baqarah.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.selvavel.baqarah.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Falls back to a ringtone when the sender gives no type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent("com.selvavel.baqarah.SetRingtoneService.RINGTONE_SET");
        try {
            Uri uri = setRingtone(item, folder, type);
            result.putExtra("com.selvavel.baqarah.SetRingtoneService.RINGTONE_URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result.setAction("com.selvavel.baqarah.SetRingtoneService.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The type goes on both success and error replies, so a receiver knows which sound was
        // meant.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    private Uri setRingtone(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, unexpected values included, goes to the
        // Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The stored file name is the last path segment of the track URI, so "x/y.mp3" gives
        // "y.mp3".
        String name = Uri.parse(item.uri).getLastPathSegment();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Only a .wav ending, in any letter case, changes the MIME type; everything else is
        // recorded as MPEG audio.
        values.put(MediaStore.MediaColumns.MIME_TYPE, name.toLowerCase().endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        // At most one of these flags is true, matching the requested type; for an unexpected type
        // all three are false.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri;
        OutputStream out = null;
        // RELATIVE_PATH and opening a stream on the new row need Android 10; older versions
        // register a real file path in DATA instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media store places the file in the type's shared folder and hands out a stream to it.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = getContentResolver().insert(table, values);
            // A null insert leaves out null, which is reported after the branch.
            if (uri != null) {
                out = getContentResolver().openOutputStream(uri);
            }
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            File file = new File(dir, name);
            // Fails only when the folder is absent and cannot be created.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot make " + dir);
            }
            // A file set before is replaced in the media store, not added twice.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            uri = getContentResolver().insert(table, values);
            if (uri != null) {
                // FileOutputStream replaces any file already at that name rather than appending to
                // it.
                out = new FileOutputStream(file);
            }
        }
        if (out == null) {
            throw new IOException("The media store refused " + name);
        }
        // try-with-resources closes the source and then the target, even when copying throws. An
        // asset path gets the folder prefix only when folder is non-empty, so folder "a" and uri
        // "b.mp3" open "a/b.mp3".
        try (OutputStream target = out;
             InputStream source = item.isAsset()
                     ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                     : new URL(item.uri).openStream()) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) != -1) {
                target.write(buffer, 0, n);
            }
        }
        // Reached only after the copy finishes, so the default never points at a half-written
        // file.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return uri;
    }
}
