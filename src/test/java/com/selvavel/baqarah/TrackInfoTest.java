/*
 * Tests the track info dialog that context item 6 opens for a row. For the live stream at row 3 it
 * shows the server's status page, for the remote file at row 2 the file's own metadata, and for
 * the asset at row 0 only title and description. Results are read from the dialog's text views,
 * where a hidden view counts as null. They are also read from fields the screen exposes:
 * trackInfoTask, pendingTrackInfoItem, showingTrackInfo and lastBadHtml.
 */
package com.selvavel.baqarah;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The track info dialog: a stream's status page, a file's own metadata, and the wait dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private MediaServer server;
    private Host host;
    private Audio30785 screen;

    @Before
    public void start() throws Exception {
        server = new MediaServer();
        host = new Host();
        screen = host.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Opens the info for a row and requires the final dialog, not the progress dialog, before
     * returning its scroll view.
     */
    private View trackInfo(int position) {
        host.chooseContextItem(position, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(dialog instanceof ProgressDialog);
        return dialog.findViewById(R.id.scrollview);
    }

    private static String text(View view, int id) {
        TextView text = (TextView) view.findViewById(id);
        // Returns null for a hidden view, so assertNull checks that a section was left out.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() {
        View view = trackInfo(3);
        String crLf = System.getProperty("line.separator");
        // The stream's own name, a blank line, then the song title taken from the status page.
        assertEquals("Live stream" + crLf + crLf + "Song One", text(view, R.id.title_text));
        // The listener, peak, maximum and bitrate fields of the server's page each appear on a
        // line of their own.
        assertEquals("Online" + crLf + "Listeners: 3 (2 unique)" + crLf + "Peak listeners: 5" + crLf
                + "Maximum listeners: 32" + crLf + "Bitrate: 128 kbps", text(view, R.id.shoutcast_text));
        assertEquals("A live stream", text(view, R.id.description_text));
        assertNull(text(view, R.id.artist_text));
    }

    @Test
    public void aPageThatIsNotAStatusPageOrNoServerGivesTitleAndDescriptionOnly() {
        // A page not in the status format hides the status section, and the screen keeps the page
        // in lastBadHtml.
        server.statusPage = "<html><body>Not here</body></html>";
        View view = trackInfo(3);
        assertEquals("Live stream", text(view, R.id.title_text));
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals("<html><body>Not here</body></html>", screen.lastBadHtml);

        server.stop();
        screen.lastBadHtml = null;
        view = trackInfo(3);
        assertEquals("Live stream", text(view, R.id.title_text));
        assertNull(text(view, R.id.shoutcast_text));
    }

    @Test
    public void aRemoteFileShowsItsOwnMetadata() {
        // Metadata is keyed by the resolved URL of the track; a bitrate of 128000 bits per second
        // shows as 128 kbps.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/media/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_TITLE, "Third tone");
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/media/tone_c.wav", MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
        View view = trackInfo(2);
        String crLf = System.getProperty("line.separator");
        assertEquals("Tone C" + crLf + crLf + "Third tone", text(view, R.id.title_text));
        assertTrue(text(view, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        assertEquals("A remote file", text(view, R.id.description_text));
    }

    @Test
    public void anAssetWithoutMetadataShowsTitleAndDescription() {
        View view = trackInfo(0);
        assertEquals("Tone A", text(view, R.id.title_text));
        assertNull(text(view, R.id.shoutcast_text));
        assertEquals("A short tone in the app", text(view, R.id.description_text));
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheTask() {
        List<Runnable> queued = new ArrayList<>();
        // Background work is queued instead of run, so the dialog can be cancelled before the task
        // does anything.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        host.chooseContextItem(3, 6);
        TrackInfoLoader task = screen.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.pump();
        assertTrue(task.isCancelled());
        assertNull(screen.pendingTrackInfoItem);
        // Running the queued work only after the cancel checks that a late result shows nothing.
        for (Runnable runnable : queued) {
            runnable.run();
        }
        host.pump();
        assertFalse("no track info after a cancel", screen.showingTrackInfo);
    }

    @Test
    public void anUnreadableAssetClosesTheWaitDialog() {
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist.folder = "missing";
        // With the playlist's folder pointing at a folder that does not exist, the asset cannot be
        // read.
        host.chooseContextItem(0, 6);
        // Robolectric's removeDialog forgets the dialog without dismissing it, as a device would
        assertNull(org.robolectric.Shadows.shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }
}
