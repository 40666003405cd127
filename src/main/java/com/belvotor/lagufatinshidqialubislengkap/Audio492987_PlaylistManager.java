package com.belvotor.lagufatinshidqialubislengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Background service that loads, expands and saves the playlist.
// Static helper methods read the current status from SharedPreferences.
// Results and errors are sent as local broadcasts.
// The currently loaded Playlist is a static object that can be accessed from anywhere.
public class Audio492987_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD_PLAYLIST = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_PLAYLIST_ERROR = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_KEY_FILENAME = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_KEY_STATUS = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.STATUS";
    private static final String EXTRA_KEY_PLAYLIST_ID = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_KEY_FILES_RES_ID = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_SAVE_TO_FILE_AFTER_EXPANDING = "com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_NAME = "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    // 24 hours
    private static final long MAX_PLAYLIST_AGE = 86400000L;

    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;


    public Audio492987_PlaylistManager() {
        super("Audio492987_PlaylistManager");
    }

    // Creates the Intent that triggers playlist loading.
    static Intent createLoadIntent(Context caller, String playlistSource) {
        Intent loadPlaylistIntent = new Intent(ACTION_LOAD_PLAYLIST, null, caller, Audio492987_PlaylistManager.class);
        loadPlaylistIntent.putExtra(EXTRA_KEY_FILENAME, playlistSource);
        // A maximum age of 0 means the loaded playlist never counts as stale.
        loadPlaylistIntent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return loadPlaylistIntent;
    }

    // Loads an existing local JSON playlist file.
    private Playlist loadPlaylist(String playlistSource, long maxAgeMilliSecs) {

        Playlist pl = null;
        // The loader is kept in a volatile field so that onStartCommand, on the main thread, can
        // mark it cancelled while this worker thread is still loading.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistSource);

                if (!loader.isCancelled() 
				&& !(loader.state == Playlist.PlaylistLoader.LoadState.FAILED)) {

                    long age = startTime - loader.timestamp;


                    // A maximum age of 0 or less accepts any age. Otherwise the timestamp must not
                    // be in the future: with a maximum of 86400000, a start of 1000 and a
                    // timestamp of 500 give an age of 500, which is accepted, while a timestamp of
                    // 1500 gives -500, which counts as stale.
                    if (maxAgeMilliSecs <= 0L 
					|| (age >= 0L && age <= maxAgeMilliSecs)) {

                        pl = new Playlist(loader, this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told here, before broadcastPlaylistLoaded makes this
                        // playlist the current one.
                        AudioService.onPlaylistLoaded(pl);
                    } else {
                        // The playlist is too old.
                        setStatus(LoadStatus.STALE);
                    }
                }

            } catch (FileNotFoundException e) {
                // The playlist file is missing
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    // Save the currently loaded playlist into a JSON file.
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        // The save replaces the loader field, so onStartCommand and onDestroy see this loader.
        // onDestroy leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            // LOAD
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);

                // Defaults to 24 hours.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE);

                if (filename == null || "".equals(filename)) {
                    // No file name given, but one is needed
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					
                    return;
                }
                // A cancelled or failed load returns null here without changing the status, so the
                // checks below decide what is broadcast.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // First check if we're being cancelled
                if (cancelled 
				|| loader != null && loader.isCancelled() 
				|| (expander != null && expander.isCancelled())) {
                    // Cancelled, don't continue
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // The playlist is null here. The reason (STALE, NOT_FOUND, ERROR_LOADING or
                    // LOADING) travels in the status extra.
                    broadcastPlaylistNotLoaded(playlist, filename);
                }

            } 
			// EXPAND
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
				

                // The static playlist is read once, so a change to it during expansion does not
                // mix two playlists.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    // Nothing to expand!
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = originalPlaylist.id;
                Playlist expandedPlaylist = null;

                // All four resource ids must be supplied. A missing extra reads as 0, which
                // getStringArray rejects with Resources.NotFoundException, and that exception is
                // not caught here.
                int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A null file name still passes this test. With the flag set, savePlaylist then
                // reports ERROR_SAVING.
                boolean mustSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_TO_FILE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (originalPlaylist != null && res != null) {
                        // Copy the metadata of the current playlist into the expander
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            expander.author = originalPlaylist.author;
                            expander.description = originalPlaylist.description;
                            expander.image = originalPlaylist.image;
                            expander.link = originalPlaylist.link;

                            Playlist.PlaylistExpander completedExpander = expander.expand(files, titles, descriptions, trackTypes);

                            expandedPlaylist = completedExpander.build();
                            expandedPlaylist.ownerClassName = originalPlaylist.ownerClassName;
                        }
                    }
                }

                // Check again for cancellation after building the list
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
					
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    // This call also makes the expanded playlist current. The save below runs only
                    // after the status is EXPANDED and the broadcast has gone out.
                    broadcastPlaylistExpanded(expandedPlaylist);
					
                    if (mustSave) {
                        savePlaylist(expandedPlaylist, filename);
						
                    }

                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
					
                }
            } 
			// SAVE
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // This saves whatever playlist is current when the intent is handled. With none
                // loaded, savePlaylist reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                savePlaylist(playlist, filename);
            } 
			// CANCEL
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    // Makes the loaded playlist the current one and announces it.
    private void broadcastPlaylistLoaded(Playlist playlist, String playlistSource) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is set before sending, so receivers calling getCurrentPlaylist
            // see the new one.
            Audio492987_PlaylistManager.setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, playlistSource);
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    // Retrieves the current Playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Sets the Playlist to be returned by later getCurrentPlaylist() calls.
    static void setCurrentPlaylist(Playlist playlist) {
        Audio492987_PlaylistManager.currentPlaylist = playlist;
    }

    // Common prefix of this service's action and preference names.
    public static String getNamePrefix() {
        return "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.";
    }

    // Reads from SharedPreferences what the current status of the PlaylistManager is.
    static LoadStatus readStatus(ContextWrapper cw) {

        LoadStatus ret = LoadStatus.UNKNOWN;
        // The static readers and the service must use the same preference file and key for status
        // to be shared.
        SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                // Enum.valueOf throws IllegalArgumentException if the stored name matches no
                // LoadStatus constant.
                ret = LoadStatus.valueOf(prefs.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    // Sets the full internal status: in memory and in SharedPreferences.
    private void setStatus(LoadStatus status) {

        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, LoadStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which blocks the calling thread. setStatus is
                // called from onHandleIntent, which runs on the worker thread.
                editor.commit();
            }
        }
    }

    // Announces that the playlist has been saved to the given file.
    private void broadcastPlaylistSaved(String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Announces that no playlist could be loaded from the given file.
    private void broadcastPlaylistNotLoaded(final Playlist playlist, final String filename) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field carries the reason the load produced no playlist.
        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    // Makes the expanded playlist the current one and announces it.
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {

        if (expandedPlaylist != null) { 
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio492987_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    // Announces an error together with the current status and, if known, the file name and playlist id.
    private void broadcastError(String filename, String playlistId) {

        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the status field, so every caller sets the status before calling here.
        broadcastIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    // Cancel expanding or loading as soon as possible but in a controlled way.
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // CANCEL A LOAD
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // onStartCommand runs on the main thread even while onHandleIntent is busy on the
                // worker thread. That is why cancellation is done here and shared through volatile
                // fields.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super call still queues the intent, so CANCEL also reaches onHandleIntent, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        // If the service is destroyed while loading or expanding, cancel the
        // running work. A save in progress is not interrupted.
        if (status != LoadStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistLoader.LoadState.IDLE || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Only an idle or running load is marked cancelled. Finished, failed or already
            // cancelled loaders keep their state.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.IDLE || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Tells whether the stored status is EXPANDING.
    static boolean isExpanding(ContextWrapper cw) {

        return readStatus(cw) == LoadStatus.EXPANDING;
    }

    // Tells whether the stored status is LOADING or EXPANDING.
    static boolean isLoadingOrExpanding(ContextWrapper cw) {

        final LoadStatus status = readStatus(cw);
        return status == LoadStatus.LOADING 
		|| status == LoadStatus.EXPANDING;
    }

    // Tells whether the stored status is SAVING or EXPANDING.
    static boolean isSavingOrExpanding(ContextWrapper cw) {

        final LoadStatus status = readStatus(cw);
        return status == LoadStatus.SAVING 
		|| status == LoadStatus.EXPANDING;
    }

    // Tells whether the screen can wait for this service's broadcasts instead of starting a load:
    // true only while a load or an expansion runs, since only those end in a broadcast that
    // delivers the playlist. The stored status outlives the process, so LOADING or EXPANDING left
    // by a process that died mid-work counts only once this process holds a playlist.
    static boolean isInitialized(ContextWrapper cw) {

        return currentPlaylist != null && isLoadingOrExpanding(cw);
    }

    // Tells whether the refresh spinner should run: while the playlist is being expanded.
    static boolean isBusy(ContextWrapper cw) {

        return isExpanding(cw);
    }

    // Tells whether the stored status is SAVED.
    static boolean isSaved(ContextWrapper cw) {

        return readStatus(cw) == LoadStatus.SAVED;
    }
}
