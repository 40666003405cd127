/*
 * Tests the Playlist rules that the screen, service and manager depend on: moving with next and
 * previous under each repeat mode, the shuffle order, a save and load round trip, and identity
 * through isSameAs. Playlists are built directly with Playlist.Builder. The static build helper is
 * also used by PlaylistScreenTest to make the playlist files it saves.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static com.belvotor.lagufatinshidqialubislengkap.Playlist.AdvanceReason.MANUAL;
import static com.belvotor.lagufatinshidqialubislengkap.Playlist.AdvanceReason.TRACK_COMPLETED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist that the screen, the service and the manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Track i gets an mp3 URL and the title "Saved i"; the title array is passed both as titles
     * and as the next argument. Every build gets the same id and owner, so two builds count as the
     * same list under isSameAs until one of those changes.
     */
    static Playlist build(Context context, int count, Playlist.ShuffleMode mode) {
        String[] files = new String[count];
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "https://example.com/" + i + ".mp3";
            titles[i] = "Saved " + i;
        }
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio492987/playlist_0";
        builder.ownerClassName = Audio492987.class.getName();
        builder.shuffleMode = mode;
        return builder.setTracks(files, titles, titles, null).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // Starting at index 0, previous wraps to the last index, 2.
        Playlist p = build(context, 3, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        // OFF: a finished last track ends the list, a manual next wraps.
        assertFalse(p.next(TRACK_COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK replays index 0 when it completes, yet a manual next still moves on to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.next(MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Under ALL_TRACKS a completed last track wraps to 0 instead of ending.
        p.setCurrentIndex(2);
        assertTrue(p.next(TRACK_COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        // Out of range is no track.
        assertFalse(p.isValidIndex(3) || p.isValidIndex(-1));
        assertNull(p.getItem(3));
        // Setting an index out of range does not keep the old one; it leaves -1 and no current
        // item.
        p.setCurrentIndex(3);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist p = build(context, 8, Playlist.ShuffleMode.SHUFFLE);
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(order);
        Collections.sort(sorted);
        // The shuffle order holds each index from 0 to 7 exactly once.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);
        List<Integer> played = new ArrayList<>();
        played.add(p.getCurrentIndex());
        // Advances on completion until next() returns false. The played indexes must equal the
        // shuffle order exactly: start at its first entry and stop after all eight.
        while (p.next(TRACK_COMPLETED)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(order, played);
        // Previous also follows the shuffle order: from its last entry it goes back to entry 6.
        assertTrue(p.previous());
        assertEquals(order.get(6), Integer.valueOf(p.getCurrentIndex()));
        // A new shuffle is again a full permutation.
        p.shuffle();
        sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7), sorted);
    }

    @Test
    public void savedPlaylistLoadsBackEqualAndTheSame() throws Exception {
        Playlist p = build(context, 4, Playlist.ShuffleMode.SHUFFLE);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.title = "Songs";
        p.items.get(1).album = "Album";
        // Moving off the start makes the restored current index a real check.
        p.next(MANUAL);
        // The saved timestamp must fall between this moment and the end of the load.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "p.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        Playlist q = new Playlist(loader, context);
        assertEquals(p.items, q.items);
        assertEquals(p.shuffleOrder, q.shuffleOrder);
        assertEquals(p.getCurrentIndex(), q.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, q.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, q.repeatMode);
        assertEquals("Songs", q.title);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        // The same list of the same screen, though its items changed; not another screen's.
        q.items.remove(0);
        assertTrue(q.isSameAs(p) && p.isSameAs(q));
        q.ownerClassName = "other.Screen";
        assertFalse(q.isSameAs(p) || p.isSameAs(q) || p.isSameAs(null));
        q = build(context, 4, Playlist.ShuffleMode.SHUFFLE);
        q.id = "other";
        assertFalse(q.isSameAs(p));

        // Two failure paths: truncated JSON loads without throwing and leaves state FAILED, while
        // a missing file throws FileNotFoundException.
        try (OutputStream out = context.openFileOutput("p.json", Context.MODE_PRIVATE)) {
            out.write("{\"items\": [".getBytes());
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "p.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        try {
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
        }
    }
}
