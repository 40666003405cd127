/*
 * Checks that playing on load starts the track at startIndex when a playlist is expanded, and that
 * the service takes no playlist while the flag is off.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    // setPlayOnLoad with startIndex, not reachable from the screen: the next playlist expanded plays that track.
    @Test
    public void playOnLoadPlaysStartIndex() {
        Host host = new Host();
        AudioService service = host.service(AudioService.class);
        Resources res = host.app.getResources();
        // The playlist is built from the app's track file and title arrays, whose second track is
        // expected to be titled "Evening song".
        Playlist playlist = new Playlist.PlaylistExpander("any", "Any").expand(res.getStringArray(R.array.Audio492987_track_files),
                res.getStringArray(R.array.Audio492987_track_titles), null, null).build();
        service.startIndex = 1;
        service.setPlayOnLoad(false);
        AudioService.onPlaylistExpanded(playlist);
        host.settle();
        // With play-on-load off, the expanded playlist is not taken by the service at all.
        assertNull(service.getPlaylist());

        service.setPlayOnLoad(true);
        AudioService.onPlaylistExpanded(playlist);
        host.settle();
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Evening song", service.getNowPlayingText());
    }
}
