/*
 * Drives the screen Audio30785 and its Audio30785_PlaylistManager service through three steps:
 * loading a saved playlist file, expanding the remote list from a local MediaServer, and saving
 * the result. Each step's outcome is read from getStatus. After a test adds the manager class to
 * host.hold, that service's intents wait in host.held, so the test can run or release them one at
 * a time. This lets it check the status between the load and the expansion. A new MediaServer is
 * started before and stopped after every test. The saved Audio30785_playlist.json carries results
 * from one Host to the next.
 */
package com.selvavel.baqarah;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Loading, expanding and saving the playlist, the refresh action and cancelling. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Reassigned when a test starts a new server, so the After method stops whichever server is
     * current.
     */
    private MediaServer server;

    @Before
    public void startServer() throws Exception {
        server = new MediaServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static int rows(Audio30785 screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private static PlaylistManagerStatus status(Host host) {
        return Audio30785_PlaylistManager.getStatus(host.app);
    }

    /**
     * The refresh item's action view stays expanded while an expansion runs, which the tests read
     * as the spinner.
     */
    private static boolean refreshSpinning(Audio30785 screen) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    @Test
    public void firstStartFindsNoFileExpandsTheListAndSavesIt() {
        Host host = new Host();
        host.hold.add(Audio30785_PlaylistManager.class);
        Audio30785 screen = host.start();
        // The first release lets the load run, which finds no saved file; the next one runs the
        // expansion that saves it.
        host.release();
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status(host));
        assertTrue("the refresh item spins while expanding", refreshSpinning(screen));
        host.release();
        assertFalse(refreshSpinning(screen));
        assertEquals(PlaylistManagerStatus.SAVED, status(host));
        // Six rows with the server up; the same list gives four when the server cannot be reached,
        // as later tests show.
        assertEquals(6, rows(screen));
        Playlist shown = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals("Tone D", shown.getItem(4).title);
        assertEquals("the entry resolved against the list's address", "http://localhost:8000/media/tone_d.wav", shown.getItemUri(4));
        assertEquals("Remote list", shown.getItem(5).title);
        assertTrue(new File(host.app.getFilesDir(), "Audio30785_playlist.json").exists());
    }

    @Test
    public void aSecondStartLoadsTheSavedFileAndAnOldOneIsExpandedAgain() throws Exception {
        // A complete first start writes the file; stopping the server makes the second start
        // depend on that file alone.
        new Host().start();
        server.stop();

        Host second = new Host();
        second.hold.add(Audio30785_PlaylistManager.class);
        Audio30785 screen = second.start();
        // Runs only the first held intent, the load, so the status can be read before the
        // expansion.
        second.run(second.held.remove(0));
        assertEquals("saved within a day", PlaylistManagerStatus.FRESH, status(second));
        second.pump();
        assertEquals("the saved list, though the server is down", 6, rows(screen));

        File file = new File(second.app.getFilesDir(), "Audio30785_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Back-dates the save by 25 hours, 90,000,000 ms, past the one-day limit, so the next load
        // reports STALE and expands again.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        Host third = new Host();
        third.hold.add(Audio30785_PlaylistManager.class);
        Audio30785 stale = third.start();
        third.run(third.held.remove(0));
        assertEquals(PlaylistManagerStatus.STALE, status(third));
        third.pump();
        third.release();
        assertEquals("expanded again, the list left out with the server down", 4, rows(stale));
    }

    @Test
    public void theRefreshItemExpandsAgain() {
        server.stop();
        Host host = new Host();
        Audio30785 screen = host.start();
        assertEquals(4, rows(screen));
        try {
            server = new MediaServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(R.id.refresh);
        host.pump();
        assertEquals(PlaylistManagerStatus.SAVED, status(host));
        assertEquals(6, rows(screen));
    }

    @Test
    public void aCancelEndsALoadOrAnExpansionCancelled() {
        Host host = new Host();
        host.start();
        final Intent cancel = new Intent("com.selvavel.baqarah.Audio30785.PlaylistManager.action.CANCEL");
        Audio30785_PlaylistManager loader = Robolectric.buildService(Audio30785_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand before onHandleIntent runs the load, so the load
        // meets an already cancelled request.
        loader.onStartCommand(cancel, 0, 1);
        loader.onHandleIntent(new Intent("com.selvavel.baqarah.Audio30785.PlaylistManager.action.LOAD")
                .putExtra("com.selvavel.baqarah.PlaylistManager.extra.FILENAME", "Audio30785_playlist.json"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status(host));

        host.hold.add(Audio30785_PlaylistManager.class);
        org.robolectric.Shadows.shadowOf(host.screen.get()).clickMenuItem(R.id.refresh);
        host.pump();
        final Audio30785_PlaylistManager expander = Robolectric.buildService(Audio30785_PlaylistManager.class).create().get();
        // The server's onList hook sends the cancel while the expansion is fetching the list, so
        // the expansion ends as CANCELLED_EXPANDING.
        server.onList = () -> expander.onStartCommand(cancel, 0, 2);
        expander.onHandleIntent(host.held.remove(0));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status(host));
    }

    /** The screen of a build whose track types hold no remote list. */
    public static class BuiltIn extends Audio30785 {
        @Override
        public Resources getResources() {
            Resources real = super.getResources();
            // Wraps the real resources so only the track types array changes; its five types hold
            // no remote list entry, and every other array passes through unchanged.
            return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = real.getStringArray(id);
                    return id == R.array.Audio30785_track_types ? new String[]{"asset", "asset", "url", "stream", "url"} : values;
                }
            };
        }
    }

    @Test
    public void withoutARemoteListTheBuiltInPlaylistIsShownAtOnce() {
        Host host = new Host();
        // Built directly rather than through host.start; UNKNOWN afterwards shows no manager
        // request was made.
        BuiltIn screen = Robolectric.buildActivity(BuiltIn.class).setup().get();
        assertEquals("every entry as it is, the list too", 5, rows(screen));
        assertEquals("no manager is asked", PlaylistManagerStatus.UNKNOWN, status(host));
    }
}
