/*
 * Tests the context-menu items that set a track as ringtone, notification or alarm sound, and the
 * share actions. Each test gets a fresh Host and Audio492987 screen with external storage mounted.
 * listen() records SetRingtoneService's RINGTONE_SET and ERROR broadcasts, and TrackInfoTest.pick
 * long-presses a row and chooses a menu item. Checks cover the default-sound settings and the
 * media rows they point at, the write-settings and storage permission flow, refusal toasts, and
 * the text of share intents.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static com.belvotor.lagufatinshidqialubislengkap.TrackInfoTest.pick;
import static com.belvotor.lagufatinshidqialubislengkap.TrackInfoTest.track;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * Prefix of the service's broadcast actions. listen() strips it, so results hold just
     * RINGTONE_SET or ERROR.
     */
    static final String SERVICE = "com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.";
    Host host = new Host();
    /**
     * JUnit makes a new instance for each test, so each test gets its own Host and launched
     * screen.
     */
    Audio492987 screen = host.launch(Audio492987.class, new Intent(host.app, Audio492987.class)).get();
    List<String> results = new ArrayList<>();
    HttpServer server;

    {
        // This runs after the field initializers above it, so storage is mounted after the launch
        // but before any test body.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    void listen() {
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid. MODE_ERRORED makes the screen ask for
        // it; MODE_ALLOWED lets it go on.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    void answer(boolean ok) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(ok ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        host.settle();
    }

    @Test
    public void setsEachSoundWithGrants() throws Exception {
        byte[] song = "ID3 remote song bytes".getBytes();
        // Port 0 lets the system pick a free port. Only /evening_song.mp3 is served; any other
        // path gets a 404 with length -1, which means no body.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/evening_song.mp3");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? song.length : -1);
            if (found) exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Track 1 is pointed at this server, so the ringtone case must download its bytes. Track 0
        // is the bundled sample_tone.wav asset.
        track(1).url = base + "evening_song.mp3";
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        listen();
        byte[] tone = host.app.getAssets().open("sample_tone.wav").readAllBytes();
        // Each case gives the menu item, the row, the RingtoneManager type, the media column that
        // flags the type, the expected path under its folder, and the expected file bytes.
        Object[][] cases = {
                {R.string.audio_context_menu_ringtone, 1, TYPE_RINGTONE, "is_ringtone", "Ringtones/evening_song.*\\.mp3", song},
                {R.string.audio_context_menu_notification_sound, 0, TYPE_NOTIFICATION, "is_notification", "Notifications/sample_tone.*\\.wav", tone},
                {R.string.audio_context_menu_alarm_sound, 0, TYPE_ALARM, "is_alarm", "Alarms/sample_tone.*\\.wav", tone}};
        for (Object[] c : cases) {
            assertTrue(pick(host, screen, (int) c[1], (int) c[0]));
            assertEquals("RINGTONE_SET", results.remove(0));
            // The new default for the type must point at a media row stored in the type's folder
            // with its flag set to 1. Its content must be exactly the downloaded or copied bytes.
            Uri sound = getActualDefaultRingtoneUri(host.app, (int) c[2]);
            try (Cursor row = host.app.getContentResolver().query(sound, new String[] {"_data", (String) c[3]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertTrue(row.getString(0), row.getString(0).matches(".*/" + c[4]));
                assertEquals(1, row.getInt(1));
            }
            try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
                assertArrayEquals((byte[]) c[5], in.readAllBytes());
            }
        }

        // A file the server does not have: ERROR, and the ringtone stays as it was.
        Uri ringtone = getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE);
        track(1).url = base + "gone.mp3";
        // With the server's 404, the only broadcast is ERROR.
        assertTrue(pick(host, screen, 1, R.string.audio_context_menu_ringtone));
        assertEquals("[ERROR]", results.toString());
        assertEquals(ringtone, getActualDefaultRingtoneUri(host.app, TYPE_RINGTONE));
    }

    /** The user answers the system's permission screen. */
    void permit(boolean granted) {
        // Takes the intent the screen started for its permission request and optionally grants
        // first. It then returns RESULT_OK (-1) with the permission name and a result of 0 for
        // granted or -1 for denied.
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        if (granted) shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(screen).receiveResult(ask, -1, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {granted ? 0 : -1}));
        host.settle();
    }

    @Test
    public void asksForWriteSettingsAndStorage() {
        listen();
        writeSettings(AppOpsManager.MODE_ERRORED);
        // With write-settings refused, choosing the item first shows a dialog. OK then opens the
        // system's write-settings screen for this package, with request code 50.
        assertTrue(pick(host, screen, 0, R.string.audio_context_menu_notification_sound));
        answer(true);
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + host.app.getPackageName(), settings.intent.getDataString());
        assertEquals(50, settings.requestCode);

        // Granted on the system screen: storage is asked next, then refused.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // On return, the screen asks for storage with code 2. A refusal sets nothing, so no
        // broadcast arrives.
        shadowOf(screen).receiveResult(settings.intent, 0, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        permit(false);
        assertTrue(results.isEmpty());

        // With the rationale: "cancel" asks nothing, "ok" asks, and the grant sets the alarm.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertTrue(pick(host, screen, 0, R.string.audio_context_menu_alarm_sound));
        // Cancel on the rationale dialog requests nothing: the last request is still the same
        // object.
        answer(false);
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertTrue(pick(host, screen, 0, R.string.audio_context_menu_alarm_sound));
        answer(true);
        request = shadowOf(screen).getLastRequestedPermission();
        // OK requests storage with code 3. The grant sets the alarm, while the notification sound,
        // refused earlier, stays unset.
        assertEquals(3, request.requestCode);
        permit(true);
        assertEquals("[RINGTONE_SET]", results.toString());
        assertNotNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowToasts() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With storage unmounted, the request stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(pick(host, screen, 0, R.string.audio_context_menu_ringtone));
        assertEquals("No external storage: unable to set the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 2 is the live stream, which cannot become an alarm sound.
        assertTrue(pick(host, screen, 2, R.string.audio_context_menu_alarm_sound));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // Not a phone: no ringtone item, and the request is refused.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(host, screen, 0, R.string.audio_context_menu_ringtone));
        // A hand-made item with id 0 in group 1 reaches onContextItemSelected directly, bypassing
        // the menu that no longer offers the ringtone. The screen must still refuse and start no
        // service.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(1);
        screen.onContextItemSelected(item);
        assertEquals("This device is not a phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    String shared() {
        // Takes the next started activity, which must be a plain-text SEND; returns its text.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void sharesTrackAndNowPlaying() {
        track(1).album = "Album";
        track(1).artist = "Artist";
        // A shared track gives its title, album and artist in parentheses, then its URL.
        String evening = "Listening to Evening song (Album, Artist) https://example.com/audio/evening_song.mp3";
        assertTrue(pick(host, screen, 1, R.string.audio_context_menu_share));
        assertEquals(evening, shared());

        // The menu: the current track while nothing plays, the player's text and url while it plays.
        Audio492987_PlaylistManager.getCurrentPlaylist().setCurrentIndex(1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(evening, shared());
        track(0).album = "Tones";
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0).performClick();
        host.settle();
        shadowOf(screen).clickMenuItem(R.id.share);
        // While track 0 plays, the toolbar shares the player's text: title and file name, without
        // the album just set on the track.
        assertEquals("Listening to Sample tone sample_tone.wav", shared());
    }
}
