/*
 * Drives the screen through Host as a user would: it taps rows, buttons and menu items, lets
 * simulated playback time pass, and checks AudioService's state, the visible controls and texts,
 * saved preferences, toasts and started share intents. The rows are Tone A, Tone B, Tone C and a
 * live stream, each lasting Host.durationMillis of 3000 ms.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.content.Intent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's start, playback, transport controls, shuffle, repeat and share. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio30785 screen;

    @Before
    public void start() {
        host = new Host();
        screen = host.start();
    }

    private void tap(int position) {
        host.row(position).performClick();
        // The short play lets the media player's preparation delay pass, so the track is actually
        // playing.
        host.play(20);
    }

    @Test
    public void startShowsTitleRowsAndControls() {
        assertEquals("Baqarah", ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Tone A", ((android.widget.TextView) host.row(0).findViewById(R.id.row_title)).getText().toString());
        // There are four rows: Tone A, Tone B, Tone C and the live stream.
        assertEquals(4, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertTrue(host.visible(R.id.play));
        assertFalse(host.visible(R.id.pause));
    }

    @Test
    public void rowTapPlaysPauseResumesAndStopResets() {
        tap(1);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals("Tone B", host.text(R.id.track_title));
        // Host gives every track 3000 ms, shown as 0:03.
        assertEquals("0:03", host.text(R.id.time_total));
        assertTrue(host.visible(R.id.pause));
        assertFalse(host.visible(R.id.play));

        // 1100 ms of playback puts the position past 1000, which the resume check below relies on.
        host.play(1100);
        host.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertTrue(host.visible(R.id.play));
        host.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertTrue("resumed, not restarted", host.audio.getPosition() >= 1000);

        // clickMenuItem does not pump, so the service start it causes is run by the explicit pump.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals("0:00", host.text(R.id.time_current));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void prevAndNextMoveTheServicesTrack() {
        tap(1);
        // Each click pumps, but the short play lets the new track prepare before its title is
        // read.
        host.click(R.id.next);
        host.play(20);
        assertEquals("Tone C", host.audio.getCurrentItem().title);
        host.click(R.id.prev);
        // Two prevs from Tone C go back through Tone B to Tone A.
        host.click(R.id.prev);
        host.play(20);
        assertEquals("Tone A", host.audio.getCurrentItem().title);
    }

    @Test
    public void withoutTheServicePrevAndNextOnlyMoveTheSelection() {
        Host unbound = new Host();
        // Binds for this action fail, so the screen has no service, and next and prev move only
        // the playlist selection.
        shadowOf(unbound.app).declareActionUnbindable("com.selvavel.baqarah.audio.action.START");
        Audio30785 other = unbound.start();
        unbound.click(R.id.next);
        unbound.click(R.id.next);
        PlaylistAdapter adapter = (PlaylistAdapter) ((android.support.v7.widget.RecyclerView) other.findViewById(R.id.recycler)).getAdapter();
        // Two nexts leave the selection at index 1 and one prev brings it to 0, while the service
        // never gets a track.
        assertEquals(1, adapter.playlist.getCurrentIndex());
        unbound.click(R.id.prev);
        assertEquals(0, adapter.playlist.getCurrentIndex());
        assertNull(unbound.audio.getCurrentItem());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tap(0);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 2000 ms shows as 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.pump();
        assertEquals(2000, host.audio.getPosition());
        assertEquals("0:02", host.text(R.id.time_current));
    }

    @Test
    public void aFinishedTrackGoesOnByTheRepeatMode() {
        tap(2);
        // 3100 ms outlasts the 3000 ms track, so it completes and the repeat mode decides what
        // comes next.
        host.play(3100);
        assertEquals("OFF goes on to the next track", "Live stream", host.audio.getCurrentItem().title);
        host.play(3100);
        assertEquals("OFF stops after the last", AudioService.PlaybackState.Stopped, host.audio.getState());

        // The repeat button steps from OFF to ONE_TRACK and then to ALL_TRACKS, as the toasts and
        // modes asserted in the next test also show.
        host.click(R.id.indicator_repeat);
        tap(3);
        host.play(3100);
        assertEquals("ONE_TRACK plays it again", "Live stream", host.audio.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());

        host.click(R.id.indicator_repeat);
        // The live stream is the last row, so under ALL_TRACKS its end wraps to the first.
        host.play(3100);
        assertEquals("ALL_TRACKS wraps", "Tone A", host.audio.getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenusSetTheModes() {
        tap(0);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, host.audio.getPlaybackOrder());
        // The shuffle order has one entry for each of the four tracks.
        assertEquals(4, host.audio.getPlaylist().shuffleOrder.size());
        // Modes are saved under their enum names in the screen's preference file.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));

        host.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        host.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));

        // The menu items set the modes directly instead of stepping through them, and the repeat
        // mode is saved again.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaybackOrder.SEQUENTIAL, host.audio.getPlaybackOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void contextItemsPlayPauseStopAndRewind() {
        // Group 14 on row 2 starts Tone C, and group 15 on row 1 then switches playback to Tone B.
        assertTrue(host.chooseContextItem(2, 14));
        host.play(20);
        assertEquals("Tone C", host.audio.getCurrentItem().title);
        assertTrue(host.chooseContextItem(1, 15));
        host.play(1500);
        assertEquals("Tone B", host.audio.getCurrentItem().title);

        // Group 16 on row 0 is ignored because row 0 is not the playing track. On row 1 it pauses,
        // group 18 rewinds below 1000 ms and group 17 stops.
        host.chooseContextItem(0, 16);
        assertEquals("pause acts only on the current track", AudioService.PlaybackState.Playing, host.audio.getState());
        host.chooseContextItem(1, 18);
        assertTrue(host.audio.getPosition() < 1000);
        host.chooseContextItem(1, 16);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        host.chooseContextItem(1, 17);
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
    }

    @Test
    public void shareSendsTheSelectedOrPlayingTrack() {
        // Group 4 on row 2 shares Tone C with its address, and the started activity is read from
        // the screen's shadow.
        host.chooseContextItem(2, 4);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone C http://localhost:8000/media/tone_c.wav", sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("nothing playing or selected: the screen's title", "Listening to Baqarah",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // With Tone A playing, the menu's share names it, and its text carries no address, unlike
        // Tone C's.
        tap(0);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private android.content.SharedPreferences prefs() {
        // The screen saves its modes in this preference file.
        return screen.getSharedPreferences("com.selvavel.baqarah.AudioActivity", Context.MODE_PRIVATE);
    }
}
