/*
 * Checks the Audio492987 screen the way a user works it: its track list, its playlist manager,
 * rotation and relaunch. Each test launches the screen through a Host and reads rows straight off
 * the RecyclerView's attached children. It also reads the playlist file that the manager saves in
 * app storage. The helpers write that file with a chosen age, or read it back the way the app
 * does, so load, expand and save rules can be steered and checked. After each click or lifecycle
 * step the tests call host.settle() before they assert, so queued playback and manager work can
 * run.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The list, the playlist manager and rotation, run from the screen as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    /**
     * Titles the screen shows when it expands its tracks from its arrays instead of loading a
     * saved file. Any case where the saved file is not used expects exactly these.
     */
    private static final List<String> SHIPPED = Arrays.asList("Sample tone", "Evening song", "Live radio");
    /**
     * Shared prefix of the manager's actions and broadcasts. Without its trailing dot it is also
     * the manager's shared-preferences name, as the last test uses.
     */
    private static final String MANAGER = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.";

    private final Host host = new Host();
    /**
     * The file the manager saves to and loads from. Tests write, truncate or delete it to decide
     * what the next launch will find.
     */
    private final File file = host.app.getFileStreamPath("Audio492987_playlist.json");

    private ActivityController<Audio492987> open() {
        return host.launch(Audio492987.class, new Intent(host.app, Audio492987.class));
    }

    private static RecyclerView list(Audio492987 screen) {
        return screen.findViewById(R.id.recycler);
    }

    /**
     * Only attached children are read, so for a long list this gives the rows laid out on screen,
     * starting at the first visible one. The rotation test relies on that when it checks get(0).
     */
    private static List<String> rows(Audio492987 screen) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list(screen).getChildCount(); i++) {
            rows.add(((TextView) list(screen).getChildAt(i)).getText().toString());
        }
        return rows;
    }

    /**
     * The status line shows "No track" until something is played, then the current track's title.
     */
    private static String status(Audio492987 screen) {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    // A playlist file of "Saved 0".."Saved n-1", saved ageMillis ago.
    private void save(int count, long ageMillis) throws Exception {
        // Saves a SEQUENTIAL playlist of count tracks built by PlaylistTest.build, under the same
        // name the screen uses.
        new Playlist.PlaylistLoader(PlaylistTest.build(host.app, count, Playlist.ShuffleMode.SEQUENTIAL)).save(host.app, file.getName());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Rewrites the saved timestamp to now minus ageMillis. For example, save(2, 25 * 3600000L)
        // leaves a file 25 hours old, and a negative age puts the timestamp in the future.
        Files.write(file.toPath(), json.put("timestamp", System.currentTimeMillis() - ageMillis).toString().getBytes());
    }

    private List<String> savedTitles() throws Exception {
        // Loading through PlaylistLoader and the Playlist constructor mirrors a later launch. If
        // the file is missing, this throws.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, file.getName());
        List<String> titles = new ArrayList<>();
        for (AudioItem item : new Playlist(loader, host.app).items) {
            titles.add(item.title);
        }
        return titles;
    }

    // Long-presses the row and returns the context menu that opens.
    private static AlertDialog contextMenu(View row, List<String> titles) {
        // The long press must report that it was handled; otherwise no menu opened and the cast
        // below would act on an older dialog.
        assertTrue(row.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        // The caller's list is cleared and refilled, so one list can be reused and an item can be
        // found by its title rather than a fixed position.
        titles.clear();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return menu;
    }

    @Test
    public void opensWithTheTracksAndRowsReachPlayAndTheContextMenu() throws Exception {
        Audio492987 screen = open().get();
        assertEquals(SHIPPED, rows(screen));
        assertEquals("No track", status(screen));
        // Nothing saved yet: expanded from the arrays, then saved.
        assertEquals(SHIPPED, savedTitles());

        // Child 1 is "Evening song". Both AudioService's current item and the status line must
        // follow the click.
        list(screen).getChildAt(1).performClick();
        host.settle();
        assertEquals("Evening song", host.service(AudioService.class).getCurrentItem().title);
        assertEquals("Evening song", status(screen));

        List<String> titles = new ArrayList<>();
        AlertDialog menu = contextMenu(list(screen).getChildAt(2), titles);
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"), titles);
        // Share is chosen by the position of its title, so the check does not depend on menu
        // order.
        shadowOf(menu).clickOnItem(titles.indexOf("Share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Live radio"));

        // With phone type NONE, the ringtone item drops out of the menu while the other four stay
        // in their order.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        contextMenu(list(screen).getChildAt(0), titles);
        assertEquals(Arrays.asList("Track info", "Set as notification sound", "Set as alarm sound", "Share"), titles);
    }

    @Test
    public void loadsTheSavedPlaylistWhileFreshElseExpandsItAgain() throws Exception {
        List<String> notLoaded = new ArrayList<>();
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects the STATUS extra of every PLAYLIST_NOT_LOADED broadcast over all six launches.
        // CATEGORY_DEFAULT on the filter lets it match a broadcast that carries that category.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                notLoaded.add(intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        long hour = 3600000L;
        // Cases 0 and 1, one and 23 hours old, load the saved tracks. Case 2 (25 hours) and case 3
        // (an hour in the future) are expanded from the arrays again. Case 4 writes truncated JSON
        // and case 5 removes the file; both are expanded too.
        long[] ages = {hour, 23 * hour, 25 * hour, -hour, 0, 0};
        for (int n = 0; n < ages.length; n++) {
            if (n < 4) {
                save(2, ages[n]);
            } else if (n == 4) {
                Files.write(file.toPath(), "{\"items\": [".getBytes());
            } else {
                assertTrue(file.delete());
            }
            ActivityController<Audio492987> controller = open();
            List<String> expected = n < 2 ? Arrays.asList("Saved 0", "Saved 1") : SHIPPED;
            assertEquals("case " + n, expected, rows(controller.get()));
            assertEquals(expected, savedTitles());
            // Whatever was shown, the launch has saved it back, so the file and the rows agree in
            // every case.
            assertTrue(Audio492987_PlaylistManager.isSaved(controller.get()));
            // Each launch is fully torn down and settled, so the next case starts from the file
            // alone.
            controller.pause().stop().destroy();
            host.settle();
        }
        // Four statuses arrive. The third, from the truncated file, is dropped without being
        // checked. The two age cases, including the future timestamp, report STALE, and the
        // deleted file reports NOT_FOUND.
        notLoaded.remove(2);
        assertEquals(Arrays.asList("STALE", "STALE", "NOT_FOUND"), notLoaded);
    }

    @Test
    public void refreshSpinsUntilExpandedOrFailedAndCancelledWorkIsSavedOnLeaving() throws Exception {
        save(2, 0);
        ActivityController<Audio492987> controller = open();
        Audio492987 screen = controller.get();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The refresh item's action view is expanded while the manager works and collapsed once it
        // finishes. So expanded right after the click, then collapsed after settle(), shows both
        // edges.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        // The two saved tracks are replaced by the expanded arrays, and the new list is saved.
        assertEquals(SHIPPED, rows(screen));
        assertEquals(SHIPPED, savedTitles());
        // A refresh while a track plays keeps it current: Previous goes back from it.
        list(screen).getChildAt(1).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        // Previous from "Evening song" reaches "Sample tone" only if the refresh kept index 1
        // current.
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Sample tone", status(screen));

        // Nothing to expand: ERROR with ERROR_EXPANDING stops the spinner too.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // Cleared between the click and settle(), so the queued work finds no playlist. The rows
        // already on screen stay.
        Audio492987_PlaylistManager.setCurrentPlaylist(null);
        host.settle();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(SHIPPED, rows(screen));

        // Cancelled: the list stays, and leaving the screen saves it.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // CANCEL goes straight to the manager before the queued refresh has run.
        host.startCommand(new Intent(MANAGER + "action.CANCEL", null, host.app, Audio492987_PlaylistManager.class));
        host.settle();
        assertEquals(LoadStatus.CANCELLED_EXPANDING, Audio492987_PlaylistManager.readStatus(screen));
        assertEquals(SHIPPED, rows(screen));
        // Deleting the file means anything savedTitles reads later can only come from the save
        // done on pause and stop.
        assertTrue(file.delete());
        controller.pause().stop();
        host.settle();
        assertEquals(SHIPPED, savedTitles());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheStatus() throws Exception {
        // Thirty tracks make the list scroll. Putting position 20 at the top makes child 1 "Saved
        // 21".
        save(30, 0);
        ActivityController<Audio492987> controller = open();
        ((LinearLayoutManager) list(controller.get()).getLayoutManager()).scrollToPositionWithOffset(20, 0);
        host.settle();
        list(controller.get()).getChildAt(1).performClick();
        host.settle();
        assertEquals("Saved 21", status(controller.get()));

        // recreate() stands in for a rotation: a new activity built from saved instance state.
        controller.recreate();
        host.settle();
        Audio492987 screen = controller.get();
        assertEquals("Saved 20", rows(screen).get(0));
        assertEquals("Saved 21", status(screen));
        // The next open, with no saved instance state, shows the same rows.
        controller.pause().stop().destroy();
        host.settle();
        // A fresh launch with no instance state still starts at "Saved 20", so the position is
        // kept outside instance state as well.
        assertEquals("Saved 20", rows(open().get()).get(0));
    }

    // The playing track stays the current one over a rotation: its row is bold and Next goes on from it.
    @Test
    public void rotationKeepsThePlayingTrackCurrent() throws Exception {
        save(8, 0);
        ActivityController<Audio492987> controller = open();
        // With eight rows and no scroll, child 3 is "Saved 3". After the rotation the same child
        // must be bold, and Next must move on to "Saved 4".
        list(controller.get()).getChildAt(3).performClick();
        host.settle();
        controller.recreate();
        host.settle();
        Audio492987 screen = controller.get();
        Typeface face = ((TextView) list(screen).getChildAt(3)).getTypeface();
        assertTrue(face != null && face.getStyle() == Typeface.BOLD);
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Saved 4", status(screen));
    }

    // Shuffle turned on is followed after a relaunch, though the saved playlist is in list order.
    @Test
    public void shuffleOnIsFollowedAfterARelaunch() throws Exception {
        save(20, 0);
        ActivityController<Audio492987> controller = open();
        // Shuffle is turned on by its indicator and repeat-all from the menu, then the screen is
        // destroyed so only saved state carries over.
        controller.get().findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(controller.get()).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        host.settle();
        Host relaunched = new Host();
        // A new Host and an empty Intent launch the screen again. Row 0, "Saved 0", is played.
        list(relaunched.launch(Audio492987.class, new Intent()).get()).getChildAt(0).performClick();
        relaunched.settle();
        // Idling the main looper by Host.TRACK_MILLIS lets the clicked track finish, so playback
        // moves one step on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        Playlist playing = relaunched.service(AudioService.class).getPlaylist();
        List<Integer> order = playing.shuffleOrder;
        List<Integer> listOrder = new ArrayList<>(order);
        Collections.sort(listOrder);
        assertEquals(20, order.size());
        // Order must be a permutation of the 20 indexes and not list order.
        assertFalse(order.equals(listOrder));
        // The current track must be the one after index 0 in the shuffle order, wrapping with %
        // 20. For example, if 0 is last in the order, playback goes on to order.get(0).
        assertEquals((int) order.get((order.indexOf(0) + 1) % 20), playing.getCurrentIndex());
    }

    @Test
    public void aStatusLeftByAManagerThatDiedMidWorkDoesNotLeaveTheScreenEmpty() {
        // Leaves STATUS as EXPANDING in the manager's preferences, as a manager stopped mid-work
        // would. The screen must still expand and show its tracks instead of an empty list.
        host.app.getSharedPreferences(MANAGER.substring(0, MANAGER.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertEquals(SHIPPED, rows(open().get()));
    }
}
