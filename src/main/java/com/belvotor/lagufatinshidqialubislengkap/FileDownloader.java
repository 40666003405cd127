/*
 * Each request runs on IntentService's single worker thread, so downloads never overlap and a
 * cancel intent queues behind the downloads sent before it. Cancellation uses a set of urls shared
 * by the main thread, which marks a url as soon as the cancel arrives, and the worker, which
 * checks the set before starting and between reads. Data goes to a .part file beside the target
 * and is renamed over the target only when complete, so the target path never holds a half-written
 * file. Every outcome is reported through result, which copies the request's routing extras into
 * the broadcast.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one url per intent, one after the other, to the path AudioCacheService chose, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 * ACTION_CANCEL stops the running download of its url, or the queued one before it starts.
 */
public class FileDownloader extends IntentService {
    /**
     * The url goes in EXTRA_FROM_URI; the cancel affects only that url.
     */
    static final String ACTION_CANCEL = "com.belvotor.lagufatinshidqialubislengkap.FileDownloader.action.CANCEL";

    private static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.";
    static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";
    static final String BROADCAST_PROGRESS = BROADCAST_BASE + "PROGRESS";
    static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";
    static final String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    static final String EXTRA_ACCEPT_HEADER = "com.belvotor.lagufatinshidqialubislengkap.extra.ACCEPT_HEADER";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.belvotor.lagufatinshidqialubislengkap.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.belvotor.lagufatinshidqialubislengkap.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.belvotor.lagufatinshidqialubislengkap.extra.TOTAL_BYTES";

    /**
     * The cancel mark is checked once per read, so a cancel takes effect after at most one more
     * buffer or one read timeout.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * Progress broadcasts go out at most once every 500 ms, plus one final report on success.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /**
     * These timeouts make a stalled server end in an IOException, reported as ERROR, so later
     * queued requests are not blocked forever.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    // Urls whose download is to stop. Marked on the main thread by onStartCommand, read by the
    // worker thread between buffer reads and before a queued download starts.
    private final Set<String> cancelledUrls = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, ahead of the
        // queue, so a running download of the url sees the mark at its next read.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if(url != null && url.length() > 0) {
                cancelledUrls.add(url);
            }
        }
        // CANCEL is still queued, so onHandleIntent sees it after the downloads asked for
        // before it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if(ACTION_CANCEL.equals(intent.getAction())) {
            // Still marked: no download of the url was running or queued before this cancel, so
            // the cancellation is reported here, which also ends a QUEUED or DOWNLOADING state
            // left over from an earlier run.
            if(url != null && cancelledUrls.remove(url)) {
                broadcast(BROADCAST_CANCELLED, intent);
            }
            return;
        }
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A request without a url or a target path is reported as ERROR with the file error text.
        if(url == null || url.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, getString(R.string.download_error_file));
            return;
        }
        // The url was marked before this request reached the worker, so the download is skipped
        // and the mark consumed; a later request for the same url downloads normally.
        if(cancelledUrls.remove(url)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        File target = new File(toPath);
        // Without EXTRA_OVERWRITE an existing target counts as already downloaded, and nothing is
        // fetched.
        if(!intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        download(intent, url, target);
    }

    private void download(Intent intent, String url, File target) {
        // Writing to a sibling .part file leaves the target absent, old or complete, never partly
        // written.
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean cancelled = false;
        String error = null;
        // DOWNLOADING goes out before connecting, so it is sent even when the connection then
        // fails.
        broadcast(BROADCAST_DOWNLOADING, intent);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if(accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode performs the request. Any code other than 200, even another 2xx,
            // becomes an ERROR that carries the code.
            int code = connection.getResponseCode();
            if(code != HttpURLConnection.HTTP_OK) {
                error = getString(R.string.download_error_http, code);
            } else if(isUnacceptable(connection.getContentType(), intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error = getString(R.string.download_error_mime_type, connection.getContentType());
            } else {
                // Creating the app's external cache folder through the Context lets the
                // mkdirs below work where plain file calls may not create Android/data folders.
                getExternalCacheDir();
                File parent = target.getParentFile();
                if(parent != null) {
                    parent.mkdirs();
                }
                // 0 when the server sends no length, which shows no progress bar.
                long total = Math.max(connection.getContentLength(), 0);
                long bytes = 0;
                long lastProgress = 0;
                InputStream in = connection.getInputStream();
                // FileOutputStream truncates any .part file left by an earlier failed run.
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int count;
                    while((count = in.read(buffer)) != -1) {
                        // The check comes after each read and before the write; whatever was
                        // already written stays only in the .part file, which is deleted below.
                        if(cancelledUrls.contains(url)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, count);
                        bytes += count;
                        long now = SystemClock.elapsedRealtime();
                        // lastProgress starts at 0, so the first read normally reports progress at
                        // once.
                        if(now - lastProgress >= PROGRESS_INTERVAL_MS) {
                            lastProgress = now;
                            broadcastProgress(intent, bytes, total);
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                if(!cancelled) {
                    // A connection that ends early is not a complete file.
                    if(bytes < total) {
                        throw new IOException(getString(R.string.download_error_incomplete));
                    }
                    // A final report at the full count is sent, because the throttle may have
                    // skipped the last reads.
                    broadcastProgress(intent, bytes, total);
                    // An existing target is deleted first, because renameTo may not replace a file
                    // that already exists.
                    if(target.exists()) {
                        target.delete();
                    }
                    if(!partial.renameTo(target)) {
                        throw new IOException(getString(R.string.download_error_file));
                    }
                }
            }
        } catch(IOException ex) {
            // Falls back to the exception's toString when it has no message, so ERROR always
            // carries text.
            error = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
        }
        // A cancel that came after the last read has nothing left to stop.
        cancelledUrls.remove(url);
        // A cancel is reported first, even if closing the streams then failed. The .part file is
        // removed for both a cancel and an error.
        if(cancelled) {
            partial.delete();
            broadcast(BROADCAST_CANCELLED, intent);
        } else if(error != null) {
            partial.delete();
            broadcastError(intent, error);
        } else {
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
    }

    /**
     * Compares only the media type before any parameters, trimmed and lower-cased, so "Audio/MPEG;
     * charset=x" matches "audio/mpeg". A missing type or a missing list rejects nothing.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if(contentType == null || unacceptable == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.ROOT);
        for(String type : unacceptable) {
            if(type != null && mimeType.equals(type.trim().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(result(action, request));
    }

    // Every report carries what AudioCacheService reads back from the request.
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        // The autoplay PendingIntent is copied only when the request has one.
        PendingIntent autoPlay = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if(autoPlay != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
        }
        return intent;
    }
}
