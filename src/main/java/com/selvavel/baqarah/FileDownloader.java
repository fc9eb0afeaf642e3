/*
 * Cancel requests are caught in onStartCommand on the main thread and added to a shared set. The
 * worker thread checks that set before starting and between buffers. Since an IntentService runs
 * one intent at a time, the cancel intent itself reaches onHandleIntent only later and is skipped
 * there. Data goes to a .part file that is renamed to the target only after a complete read, so a
 * partial download never sits at the target path.
 */
package com.selvavel.baqarah;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one at a time, and tells of it by broadcast with the same
 * extras: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. A response whose type is one of the
 * unacceptable MIME types (a page instead of audio) is refused. The CANCEL action stops a
 * download of that address, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selvavel.baqarah.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.selvavel.baqarah.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.selvavel.baqarah.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selvavel.baqarah.extra.TO_PATH";

    /**
     * Synchronized because the main thread adds to it while the worker thread removes from it. A
     * cancel for an address with nothing queued stays in the set and cancels the next request for
     * that address.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Taken here, on the main thread, because onHandleIntent is busy with the download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The super call queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents were already acted on in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // remove both checks and consumes the cancel, so one cancel stops only one download.
        if (cancelled.remove(fromUri)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // For example, target /x/a.mp3 is written as /x/a.mp3.part until it is complete.
        File part = new File(target.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // Timeouts of 15 seconds apply to the connect and to each read, so a stalled server
            // ends in SocketTimeoutException, an IOException that is reported as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.selvavel.baqarah.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                // Redirects that HttpURLConnection does not follow, such as http to https, arrive
                // as non-200 codes and fail here.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + fromUri);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra("com.selvavel.baqarah.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the bare type is compared: "text/html; charset=UTF-8" becomes "text/html"
                // before the lookup, so the list must hold lower-case bare types.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Refused " + type + " for " + fromUri);
                }
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        // Checked between buffers, so a cancel takes effect after at most one more
                        // read of up to 8192 bytes, or one read timeout.
                        if (cancelled.remove(fromUri)) {
                            // Closed before the delete so the partial file is no longer held open;
                            // the later automatic close of an already closed stream does nothing.
                            out.close();
                            part.delete();
                            broadcast("CANCELLED", intent, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                // disconnect runs on success, on refusal and on cancel alike, since the early
                // return also passes through this finally.
                connection.disconnect();
            }
            // The rename is the only step that puts data at the target path; if it fails, the part
            // file is deleted below.
            if (!part.renameTo(target)) {
                throw new IOException("Cannot write " + target);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // This also runs when nothing was written yet; deleting a missing file only returns
            // false.
            part.delete();
            broadcast("ERROR", intent, e.getMessage());
        }
    }

    private void broadcast(String what, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get FROM_URI and TO_PATH back to match
        // each broadcast to its item.
        intent.putExtras(request);
        if (errorMessage != null) {
            intent.putExtra("com.selvavel.baqarah.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(intent);
    }
}
