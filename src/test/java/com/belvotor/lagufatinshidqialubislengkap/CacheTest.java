/*
 * Drives the audio cache end to end. Each test opens the player screen or starts AudioCacheService
 * intents, lets Host.settle run the services and loopers, and then checks broadcasts, cache
 * entries, files on disk and notifications. A local HTTP server feeds every download the same
 * random body, and one receiver records each cache broadcast as short text. setUp must run before
 * open(), since open() clears the recorded events and reads the playlist the screen made current.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import static com.belvotor.lagufatinshidqialubislengkap.AudioCacheService.*;
import static com.belvotor.lagufatinshidqialubislengkap.CacheItem.Status.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowSystemClock;

/** The audio cache, through the screen's context menu (groups 11-19) and the services. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.belvotor.lagufatinshidqialubislengkap.";
    /**
     * Every request is answered with this body; its 40000-byte length is the total expected in
     * progress events.
     */
    private final byte[] body = new byte[40000];
    /**
     * reading opens once a slow request has sent its first half, and release lets that request
     * finish; tearDown opens release so no server thread stays waiting.
     */
    private final CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);
    private final List<String> events = new ArrayList<>();
    /**
     * Counts requests, to show that a cancelled queued download never reached the server.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Last Accept header seen; volatile because the server writes it on its own threads.
     */
    private volatile String accept;
    private Host host;
    private HttpServer server;
    private ActivityController<Audio492987> controller;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        // A fixed seed keeps the body the same on every run.
        new java.util.Random(7).nextBytes(body);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        // The path picks the answer: .html is served as text/html, /gone as 404, /slow stalls
        // halfway, and anything else is 40000 bytes of audio.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            requests.incrementAndGet();
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The 404 still sends the full body, so the error the test expects comes from the
            // status alone.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, 0, 20000);
                // Flushing first makes the client receive the first 20000 bytes before reading
                // opens, so the download is surely under way when it is cancelled.
                if (path.startsWith("/slow")) {
                    out.flush();
                    reading.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 20000, 20000);
            } catch (InterruptedException | java.io.IOException e) {
                // the client went away
            }
        });
        server.start();
        // Listens for every cache, downloader and loader broadcast the tests check.
        IntentFilter filter = new IntentFilter();
        for (String action : asList(ACTION_DOWNLOADING, ACTION_DOWNLOADED, ACTION_ALREADY_IN_CACHE, ACTION_DELETED,
                ACTION_ERROR, ACTION_LOADED, ACTION_SAVED, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_CANCELLED, AudioCacheLoader.BROADCAST_FILE_NOT_FOUND)) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the cache service's own receivers, so it sees what they did.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The package prefix is cut and ".broadcast." becomes a space, so an action P +
                // "AudioCache.broadcast.DOWNLOADED" is recorded as "AudioCache DOWNLOADED".
                String event = intent.getAction().substring(P.length()).replace(".broadcast.", " ");
                if (intent.getAction().equals(FileDownloader.BROADCAST_PROGRESS)) {
                    // Progress events also record the notification shown at that moment, so a test
                    // sees that the bar's progress and max match the broadcast's bytes, as in
                    // "40000/40000 shown 40000/40000".
                    Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    event += " " + intent.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, -1) + "/" + intent.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, -1)
                            + " shown " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX);
                } else if (intent.getAction().equals(ACTION_ERROR)) {
                    // File and message are joined with no separator, so tests match the message
                    // with contains().
                    event += " " + intent.getStringExtra(EXTRA_FILE) + intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                }
                events.add(event);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opening release first frees a slow handler still waiting, so no server thread is left
        // blocked for up to ten seconds.
        release.countDown();
        server.stop(0);
    }

    private void open() {
        // Launching makes the screen create and bind everything; the playlist it made current is
        // the one point() edits, and its startup events are dropped.
        controller = host.launch(Audio492987.class, new Intent(host.app, Audio492987.class));
        playlist = Audio492987_PlaylistManager.getCurrentPlaylist();
        events.clear();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String point(int index, String path) {
        // Redirects that playlist item to the local server and returns the new URL, so menu
        // actions on that index reach the server.
        return playlist.getItem(index).url = url(path);
    }

    private void menu(int group, int index) {
        // The item id carries the track index; the screen must report the item as handled or the
        // test fails.
        RoboMenuItem item = new RoboMenuItem();
        item.setGroupId(group);
        item.setItemId(index);
        assertTrue(controller.get().onContextItemSelected(item));
    }

    /** The broadcasts seen, sorted: a receiver's own broadcasts queue behind the batch it is handling. */
    private List<String> seen() {
        List<String> sorted = new ArrayList<>(events);
        java.util.Collections.sort(sorted);
        return sorted;
    }

    private String dump(String url) {
        CacheItem item = cache.getItem(url);
        // Joins the fields a save and load must keep, so two items compare as one string.
        return item.downloaded + " " + item.path + " " + item.fileName + " " + item.state + " " + item.progress;
    }

    @Test
    public void downloadAndPlayFetchesShowsProgressSavesTheCacheAndPlays() throws Exception {
        open();
        String url = point(1, "/song.mp3");
        // The player loads the playlist from its file, so the file holds this run's url.
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio492987_playlist.json");
        // Group 11 downloads and then plays; right after the click the item is only queued, since
        // nothing has run yet.
        menu(11, 1);
        assertEquals(QUEUED, cache.cache.getState(url));
        host.settle();

        // The downloader asked only for audio.
        assertEquals("audio/*", accept);
        // Exactly one progress event is expected, at the full 40000 bytes.
        assertEquals(asList("AudioCache DOWNLOADED", "AudioCache DOWNLOADING", "AudioCache SAVED",
                "FileDownloader PROGRESS 40000/40000 shown 40000/40000"), seen());
        CacheItem item = cache.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(DOWNLOADED, item.state);
        assertEquals(item.path, cache.getCacheFilePath(item.fileName));
        assertArrayEquals(body, Files.readAllBytes(new File(item.path).toPath()));
        assertTrue(AudioCacheMap.readFile(host.app, "audio_cache.dat").isCached(url));
        // Finishing the only download takes the service out of the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals(url, player.getCurrentItem().url);
    }

    @Test
    public void downloadAgainIsAlreadyCachedDeleteRemovesItAndFailuresAreErrors() throws Exception {
        open();
        String url = point(1, "/song.mp3");
        // Group 12 downloads without playing, as the check on the player below shows.
        menu(12, 1);
        host.settle();
        String path = cache.getCachePath(url);
        assertTrue(new File(path).exists());
        assertFalse(host.service(AudioService.class).isPlaying());
        events.clear();

        // A second download of the same URL is answered with ALREADY_IN_CACHE alone.
        menu(12, 1);
        host.settle();
        assertEquals(asList("AudioCache ALREADY_IN_CACHE"), events);
        // Group 19 deletes the cached file and clears the downloaded flag.
        menu(19, 1);
        host.settle();
        assertFalse(new File(path).exists());
        assertFalse(cache.getItem(url).downloaded);
        assertEquals(asList("AudioCache ALREADY_IN_CACHE", "AudioCache DELETED"), events);

        // The screen sends these intents itself when the cache service is not bound.
        String page = url("/page.html"), gone = url("/gone.mp3");
        // Each failing URL must end in ERROR with no file left: the HTML page because of its
        // content type, the missing file because of its 404.
        for (String failing : asList(page, gone)) {
            host.app.startService(new Intent(ACTION_DOWNLOAD, null, host.app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, failing));
            host.settle();
            assertEquals(ERROR, cache.cache.getState(failing));
            assertFalse(new File(cache.getCachePath(failing)).exists());
        }
        List<String> errors = new ArrayList<>();
        for (String event : events) {
            if (event.startsWith("AudioCache ERROR")) errors.add(event);
        }
        assertEquals(2, errors.size());
        assertTrue(errors.get(0), errors.get(0).contains("text/html"));
        assertTrue(errors.get(1), errors.get(1).contains("404"));
        // Nothing is downloading any more: the download notification is gone.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownloadAndAQueuedOne() throws Exception {
        open();
        // Item 1 stalls on the server; item 0 will be queued behind it.
        String url = point(1, "/slow.mp3"), queued = point(0, "/queued.mp3");
        menu(12, 1);
        // Only the first download is handed over here, then the test waits until its first half
        // has arrived.
        host.startCommand(shadowOf(host.app).getNextStartedService());
        assertTrue(reading.await(10, TimeUnit.SECONDS));
        // Queue item 0, then cancel item 0 and item 1 with group 13, all while the slow download
        // still runs.
        menu(12, 0);
        menu(13, 0);
        menu(13, 1);
        // Handed over while the download runs: the queued download, then both cancels.
        for (int n = 0; n < 3; n++) {
            host.startCommand(shadowOf(host.app).getNextStartedService());
        }
        release.countDown();
        host.settle();

        // No DOWNLOADED appears for either, and only one request was made, so the queued download
        // never started.
        assertEquals(asList("AudioCache DOWNLOADING", "AudioCache SAVED", "FileDownloader CANCELLED", "FileDownloader CANCELLED"), seen());
        assertEquals(1, requests.get());
        for (String cancelled : asList(url, queued)) {
            assertEquals(CANCELLED, cache.cache.getState(cancelled));
            assertFalse(cache.isCached(cancelled));
            String path = cache.getCachePath(cancelled);
            // Neither the finished file nor its .part file may remain.
            assertFalse(new File(path).exists() || new File(path + ".part").exists());
        }
    }

    @Test
    public void saveAndLoadRoundTripAndMissingFile() throws Exception {
        open();
        String url = point(1, "/song.mp3"), other = url("/other.mp3");
        menu(12, 1);
        host.settle();
        // Values are changed before saving and changed again after, so the load must bring back
        // the saved values, not the ones in memory.
        cache.setProgress(url, 1234);
        cache.setStatus(other, PAUSED);
        String saved = dump(url) + dump(other);
        host.app.startService(new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        cache.setProgress(url, 0);
        cache.setStatus(other, STOPPED);
        AudioCacheMap before = cache.cache;
        events.clear();

        host.app.startService(new Intent(ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class));
        host.settle();
        assertEquals(asList("AudioCache LOADED"), events);
        // Loading replaces the map object instead of refreshing it.
        assertNotSame(before, cache.cache);
        assertEquals(saved, dump(url) + dump(other));

        // Loading a missing file reports FILE_NOT_FOUND from the loader and then an ERROR from the
        // service.
        host.app.startService(new Intent(ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class).putExtra(EXTRA_FILENAME, "none.dat"));
        host.settle();
        assertEquals(asList("AudioCache LOADED", "AudioCacheLoader FILE_NOT_FOUND", "AudioCache ERROR null"), events);
    }

    // A change made while a save runs, after the saver wrote the file, is saved by the next save-if-changed.
    @Test
    public void aChangeDuringASaveIsSavedNextTime() throws Exception {
        open();
        cache.setStatus("a", PAUSED);
        host.app.startService(new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class));
        // Each call hands one started intent to its service; the clock moves a second between
        // them, and idling the saver's worker then writes the file with status PAUSED.
        host.startCommand(shadowOf(host.app).getNextStartedService());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.startCommand(shadowOf(host.app).getNextStartedService());
        shadowOf(Host.workerLooper(host.service(AudioCacheSaver.class))).idle();
        // This change lands after the write, so the file still holds PAUSED.
        cache.setStatus("a", STOPPED);
        host.settle();
        assertEquals(PAUSED, AudioCacheMap.readFile(host.app, "audio_cache.dat").getState("a"));
        // A save-if-changed must notice the later change and write STOPPED.
        host.app.startService(new Intent(ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class).putExtra(EXTRA_ONLY_IF_CHANGED, true));
        host.settle();
        assertEquals(STOPPED, AudioCacheMap.readFile(host.app, "audio_cache.dat").getState("a"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The cache service starts on other.dat, before the screen exists.
        cache.setCurrentFile("other.dat", false);
        host.settle();
        String url = url("/song.mp3");
        // open() settles, so this download finishes only after the screen has switched the service
        // to audio_cache.dat.
        assertTrue(cache.downloadFile(url));
        // The screen binds, saves and closes other.dat and switches to its own file; then the download ends.
        open();
        assertEquals("audio_cache.dat", cache.currentFileName);
        // The finished download is written to other.dat, where it started, not to the current map.
        assertFalse(cache.hasEntry(url));
        AudioCacheMap other = AudioCacheMap.readFile(host.app, "other.dat");
        assertTrue(other.isCached(url));
        assertEquals(DOWNLOADED, other.getState(url));
        assertArrayEquals(body, Files.readAllBytes(new File(other.getPath(url)).toPath()));
        // The updater's report counted the download off.
        assertFalse(cache.isPending(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void bindingLoadsTheCacheAndMergesTheOldFileOnce() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(0, null), old = new AudioCacheMap(0, null);
        shared.setPath("a", "/x/a.mp3");
        shared.setDownloaded("a", true);
        // One entry goes only into the shared file and another only into the old file, so each can
        // be traced after binding.
        shared.writeFile(host.app, "audio_cache.dat");
        old.setStatus("b", PAUSED);
        old.writeFile(host.app, "Audio492987_cache.dat");
        open();
        assertTrue(cache.isCached("a"));
        assertEquals(PAUSED, cache.getItem("b").state);
        // After the merge the old file is deleted.
        assertFalse(host.app.getFileStreamPath("Audio492987_cache.dat").exists());

        // A rewritten old file is not merged on rebinding: entry c stays out and the file stays.
        old.setStatus("c", STOPPED);
        old.writeFile(host.app, "Audio492987_cache.dat");
        controller.stop();
        controller.start();
        host.settle();
        assertFalse(cache.hasEntry("c"));
        assertTrue(host.app.getFileStreamPath("Audio492987_cache.dat").exists());
    }

    @Test
    public void playPauseStopAndRestartGroups() {
        open();
        AudioService player = host.service(AudioService.class);
        String second = playlist.getTrackUrl(1);
        // The second track gets a saved position of 5000 ms in PAUSED state.
        cache.setProgressStatus(second, 5000, PAUSED);
        // As the checks show: 14 starts playing, 16 pauses only the track that plays, 18 resets a
        // track's position or saved progress, 15 plays again and 17 stops.
        menu(14, 0);
        host.settle();
        assertTrue(player.isPlaying());
        // Three seconds of fake time pass, so the pause below holds a position of at least 3000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        menu(16, 1);
        host.settle();
        assertTrue(player.isPlaying());
        menu(16, 0);
        host.settle();
        assertTrue(player.isPaused());
        assertTrue(player.getPosition() >= 3000);
        menu(18, 0);
        host.settle();
        assertEquals(0, player.getPosition());
        menu(18, 1);
        assertEquals(0, cache.getItem(second).progress);
        menu(15, 0);
        host.settle();
        assertTrue(player.isPlaying());
        menu(17, 0);
        host.settle();
        assertTrue(player.isStopped());
    }
}
