/*
 * Checks Playlist's navigation under each repeat mode, the shuffle order and how next follows it,
 * and TrackInfo.parse on status page bodies. Each test sets the current index, repeat mode or
 * playback order directly, then reads next and previous, whose boolean says whether a track was
 * chosen.
 */
package com.selvavel.baqarah;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The playlist's navigation rules, its file and its track info page parsing. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    /**
     * Names the tracks t0.wav, t1.wav and so on, giving the same array to the first three
     * setTracks arguments and an empty one to the last.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
        }
        return new Playlist.PlaylistBuilder("id", "title").setTracks(files, files, files, new String[0]).build();
    }

    @Test
    public void nextAndPreviousStopOrWrapByTheRepeatMode() {
        Playlist p = playlist(3);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals("no current track: the first", 0, p.getCurrentIndex());
        assertFalse("OFF: no track before the first", p.previous());
        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK replays at the end", 2, p.getCurrentIndex());
        assertFalse("but a manual next still moves on, and stops after the last", p.next(Playlist.AdvanceReason.MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: a track ending at index 2 goes to 0, and previous from 0
        // returns to 2.
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleOrderHoldsEveryTrackOnceFromTheCurrentAndIsFollowed() {
        Playlist p = playlist(6);
        p.setCurrentIndex(4);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.shuffle();
        assertEquals(Integer.valueOf(4), p.shuffleOrder.get(0));
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 4, 5)), new HashSet<>(p.shuffleOrder));
        ArrayList<Integer> played = new ArrayList<>();
        // The loop stops when next returns false, so it collects the five entries after the first,
        // each once.
        while (p.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder.subList(1, 6), played);
    }

    @Test
    public void aStatusPageParsesAndAnythingElseIsEmpty() {
        // Fields are read by position: the first, 3, is current listeners and the fifth, 2, unique
        // listeners; everything after the sixth comma is the title, commas included.
        TrackInfo info = TrackInfo.parse("<html><body>3,1,5,32,2,128,Song, with a comma</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals("Song, with a comma", info.getSongTitle());
        assertTrue(TrackInfo.parse("<html><body>3,1,5</body></html>") == TrackInfo.empty());
        assertTrue(TrackInfo.parse("<html><body>a,b,c,d,e,f,g</body></html>") == TrackInfo.empty());
    }
}
