package com.belvotor.lagufatinshidqialubislengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that manages a cache of downloaded audio files.
 * Intents handled by the service:
 * ACTION_START only starts the service
 * ACTION_DOWNLOAD to download a new audio file
 * ACTION_DELETE to delete an audio file from the cache
 * ACTION_SET_ITEM is accepted but ignored
 * ACTION_SAVE_CACHE to save the cache to disk
 * ACTION_LOAD_CACHE to read the cache from disk
 *
 * During its lifecycle, AudioCacheService sends these broadcasts
 * for listening to the cache status:
 * ACTION_ALREADY_IN_CACHE an audio file was requested to download, but has already been downloaded
 * ACTION_ERROR an error has occurred
 * ACTION_DELETED an audio file has been deleted
 * ACTION_DOWNLOADED an audio file has finished downloading
 * ACTION_DOWNLOADING an audio file has started downloading
 * ACTION_STATUS_CHANGE the download status of an audio file has changed
 * ACTION_SAVED the cache has been written to file
 * ACTION_LOADED the cache has been loaded from file
 * ACTION_CANCELLED loading or saving the cache has been cancelled
 */

public class AudioCacheService extends Service implements AudioCacheApi {
    private static final String ACTION_BASE = "com.belvotor.lagufatinshidqialubislengkap.AudioCache.action.";

    /**
     * Action to start AudioCacheService
     */
    public static final String ACTION_START = ACTION_BASE + "START";

    /**
     * Action to download an audio file
     *
     * @param EXTRA_FROM_URI The url to download
     *
     * @param EXTRA_OVERWRITE if false, a file that already exists in the cache is not downloaded again
     *
     * @param EXTRA_AUTOPLAY if true, the PendingIntent passed with the EXTRA_AUTOPLAY_INTENT key
     * is sent once the file has been downloaded.
     *
     * @see EXTRA_AUTOPLAY
     * @see EXTRA_AUTOPLAY_INTENT
     */
    public static final String ACTION_DOWNLOAD = ACTION_BASE + "DOWNLOAD";

    /**
     * Action to delete an audio file
     *
     * @param EXTRA_FROM_URI the url corresponding to an audio file to delete
     */
    public static final String ACTION_DELETE = ACTION_BASE + "DELETE";

    /**
     * Action to save the audio cache to file
     */
    public static final String ACTION_SAVE_CACHE = ACTION_BASE + "SAVE_CACHE";

    /**
     * Action to load the audio cache from file
     */
    public static final String ACTION_LOAD_CACHE = ACTION_BASE + "LOAD_CACHE";

    /**
     * Action to set an audio item directly; currently ignored
     */
    public static final String ACTION_SET_ITEM = ACTION_BASE + "SET_ITEM";

    /**
     * The url associated with an audio file
     */
    public static final String EXTRA_FROM_URI = "com.belvotor.lagufatinshidqialubislengkap.extra.FROM_URI";

    /**
     * The path where an audio file is located in the cache
     */
    public static final String EXTRA_TO_PATH = "com.belvotor.lagufatinshidqialubislengkap.extra.TO_PATH";

    /**
     * Setting overwrite will download the file even if it is already in the cache
     *
     * @see ACTION_DOWNLOAD
     */
    public static final String EXTRA_OVERWRITE = "com.belvotor.lagufatinshidqialubislengkap.extra.OVERWRITE";

    /**
     * Setting autoplay will automatically send a PendingIntent when
     * downloading an audio file successfully.
     *
     * @see ACTION_DOWNLOAD
     */
    public static final String EXTRA_AUTOPLAY = "com.belvotor.lagufatinshidqialubislengkap.extra.AUTOPLAY";

    /**
     * android.app.PendingIntent extra sent to start playing
     * an audio file automatically
     *
     * @see ACTION_DOWNLOAD
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "com.belvotor.lagufatinshidqialubislengkap.extra.AUTOPLAY_INTENT";

    /**
     * Name of the audio cache file to save or load
     *
     * @see ACTION_SAVE_CACHE
     * @see ACTION_LOAD_CACHE
     */
    public static final String EXTRA_FILENAME = "com.belvotor.lagufatinshidqialubislengkap.extra.FILENAME";

