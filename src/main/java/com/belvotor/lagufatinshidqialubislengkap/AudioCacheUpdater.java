/*
 * On each start the service goes foreground with AudioCacheSaver's notification, then on the
 * worker thread handles only ACTION_SET_DOWNLOADED. It takes the map registered under the file
 * name, else reads it from disk, else starts an empty one when no file exists; it then records the
 * key's path, downloaded flag and DOWNLOADED status and writes the whole map back. The result
 * broadcast carries the key and, on success, the path and the request's autoplay flag and
 * PendingIntent, so the receiver can start playback.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in an audio cache file that is not the one AudioCacheService is
 * using: the entry is marked downloaded at its path and the file is written again.
 * Started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_BASE + "SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.belvotor.lagufatinshidqialubislengkap.extra.KEY";
    static final String EXTRA_PATH = "com.belvotor.lagufatinshidqialubislengkap.extra.PATH";

    private static final int NOTIFICATION_ID = 0x0CAC4E02;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this, R.string.audio_cache_updating));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if(intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String name = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        boolean saved = false;
        // A missing or empty file name or key is reported as ERROR; a null path is allowed and
        // setPath stores it as "".
        if(name != null && name.length() > 0 && key != null && key.length() > 0) {
            try {
                AudioCacheMap cache = AudioCacheService.getCache(name);
                if(cache == null) {
                    try {
                        cache = AudioCacheMap.readFile(this, name);
                    } catch(FileNotFoundException ex) {
                        // A missing file is not an error: a new map is started, and after the
                        // write it holds only this entry.
                        cache = new AudioCacheMap(AudioCacheService.defaultBufferSize(), null);
                    }
                }
                // Path and flag are set before the status, because setStatus notifies the
                // listener, which then already sees the new path and flag.
                cache.setPath(key, path);
                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                cache.writeFile(this, name);
                saved = true;
            } catch(IOException ex) {
                // reported as ERROR; an unreadable file is not overwritten
            }
        }
        Intent broadcast = new Intent(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_KEY, key);
        if(saved) {
            broadcast.putExtra(EXTRA_PATH, path);
            // The autoplay flag defaults to false when the request did not carry it.
            broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            PendingIntent autoPlay = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            if(autoPlay != null) {
                broadcast.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoPlay);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }
}
