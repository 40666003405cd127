/*
 * Each start first puts the service in the foreground, then the worker thread looks up the map
 * AudioCacheService holds under the request's file name, writes it with writeFile, and sends SAVED
 * or ERROR as a local broadcast carrying that name. A name with no registered map ends as ERROR
 * with nothing written. foregroundNotification is shared with AudioCacheUpdater, so both services
 * show the same quiet notification on one low-importance channel.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the app's files
 * directory. Started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.";
    static final String BROADCAST_SAVED = BROADCAST_BASE + "SAVED";
    static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    // Not R.id.audio_download_notification: stopping this one must not remove the download
    // notification of AudioCacheService.
    private static final int NOTIFICATION_ID = 0x0CAC4E01;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the saver and AudioCacheUpdater show while in the foreground, on
     * the channel of AudioCacheService, created here as there when it does not exist yet.
     */
    static Notification foregroundNotification(Context context, int titleId) {
        // Notification channels exist only from Android O; on older versions the builder's channel
        // id has no effect.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(AudioCacheService.NOTIFICATION_CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel stays hidden on the lock screen, with no badge, lights or vibration, so
            // a short save passes quietly.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(titleId))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every startForegroundService call must be answered by startForeground, so it is done
        // for each start, on the main thread, before the intent waits in the queue.
        startForeground(NOTIFICATION_ID, foregroundNotification(this, R.string.audio_cache_saving));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) {
            return;
        }
        String name = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(name);
        // ERROR is the default, so both a missing map and a failed write end up reported as ERROR.
        String result = BROADCAST_ERROR;
        if(cache != null) {
            try {
                cache.writeFile(this, name);
                result = BROADCAST_SAVED;
            } catch(IOException ex) {
                // reported as ERROR
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, name);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // IntentService stops itself once its queue is empty.
        stopForeground(true);
        super.onDestroy();
    }
}
