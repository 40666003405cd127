/*
 * Shows one playlist as a scrolling track list under a bar of music controls, and keeps that list,
 * a bound AudioService and a bound AudioCacheService in step. The playlist is either built at once
 * from resource arrays or loaded and expanded by Audio492987_PlaylistManager. The manager's
 * results come back as local broadcasts to PlaylistManagerReceiver, which swaps in the new
 * Playlist, reconciles it with the service's copy and refreshes the adapter. Player changes reach
 * AudioServiceReceiver and the one-second progressUpdater, which drive the play and pause buttons,
 * seek bar, times, title and the blinking paused time. onStart binds both services and registers
 * three receivers, and onStop releases them in the same pairs, so the receivers only run between
 * those two calls.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acting as the adapter's item click and context menu listener lets a tapped row go to playTrack
 * and a long press build its menu in onCreateItemContextMenu.
 */
public class Audio492987 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean trackingEnabled = true;
	/**
	 * One helper shared by every instance, read only by isParentReachable.
	 */
	private static AndromoActivity.ThemeHelper compatHelper = new AndromoActivity.ThemeHelper();
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return value in onStart and again by cacheConnection's callbacks;
	 * onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Text and scroll offset for the track info dialog (id 2). fillTrackInfo or the metadata
	 * listener fill them, onPrepareDialog reads them, and they go through the instance state
	 * bundle so an open dialog comes back with the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info dialog 3 is fetching, non-null while a fetch is pending. It is parcelled
	 * into the saved state, and a restored value makes onCreate treat the restart as showing track
	 * info.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The metadata task in flight, cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask runningTask;
	/**
	 * URL of the last live stream whose lookup returned StreamInfo.empty(). A later info request
	 * for that same URL skips the lookup and shows empty stream info at once; the value is kept
	 * across recreation.
	 */
	volatile String lastBad7Html;
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once a playlist and the service are both present; each
	 * place that acts on it resets it to false.
	 */
	private boolean autoPlayPending;
	/**
	 * Marked true in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a refresh progress request made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh menu item stays in the options menu.
	 */
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi pendingLoader;
	private SeekBar progressBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Index of this class's name in activity_000_classes, found in onCreate; -1 until then or when
	 * absent. It names the screen in share text when no track text exists.
	 */
	int activityIndex = -1;
	/**
	 * The sound type code (1 ringtone, 2 notification, 3 alarm) and track index a permission flow
	 * is working on, so its dialog, settings or permission callbacks can resume it; -1 means no
	 * flow is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints until applyControlColors derives both from the toolbar theme or swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true only once playerConnection delivers the service, while bindRequested
	 * turns true as soon as bindService is called; onStart checks both so a bind still in flight
	 * is not repeated, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true; // SET THIS TO FALSE TO DISABLE RINGTONE CUSTOMIZATION
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick; the next tick applies the flipped value.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so Runnables posted to it run on the main
	 * thread, where dialogs and views may be touched from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * onServiceConnected reconciles the two playlists: when the service already holds a non-empty
	 * playlist that isSameAs this one, the activity adopts the service's object so both share
	 * state; when the service holds none or an empty one, it receives this screen's playlist; a
	 * different non-empty playlist is left in the service untouched.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder carries a reference to the service; its get() result is cast to the
			// concrete service.
			audioService = (AudioService)((ServiceBinder)service).reference.get();
			serviceBound = true;
			updateSeekBarUi();

			// A paused session of this playlist shows by blinking the current time.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						// isCacheSyncEnabled returns false, so setPlayOnLoad receives false here.
						audioService.setPlayOnLoad(isCacheSyncEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(isCacheSyncEnabled());
				}

				// An explicit track from the launching intent wins over the generic first-track
				// request, and the flags are consumed here so updatePlaylistAdapter does not play
				// again.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Refreshed after connecting because getShuffleMode and getRepeatMode may fall back to
			// the service once it exists.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect, points the cache service at the shared cache file, saving and closing any other
	 * file it had open first, then merges this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).reference.get();
			cacheBound = true;

			String cacheFileName = "audio_cache.dat";

			if (cacheFileName.length() > 0)
			{
				// With a cache already loaded, switching files saves and closes the old one first;
				// with no file name recorded yet it simply opens the shared one.
				if (cacheService.cache != null)
				{
					if (!cacheFileName.equals(cacheService.currentFileName))
					{
						if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0)
							cacheService.setCurrentFile(cacheFileName, true);
						else
						{
							cacheService.saveCache(cacheService.currentFileName);
							cacheService.closeCache(cacheService.currentFileName);
							cacheService.setCurrentFile(cacheFileName, false);
						}
					}
				}
				else
					cacheService.setCurrentFile(cacheFileName, false);
			}

			String mergeFileName = "Audio492987_cache.dat";

			// merge this activity's own cache file into the shared one, then delete it
			if (mergeFileName.length() > 0 && !AudioCacheService.isNotFound(cacheService, mergeFileName)
					&& !mergeFileName.equals(cacheService.currentFileName))
			{
				// The merge runs in AudioCacheLoader, started through the cache service's own
				// context, and is skipped when the file is missing or already the current one.
				Intent intent = new Intent(cacheService, AudioCacheLoader.class);
				intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.FILENAME", mergeFileName);
				intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.MERGE_AND_DELETE", true);
				cacheService.startService(intent);
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheBound = false;
			pendingLoader = null;
		}
	};
	/**
	 * Each tick flips the current time text between visible and invisible. startBlinking posts the
	 * first tick after the runner's interval and marks it running; stopBlinking stops it and
	 * forces the text visible so it does not stay hidden.
	 */
	private BlinkRunner blinker = new BlinkRunner(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility(blinkVisible? View.VISIBLE: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself one second later only while the service reports playing, so the loop ends by
	 * itself on pause or stop and is restarted by updateSeekBarUi. A position of -1 means none is
	 * known and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int position = audioService.getPosition();

					if (position != -1)
					{
						progressBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						progressBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						progressBar.postDelayed(progressUpdater, 1000L); // call run() after one second

					return;
				}
			}
		}
	};

	/**
	 * Builds share text as the title, then the non-empty ones of album, artist and year in
	 * parentheses, then the URL. For title T, no album, artist A and year Y it gives "T (A, Y)",
	 * plus a space and the URL when hasUrl is true; with no title only the URL is used. The result
	 * is passed through the listening_to format.
	 */
	private String describeTrack(AudioItem track)
	{
		String description = "";

		if (track != null)
		{
			String title = track.title;

			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean addAlbum = (album != null && album.length() > 0);
				boolean addArtist = (artist != null && artist.length() > 0);
				boolean addYear = (year != null && year.length() > 0);

				if (addAlbum || addArtist || addYear)
				{
					description = title + " (";

					if (addAlbum)
					{
						description += album;

						if (addArtist)
							description += ", " + artist;

						if (addYear)
							description += ", " + year;
					}
					else if (addArtist)
					{
						description += artist;

						if (addYear)
							description += ", " + year;
					}
					else if (addYear)
						description += year;

					description += ")";
				}
				else
					description = title;

				if (track.hasUrl())
				{
					if (description.length() > 0)
						description += " ";

					description += track.url;
				}
			}
			else
			{
				String url = track.url;

				if (url != null && url.length() > 0)
					description = track.url;
			}
		}

		return getString(R.string.listening_to, description);
	}

	/**
	 * Ringtone setting needs WRITE_EXTERNAL_STORAGE. With it granted, the request code picks the
	 * sound type and setRingtoneFor runs at once; otherwise the system prompt is shown, preceded
	 * by an explanation dialog when the platform says a rationale is due, and
	 * onRequestPermissionsResult finishes the work under the same code.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		// Stored first so the dialog listeners and onRequestPermissionsResult, which run later,
		// know what to resume.
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The listener reads the field because it runs after this
									// method returns; it still equals requestCode.
									ActivityCompat.requestPermissions(Audio492987.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(final DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		}
		else
		{
			// Codes 1 to 3 are the same numbers as the context menu groups that start this flow.
			switch (requestCode)
			{
				case 1:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFor(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS. Callers pass one day or 0.
	 */
	private void startPlaylistLoad(long maxAge)
	{
		// An explicit intent to the playlist manager; its reply arrives as a PLAYLIST_LOADED or
		// PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and not-loaded falls back to
		// expandPlaylist.
		Intent intent = new Intent("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.LOAD", null, this, Audio492987_PlaylistManager.class);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME", "Audio492987_playlist.json");
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from a live stream's info. StreamInfo.empty() is compared by
	 * identity, so that shared instance means no info. With a song title the title shows the item
	 * title, a blank line and the song, e.g. "Radio", blank line, "Tune"; the stream block lists
	 * status, listeners, peak, maximum and bitrate on five lines. Artist, album and year are
	 * cleared since stream info carries none.
	 */
	private void fillTrackInfo(AudioItem trackItem, StreamInfo streamInfo)
	{
		String shoutcastText;

		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackItem.title + newline + newline + streamInfo.getSongTitle() : trackItem.title;
			shoutcastText = new StringBuilder()
					.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, streamInfo.bitrate)).toString();
		}
		else
		{
			trackInfoTitle = trackItem.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.description;
	}

	/**
	 * Called from the stream info listener. It clears the fetch state at once and posts the dialog
	 * work to the main thread, where progress dialog 3 gives way to info dialog 2. Because the
	 * listener sets lastBad7Html before calling this on an empty result, that URL no longer
	 * differs and the analytics label reads "Invalid 7.html".
	 */
	void showTrackInfo(final AudioItem trackItem, final StreamInfo streamInfo)
	{
		runningTask = null;
		gettingTrackInfo = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					fillTrackInfo(trackItem, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					Analytics.logDetailEvent("Audio", "Show Track Info", differsFromLastBad7Html(trackItem.url) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Only the shuffle mode keeps its current drawable; the others reset the plain shuffle icon.
	 * SHUFFLE is tinted active and SEQUENTIAL inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton button = findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			int color;

			switch (mode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and the service's copy, saves it under
	 * PLAYLIST_MODE for getSavedShuffleMode, updates the indicator and toasts a non-empty message.
	 * Turning shuffle on reshuffles this playlist first so its order can be handed to the service.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
				this.playlist.shuffle();
		}

		Playlist servicePlaylist;

		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		else
			servicePlaylist = null;

		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean copied = false;
				Playlist current = this.playlist;

				// reuse our shuffle order so the service plays in the same order
				if (current != null && current.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
						|| current.shuffleOrder.size() == servicePlaylist.items.size()))
				{
					// The order is copied when the sizes match or the service list is empty: a
					// 10-entry order fits 10 service items, while 9 items make the service shuffle
					// on its own. The copy is a new list, so a later reshuffle of one does not
					// touch the other.
					servicePlaylist.shuffleOrder = new ArrayList<>(current.shuffleOrder);
					copied = true;
				}

				if (!copied)
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes before returning, unlike apply.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS share the plain icon and end up
	 * differing only in tint, inactive for OFF and active for the others.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView view = findViewById(R.id.indicator_repeat);

		if (view != null)
		{
			int color;

			switch (mode)
			{
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and this playlist, updates the icon, stores it under
	 * REPEAT_MODE for getSavedRepeatMode and toasts a non-empty message; menu choices pass null
	 * for no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * One click listener serves both buttons and tells them apart by the which argument; back or
	 * touching outside goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while playing a playlist that is this screen's own, and exactly
	 * one of the two buttons is visible.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();

		// Looked up lazily and cached in the field.
		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
				return;
			}

			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False without a bound cache service or a file name; otherwise asks the service for the
	 * file's path and checks that it exists.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * A null URL counts as not different, so such a track never starts a stream lookup.
	 */
	private boolean differsFromLastBad7Html(String url)
	{
		return url != null && !url.equals(lastBad7Html);
	}

	/**
	 * From API 23 the write-settings grant is made on a system settings screen. After a confirm
	 * dialog this opens that screen for this package with request code 50; onActivityResult
	 * re-checks and carries on into the storage permission step.
	 */
	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.belvotor.lagufatinshidqialubislengkap"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(final DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Hands newPlaylist to the service while keeping its place. If the service's playlist differs
	 * in any field but isSameAs newPlaylist, the service's current track is located in newPlaylist
	 * and becomes its current index; a playlist that is not the same makes the method return and
	 * leaves the service alone. Without a service playlist it is simply handed over.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null)
			{
				Playlist.ensureInitialized();
				Playlist current = this.playlist;
				boolean same = true;

				// The field-by-field comparison means same stays true only when nothing in this
				// screen's copy differs from the service's.
				if (current != servicePlaylist)
				{
					if (current != null)
					{
						if (!EqualityUtils.equal(servicePlaylist.name, current.name) || !EqualityUtils.equal(servicePlaylist.id, current.id)
								|| !EqualityUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) || !EqualityUtils.equal(servicePlaylist.folder, current.folder)
								|| !EqualityUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) || !EqualityUtils.equal(servicePlaylist.updateMode, current.updateMode)
								|| !EqualityUtils.equal(servicePlaylist.repeatMode, current.repeatMode) || !EqualityUtils.equal(servicePlaylist.source, current.source)
								|| !EqualityUtils.equal(servicePlaylist.items, current.items) || !EqualityUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder))
						{
							same = false;
						}
					}
					else
						same = false;
				}

				if (!same)
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's own index is trusted only when its item is the track the
					// service is actually on.
					int index = servicePlaylist.getCurrentIndex();

					// find the service's current track in the new playlist, by item first and then by url
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;

						if (currentItem != null)
						{
							if (newPlaylist.items != null)
							{
								int size = newPlaylist.items.size();

								for (int n = 0; n < size; n++)
								{
									if (currentItem.equals(newPlaylist.items.get(n)))
									{
										index = n;
										break;
									}
								}
							}

							if (index == -1)
							{
								String url = currentItem.url;

								if (newPlaylist.items != null && url != null)
								{
									int size = newPlaylist.items.size();

									for (int n = 0; n < size; n++)
									{
										if (url.equalsIgnoreCase(newPlaylist.items.get(n).url))
										{
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// When no match is found index stays -1 and newPlaylist keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}

				// Copies the live player state so the list and saveListPosition see it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * One Toast is reused so quick messages replace each other rather than queue.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// Created once with empty text; later calls only swap the text.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Given -1 it takes the text color of the toolbar theme, otherwise the swatch text color. The
	 * inactive tint is the theme's secondary text color derived from the active one, or equals the
	 * active one without a theme. Transport buttons, title and times get the active tint; the
	 * shuffle and repeat indicators get the inactive tint here whatever their mode.
	 */
	private void applyControlColors(int color)
	{
		if (color == -1)
		{
			int theme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

			if (theme != 0)
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
		}
		else
			activeColor = color;

		inactiveColor = activeColor;
		int theme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);

		if (theme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);

		ImageView play = findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView title = findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(activeColor);

		TextView timeCurrent = findViewById(R.id.time_current);

		if (timeCurrent != null)
			timeCurrent.setTextColor(activeColor);

		ImageView prev = findViewById(R.id.prev);

		if (prev != null)
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView next = findViewById(R.id.next);

		if (next != null)
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = findViewById(R.id.indicator_shuffle);

		if (shuffle != null)
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = findViewById(R.id.indicator_repeat);

		if (repeat != null)
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		TextView timeTotal = findViewById(R.id.time_total);

		if (timeTotal != null)
			timeTotal.setTextColor(activeColor);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, index valid, not a live stream, and
	 * a ringtone only on a phone. Each failure shows a long toast and stops.
	 */
	private void setRingtoneFor(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item;

				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;

				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// SetRingtoneService gets the item, the playlist folder and the
					// RingtoneManager type; its RINGTONE_SET or ERROR broadcast reaches
					// SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}

				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	private void setTotalTimeText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = findViewById(R.id.time_total);

		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * Moves this playlist's current index, then, only if the adapter has that row and the service
	 * is connected, hands the playlist to the service with play-on-load off and sends the play
	 * action with TRACK_INDEX. recyclerView must already be set by onCreate.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateSeekBarUi treat the title as stale and write
			// the now-playing text.
			trackTitleView = null;

			// Binding with the same intent lets onServiceConnected refresh the controls. When
			// already bound, they are refreshed here.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}

			updateSeekBarUi();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = findViewById(R.id.time_current);

		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * Fixed at false, so onServiceConnected passes false to setPlayOnLoad.
	 */
	private static boolean isCacheSyncEnabled()
	{
		return false;
	}

	/**
	 * Takes RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. Any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		else
			resId = R.string.alarm_sound;

		return getString(resId);
	}

	/**
	 * statusText is kept even when the view is missing, so it can be saved in the bundle and
	 * compared with the no_track placeholder.
	 */
	private void setStatusText(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Registers a descriptor with no tracks, carrying the id, saved modes and owner class, as the
	 * manager's current playlist, then asks the manager to expand it from the four resource arrays
	 * and save it to the JSON file. The reply comes as PLAYLIST_EXPANDED, whose handler stops the
	 * refresh progress started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio492987_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio492987/playlist_0";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio492987_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio492987_track_files);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio492987_track_titles);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio492987_track_descriptions);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio492987_track_types);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME", "Audio492987_playlist.json");
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use, otherwise points it at the current playlist, and scrolls
	 * to the saved row. Pending autoplay then runs only if the service is stopped, or paused on a
	 * different playlist; a paused session of this playlist is left alone. E.g. with autoPlayTrack
	 * 3 and the service paused on this playlist, nothing plays and autoPlayTrack still goes back
	 * to -1.
	 */
	private void updatePlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean same = playlist.isSameAs(audioService.getPlaylist());

				// && binds tighter than ||, so this reads stopped, or paused and not the same
				// playlist.
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;

				boolean same = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(0);
			}

			autoPlayPending = false;
		}
	}

	/**
	 * A single named preference file holds the shuffle and repeat modes, apart from this
	 * activity's getPreferences file used for the list position.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.belvotor.lagufatinshidqialubislengkap.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence is the saved preference, then this playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = getSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	/**
	 * Same precedence as getRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = getSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Null when nothing is stored. A stored name that no longer matches a constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		String name = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
		return name != null ? Playlist.RepeatMode.valueOf(name) : null;
	}

	/**
	 * Like getSavedRepeatMode: null with nothing stored, and valueOf throws for a stored name that
	 * is no constant.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		SharedPreferences preferences = getAudioPreferences();
		String name = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		return name != null ? Playlist.ShuffleMode.valueOf(name) : null;
	}

	/**
	 * getPreferences is this activity's private preference file.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			// Defaults to row 0 when nothing was saved.
			int index = preferences.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the player
	 * state and current track. Runs in onPause and before a refresh so the row can be restored
	 * once the list reloads.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstVisible == -1)
				firstVisible = 0;

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);

			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstVisible);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private void resetProgress()
	{
		if (progressBar == null)
			progressBar = findViewById(R.id.seekbar);

		if (progressBar != null)
			progressBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service holds this screen's playlist by isSameAs, whether it is playing,
	 * paused or stopped; it does not read the player state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 the grant comes with installation, so it counts as given.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means the device has no
	 * telephony radio.
	 */
	private boolean isPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The running flag stops a second post, which would schedule a second tick alongside the
	 * first.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			BlinkRunner runner = blinker;

			if (!runner.running)
			{
				runner.handler.postDelayed(runner.blinkTask, runner.intervalMillis);
				runner.running = true;
			}
		}
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh item's action view; before onCreateOptionsMenu has found the item it
	 * only sets progressWhenReady for later.
	 */
	private void startRefreshProgress()
	{
		boolean pending;

		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		}
		else
			pending = true;

		progressWhenReady = pending;
	}

	/**
	 * Also drops any pending request so a later menu build does not start it.
	 */
	private void stopRefreshProgress()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);

		progressWhenReady = false;
	}

	/**
	 * Re-finds the seek bar on each call. When the service holds this playlist the bar is enabled;
	 * once prepared its maximum becomes the duration, the position, times and title are filled,
	 * and the updater restarts while playing. Otherwise the controls return to the no-track state
	 * with 0:00 times and no blinking.
	 */
	private void updateSeekBarUi()
	{
		this.progressBar = findViewById(R.id.seekbar);

		if (this.progressBar != null)
		{
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				this.progressBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					this.progressBar.setMax(audioService.getDuration());

					// The title is replaced only when its view was just cleared, no text was set,
					// or it shows the no_track placeholder, so a message already shown stays.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setStatusText(audioService.getNowPlayingText());

					int position = audioService.getPosition();
					String text;

					if (position != -1)
					{
						this.progressBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else
					{
						this.progressBar.setProgress(0);
						text = "0:00";
					}

					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying())
						this.progressBar.postDelayed(progressUpdater, 1000L);
				}
				else
					this.progressBar.setProgress(0);

				// A new listener replaces the old one on each call.
				this.progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// fromUser excludes the updater's own setProgress calls, so only drags
						// seek; a drag while another playlist is in the service moves the time
						// text but not playback.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			this.progressBar.setEnabled(false);
			this.progressBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setStatusText(getString(R.string.no_track));
			stopBlinking();
			// Rows are rebound against the new service state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();

			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The playlist travels through the manager's static current playlist, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.action.SAVE", null, this, Audio492987_PlaylistManager.class);
		intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.FILENAME", "Audio492987_playlist.json");
		Audio492987_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void stopBlinking()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// A negative index means the adapter had no position, so it is ignored.
		if (index < 0)
			return;

		playTrack(index);
		Analytics.logEvent("Audio", "Play", "Audio492987");
	}

	/**
	 * The group id encodes the action and the item id the track index, which onContextItemSelected
	 * decodes. Group 6 is track info, 1 ringtone (phones only), 2 notification, 3 alarm and 4
	 * share; the last four follow their enabled flags.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && isPhone())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

			if (notificationEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

			if (alarmEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

			if (shareEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio492987_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return compatHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes from requestWriteSettings. With the grant now present the saved code and
		// track continue into the storage permission step; without it the pending request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * prev and next go through the service when it holds this playlist; otherwise they only move
	 * this playlist's index and redraw the list, without playing. Shuffle toggles, and repeat
	 * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands this playlist to the service and resumes at its current index, or
				// index 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);
				startService(intent);
				Analytics.logEvent("Audio", "Play", "Audio492987");
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaylistPlaying())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}

			if (playlist != null)
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if (id == R.id.indicator_shuffle)
		{
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				return;
			}

			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			switch (getRepeatMode())
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// Item id -1 carries no track and goes to the superclass. Group 6 stores the track and
		// shows progress dialog 3, whose onPrepareDialog starts the lookup.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();

		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(itemId);

				if (track != null)
				{
					gettingTrackInfo = track;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId)
		{
			case 1:
				// Each sound type first needs the write-settings grant, then storage permission
				// inside setSoundWithPermission.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(1, itemId);
					else
						requestWriteSettings(1, itemId);
				}

				break;
			case 2:
				if (notificationEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(2, itemId);
					else
						requestWriteSettings(2, itemId);
				}

				break;
			case 3:
				if (alarmEnabled)
				{
					if (canWriteSettings())
						setSoundWithPermission(3, itemId);
					else
						requestWriteSettings(3, itemId);
				}

				break;
			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem track = playlist.getItem(itemId);

						if (track != null)
						{
							String description = describeTrack(track);
							// With an empty description the text names the screen by its activity
							// title instead.
							String text = description.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}

				break;
			// Downloads a cacheable, non-live track and plays it when done. The play intent
			// carries the track index, playlist id, manager name prefix, optional title and a
			// PendingIntent that reloads the playlist file. Each PendingIntent takes a fresh code
			// from RequestCodes.next(), since an equal intent under the same code with flags 0
			// would return the existing PendingIntent with its old extras.
			case 11:
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = track.title;
						Intent playIntent = new Intent("com.belvotor.lagufatinshidqialubislengkap.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);

						if (current != null)
							playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYLIST_ID", current.id);

						playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio492987_PlaylistManager.getNamePrefix());

						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TITLE", title);

						Intent loadIntent = Audio492987_PlaylistManager.createLoadIntent(this, "Audio492987_playlist.json");
						playIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

						if (autoplayIntent != null)
						{
							// Without a bound cache service the same download is requested through
							// a DOWNLOAD intent carrying the autoplay PendingIntent.
							if (cacheService != null)
								cacheService.download(track.url, false, true, autoplayIntent);
							else
							{
								Intent downloadIntent = new Intent("com.belvotor.lagufatinshidqialubislengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.FROM_URI", track.url);
								downloadIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}

							Analytics.logEvent("Audio", "Play", "Audio492987");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}

				break;
			case 12:
				// Downloads only, through the bound service or a DOWNLOAD intent.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null && track.isCacheable() && !track.trackType.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.belvotor.lagufatinshidqialubislengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.FROM_URI", track.url);
							downloadIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							cacheService.downloadFile(track.url);
					}
				}

				break;
			case 13:
				// Cancels only an entry queued or downloading, and needs the bound cache service
				// to read that state. The cancel goes to FileDownloader with the URL, a timestamp
				// and the cache file name.
				if (playlist != null && cacheService != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null)
					{
						AudioCacheService service = cacheService;
						String url = track.url;

						if (service.cache != null && url != null && url.length() > 0)
						{
							CacheItem.Status state = service.cache.getState(url);

							if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.belvotor.lagufatinshidqialubislengkap.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.FROM_URI", url);
								cancelIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(cancelIntent);
							}
						}
					}
				}

				break;
			case 14:
			case 15:
				playTrack(itemId);
				Analytics.logEvent("Audio", "Play", "Audio492987");
				break;
			case 16:
				// Pause and stop act only when the row is the service's current track in this
				// playlist.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			case 18:
				// Restart from the beginning: the service seeks to 0 when the row is its current
				// track, and the stored progress in the cache is reset to 0 whenever the cache
				// service is bound.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);

						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackUrl(itemId), 0);

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackUrl(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}

				break;
			case 19:
				// Deletes the cached copy, through the bound service or a DELETE intent.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(itemId);

					if (track != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.belvotor.lagufatinshidqialubislengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.FROM_URI", track.url);
							startService(deleteIntent);
						}
						else
							cacheService.delete(track.url);
					}
				}

				break;
			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Inflates the controls into their stub, wires the buttons and list, finds the activity index
	 * and restores dialog and refresh state. It then either starts an asynchronous playlist load
	 * or builds the playlist from resources at once, depending on the manager and
	 * Playlist.isExpandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio492987_activity_title);
		ViewStub stub = findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);

			// If nothing inflated, the stub is hidden.
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = findViewById(R.id.prev);

		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = findViewById(R.id.next);

		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = findViewById(R.id.indicator_repeat);

		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = findViewById(R.id.recycler);
		// Item changes do not resize the RecyclerView itself, so it can skip a full relayout on
		// them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String name = getClass().getName();
			String prefix = getPackageName() + ".";
			int index = -1;

			// E.g. with package P and an entry "Audio492987", the name P.Audio492987 matches and
			// its position becomes activityIndex.
			for (int n = 0; n < classNames.length; n++)
			{
				if (name.equals(prefix + classNames[n]))
				{
					index = n;
					break;
				}
			}

			activityIndex = index;
		}

		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");

			// A pending fetch counts as restoring track info too, so the playlist load below
			// passes a maximum age of 0.
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			if (statusText != null)
				setStatusText(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		autoPlayPending = false;

		// Not yet initialized: an expandable playlist loads asynchronously and its result arrives
		// at PlaylistManagerReceiver, with the refresh item kept; otherwise it is built here from
		// four resource arrays and shown at once.
		if (!Audio492987_PlaylistManager.isInitialized(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				refreshNeeded = true;
				// A fresh start passes one day; a restore involving the info dialog passes 0.
				startPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio492987/playlist_0";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio492987_track_files),
						resources.getStringArray(R.array.Audio492987_track_titles),
						resources.getStringArray(R.array.Audio492987_track_descriptions),
						resources.getStringArray(R.array.Audio492987_track_types));
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				updatePlaylistAdapter();
			}
		}
		else
		{
			// On a fresh create the expandable flag is recomputed; on restore the bundle values
			// stand. A manager still working shows refresh progress.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);

			if (Audio492987_PlaylistManager.isBusy(this))
				startRefreshProgress();
		}

		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();

		applyControlColors(-1);
	}

	/**
	 * Managed dialogs: 2 shows track info and 3 shows fetch progress. Each is created once and
	 * reused; onPrepareDialog fills it on every show, and removeDialog discards it so the next
	 * show creates it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialogInterface, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Only a running fetch is cancelled and cleared.
						if (runningTask != null)
						{
							runningTask.cancel(true);
							runningTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);

		// The refresh item is kept only when refreshNeeded, and is remembered so
		// startRefreshProgress and stopRefreshProgress can expand or collapse it; a progress
		// request made earlier is replayed now.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem(R.id.refresh);

			if (progressWhenReady)
				startRefreshProgress();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		if (runningTask != null)
		{
			runningTask.cancel(true);
			runningTask = null;
		}

		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Shuffle items apply the mode yet report unhandled, so the superclass also receives them;
	 * repeat items need a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				Analytics.logEvent("Audio", "Refresh", "Audio492987");
				Analytics.logDetailEvent("Audio", "Refresh", null);
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}

				handled = false;
				break;
			case R.id.share:
			{
				String text = "";

				// Prefers the service's now-playing text and URL once it is prepared; otherwise
				// describes this playlist's current track; with neither, the screen title is used.
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();

					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem current = audioService.getCurrentItem();

					if (current != null && current.hasUrl())
					{
						if (text.length() > 0)
							text = text + " ";

						text = text + current.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
					text = describeTrack(playlist.getCurrentItem());

				String shareText = text.length() == 0 ? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex)) : text;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields and starts the lookup behind dialog 3.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Each section's heading, line and text show only when its field is non-empty.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);

				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);

					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);

					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);

					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posting lets the scroll run after layout has measured the text.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 chooses the lookup: live streams use StreamInfoTask unless the URL is the
			// last bad one, assets use AssetMetadataTask on a file descriptor, and other tracks
			// use MetadataTask on the URL. A null track closes the dialog and logs the error.
			final AudioItem track = gettingTrackInfo;

			if (track != null)
			{
				if (track.trackType.isLiveStream())
				{
					if (differsFromLastBad7Html(track.url))
					{
						gettingTrackInfo = track;
						StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfo(StreamInfo streamInfo)
							{
								if (streamInfo == StreamInfo.empty())
									lastBad7Html = track.url;

								showTrackInfo(track, streamInfo);
							}
						});
						runningTask = streamInfoTask;
						streamInfoTask.execute(track.url);
						return;
					}

					// A URL that already gave empty info is shown from the item alone, without a
					// new lookup.
					showTrackInfo(track, StreamInfo.empty());
					return;
				}

				gettingTrackInfo = track;
				TrackInfoTask.Listener metadataListener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(final String title, final String album, final String artist, final String year)
					{
						runningTask = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							// The dialog calls are posted to the main thread.
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = track.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};

				if (track.isAsset())
				{
					AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
					runningTask = assetTask;

					try
					{
						String url = track.url;
						String folder = playlist.folder;
						// Folder "audio" and url "a.mp3" give "audio/a.mp3"; a null or empty
						// folder leaves "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						// openFd throws for a missing asset or one stored compressed.
						assetTask.execute(getAssets().openFd(path));
						return;
					}
					catch (IOException e)
					{
						// On failure the dialog still opens, filled from the item alone.
						e.printStackTrace();
						runningTask = null;
						gettingTrackInfo = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									removeDialog(3);
									fillTrackInfo(track, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}

						return;
					}
				}

				MetadataTask metadataTask = new MetadataTask(metadataListener);
				runningTask = metadataTask;
				metadataTask.execute(track.url);
				return;
			}

			if (handler != null)
			{
				handler.post(new Runnable()
				{
					@Override
					public final void run()
					{
						removeDialog(3);
					}
				});
			}

			Analytics.logDetailEvent("Audio", "Show Track Info", "Error (AudioItem null)");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();

			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();

			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;

				switch (mode)
				{
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(checkedId);

				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// grantResults is empty when the request was interrupted.
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared whatever the outcome, including codes passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, re-expands when the manager's status is EXPANDED and reloads
		// with a one-day maximum age when it is SAVED; other statuses do nothing.
		if (playlistExpandable)
		{
			AdHelper.reset();
			LoadStatus status = Audio492987_PlaylistManager.readStatus(this);

			if (status == LoadStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (status == LoadStatus.SAVED)
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null)
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);

		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the dialog at save time, since trackInfoScrollY is not
		// updated while the user scrolls.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service with the START action unless a bind is already requested, binds the
	 * cache service, registers the audio, ringtone and playlist receivers with
	 * LocalBroadcastManager, then refreshes the controls. Each receiver is created only when its
	 * field is null, so repeated starts do not register twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.belvotor.lagufatinshidqialubislengkap.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.belvotor.lagufatinshidqialubislengkap.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.lagufatinshidqialubislengkap.broadcast.STATE_CHANGED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.broadcast.POSITION_CHANGED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.broadcast.TRACK_CHANGED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		updateSeekBarUi();
	}

	/**
	 * Saves an expandable playlist the manager has not saved, cancels the cache sync task,
	 * releases both bindings and all three receivers, and clears cached views so onStart finds
	 * them again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio492987_PlaylistManager.isSaved(this))
			savePlaylist();

		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}

		// Unbinding only when a bind was requested avoids the IllegalArgumentException the platform
		// throws for an unknown connection. A bind whose connection has not arrived yet, or was
		// lost, is released too. Both flags are reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling trackTitleView makes the next updateSeekBarUi write the now-playing title.
		trackTitleView = null;
		progressBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// A -1 background means no swatch colour, so only the text colour is applied.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout controls = findViewById(R.id.music_controls);

			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}

		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Nothing is shown for RINGTONE_SET or ERROR.
		}
	}

	/**
	 * Loaded and expanded playlists both replace this screen's playlist with the manager's current
	 * one, reapply the modes, reconcile with the service and redraw. A load also saves and
	 * refreshes the seek bar; a missing one triggers expansion; an ERROR carrying ERROR_EXPANDING
	 * stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean attachToService = true;

				// Decided before the swap: the service gets the new playlist only if it holds none
				// or holds this screen's old one, so a service playing another screen's playlist
				// keeps it.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					attachToService = false;

				// Read before the swap, so without a saved preference the old playlist's modes
				// carry over.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492987_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();
					savePlaylist();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarUi();

					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlayerState.Paused)
						startBlinking();
				}

				return;
			}

			if ("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean attachToService = true;

				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
					attachToService = false;

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio492987_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updatePlaylistAdapter();
					updateModeIndicators();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshProgress();
				return;
			}

			// Only ERROR passes this test.
			if (!"com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.belvotor.lagufatinshidqialubislengkap.Audio492987.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// valueOf throws IllegalArgumentException when the status string names no
					// LoadStatus constant.
					switch (LoadStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Ignores everything unless the service holds this screen's playlist. State changes set
	 * buttons, progress and blinking and redraw the rows; position, title text and error
	 * broadcasts update the seek bar and title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;

			if ("com.belvotor.lagufatinshidqialubislengkap.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.STATE");

				// valueOf throws for a null or unknown state name.
				switch (AudioService.PlayerState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setStatusText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);
						stopBlinking();

						if (progressBar != null)
							progressBar.setProgress(0);

						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();

						// A real title is blanked on stop, while the no_track placeholder is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setStatusText("");

						break;
					case Playing:
						updateSeekBarUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();

				return;
			}

			if ("com.belvotor.lagufatinshidqialubislengkap.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					int position = intent.getIntExtra("com.belvotor.lagufatinshidqialubislengkap.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
					return;
				}

				return;
			}

			if ("com.belvotor.lagufatinshidqialubislengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.NOW_PLAYING_TEXT");

				if (text != null && text.length() != 0)
				{
					// While stopped, incoming text is blanked when a real title is showing; empty
					// text becomes the no_track placeholder.
					if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
					text = getString(R.string.no_track);

				setStatusText(text);
				return;
			}

			// Only ERROR passes this test; TRACK_CHANGED does nothing here.
			if (!"com.belvotor.lagufatinshidqialubislengkap.broadcast.TRACK_CHANGED".equals(action)
					&& "com.belvotor.lagufatinshidqialubislengkap.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.belvotor.lagufatinshidqialubislengkap.extra.ERROR_MESSAGE");

				if (errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Runs off the main thread over the activity's playlist, reconciling each cache entry with its
	 * file on storage and with the player. It returns whether anything changed, and onPostExecute
	 * redraws the list only then and only if not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio492987 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.cacheService != null)
			{
				String storageState = Environment.getExternalStorageState();
				// A read-only mount still lets cached files be read.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
				boolean downloadsAllowed = NetworkUtils.isConnected();

				if (activity.audioService != null)
				{
					boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem;

					// When the service is on another playlist isCurrent is false, so no row gets a
					// player status below.
					if (isCurrent)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = activity.playlist.size();

					for (int n = 0; n < count && !isCancelled(); n++)
					{
						AudioItem track = activity.playlist.getItem(n);

						if (track != null)
						{
							String url = track.url;
							boolean sameTrack;

							// URLs match after normalizeUrl and ignoring case.
							if (currentItem != null && track.url != null && currentItem.url != null)
								sameTrack = AudioItem.normalizeUrl(track.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
							else
								sameTrack = false;

							if (activity.cacheService.hasEntry(url))
							{
								CacheItem cached = activity.cacheService.getItem(url);

								// A downloaded flag is cleared when its file is gone; a DOWNLOADED
								// status without the flag gets the flag if the file exists, or
								// resets to NONE.
								if (cached.downloaded)
								{
									if (!(storageReadable && activity.isCachedFileAvailable(cached.fileName)))
									{
										activity.cacheService.setFlag(url, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.Status.DOWNLOADED)
								{
									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										activity.cacheService.setFlag(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);

									changed = true;
								}

								CacheItem.Status cachedState = cached.state;

								// With a connection, queued cacheable non-live items restart
								// downloading; PLAYING or STREAMING marks on rows that are not the
								// service's current track become STOPPED.
								if (downloadsAllowed && cachedState == CacheItem.Status.QUEUED)
								{
									if (track.isCacheable() && !track.trackType.isLiveStream())
										activity.cacheService.downloadFile(track.url);
								}
								else if ((cachedState == CacheItem.Status.PLAYING || cachedState == CacheItem.Status.STREAMING) && (!isCurrent || !sameTrack))
								{
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}

							// The current track mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused; otherwise it is left unchanged.
							if (isCurrent && sameTrack)
							{
								AudioCacheService service;
								CacheItem.Status newState;

								if (activity.audioService.isPlaying())
								{
									service = activity.cacheService;

									if (activity.audioService.isStreaming())
										newState = CacheItem.Status.STREAMING;
									else
										newState = CacheItem.Status.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;

									service = activity.cacheService;
									newState = CacheItem.Status.PAUSED;
								}

								service.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a player only the file checks run.
					int count = activity.playlist.size();

					for (int n = 0; n < count && !isCancelled(); n++)
					{
						AudioItem track = activity.playlist.getItem(n);

						if (track != null)
						{
							String url = track.url;

							if (activity.cacheService.hasEntry(url))
							{
								CacheItem cached = activity.cacheService.getItem(url);

								if (cached.downloaded)
								{
									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										continue;

									activity.cacheService.setFlag(url, false);
								}
								else
								{
									if (cached.state != CacheItem.Status.DOWNLOADED)
										continue;

									if (storageReadable && activity.isCachedFileAvailable(cached.fileName))
										activity.cacheService.setFlag(url, true);
									else
										activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean is doInBackground's changed flag.
			Boolean changed = (Boolean)result;

			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
