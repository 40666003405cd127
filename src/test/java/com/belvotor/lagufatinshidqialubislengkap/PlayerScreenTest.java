/*
 * Exercises the player screen against the real AudioService through Host. Each test opens
 * Audio492987, taps views or menu items, lets Host run the app until quiet, and checks the service
 * state, the texts shown and the notification. Fake time on the main looper drives playback, so
 * pass() stands for listening time; each track lasts Host.TRACK_MILLIS unless a test installs
 * another media info provider.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {

    private static final String A = "com.belvotor.lagufatinshidqialubislengkap.";
    /**
     * Field order matters: the Host is built first, resetting statics and installing binders,
     * before the service is taken from it.
     */
    private final Host host = new Host();
    private final AudioService service = host.service(AudioService.class);
    private ActivityController<Audio492987> controller;
    private Audio492987 screen;

    private void open(Intent intent) {
        controller = host.launch(Audio492987.class, intent);
        screen = controller.get();
    }

    /**
     * Every user action settles afterwards, so the checks see the app at rest.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row indexes count visible children, which match track indexes only while the list is not
        // scrolled.
        list.getChildAt(row).performClick();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void pass(long millis) {
        // Runs main-looper tasks falling due within the given fake time, advancing the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int playing() {
        // Position of the playing item in the service's playlist, or -1 when it is not there.
        return service.getPlaylist().items.indexOf(service.getCurrentItem());
    }

    // Tap a row, pause (blinking), play, stop from the menu.
    @Test
    public void tapPlaysPausesAndStops() {
        open(new Intent());
        tapRow(0);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Sample tone", text(R.id.track_title));
        // 185000 ms is 185 s, so the total reads "3:05".
        assertEquals("3:05", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // After 2100 ms of fake time the clock shows whole seconds, "0:02".
        pass(2100);
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(Audio492987.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        tap(R.id.pause);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        assertTrue(shown(R.id.play));
        // While paused the current time blinks: hidden after 500 ms, shown again after another 500
        // ms, still at 0:02.
        pass(500);
        assertFalse(shown(R.id.time_current));
        pass(500);
        assertTrue(shown(R.id.time_current));
        assertEquals("0:02", text(R.id.time_current));

        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        // Playing again, the time stays visible and a further second moves it to 0:03.
        pass(500);
        assertTrue(shown(R.id.time_current));
        pass(500);
        assertEquals("0:03", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
        NotificationManager nm = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping removes every notification.
        assertEquals(0, shadowOf(nm).size());

        // Paused while preparing: it stays paused once prepared, until play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 1000));
        tapRow(1);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        tap(R.id.pause);
        pass(1500);
        assertEquals(AudioService.PlayerState.Paused, service.getState());
        tap(R.id.play);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
    }

    // Next and previous move the service; without the service on this list only the list moves.
    @Test
    public void nextAndPrevious() {
        open(new Intent());
        Playlist list = Audio492987_PlaylistManager.getCurrentPlaylist();
        // Pointing the service at another playlist makes next move only the screen's list and
        // leave the player stopped.
        Playlist other = new Playlist.Builder(screen).build();
        service.setPlaylist(other);
        tap(R.id.next);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(other, service.getPlaylist());

        // Once a row is tapped the service holds the screen's list, so next and prev move the
        // player: 0 to 1, back to 0, then wrapping to 2.
        tapRow(0);
        tap(R.id.next);
        assertEquals(1, playing());
        assertEquals("Evening song", text(R.id.track_title));
        tap(R.id.prev);
        tap(R.id.prev);
        assertEquals(2, playing());
        assertEquals(2, list.getCurrentIndex());
        assertEquals("Live radio", text(R.id.track_title));
        // The foreground notification follows the track change too.
        assertEquals("Live radio", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
    }

    // A drag seeks the player, a set progress does not; POSITION_CHANGED moves the bar.
    @Test
    public void dragSeeks() {
        // 7325000 ms is 2 h 2 min 5 s, so the total reads "2:02:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(7325000, 0));
        open(new Intent());
        tapRow(0);
        assertEquals("2:02:05", text(R.id.time_total));
        SeekBar bar = screen.findViewById(R.id.seekbar);
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // A touch-down at the bar's left edge, a move to its middle and a release make one user
        // drag.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        host.settle();
        int position = service.getPosition();
        // Halfway along the bar is about 3662500 ms; the range allows for padding and the thumb's
        // offset.
        assertTrue(position > 3000000 && position < 4500000);
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));

        // Setting progress from code is not a user change, so the player must not jump back to
        // 10000.
        bar.setProgress(10000);
        assertTrue(service.getPosition() >= position);
        // A seek made in the service moves the bar to 30000 and the clock to "0:30".
        service.seekTo(30000);
        host.settle();
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
    }

    // Shuffle and repeat by button and menu, honoured at the end of a track, remembered.
    @Test
    public void shuffleAndRepeat() {
        open(new Intent());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        Playlist list = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // With one-track repeat, passing the end of the track restarts the same track 0.
        pass(Host.TRACK_MILLIS + 500);
        assertEquals(0, playing());
        assertEquals(AudioService.PlayerState.Playing, service.getState());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Starts from the last track in shuffle order; with repeat all, its end wraps to the first
        // in that order.
        int last = list.shuffleOrder.get(2);
        tapRow(last);
        pass(Host.TRACK_MILLIS);
        assertEquals((int) list.shuffleOrder.get(0), playing());

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_off);
        // With both modes off, the end of the last track stops playback.
        tapRow(2);
        pass(Host.TRACK_MILLIS);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        // Closing the screen fully and opening a new one checks that both modes were remembered.
        controller.pause().stop().destroy();
        open(new Intent());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audio492987_PlaylistManager.getCurrentPlaylist().shuffleMode);
        // Tapping the indicators now turns both modes off, as the toasts show.
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    // A track that cannot be opened, or fails while playing, shows the error as status.
    @Test
    public void failingTrackShowsError() {
        String url = "https://example.com/audio/evening_song.mp3";
        // The Evening song URL fails on open with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new IOException("gone"));
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0);
        // The radio stream opens fine but raises an error after 1000 ms of playback.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("http://radio.example.com:8000/stream")) ? failing
                : new ShadowMediaPlayer.MediaInfo(Host.TRACK_MILLIS, 0));
        open(new Intent());
        tapRow(1);
        assertEquals("Unable to play Evening song", text(R.id.track_title));
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        // Row 2 starts playing, and the error 1500 ms later replaces the title with the failure
        // text and shows the play button.
        tapRow(2);
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        pass(1500);
        assertEquals("Unable to play Live radio", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    // AutoPlayTrack plays that track once bound.
    @Test
    public void autoPlayTrack() {
        // AutoPlayTrack 1 plays the second track as soon as the screen is bound, with no tap.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals(1, playing());
        assertEquals("Evening song", text(R.id.track_title));
    }

    // A PLAY with PLAYLIST_ID and PLAYLIST_LOAD_INTENT to a service with no playlist loads it and plays.
    @Test
    public void playLoadsPlaylistFirst() throws Exception {
        open(new Intent());
        // The screen is closed and a new Host starts from clean statics, so the service has no
        // playlist, as after a fresh process.
        controller.pause().stop().destroy();
        Host fresh = new Host();
        AudioService started = fresh.service(AudioService.class);
        // The load intent rebuilds the playlist from the saved file; the PLAY intent carries it as
        // a PendingIntent alongside the playlist id and track index.
        Intent load = Audio492987_PlaylistManager.createLoadIntent(fresh.app, "Audio492987_playlist.json");
        Intent play = new Intent(A + "audio.action.PLAY", null, fresh.app, AudioService.class)
                .putExtra(A + "extra.TRACK_INDEX", 2)
                .putExtra(A + "extra.PLAYLIST_ID", "Audio492987/playlist_0")
                .putExtra(A + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(fresh.app, 1, load, 0));
        // Sending the PendingIntent only queues the start; settle delivers it, runs the load and
        // then plays track 2.
        PendingIntent.getService(fresh.app, 2, play, 0).send();
        fresh.settle();
        assertEquals(AudioService.PlayerState.Playing, started.getState());
        assertEquals("Live radio", started.getNowPlayingText());
        assertEquals(2, started.getPlaylist().getCurrentIndex());
    }
}