    /**
     * save the audio cache only if it has changed since it was last saved
     *
     * @see ACTION_SAVE_CACHE
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.belvotor.lagufatinshidqialubislengkap.extra.ONLY_IF_CHANGED";

    /**
     * Commands use ACTION_BASE and outgoing broadcasts use BROADCAST_BASE, so a command string
     * never matches a status broadcast.
     */
    public static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.AudioCache.broadcast.";

    /**
     * broadcast when an AudioCache file is properly loaded
     *
     * @param EXTRA_FILENAME the file loaded
     */
    public static final String ACTION_LOADED = BROADCAST_BASE + "LOADED";
    /**
     * broadcast when an AudioCache file is properly saved
     *
     * @param EXTRA_FILENAME the file saved
     */
    public static final String ACTION_SAVED = BROADCAST_BASE + "SAVED";
    /**
     * broadcast when a FROM_URI is successfully downloaded
     *
     * @param EXTRA_FROM_URI the url downloaded
     * @param EXTRA_TO_PATH the path to the downloaded file
     */
    public static final String ACTION_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";
    /**
     * broadcast when a FROM_URI is being downloaded
     *
     * @param EXTRA_FROM_URI the url downloading
     * @param EXTRA_TO_PATH the path the file is downloaded to
     */
    public static final String ACTION_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";

    /**
     * broadcast when loading or saving an AudioCache file is cancelled
     *
     * @param EXTRA_FILENAME file that was cancelled
     */
    public static final String ACTION_CANCELLED = BROADCAST_BASE + "CANCELLED";
    /**
     * broadcast when a FROM_URI has a status change
     *
     * @param EXTRA_FILE the url whose status changed
     * @param EXTRA_STATUS the new status, the name of
     *                     a CacheItem.Status value
     * @see CacheItem.Status
     */
    public static final String ACTION_STATUS_CHANGE = BROADCAST_BASE + "STATUS_CHANGE";

    /**
     * broadcast when a FROM_URI already in cache
     *
     * @param EXTRA_FROM_URI already downloaded
     * @param EXTRA_TO_PATH path to previously downloaded file
     */
    public static final String ACTION_ALREADY_IN_CACHE = BROADCAST_BASE + "ALREADY_IN_CACHE";
    /**
     * broadcast when a FROM_URI was deleted
     *
     * @param EXTRA_FROM_URI the url that was deleted
     * @param EXTRA_TO_PATH the path to the deleted file
     */
    public static final String ACTION_DELETED = BROADCAST_BASE + "DELETED";
    /**
     * broadcast when an ERROR occurs
     *
     * @param EXTRA_FILE the file or url causing an error
     * @param EXTRA_ERROR_MESSAGE optional error text
     */
    public static final String ACTION_ERROR = BROADCAST_BASE + "ERROR";
    /**
     * error text sent with ACTION_ERROR
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.belvotor.lagufatinshidqialubislengkap.extra.ERROR_MESSAGE";
    /**
     * status sent with ACTION_STATUS_CHANGE, the name of a CacheItem.Status value
     *
     * @see CacheItem.Status
     */
    public static final String EXTRA_STATUS = "com.belvotor.lagufatinshidqialubislengkap.extra.STATUS";

    /**
     * the file or url an ACTION_STATUS_CHANGE or ACTION_ERROR broadcast refers to
     */
    public static final String EXTRA_FILE = "com.belvotor.lagufatinshidqialubislengkap.extra.FILE";


    static final int DEFAULT_BUFSIZE = 1024;

    public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    static int defaultBufferSize() {
        return DEFAULT_BUFSIZE;
    }

