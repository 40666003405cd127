/*
 * Drives one MediaPlayer through the tracks of the held Playlist in response to start intents, and
 * reports every change as a local broadcast. A play request for a playlist the service does not
 * hold records the wanted index, fires the caller's load PendingIntent and waits. The playlist
 * manager later calls the static onPlaylistLoaded or onPlaylistExpanded, which reach the running
 * service through the static instance and finish the request on the main thread. load resets the
 * player and prepares it asynchronously, onPrepared starts it only if nothing paused it meanwhile,
 * and onCompletion moves through the playlist until no track follows and then stops.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the tracks of one playlist with a MediaPlayer, in the foreground while a track is loaded.
 * Actions: START only starts the service; PLAY (extras TRACK_INDEX, PLAYLIST_ID,
 * PLAYLIST_LOAD_INTENT) plays or resumes a track; PAUSE, STOP, PREVIOUS and NEXT.
 * Local broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing means a track is loading and will start once ready. Paused can also be set while a
     * track is still preparing, and then the track waits after it is prepared.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_BASE = "com.belvotor.lagufatinshidqialubislengkap.audio.action.";
    /**
     * These action strings are handed out through the get...Action methods, so callers can build
     * intents without reaching the private constants.
     */
    private static final String ACTION_PLAY = ACTION_BASE + "PLAY";
    private static final String ACTION_PAUSE = ACTION_BASE + "PAUSE";
    private static final String ACTION_STOP = ACTION_BASE + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_BASE + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_BASE + "NEXT";

    private static final String EXTRA_BASE = "com.belvotor.lagufatinshidqialubislengkap.extra.";
    /**
     * play reads TRACK_INDEX and PLAYLIST_ID; a missing index falls back to the held playlist's
     * current track.
     */
    private static final String EXTRA_TRACK_INDEX = EXTRA_BASE + "TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_BASE + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_BASE + "STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_BASE + "NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = EXTRA_BASE + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    private static final String BROADCAST_BASE = "com.belvotor.lagufatinshidqialubislengkap.broadcast.";
    /**
     * broadcast adds CATEGORY_DEFAULT to each of these, so a receiver's IntentFilter has to list
     * that category to match.
     */
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_BASE + "STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_BASE + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_BASE + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_BASE + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";
    /**
     * There is one notification id, so each load replaces the foreground notification instead of
     * adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the playlist manager's static calls.
    private static volatile AudioService instance;

    // Track to play once the awaited playlist arrives.
    public int startIndex;
    /**
     * True while a play request waits for a playlist. It is cleared when deliver starts the
     * request, when play runs directly, when stop runs, or when the load intent turns out to be
     * cancelled.
     */
    private boolean playOnLoad;
    /**
     * The id that the waiting request wants; null accepts whichever playlist arrives next.
     */
    private String awaitedPlaylistId;

    private Playlist playlist;
    /**
     * A repeat mode set before any playlist is held is still reported by getRepeatMode;
     * setRepeatMode also copies it into the playlist held at that time.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlayerState state = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next load or stop. It guards every player call that
     * needs a prepared player: start on resume, position, duration and seek.
     */
    private boolean prepared;
    // The track in the player; null while stopped.
    private AudioItem item;
    /**
     * The loaded track's title, or its url when the title is null or empty; it is empty while
     * stopped.
     */
    private String nowPlayingText = "";
    /**
     * Bound to the main looper, so deliver can move work off the playlist manager's worker thread.
     */
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);

        // From Android O a notification needs an existing channel, so the channel is created
        // before any load calls startForeground. IMPORTANCE_LOW posts it without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // instance is published last, after the handler and broadcaster exist, so deliver never
        // reaches a service that is only partly set up.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // instance is cleared first, so deliver drops any new arrival, and the posted runnable's
        // instance check rejects one already queued for this service.
        instance = null;

        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // load runs only when previous or next returns true, using the index that call left
            // current; otherwise the player keeps its track and state.
            if (playlist != null && playlist.previous()) {
                load(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY the system does not restart a killed service with a null intent.
        return START_NOT_STICKY;
    }

    // Called by the playlist manager on its worker thread.
    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * An expanded playlist goes the same way as a loaded one, so either can satisfy a waiting play
     * request.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    private static void deliver(final Playlist loaded) {
        // instance is read once into a local, so the check and the posted runnable work on the
        // same service even if instance changes in between.
        final AudioService service = instance;

        if (service != null && loaded != null) {
            // keepPlace runs on the caller's thread before the hand-off, so the copy carries the
            // current place whether or not it starts playback.
            service.keepPlace(loaded);
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    String awaited = service.awaitedPlaylistId;

                    // This runs only if the service is still the live one, a request still waits,
                    // and the playlist is the awaited one. A stop or a direct play in between
                    // clears playOnLoad, so a late delivery does nothing. For example, awaited "b"
                    // with loaded.id "a" leaves the request waiting for the next delivery.
                    if (instance == service && service.playOnLoad && (awaited == null || awaited.equals(loaded.id))) {
                        service.playOnLoad = false;
                        service.setPlaylist(loaded);
                        // When startIndex is -1 or out of range, playTrack falls back to the
                        // current or first track.
                        service.playTrack(service.startIndex);
                    }
                }
            });
        }
    }

    // A copy of the service's own list, read from the file or the resources, takes the track that
    // the service is on and its shuffle order, before the screen hands the copy back to the service.
    private void keepPlace(Playlist loaded) {
        Playlist current = playlist;

        // Only a list that isSameAs the held one takes over its place; any other list keeps its
        // own current index.
        if (current == null || !current.isSameAs(loaded)) {
            return;
        }
        int index = current.getCurrentIndex();

        // The index carries over only when the same item sits there in both lists, so a list whose
        // tracks moved does not jump to a different track. For example, at index 3, equal items
        // are kept and unequal ones are not.
        if (loaded.isValidIndex(index) && loaded.getItem(index).equals(current.getItem(index))) {
            loaded.setCurrentIndex(index);
        }

        // The shuffle order is copied only in SHUFFLE mode and only when both lists have the same
        // size, because an order built for another length could point past the end. The new
        // ArrayList keeps the two lists from sharing one order.
        if (current.shuffleMode == Playlist.ShuffleMode.SHUFFLE && current.shuffleOrder != null
                && current.shuffleOrder.size() == loaded.size()) {
            loaded.shuffleOrder = new ArrayList<>(current.shuffleOrder);
        }
    }

    private void play(Intent intent) {
        // Without TRACK_INDEX the index is the held playlist's current one, or -1 when none is
        // held; playTrack later treats -1 as the current or first track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

        // A missing PLAYLIST_ID matches whatever playlist is held. The request waits only when no
        // playlist is held or a different id is asked for.
        if (playlist == null || playlistId != null && !playlistId.equals(playlist.id)) {
            // Wait for the playlist manager to load the wanted playlist (see deliver).
            startIndex = index;
            awaitedPlaylistId = playlistId;
            playOnLoad = true;
            // Without a load intent the request still waits, for a delivery that something else
            // triggers.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled PendingIntent cannot load anything, so the wait is dropped.
                    playOnLoad = false;
                }
            }
            return;
        }
        // Any earlier wait is cleared, so a late delivery cannot replace the track picked here.
        playOnLoad = false;
        playTrack(index);
    }

    // Resumes the track when it is the paused one, leaves it when it already plays, else loads it.
    // An invalid index means the current track, or the first.
    private void playTrack(int index) {
        if (!playlist.isValidIndex(index)) {
            // For example, index 7 in a 5-track list whose current index is -1 becomes 0. In an
            // empty list 0 is invalid too, and nothing happens.
            index = Math.max(playlist.getCurrentIndex(), 0);

            if (!playlist.isValidIndex(index)) {
                return;
            }
        }

        // Item equality, not the index, decides whether to reload, so an equal item at another
        // index resumes instead of restarting.
        if (item == null || !item.equals(playlist.getItem(index))) {
            load(index);
        } else if (state == PlayerState.Paused) {
            // The current index is updated because the equal item may sit at a different index
            // from the one that was current.
            playlist.setCurrentIndex(index);

            if (prepared) {
                player.start();
                setState(PlayerState.Playing);
            } else {
                // The track is not prepared yet, so the state goes back to Preparing and
                // onPrepared starts it.
                setState(PlayerState.Preparing);
            }
        }
    }

    /**
     * Makes index the current track, points the player at it and starts asynchronous preparation.
     * The state becomes Preparing, and onPrepared starts playback when preparation ends.
     */
    private void load(int index) {
        playlist.setCurrentIndex(index);
        item = playlist.getItem(index);
        // prepared goes false before the reset, so position, duration and seek calls leave the
        // player alone until onPrepared.
        prepared = false;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.url;

        if (player == null) {
            // Listeners are attached only when the player is created. Later loads reuse the player
            // through reset, which returns it to the idle state that setDataSource needs.
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }

        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets sit under playlist.folder when it is set: folder "songs" and url "a.mp3"
                // open songs/a.mp3. With no folder, the url itself is the asset path.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);

                try {
                    // The start offset and length select this asset inside the packed file that
                    // the descriptor refers to.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed in finally, whether or not setDataSource succeeded.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
        } catch (IOException e) {
            // A track that cannot be opened stops the service and reports an error, skipping
            // prepare and the notification.
            fail();
            return;
        }
        // prepareAsync returns at once, and the state is set to Preparing just after, so
        // onPrepared finds Preparing when it runs later and starts playback.
        player.prepareAsync();
        // startForeground is called on every load, so the notification title follows the new
        // track.
        startForeground(NOTIFICATION_ID, buildNotification());
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);

        // Tapping the notification opens the playlist's owner activity when one is named;
        // otherwise a tap does nothing.
        if (playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, 0));
        }
        return builder.build();
    }

    private void pause() {
        // Only a started player is paused; a preparing one has not started yet, so only the state
        // changes.
        if (state == PlayerState.Playing) {
            player.pause();
        }

        // A track paused while preparing stays paused once prepared.
        if (state == PlayerState.Playing || state == PlayerState.Preparing) {
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // The player is released rather than reset, and the next load builds a new one.
            player.release();
            player = null;
        }
        prepared = false;
        item = null;
        playOnLoad = false;
        nowPlayingText = "";
        // true removes the notification along with the foreground status.
        stopForeground(true);
        // No empty now-playing text follows: the screen blanks its status on Stopped.
        setState(PlayerState.Stopped);
        // The service ends once no screen is bound either.
        stopSelf();
    }

    // The error goes out after the stop, so the screen shows it rather than "no track".
    private void fail() {
        // The message is formatted before stop clears nowPlayingText, so it still names the
        // failing track.
        String message = getString(R.string.error_playing_track, nowPlayingText);
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;

        // If a pause came during preparation, the state is Paused and the player waits; playTrack
        // starts it later because prepared is now true.
        if (state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Asks the playlist for the next track with reason TRACK_COMPLETED; when none follows,
        // playback ends with a full stop.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            load(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not also
        // called.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;

        if (playlist != null) {
            // The state is mirrored into the playlist; a playlist set later gets the state only at
            // the next state change.
            playlist.playerState = newState;
        }
        // The state is sent as its enum name.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    // Plays startIndex of the next playlist loaded or expanded, whichever it is.
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
        awaitedPlaylistId = null;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the list without touching the player, so a loaded track keeps playing until the
        // next load.
        this.playlist = playlist;
    }

    public PlayerState getState() {
        return state;
    }

    public int getPosition() {
        // Returns -1 while no track is prepared, which includes Preparing and Stopped.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // False while preparing even for a url track, because prepared is checked first.
        return prepared && !item.isAsset();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return item;
    }

    public void seekTo(int ms) {
        if (prepared) {
            // The broadcast carries the requested ms, not the position the player actually
            // reaches.
            player.seekTo(ms);
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Read from the playlist when one is held; otherwise it is the mode stored by
        // setRepeatMode.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist held, the mode is reported as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
