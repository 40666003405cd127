/*
 * Handles one load at a time on the service's worker thread and answers each with a local
 * broadcast whose action tells the outcome: LOADED, FILE_NOT_FOUND or ERROR. The file name and the
 * merge flag from the request are echoed back unchanged, so the receiver can tell which load
 * finished and whether to merge; this service itself never merges or deletes anything.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's files directory into a new AudioCacheMap and
 * registers it with AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.";
    static final String BROADCAST_LOADED = BROADCAST_BASE + "LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_BASE + "FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    static final String EXTRA_MERGE_AND_DELETE = "com.belvotor.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent ends here without any broadcast.
        if(intent == null) {
            return;
        }
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        // A missing or empty name is reported as ERROR without touching storage.
        if(name == null || name.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            try {
                AudioCacheMap map = AudioCacheMap.readFile(this, name);
                AudioCacheService.registerCache(name, map);
                result = BROADCAST_LOADED;
            } catch(FileNotFoundException ex) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch(IOException ex) {
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        // A receiver's intent filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, merge);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