    /**
     * Static, so saver, loader and updater services can look a cache up by file name with
     * getCache. ConcurrentHashMap rejects null keys and values, which the name and cache checks
     * keep out.
     */
    private static Map<String, AudioCacheMap> caches = null;
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String url, String path, boolean deleted) {
            // deleted tells whether the file was removed. On failure an error naming the path is
            // broadcast instead of DELETED.
            if(deleted) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    AudioCacheMap cache = new AudioCacheMap(defaultBufferSize(), cacheDeleteListener);


    LocalBroadcastManager broadcaster;
    String currentFileName = "";
    private String pendingFileName = "";

    private Set<String> pendingUris = null;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFileName;
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private int activeDownloads;

    private void startDownloadForeground(Notification notification) {
        // Every download that is started raises this count. It is lowered only when a pending
        // download finishes, is cancelled or fails. The foreground notification is removed only
        // when it reaches zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private StatusListener listener;

    /**
     *  Tie the cache name to the cache object for later retrieval; a null cache removes the name.
     *  @param name Name of the cache (a filename)
     *  @param cache AudioCacheMap of the cache contents
     */
    public static void registerCache(String name, AudioCacheMap cache) {
        // A null or empty name is ignored, and a null cache removes the name instead of storing
        // it.
        if(name != null && name.length() > 0) {
            if(caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if(caches != null) {
                if(cache != null) {
                    caches.put(name, cache);
                } else {
                    caches.remove(name);
                }
            }
        }
    }

    /**
     * Check whether the named file has been marked as not found.
     * @param filename Full file name to look for
     * @return True if file has previously not been found
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retVal = false;
        // filename must not be null. An empty name always gives false. The flag is set by
        // markNotFound under the same "notfound_" key in the same preferences file.
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                retVal = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return retVal;
    }

    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChange(String name, CacheItem.Status status) {
            // Every status change marks the cache as changed, so saveIfChanged will write it.
            lastChangeTime = System.currentTimeMillis();
            Intent intentStatus = new Intent();
            intentStatus.setAction(ACTION_STATUS_CHANGE);
            intentStatus.addCategory(Intent.CATEGORY_DEFAULT);
            intentStatus.putExtra(EXTRA_STATUS, status.name());
            intentStatus.putExtra(EXTRA_FILE, name);
            broadcaster.sendBroadcast(intentStatus);
            if(listener != null) {
                listener.onStatusChange(name, status);
            }
        }
    };

    /**
     * Starts saving the named cache unless that name is already being saved
     * @param name The AudioCacheMap name (filename without path)
     * @param cache The cache to save
     */
    private void startSaving(String name, AudioCacheMap cache) {
        if(name != null && name.length() > 0) {
            if(cache != null) {
                // Only one save per name runs at a time. A repeat request for the name being saved
                // is dropped, not queued. savingFileName is cleared when the saver reports SAVED,
                // CANCELLED or ERROR.
                if(!name.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The saver is given only the file name, so the cache must be registered under
                    // that name before the saver is started.
                    registerCache(name, cache);
                    intent.putExtra(EXTRA_FILENAME, name);
                    savingFileName = name;
                    saveStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Retrieve a named AudioCacheMap
     * @param name Name of the AudioCacheMap file name
     * @return Stored AudioCacheMap for the given name
     */
    public static AudioCacheMap getCache(String name) {
        AudioCacheMap retVal;

        if(name != null && name.length() > 0 && caches != null) {
            retVal = caches.get(name);
        } else {
            retVal = null;
        }

        return retVal;
    }

    /**
     * Mark a named cache file as not found
     * @param filename The file name of the item not found
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background, but isNotFound sees the value at
                    // once through the shared in-memory preferences.
                    editor.apply();
                }
            }
        }
    }

    private void saveIfChanged() {
        if(hasChanged()) {
            startSaving(currentFileName, cache);
        }
    }

    private void broadcastAlreadyInCache(String cacheFrom, String cacheTo) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, cacheFrom);
        intent.putExtra(EXTRA_TO_PATH, cacheTo);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Both times start at zero, so nothing counts as changed until a status change or load stamps
     * lastChangeTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused, so progress updates change the same notification.
        // setOnlyAlertOnce keeps each update silent.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPending(String path) {
        if(pendingUris == null) {
            pendingUris = new ArraySet<>();
        }
        pendingUris.add(path);
    }

    final void saveCache(String name) {
        startSaving(name, cache);
    }

    /**
     * Drops the named cache from the registry, so opening that name again reads its file. Nothing
     * is saved here. A cache that AudioCacheSaver is still writing stays registered, because the
     * saver looks it up by name when it runs; it then holds what the file holds.
     * @param name Name of the cache (a filename)
     */
    final void closeCache(String name) {
        if(name != null && !name.equals(savingFileName)) {
            registerCache(name, null);
        }
    }

    /**
     * @param fileName The file name of a cache entry (CacheItem.fileName)
     * @return The path of that file in the cache directory
     */
    public final String getCacheFilePath(String fileName) {
        return getCacheDirectory() + "/" + fileName;
    }

    /**
     * Updates the playback position of a CacheItem
     *
     * @param name The CacheItem name
     * @param progress The new playback position in milliseconds
     */
    public final void setProgress(String name, int progress) {
        if(cache != null) {
            cache.setProgress(name, progress);
        }
    }
    /**
     * Updates the playback position and status of a CacheItem
     *
     * @param name The CacheItem name
     * @param progress The new playback position in milliseconds
     * @param status The new status
     */
    public final void setProgressStatus(String name, int progress, CacheItem.Status status) {
        if(cache != null) {
            cache.setProgressAndStatus(name, progress, status);
        }
    }
    /**
     * Set the status of a CacheItem by Name
     * @param name Full name of the file
     * @param status New status
     */
    public final void setStatus(String name, CacheItem.Status status) {
        if(cache != null) {
            cache.setStatus(name, status);
        }
    }
    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * If no map is registered under the name, an empty one is registered and used at once while
     * the file loads in the background. If a map is registered, it takes over the service
     * listeners. With overwrite, it also receives the entries of the map being replaced.
     */
    final void setCurrentFile(String file, boolean overwrite) {
        AudioCacheMap existingCache = getCache(file);
        if(existingCache == null) {
            cache = new AudioCacheMap(defaultBufferSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(file, cache);
            loadFile(file);
        } else {
            existingCache.deleteListener = cacheDeleteListener;
            existingCache.statusListener = cacheStatusListener;
            if(overwrite && cache != null && existingCache != cache) {
                existingCache.mergeFrom(cache);
            }
            cache = existingCache;
        }
        currentFileName = file;
    }

    public final boolean download(String uri, boolean overWrite, boolean playOnDownload, PendingIntent autoPlay) {
        boolean retVal = false;

        // note the download request and start the notification service
        if(isPending(uri)) {
            // download already in progress
            retVal = true;
        } else {
            if(cache != null && uri != null && uri.length() > 0) {
                boolean alreadyCached = false;
                // An entry whose file still exists is reported as already cached. An entry whose
                // file is gone falls through and is downloaded again.
                if(!overWrite && cache.isCached(uri)) {
                    // already downloaded or downloading
                    String cachePath = cache.getPath(uri);
                    File cacheFile = new File(cachePath);
                    boolean fileExists = cacheFile.exists();
                    if(fileExists) {
                        // already cached
                        cache.setStatus(uri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uri, cachePath);
                        alreadyCached = true;
                        retVal = true;
                    }
                    // a missing file is downloaded again
                }
                // Without a network the request returns false unless the file was already cached.
                // Nothing is added to pendingUris in that case.
                if(!alreadyCached && NetworkUtils.isNetworkAvailable()) {
                    // The status is set and the path recorded before FileDownloader starts. Its
                    // DOWNLOADING and PROGRESS broadcasts then find the entry through hasEntry.
                    cache.setStatus(uri, CacheItem.Status.QUEUED);
                    // create the cache directory if needed
                    File cacheDir = new File(cache.getDirectory());
                    cacheDir.mkdirs();
                    String fileOut = cache.createPath(uri);
                    // record the path the file is downloaded to
                    cache.setPath(uri, fileOut);
                    Intent downloadService = new Intent(this, FileDownloader.class);
                    downloadService.putExtra(EXTRA_FROM_URI, uri)
                            .putExtra(EXTRA_TO_PATH, cache.getPath(uri))
                            .putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.ACCEPT_HEADER", "audio/*")
                            .putExtra(EXTRA_AUTOPLAY, playOnDownload)
                            .putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME",
                                    currentFileName)
                            .putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoPlay != null) {
                        downloadService
                                .putExtra(EXTRA_AUTOPLAY_INTENT, autoPlay);
                    }

                    // do not overwrite an existing file
                    downloadService.putExtra(EXTRA_OVERWRITE, false);
                    // reject HTML responses
                    ArrayList<String> rejectMimeTypes = new ArrayList<String>();
                    rejectMimeTypes.add("text/html");
                    downloadService.putStringArrayListExtra("com.belvotor.lagufatinshidqialubislengkap.extra.UNACCEPTABLE_MIME_TYPES", rejectMimeTypes);
                    startDownloadForeground(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(downloadService);

                    // Added only after the download service is started. A url is in pendingUris
                    // from here until its DOWNLOADED, CANCELLED or ERROR result arrives.
                    addPending(uri);

                    retVal = true;
                }
            }
        }
        return retVal;
    }
    /**
     * Downloads a file to the cache if it is not already in the cache
     * @param uri The url of the file to download
     * @return true if the file is already in the cache or its download has been started
     */
    public final boolean downloadFile(String uri) {
        // pass a null intent for play
        return download(uri, false, false, null);
    }
    /**
     * Deletes a file from the cache
     * @param uriFrom The url the file was downloaded from
     */
    public final boolean delete(final String uriFrom) {
        boolean retVal;

        // Returns false for a null or empty url, or an entry not in the cache. True
        // means the entry was cached. Deleting the file finishes later in FileDeleteTask and
        // reports through a broadcast.
        if(cache != null && uriFrom != null && uriFrom.length() > 0) {
            if(cache.isCached(uriFrom)) {
                final String path = cache.getPath(uriFrom);
                if(path != null && path.length() > 0) {
                    File file = new File(path);

                    if(file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean deleted) {
                                if(deleted) {
                                    cache.setDownloaded(uriFrom, false);
                                    cache.setStatus(uriFrom, CacheItem.Status.READY);
                                    broadcastDeleted(uriFrom, path);
                                } else {
                                    broadcastErrorMessage(uriFrom, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cache.setDownloaded(uriFrom, false);
                        cache.setStatus(uriFrom, CacheItem.Status.READY);
                    }
                }
                retVal = true;
            } else {
                // file not in cache
                retVal = false;
            }
        } else {
            retVal = false;
        }

        return retVal;
    }
    /**
     * Gets an item from the cache
     * @param name The name associated with the item
     * @return The item found
     */
    public final CacheItem getItem(String name) {
        if(cache != null) {
            return cache.getItem(name);
        } else {
            // Callers get CacheItem.empty() rather than null when there is no cache.
            return CacheItem.empty();
        }
    }
    /**
     * Checks to see if the cache has ANY entry associated with an item (may not be fully downloaded)
     * @param name The name (minus cache path) associated with the item.
     * @return True if the cache has an entry for the name, otherwise false
     */
    public final boolean hasEntry(String name) {
        boolean retVal;
        if(cache != null) {
            retVal = cache.hasEntry(name);
        } else {
            retVal = false;
        }
        return retVal;
    }

    /**
     * Checks to see if the cache has a file associated with a name key
     * @param name The name (minus cache path) associated with the file
     * @return True if the cache has a file for the name, otherwise false
     */
    public final boolean isCached(String name) {
        boolean retVal;
        if(cache != null) {
            retVal = cache.isCached(name);
        } else {
            retVal = false;
        }
        return retVal;
    }
    /**
     * Gets the path associated with a name, if any
     * @param name The name associated with the path
     * @return The path associated with the name, empty string if there is no cache
     */
    public final String getCachePath(String name) {
        if(cache != null) {
            return cache.getPath(name);
        } else {
            return "";
        }
    }
    /**
     * Gets the file name associated with a path, if any
     * @param path The path associated with the file name
     * @return The file name associated with the path, empty string if there is no cache
     */
    public final String getCacheFileName(String path) {
        if(cache != null) {
            return cache.getFileName(path);
        } else {
            return "";
        }
    }
    /*
     * Returns local storage cache path
     */

    public final String getCacheDirectory() {
        String path;
        if(cache != null) {
            path = cache.getDirectory();
        } else {
            path = "";
        }
        return path;
    }
    /**
     * Loads an audio cache from file
     *
     */
    final void loadFile(String name) {
        if(name != null && name.length() > 0) {
            // A repeat request for the file already loading is ignored. loadingFileName is cleared
            // when the loader reports a non-merge LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
            if(!name.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, name);
                loadingFileName = name;
                startService(intent);
                if(name.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, from);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, to);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Set the downloaded flag of a cache item
     */
    public final void setFlag(String name, boolean flagValue) {
        if(cache != null) {
            cache.setDownloaded(name, flagValue);
        }
    }

    /**
     * Broadcast an error condition
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // EXTRA_FILE is sent as an empty string rather than left out, so receivers always find the
        // key.
        intent.putExtra(EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Broadcast an error condition with an error message
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        broadcaster.sendBroadcast(intent);
    }
    final boolean isPending(String uri) {
        boolean retVal;
        retVal = pendingUris != null && uri != null && pendingUris.contains(uri);
        return retVal;
    }

    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // receives results from AudioCacheUpdater

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.KEY");

                if(cacheKey != null && cacheKey.length() > 0) {
                    String path = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if(autoPlay) {
                        // The PendingIntent is sent before the pending bookkeeping. A cancelled
                        // PendingIntent is ignored and does not stop the download result from
                        // being handled.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch(PendingIntent.CanceledException ex) {
                                // no action
                            }
                        }
                    }
                    // Only a url still in pendingUris lowers activeDownloads. A url already
                    // removed by FileDownloaderReceiver just gets the downloaded broadcast again.
                    if(isPending(cacheKey)) {
                        // remove this file from pending downloads
                        if(pendingUris != null) {
                            pendingUris.remove(cacheKey);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, path);

                        --activeDownloads;
                        // The count is clamped at zero so a surplus completion broadcast cannot
                        // leave it negative and keep later downloads from stopping the foreground
                        // state. The cache is saved before the notification is dropped.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            // download is complete
                            stopForeground(true);
                        }
                    } else {
                        // file is not among the pending downloads
                        broadcastDownloaded(cacheKey, path);
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String cacheKey = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.KEY");
                if(cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    // remove this file from pending downloads
                    if(pendingUris != null) {
                        pendingUris.remove(cacheKey);
                        if(pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // download is complete
                        stopForeground(true);
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.KEY");
                if(cacheKey != null && cacheKey.length() > 0 && isPending(cacheKey)) {
                    // remove this file from pending downloads
                    if(pendingUris != null) {
                        pendingUris.remove(cacheKey);
                        if(pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        // download is complete
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // receives results from AudioCacheLoader

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.belvotor.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE", false);
                    // A merge load brings in a cache file other than the current one. Its map is
                    // adopted, the current entries are merged into it, and it is re-registered
                    // under currentFileName. The source file is then deleted, marked not found,
                    // and dropped from the registry, so it is merged only once.
                    if(merge) {
                        boolean deleteFile = false;
                        if(!file.equals(currentFileName)) {
                            AudioCacheMap thisCache = getCache(file);
                            if(thisCache != null) {
                                // adopt the loaded cache, merging the current entries into it
                                thisCache.deleteListener = cacheDeleteListener;
                                thisCache.statusListener = cacheStatusListener;
                                if(thisCache != cache && cache != null) {
                                    thisCache.mergeFrom(cache);
                                }
                                cache = thisCache;
                                registerCache(currentFileName, cache);

                                // delete this file
                                File fileToDelete = getFileStreamPath(file);
                                String deletePath = fileToDelete.getAbsolutePath();
                                if(fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    }).execute(deletePath);
                                }
                                markNotFound(AudioCacheService.this, file);
                                if(file.length() > 0 && caches != null) {
                                    caches.remove(file);
                                }
                                deleteFile = true;
                            }
                        }
                        // Setting lastChangeTime makes hasChanged true, so the merged result is
                        // written by the next saveIfChanged.
                        if(deleteFile) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if(file.equals(currentFileName)) {
                        // switch to the loaded cache, merging in the current entries
                        setCurrentFile(file, true);
                        if(file.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFileName = "";
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A cancellation is reported only for the file this service is loading. Reports
                // for other names are ignored.
                if(file != null && file.equals(loadingFileName)) {
                    broadcastCancelled(file);
                    loadingFileName = "";
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A merge source that is missing is only marked not found. No error is broadcast,
                // because the current cache is unaffected.
                boolean merge = intent.getBooleanExtra("com.belvotor.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE", false);
                if(merge) {
                    markNotFound(AudioCacheService.this, file);
                } else if(file != null && file.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                boolean merge = intent.getBooleanExtra("com.belvotor.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE", false);
                // Errors while loading a merge source are dropped for the same reason. Only the
                // file currently loading produces an error broadcast.
                if(!merge) {
                    // error for a cache that remains in use
                    if(file != null && file.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName)) {
                    // lastSaveTime is the time the save began, so a change made while it ran
                    // still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent intentSaved = new Intent();
                    intentSaved.setAction(ACTION_SAVED);
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra(EXTRA_FILENAME, file);
                    broadcaster.sendBroadcast(intentSaved);
                    savingFileName = "";
                    // A load waiting in pendingFileName starts only after the save ends, whether
                    // it succeeded, was cancelled or failed. savingFileName is cleared first.
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName)) {
                    broadcastCancelled(file);
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if(file != null && file.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if(pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // receives progress and results from FileDownloader

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // see if this broadcast pertains to the current cache file
            String filename = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME");
            // isCurrentFile is true when the broadcast names the cache file this service currently
            // holds. Results for other cache files are still applied when the current cache has an
            // entry for the url. Otherwise they are only passed on to AudioCacheUpdater.
            boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            if("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String cacheFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if(cacheFrom != null && cacheFrom.length() > 0) {
                    // cache is not null here because onDestroy unregisters this receiver before it
                    // clears cache.
                    if(isCurrentFile || cache.hasEntry(cacheFrom)) {
                        String cacheTo = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(cacheFrom, CacheItem.Status.DOWNLOADING);
                        // ensure pending
                        addPending(cacheFrom);
                        Intent intentDownloading = new Intent();
                        intentDownloading.setAction(ACTION_DOWNLOADING);
                        intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                        intentDownloading.putExtra(EXTRA_FROM_URI, cacheFrom);
                        intentDownloading.putExtra(EXTRA_TO_PATH, cacheTo);
                        broadcaster.sendBroadcast(intentDownloading);
                    }
                }
            }

            if("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String cacheFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if(cacheFrom != null && cacheFrom.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(cacheFrom)) {
                        String cacheTo = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(cacheFrom, true);
                        cache.setStatus(cacheFrom, CacheItem.Status.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if(autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if(autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch(PendingIntent.CanceledException ex) {
                                    // no action
                                }
                            }
                        }
                        // pending must be read before the url is removed from pendingUris below.
                        // Otherwise a finished download would never lower activeDownloads or stop
                        // the foreground notification.
                        boolean pending = isCurrentFile || isPending(cacheFrom);
                        if(pendingUris != null) {
                            pendingUris.remove(cacheFrom);
                            if(pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(cacheFrom, cacheTo);
                        if(pending) {
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // download is complete
                                stopForeground(true);
                            }
                        }
                    }
                    // A download started for a different cache file is handed to
                    // AudioCacheUpdater, which records it in that file. Its SAVED reply comes back
                    // to AudioCacheUpdaterReceiver, which lowers activeDownloads only if the url
                    // is still pending, so one download is not counted off twice.
                    if(!isCurrentFile) {
                        // hand the result to AudioCacheUpdater for a cache file that is not the current one
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if(filename != null && !filename.isEmpty()
                                && cacheFrom != null && !cacheFrom.isEmpty()
                                && path != null && !path.isEmpty()) {
                            Intent updateDownload = new Intent("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                updateDownload.putExtras(intent.getExtras());
                            }
                            updateDownload.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME", filename)
                                    .putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.KEY", cacheFrom)
                                    .putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateDownload);
                        }
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String cacheFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if(cacheFrom != null && cacheFrom.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(cacheFrom)) {
                        long progressBytes = intent.getLongExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PROGRESS_BYTES", 0);
                        long progressMax = intent.getLongExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TOTAL_BYTES", 0);
                        String uriTo = intent.getStringExtra(EXTRA_TO_PATH);
                        if(uriTo == null) {
                            uriTo = "";
                        } else {
                            // Only the file name is shown in the notification. For example,
                            // "/data/cache/song.mp3" shows "song.mp3". A backslash is tried when
                            // there is no forward slash.
                            int slashPosition = uriTo.lastIndexOf('/');
                            if(slashPosition < 0) {
                                slashPosition = uriTo.lastIndexOf('\\');
                            }
                            if(slashPosition >= 0) {
                                uriTo = uriTo.substring(slashPosition + 1);
                            }
                        }
                        // update the notification builder with this file's progress
                        Notification notification = getNotificationBuilder()
                                .setContentText(uriTo)
                                .setProgress((int) progressMax, (int) progressBytes, false)
                                .build();
                        // The same id as startForeground is used, so each progress update replaces
                        // the foreground notification instead of adding one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if(cacheFrom != null && cacheFrom.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(cacheFrom)) {
                        cache.setStatus(cacheFrom, CacheItem.Status.CANCELLED);
                        if(isCurrentFile || isPending(cacheFrom)) {
                            if(pendingUris != null) {
                                pendingUris.remove(cacheFrom);
                                if(pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // download is complete
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheFrom = intent.getStringExtra(EXTRA_FROM_URI);
                if(cacheFrom != null && cacheFrom.length() > 0) {
                    if(isCurrentFile || cache.hasEntry(cacheFrom)) {
                        cache.setStatus(cacheFrom, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if(errorMessage != null && errorMessage.length() > 0) {
                            Intent intentError = new Intent();
                            intentError.setAction(ACTION_ERROR);
                            intentError.addCategory(Intent.CATEGORY_DEFAULT);
                            intentError.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            intentError.putExtra(EXTRA_FILE, cacheFrom);
                            broadcaster.sendBroadcast(intentError);
                        } else {
                            broadcastError();
                        }
                        if(isCurrentFile || isPending(cacheFrom)) {
                            if(pendingUris != null) {
                                pendingUris.remove(cacheFrom);
                                if(pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }
                            --activeDownloads;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                // download is complete
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Lifecycle methods below this point
     */

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel must exist before
        // startForeground uses NOTIFICATION_CHANNEL_ID. Creating it again on a later onCreate
        // keeps the user's settings for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create the cache
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultBufferSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;

        // message receiver for filedownloader
        if(downloaderReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADED");
            updaterFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.DOWNLOADING");
            updaterFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.PROGRESS");
            updaterFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.CANCELLED");
            updaterFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            // The saver and loader names are reset on registration so a fresh instance accepts the
            // first save or load of any name.
            if(downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, updaterFilter);
            }
        }
        // message receiver for saving the audio cache to disk
        if(saverReceiver == null) {
            IntentFilter updateFilter = new IntentFilter(
                    "com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.SAVED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.CANCELLED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheSaver.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, updateFilter);
                savingFileName = "";
            }
        }
        // message receiver for loading the audio cache from disk
        if(loaderReceiver == null) {
            IntentFilter updateFilter = new IntentFilter(
                    "com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.LOADED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.CANCELLED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheLoader.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, updateFilter);
                loadingFileName = "";
            }
        }
        // message receiver for AudioCacheUpdater
        if(updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter(
                    "com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.belvotor.lagufatinshidqialubislengkap.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // destroy service and any receivers
        if(downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if(loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if(updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // save the cache only if it has changed
        saveIfChanged();
        // destroy cache
        if(cache != null) {
            // The map may outlive the service in the static registry. Clearing its listeners stops
            // it from broadcasting through a destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null. With START_NOT_STICKY, the system does not
        // restart the service with a null intent.
        String action = intent.getAction();

        if(action.equals(ACTION_START)) {
        } else if(action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing file name falls back to currentFileName. If both are empty,
            // startSaving does nothing.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            if(!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if(action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if(filename == null || filename.length() == 0) {
                if(currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }
            loadFile(filename);
        } else if(action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if(action.equals(ACTION_DOWNLOAD)) {
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if(action.equals(ACTION_DELETE)) {
            final String uriFrom = intent.getStringExtra(EXTRA_FROM_URI);
            delete(uriFrom);
        }
        // The service is not recreated after being killed. Any pending downloads are lost, and the
        // cache is reloaded only when asked.
        return START_NOT_STICKY;
    }
}
