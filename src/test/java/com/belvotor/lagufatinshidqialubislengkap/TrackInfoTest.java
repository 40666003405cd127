/*
 * Checks the track info dialog (managed dialog 2) of Audio492987. Each test long-presses a
 * playlist row and picks the track info item from its context menu. It then reads the dialog's
 * visible children as one '|'-joined string. Tags come from ShadowMediaMetadataRetriever,
 * registered by URL or by asset descriptor, and live stream status comes from a local HttpServer.
 * JUnit builds a new instance for each test, so the fields below give every test a fresh activity.
 * The tests change url and description directly on the current playlist's items.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    Host host = new Host();
    /**
     * After controller.recreate() the controller holds a new activity while screen still refers to
     * the first one, so code that may run after recreation uses controller.get().
     */
    ActivityController<Audio492987> controller = host.launch(Audio492987.class, new Intent(host.app, Audio492987.class));
    Audio492987 screen = controller.get();
    /**
     * Only the stream test sets server; it stays null when that test has already stopped the
     * server itself.
     */
    HttpServer server;
    /**
     * The handler reads page on every request, so changing it changes the next response.
     */
    String page;
    /**
     * Counts status page requests, so a test can show when a request was skipped.
     */
    int hits;

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Long-presses a row and taps the context menu item with that label; false when it is not there. */
    static boolean pick(Host host, Audio492987 screen, int row, int label) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // Assumes the long-press left the context menu as the latest dialog; any other dialog type
        // fails the cast.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Menu entries are matched against the resource string, so a change in the label text
            // is followed without changing the test.
            if (items.getItemAtPosition(i).toString().equals(screen.getString(label))) {
                shadowOf(items).performItemClick(i);
                host.settle();
                return true;
            }
        }
        return false;
    }

    static AudioItem track(int index) {
        return Audio492987_PlaylistManager.getCurrentPlaylist().items.get(index);
    }

    /** The visible parts of dialog 2, in order: texts, and "-" for a line. */
    String info() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The scroll view's single child holds the dialog's rows. Hidden rows are skipped, so
        // absent tags drop out. For example, a title, an "Artist" label, a divider and "Band" give
        // "Abendlied|Artist|-|Band|".
        ViewGroup body = (ViewGroup) ((ScrollView) dialog.findViewById(R.id.scrollview)).getChildAt(0);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < body.getChildCount(); i++) {
            View view = body.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE)
                text.append(view instanceof TextView ? ((TextView) view).getText() : "-").append('|');
        }
        dialog.cancel();
        host.settle();
        // Robolectric prepares a managed dialog only when it creates it; the platform, each time it shows.
        controller.get().removeDialog(2);
        return text.toString();
    }

    String showInfo(int row) {
        assertTrue(pick(host, screen, row, R.string.audio_context_menu_track_info));
        return info();
    }

    @Test
    public void fileAndAssetTagsShowInDialog() throws Exception {
        String url = track(1).url;
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Abendlied");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
        assertTrue(pick(host, screen, 1, R.string.audio_context_menu_track_info));
        // The shown-dialogs list is searched because the latest dialog is already the info dialog,
        // yet a ProgressDialog must have appeared while the tags loaded.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals("Abendlied|Artist|-|Band|Year|-|1999|Description|-|A song downloaded from the web.|", info());

        try (AssetFileDescriptor fd = host.app.getAssets().openFd("sample_tone.wav")) {
            // The tag is keyed by the asset's descriptor, start offset and length, so it matches
            // only a retriever given exactly that asset range.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    METADATA_KEY_ALBUM, "Tones");
        }
        assertEquals("Sample tone|Album|-|Tones|Description|-|A short tone that ships with the app.|", showInfo(0));

        // An asset that cannot be opened, and a file the retriever cannot read: the track's own title.
        track(0).url = "missing.wav";
        assertEquals("Sample tone|Description|-|A short tone that ships with the app.|", showInfo(0));
        track(1).url = "https://example.com/broken.mp3";
        // Makes setting this URL as a data source throw, so the dialog falls back to the track's
        // own title "Evening song".
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(track(1).url), new IllegalArgumentException());
        assertEquals("Evening song|Description|-|A song downloaded from the web.|", showInfo(1));
    }

    @Test
    public void liveStreamShowsShoutcastStatus() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the track points at /stream on the same host and port, so a
        // passing test shows the status page URL is built from the stream's host and port.
        server.createContext("/7.html", exchange -> {
            hits++;
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        track(2).url = base + "/stream";
        // The fields are current listeners, status, peak, maximum, unique listeners, bitrate and
        // song. Traced: 12 listeners with 8 unique, status 1 as online, 30 peak, 100 maximum, 128
        // kbps. The song "Artist - Song, Part 2" keeps its own comma.
        page = "<html><body>12,1,30,100,8,128,Artist - Song, Part 2</body></html>";
        assertEquals("Live radio\n\nArtist - Song, Part 2|Stream|-|Stream is online\nListeners: 12 (8 unique)\n"
                + "Peak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbps|Description|-|A Shoutcast live stream.|", showInfo(2));

        // An unreadable page, then an unreachable server: no stream block. A bad page is not asked again.
        String plain = "Live radio|Description|-|A Shoutcast live stream.|";
        page = "<html>Not a status page</html>";
        assertEquals(plain, showInfo(2));
        assertEquals(plain, showInfo(2));
        // One request for the good page and one for the bad one; the second look at the bad page
        // sent none.
        assertEquals(2, hits);
        server.stop(0);
        server = null;
        // With the server stopped, the request to the new URL cannot connect.
        track(2).url = base + "/other";
        assertEquals(plain, showInfo(2));
    }

    @Test
    public void cancellingProgressDropsTheResult() {
        List<Runnable> running = new ArrayList<>();
        // Background runnables are collected instead of run, so the task can be held until after
        // the progress dialog is cancelled.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        ShadowMediaMetadataRetriever.addMetadata(track(1).url, METADATA_KEY_TITLE, "Abendlied");
        assertTrue(pick(host, screen, 1, R.string.audio_context_menu_track_info));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        progress.cancel();
        host.settle();
        // The held work finishes only after the cancel, when its result must no longer open the
        // info dialog.
        running.forEach(Runnable::run);
        host.settle();
        // No dialog was created after the progress dialog, so the dropped result showed nothing.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertFalse(progress.isShowing());
    }

    @Test
    public void rotationKeepsDialogTextAndScroll() {
        StringBuilder description = new StringBuilder();
        // 200 lines make the content tall enough that a scroll to 300 is not clamped.
        for (int i = 0; i < 200; i++) description.append("Line ").append(i).append('\n');
        track(1).description = description.toString();
        ShadowMediaMetadataRetriever.addMetadata(track(1).url, METADATA_KEY_ALBUM, "Tones");
        assertTrue(pick(host, screen, 1, R.string.audio_context_menu_track_info));
        Dialog before = ShadowDialog.getLatestDialog();
        ScrollView scroll = before.findViewById(R.id.scrollview);
        scroll.scrollTo(0, 300);
        assertEquals(300, scroll.getScrollY());

        controller.recreate();
        // Robolectric leaves out the platform's restore of the managed dialog (create, prepare, show).
        controller.get().showDialog(2);
        host.settle();
        // The reshown dialog belongs to the recreated activity, not to the destroyed one in
        // screen.
        assertSame(controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        scroll = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The scroll position must come through recreation with the dialog's saved state.
        assertEquals(300, scroll.getScrollY());
        assertEquals("Evening song|Album|-|Tones|Description|-|" + description + "|", info());
    }
}
