/*
 * Exercises the cache service through the screen. Context-menu items on a track row start, cancel
 * and remove downloads of files served by MediaServer, and the tests check state changes,
 * broadcasts, files on disk and the saved index. Each test starts a fresh server and Host, and the
 * listener records every CacheState the service reports, in order, into states.
 */
package com.selvavel.baqarah;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloads, the cache index, and the context items that reach them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String TONE_C = "http://localhost:8000/media/tone_c.wav";
    private MediaServer server;
    private Host host;
    private Audio30785 screen;
    private final List<CacheItem.CacheState> states = new ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new MediaServer();
        host = new Host();
        screen = host.start();
        host.cache.setListener((key, state) -> states.add(state));
    }

    @After
    public void stopServer() {
        // The server holds port 8000, so it must be stopped for the next test's server to bind.
        server.stop();
    }

    private Intent lastBroadcast(String action) {
        // The loop keeps overwriting found, so it returns the most recent broadcast with that
        // action, or null if none was sent.
        Intent found = null;
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private Playlist playlist() {
        // Reaching the adapter's playlist lets a test point row 2 at another server path before
        // choosing a menu item.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheFolder() {
        // Group 11 on row 2 (Tone C at TONE_C) runs the download to the end within the pump, since
        // Host runs started services in line.
        assertTrue(host.chooseContextItem(2, 11));
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        String path = host.cache.getPath(TONE_C);
        assertTrue(path.startsWith(host.cache.getCacheFolder()));
        // The cached file has the same byte count the server sent.
        assertEquals(MediaServer.FILE.length, new File(path).length());
        Intent done = lastBroadcast("com.selvavel.baqarah.AudioCache.broadcast.DOWNLOADED");
        assertEquals(path, done.getStringExtra("com.selvavel.baqarah.extra.TO_PATH"));
        assertTrue(done.getBooleanExtra("com.selvavel.baqarah.extra.AUTOPLAY", false));

        assertTrue(host.chooseContextItem(2, 12));
        assertFalse("add to cache: no autoplay", lastBroadcast("com.selvavel.baqarah.AudioCache.broadcast.ALREADY_IN_CACHE")
                .getBooleanExtra("com.selvavel.baqarah.extra.AUTOPLAY", true));
        // Holding FileDownloader keeps the next download's intent in held, so its extras can be
        // read instead of it running.
        host.hold.add(FileDownloader.class);
        assertTrue(host.cache.download(TONE_C, true, false));
        host.pump();
        assertTrue("a forced download overwrites", host.held.remove(0)
                .getBooleanExtra("com.selvavel.baqarah.extra.OVERWRITE", false));

        // After group 19 the file is deleted, but the entry stays known with state READY rather
        // than vanishing.
        assertTrue(host.chooseContextItem(2, 19));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.CacheState.READY, host.cache.getStatus(TONE_C));
        assertFalse(host.cache.isDownloaded(TONE_C));
    }

    @Test
    public void cacheItemsAreOfferedForRemoteFilesOnly() {
        // Row 0 is an asset and row 3 a live stream, and neither offers these groups, while the
        // remote file on row 2 offers group 13.
        assertFalse("an asset", host.chooseContextItem(0, 11));
        assertFalse("a live stream", host.chooseContextItem(3, 19));
        assertTrue(host.chooseContextItem(2, 13));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        playlist().getItem(2).uri = "http://localhost:8000/media/slow.wav";
        host.hold.add(FileDownloader.class);
        host.chooseContextItem(2, 11);
        // The downloader is built by hand and its handler runs on a separate thread, so the main
        // thread stays free to deliver the cancel while bytes are still arriving from slow.wav.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        final Intent download = host.held.remove(0);
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        // Polls up to 100 times at 50 ms for the DOWNLOADING state, idling the main looper each
        // time so state changes posted to it are applied.
        for (int i = 0; i < 100 && host.cache.getStatus(download.getStringExtra("com.selvavel.baqarah.extra.FROM_URI"))
                != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.chooseContextItem(2, 13);
        // The cancel intent, held because FileDownloader is still in hold, goes to the same
        // downloader instance that is running the download.
        downloader.onStartCommand(host.held.remove(0), 0, 2);
        // The wait is bounded at ten seconds, so the test cannot hang on the worker.
        worker.join(10000);
        host.pump();
        assertEquals(CacheItem.CacheState.CANCELLED, host.cache.getStatus("http://localhost:8000/media/slow.wav"));
        // A cancelled download leaves no partial .part file beside the target path.
        assertFalse(new File(download.getStringExtra("com.selvavel.baqarah.extra.TO_PATH") + ".part").exists());
    }

    @Test
    public void aPageInsteadOfAudioOrNoServerEndsInError() {
        // The page answers with text/html and a tiny body instead of audio, and must end in ERROR
        // with no file left.
        playlist().getItem(2).uri = "http://localhost:8000/media/page.html";
        host.chooseContextItem(2, 11);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus("http://localhost:8000/media/page.html"));
        assertFalse(new File(host.cache.getPath("http://localhost:8000/media/page.html")).exists());

        // With the server gone the connection fails, which also ends in ERROR and sends the ERROR
        // broadcast.
        server.stop();
        playlist().getItem(2).uri = TONE_C;
        host.chooseContextItem(2, 11);
        assertEquals(CacheItem.CacheState.ERROR, host.cache.getStatus(TONE_C));
        assertTrue(lastBroadcast("com.selvavel.baqarah.AudioCache.broadcast.ERROR") != null);
    }

    @Test
    public void theIndexIsSavedOnDestroyAndLoadedWhenTheScreenBindsAgain() {
        host.chooseContextItem(2, 11);
        String path = host.cache.getPath(TONE_C);
        // onDestroy starts the save of the index file, and pump runs it.
        host.cache.onDestroy();
        host.pump();
        assertTrue(new File(host.app.getFilesDir(), "Audio30785_cache.dat").exists());

        Host next = new Host();
        // A fresh Host's cache service knows nothing until a screen binds to it and the index is
        // loaded.
        assertFalse(next.cache.isCached(TONE_C));
        next.start();
        assertTrue(next.cache.isDownloaded(TONE_C));
        assertEquals(path, next.cache.getPath(TONE_C));
        assertEquals(CacheItem.CacheState.DOWNLOADED, next.cache.getStatus(TONE_C));
    }

    @Test
    public void aLoadAskedForDuringASaveWaitsForIt() {
        host.chooseContextItem(2, 11);
        // The save is held, so the load is asked for while the save is still pending; release then
        // runs the save, and the test checks that the downloaded entry survived.
        host.hold.add(AudioCacheSaver.class);
        host.cache.saveCache("Audio30785_cache.dat");
        host.cache.loadCache("Audio30785_cache.dat");
        host.pump();
        host.release();
        assertTrue(host.cache.isDownloaded(TONE_C));
    }

    @Test
    public void theStateTaskMarksThePlayingTrackAndClearsAGoneFile() {
        host.chooseContextItem(2, 11);
        // Deleting the file behind the cache's back, then playing and restarting the screen, lets
        // the state task notice: the track shows as STREAMING and no longer downloaded.
        new File(host.cache.getPath(TONE_C)).delete();
        host.row(2).performClick();
        host.play(20);
        host.screen.stop();
        host.screen.start();
        host.pump();
        assertEquals(CacheItem.CacheState.STREAMING, host.cache.getStatus(TONE_C));
        assertFalse(host.cache.isDownloaded(TONE_C));
    }
}
