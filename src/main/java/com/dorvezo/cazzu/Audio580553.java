/*
 * An Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. Both services are bound in
 * onStart and released in onStop; three local broadcast receivers registered over the same span
 * turn service, ringtone and playlist-manager events into UI updates. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by the playlist manager service,
 * which hands the result back through its static loaded-playlist slot and a broadcast. Shuffle and
 * repeat modes live in shared preferences, and per-track context actions (ringtone, share, track
 * info, cache) run from the list.
 */
package com.dorvezo.cazzu;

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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio580553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemMenuListener {
	/**
	 * One helper shared by all instances; only isParentReachable uses it, to ask whether the
	 * "material" theme is active.
	 */
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
	private Playlist playlist;
	/**
	 * List position to start playing once both the service and the playlist are ready; -1 means
	 * none. It comes from the "AutoPlayTrack" intent extra and is consumed once, by
	 * onServiceConnected or refreshPlaylistView.
	 */
	private int autoPlayTrack;
	/**
	 * When true, track 0 is played once the service and playlist are both available; both
	 * consumers reset it to false afterwards.
	 */
	private boolean refreshPending;
	/**
	 * Whether the options menu keeps its refresh item; saved across recreation and decided in
	 * onCreate from whether the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a spinner request made before the options menu existed, so onCreateOptionsMenu can
	 * show it as soon as refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingConfig;
	/**
	 * True when the playlist goes through the manager service (load, expand, save) instead of
	 * being built directly from resources; onStop and onRestart act only in that case.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation;
	/**
	 * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and reapplied by
	 * refreshTrackInfoViews.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by fillShoutcastInfo, survive recreation through the saved
	 * state, and are read by refreshTrackInfoViews, which hides each section whose string is null
	 * or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * True while the info dialog (id 2) is meant to be open; its OK and cancel handlers reset it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info lookup is running behind progress dialog 3; it is parcelled into the saved
	 * state so a recreated screen resumes the lookup.
	 */
	AudioItem pendingItem;
	/**
	 * The running lookup, so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL that hasNewHtml compares against; a live item with this URL skips the network lookup.
	 * Being volatile, a write on any thread is seen by later reads.
	 */
	volatile String lastBadHtml;
	private static boolean firstLaunch = true;
	
	/**
	 * -1 until onCreate stores the result of AppUtils.getLabelResId here; it is later passed to
	 * AppUtils.getAppTitle for the fallback share text.
	 */
	int appColor = -1;
	
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and list index kept while permission
	 * dialogs or the system settings screen are open; -1 means no request is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;

	/**
	 * Last text given to the title view, kept even when the view is missing so it can be saved;
	 * several handlers compare it with the no_track string.
	 */
	private String statusText;
	private TextView trackTitleView;
	private int toolbarColor;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose action view becomes a ProgressBar while the playlist expands; null
	 * before the menu is built or when the item was removed.
	 */
	private MenuItem refreshItem;
	
	private LocalBroadcastManager broadcastManager;
	private PlayerType playerType;
	/**
	 * A single Toast reused by showToast, so a new message replaces the shown one instead of
	 * queueing behind it.
	 */
	private Toast toast;
	
	/**
	 * Both colors start at the same fixed value and are replaced by applyThemeColors; primary
	 * tints the transport controls and texts, accent the shuffle and repeat indicators.
	 */
	private int primaryColor;
	private int accentColor;
	
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View trackInfoView;
	
	/**
	 * Set in onServiceConnected and cleared only in onDestroy; nearly every method checks it for
	 * null because binding is asynchronous.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound;
	/**
	 * Set when bindService is called and before the connection arrives, so onStart does not bind a
	 * second time in that window; onStop unbinds if either flag is set.
	 */
	private boolean bindRequested;
	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;
	private boolean cacheBound;
	private AudioCacheControl cacheState;
	/**
	 * At most one sync runs at a time: startCacheSync creates it only when null, and onStop
	 * cancels and clears it so the next start can run a new one.
	 */
	private CacheSyncTask syncTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * These flags start true in the constructor and gate both the context-menu entries and the
	 * matching actions.
	 */
	private boolean ringtoneMenuEnabled;
	private boolean notificationMenuEnabled;
	private boolean alarmMenuEnabled;
	private boolean shareMenuEnabled;
	private boolean shareActionEnabled;
	
	/**
	 * Refreshes the seek bar and time label and reposts itself every second while the service
	 * reports playing.
	 */
	private Runnable progressUpdater;
	/**
	 * Flipped on each blinker tick to alternate the current-time label.
	 */
	private boolean blinkVisible;
	private Blinker blinkTimer;
	/**
	 * Created on the thread constructing the activity; dialog work for the track-info flow is
	 * posted to it.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Sets defaults and builds the two service connections and the two runnables here, so they
	 * exist before onStart first binds.
	 */
	public Audio580553() {
		playerType = PlayerType.STREAM;
		toast = null;
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
		primaryColor = -536870913;
		accentColor = -536870913;
		serviceBound = false;
		bindRequested = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		lastRotation = -1;
		autoPlayTrack = -1;
		
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The service object is taken from the binder's serviceRef; it may be null, which
				// the checks below allow for.
				audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
				serviceBound = true;
				// Re-evaluates seek bar, times, title and play/pause now that the service is
				// known.
				updatePlaybackControls();
				if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.stop();
					}
				}
				// Reconciles playlists: an equal non-empty service list is adopted locally, an
				// absent or empty one receives the local list, and a different non-empty one is
				// left untouched.
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							// From here on the activity and service share one Playlist object.
							// Later isSamePlaylist checks, and the isSameContent check in
							// setShuffleMode, rely on that.
							playlist = servicePlaylist;
							// Resets the start index and clears play-on-load so handing over the
							// list does not begin playback by itself.
							audioService.startIndex = 0;
							audioService.setPlayOnLoad(false);
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						// Same reset as above for the list just given to the service.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
					}
					
					// A pending auto-play track wins over the refresh request; refreshPending is
					// cleared too so track 0 is not also played.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					}
					else if (refreshPending) {
						playTrack(0);
						refreshPending = false;
					}
				}
				
				// Indicators follow getShuffleMode/getRepeatMode, which prefer the saved
				// preferences over the playlist or service fields.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
				// Both connections call this; the sync only starts when the second of the two
				// bindings arrives.
				startCacheSync();
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				// Only the flag changes; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder binder) {
				// The cache service is pointed at the shared "audio_cache.dat" store and then
				// given the per-screen file name to merge.
				cacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
				cacheBound = true;
				cacheService.switchTo("audio_cache.dat");
				cacheService.mergeAndDelete("Audio580553_cache.dat");
				// Starts the sync if the audio service is already bound.
				startCacheSync();
			}
			
			@Override
			public final void onServiceDisconnected(ComponentName name) {
				cacheBound = false;
				// cacheState is dropped along with the binding.
				cacheState = null;
			}
		};
		
		// Toggles the current-time label on and off while playback is paused.
		blinkTimer = new Blinker(new Runnable() {
			@Override
			public final void run() {
				// currentTimeView is looked up lazily, so it can still be null on early ticks.
				if (currentTimeView != null) {
					TextView v = currentTimeView;
					int visibility;
					// The label takes the state recorded by blinkVisible and the flag then flips:
					// false hides it and the next tick shows it again.
					if (blinkVisible) {
						visibility = View.VISIBLE;
					}
					else {
						visibility = View.INVISIBLE;
					}
					v.setVisibility(visibility);
					blinkVisible = !blinkVisible;
				}
			}
		});
		
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				int position;
				// Does nothing, and stops rescheduling, while the service or seek bar is missing;
				// onStop nulls seekBar.
				if (audioService != null && seekBar != null) {
					position = audioService.getPosition();
					// A position of -1 means none is known; the label then reads "0:00", and the
					// seek bar's setProgress clamps -1 up to its minimum of 0.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Reschedules only while playing, so the loop ends by itself on pause or stop;
					// updatePlaybackControls starts it again.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		};
	}
	
	/**
	 * Builds the share text for an item. With title "Song", artist "A", album "B" and no year the
	 * title becomes "Song (A, B)"; with a URL "u" the result is "Song (A, B) u", then wrapped in
	 * the listening_to string. With no title the URL alone is used, and with neither the empty
	 * string is returned.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		String str = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Details are joined with ", " in the order artist, album, year, skipping empty
				// ones; with only a year the details are just the year.
				if (hasArtist || hasAlbum || hasYear) {
					String details;
					if (hasArtist) {
						details = artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else if (hasAlbum) {
						details = album;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					else {
						details = year;
					}
					title = title + " (" + details + ")";
				}
				if (item.hasUrl()) {
					// The title is non-empty in this branch, so a space always separates it from
					// the URL.
					str = (title.length() > 0 ? title + " " : title) + item.url;
				}
				else {
					str = title;
				}
			}
			else {
				String uri = item.url;
				if (uri != null && uri.length() > 0) {
					str = item.url;
				}
			}
		}
		
		// Wrapped in the listening_to format unless str is empty, so callers can fall back.
		return str.length() > 0 ? getString(R.string.listening_to, str) : str;
	}

	/**
	 * Runs the storage-permission step for a sound type (1 ringtone, 2 notification, 3 alarm).
	 * When the permission is already granted the sound is set at once and the pending values
	 * cleared; otherwise the request code equals the type so onRequestPermissionsResult can map
	 * the answer back.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// After a prior refusal the system advises a rationale, so a confirm dialog asks
				// first; OK issues the request, Cancel or dismissing clears the pending values.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio580553.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			
			// Pending values stay set here, because onRequestPermissionsResult reads
			// pendingTrackIndex.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			return;
		}
		
		// An unknown type sets nothing but still clears the pending values.
		switch (type) {
			case 1: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the manager service to load the saved playlist file; age is the maximum acceptable age
	 * in milliseconds. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long age) {
		Intent intent = new Intent("com.dorvezo.cazzu.Audio580553.PlaylistManager.action.LOAD", null, this, Audio580553_PlaylistManager.class);
		intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580553_playlist.json");
		intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		this.startService(intent);
	}

	/**
	 * Fills the track-info fields for a live item. The info is compared by identity with the
	 * ShoutcastInfo.empty() instance; real info appends its description to the title after a blank
	 * line and builds a five-line block of status, current/total listeners, peak, maximum and
	 * bitrate.
	 */
	private void fillShoutcastInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getDescription().length() > 0 ? item.title + separator + separator + info.getDescription() : item.title;
			shoutcastText = new StringBuilder()
					.append(getString(info.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.totalListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
					.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so the dialog hides those sections for this item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a lookup: clears the task and pending item first, then on the handler removes the
	 * progress dialog, fills the fields, resets the scroll to the top and shows info dialog 2.
	 */
	void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Dialog 3 is removed, not just dismissed, so its cached instance is dropped.
					Audio580553.this.removeDialog(3);
					fillShoutcastInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio580553.this.showDialog(2);
					hasNewHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * SEQUENTIAL and any other value show the plain shuffle icon in the accent color; SHUFFLE only
	 * retints whatever icon is set to the primary color. Missing indicator views are skipped.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					android.content.res.Resources resources = getResources();
					Drawable shuffle = resources.getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(shuffle);
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}

	/**
	 * Applies the mode to the local list and to the service's list, persists it, updates the
	 * indicator and optionally toasts. Choosing SHUFFLE reshuffles the local list each time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist working = null;
		if (audioService != null) {
			working = audioService.getPlaylist();
		}
		if (working != null) {
			working.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is reshuffled only when its content differs from the local
				// list, so a list the two share is not shuffled a second time.
				boolean sameContent = false;
				if (playlist != null) {
					sameContent = working.isSameContent(playlist);
				}
				if (!sameContent) {
					working.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name under PLAYLIST_MODE, the form getSavedShuffleMode parses
				// with valueOf; commit writes synchronously.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * OFF and any other value show the repeat icon in the accent color; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the repeat icon, both tinted with the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
				case OFF: {
					android.content.res.Resources resources = getResources();
					Drawable repeat = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(repeat);
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					android.content.res.Resources resources = getResources();
					Drawable repeatOne = resources.getDrawable(R.drawable.ic_repeat_one_black_24dp);
					indicator.setImageDrawable(repeatOne);
					indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					android.content.res.Resources resources = getResources();
					Drawable repeat = resources.getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(repeat);
					indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					indicator.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
				}
			}
		}
	}
	
	/**
	 * The service receives the mode through its setter, the local playlist through its field; the
	 * mode is then saved under REPEAT_MODE by enum name.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside touch reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Exactly one of play and pause is visible: pause only when playing is reported and the
	 * service plays this screen's list. Buttons are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.play);
		}
		
		if (playButton != null) {
			int visibility = playing ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = playing ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}
	
	/**
	 * True only with a bound cache service, a non-empty key and an existing file at the path the
	 * cache service derives from that key.
	 */
	private boolean cacheFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getItemPath(path)).exists();
	}
	
	/**
	 * False for a null URL; otherwise true unless the URL equals lastBadHtml.
	 */
	private boolean hasNewHtml(final String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}
	
	/**
	 * Asks the user to open the system "modify system settings" page for this package. It returns
	 * with request code 50, and onActivityResult continues to the storage-permission step if
	 * access was granted.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.dorvezo.cazzu"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	// Adopts the loaded playlist in the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Needs both a bound service and a list; when the service holds no list the new one is
		// handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.reset();
				// When the service list matches the field playlist only the playback state is
				// copied; otherwise the method returns unless the service list matches
				// newPlaylist, in which case the current track is located in the new list.
				if (!current.isSamePlaylist(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// A -1 index, or one whose item no longer equals the service's current item,
					// is searched again by item and then by URL. Example: index 3 now holds
					// another track while the playing one moved to 4, so indexOf returns 4.
					if (index == -1 || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					// An index that cannot be found (-1) leaves the new list's selection
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Empty or null text shows nothing; the toast is created once and its text replaced.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the control colors. A customColor of -1 takes the toolbar theme's text color, keeping
	 * the old primaryColor if the theme attribute is missing. The accent is the theme's icon color
	 * for that primary, or the primary itself when there is no toolbar theme.
	 */
	private void applyThemeColors(int customColor) {
		int color = customColor;
		if (color == -1) {
			int themeRes = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeRes));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		accentColor = primaryColor;
		int themeRes = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			accentColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeRes), primaryColor);
		}
		
		// Primary color goes to play, pause, title, both time labels, prev and next; accent goes
		// to the shuffle and repeat indicators.
		ImageView v = (ImageView)findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
		
		v = (ImageView)findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		v = (ImageView)findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(accentColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		
		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live item, and a
	 * phone radio when the type is a ringtone. Each failure shows a long toast; success passes the
	 * item, playlist folder and type to SetRingtoneService, which reports back by broadcast.
	 */
	private void setAsRingtone(int index, int type) {
		if (Audio580553.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem working = null;					
				if (playlist.isValidIndex(index)) {
					working = playlist.getItem(index);
				}

				if (working != null) {
					if (working.type.isLive()) {
						String fmtMsg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, fmtMsg, Toast.LENGTH_LONG).show();
						return;
					}
					// Notification and alarm sounds are allowed without a phone radio; only
					// ringtones need one.
					if ((hasPhoneRadio()) || (type != RingtoneManager.TYPE_RINGTONE)) {
						Intent svcIntent = new Intent(this, SetRingtoneService.class);
						svcIntent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_ITEM", working);
						svcIntent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svcIntent.putExtra("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_TYPE", type);
						
						startService(svcIntent);
						return;
					}
					
					int msgId = R.string.unable_to_set_ringtone_on_wifi;
					Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
					return;
				}
				
				int msgId = R.string.error_could_not_get_selected_item;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
				return;
			}
			int msgId = R.string.error_no_playlist;
			Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
			return;
		}
		String fmtMsg0 = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
		Toast.makeText(this, fmtMsg0, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Looks the label up lazily and caches it.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Selects and plays a list position. The item comes from the adapter, so recyclerView must be
	 * set, which onCreate does. Nothing is sent unless the service is bound and the item exists;
	 * the play intent goes through startService so the service keeps running beyond the binding.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayOnLoad(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", index);
			startService(playIntent);
			
			// Dropping the cached title view makes updatePlaybackControls treat the title as stale
			// and fetch the new track's title.
			trackTitleView = null;
			// If the binding was lost, binding again with the same intent lets onServiceConnected
			// refresh the controls.
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackControls();
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
	 * for any other value; callers pass only those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resId);
	}

	/**
	 * statusText is stored before the view check so the text survives recreation even without the
	 * view.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager service. A bare playlist
	 * with the id, modes and owner class is published through setLoadedPlaylist before the EXPAND
	 * intent starts; the manager saves the result and answers with PLAYLIST_EXPANDED or ERROR, and
	 * the refresh spinner shows meanwhile.
	 */
	private void expandPlaylist() {
		Intent i = new Intent("com.dorvezo.cazzu.Audio580553.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio580553_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Audio580553/playlist_1";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio580553_PlaylistManager.setLoadedPlaylist(expander.build());
		
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580553_track_files);
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580553_track_titles);
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580553_track_descriptions);
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580553_track_types);
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580553_playlist.json");
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(i);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use (passing the activity three times) or swaps in the current
	 * list, then restores the saved scroll position. With a bound service it may start playback:
	 * auto-play or, failing that, a pending refresh.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio580553));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		this.restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Example: autoPlayTrack 2 with the service paused on another list plays track 2;
				// a service already playing leaves it alone. Either way the auto-play request is
				// dropped afterwards.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Reads as isPreparing() || (isPaused() && !samePlaylist): playback starts when the
				// service is preparing, or when it is paused on a different playlist.
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// Returns early when neither auto-play nor a refresh is pending, with
				// refreshPending already false.
				if (!refreshPending) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}

	/**
	 * A named preferences file holds the modes, while the list position goes to this activity's
	 * own getPreferences file.
	 */
	private SharedPreferences getModePreferences() {
		return getSharedPreferences("com.dorvezo.cazzu.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * getSavedRepeatMode returns null only when the preferences object is null; otherwise a
	 * missing key reads as OFF, so the playlist and service fallbacks are used only in that case.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat;
		repeat = this.getSavedRepeatMode();
		if (repeat == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			}
			else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}
		return repeat;
	}
	
	/**
	 * Same order as getRepeatMode: saved value first, SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle;
		shuffle = this.getSavedShuffleMode();
		if (shuffle == null) {
			if (playlist != null) {
				shuffle = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			}
			else {
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
			}	
		}
		return shuffle;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.RepeatMode repeat = null;
		if (prefs != null) {
			Playlist.RepeatMode defValue = Playlist.RepeatMode.OFF;
			String repeatName = defValue.name();
			String repeatText = prefs.getString("REPEAT_MODE", repeatName);
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// setRepeatMode stores mode.name(), which always parses.
			repeat = Playlist.RepeatMode.valueOf(repeatText);
		}
		return repeat;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		SharedPreferences prefs = getModePreferences();
		Playlist.ShuffleMode shuffle = null;
		if (prefs != null) {
			Playlist.ShuffleMode defMode = Playlist.ShuffleMode.SEQUENTIAL;
			String defName = defMode.name();
			String mode = prefs.getString("PLAYLIST_MODE", defName);
			// Same parsing rule as the repeat mode, under the PLAYLIST_MODE key.
			shuffle = Playlist.ShuffleMode.valueOf(mode);
		}
		
		return shuffle;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls to the position saved by saveListPosition, or to the top when none is
			// stored.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		final LinearLayoutManager layoutManager = this.layoutManager;
		if (layoutManager != null) {
			// First fully visible row, or 0 when none is fully visible (-1).
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == -1) {
				firstIndex = 0;
			}
			
			int mode = Context.MODE_PRIVATE;
			SharedPreferences prefs = getPreferences(mode);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						// Also saves the playback state name and current track index; name() needs
						// a non-null playbackState.
						AudioService.PlaybackState playbackState = playlist.playbackState;
						String stateName = playbackState.name();
						editor.putString("playerState", stateName);
						
						int currentIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when both exist and the service's list is the same playlist; the UI uses this to
	 * ignore service state that belongs to another list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean playing = false;
		if (audioService != null && playlist != null) {
			playing = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return playing;
	}

	private boolean canWriteSettings() {
		boolean ok = true;
		// Before API 23 (M) this permission is granted at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}
	
	private boolean hasPhoneRadio() {
		// A missing telephony service counts as having a radio; only PHONE_TYPE_NONE reports
		// false.
		boolean hasRadio = true;
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null && (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
			hasRadio = false;
		}		
		return hasRadio;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * With the menu built the refresh item shows a ProgressBar; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred request, even before the menu exists.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Brings the controls in line with the service. The seek bar is looked up on every call
	 * because onStop clears it. With no service or another list, everything resets to "0:00" and
	 * no_track; otherwise the bar is enabled and filled from the service's position and duration.
	 */
	private void updatePlaybackControls() {
		seekBar = (SeekBar)findViewById(com.dorvezo.cazzu.R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				
				int uiTitle = com.dorvezo.cazzu.R.string.no_track;
				String title = getString(uiTitle);
				setTrackTitle(title);
				this.startTitleBlink();
				
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when the view isn't cached or shows nothing or
					// no_track, so live now-playing text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(com.dorvezo.cazzu.R.string.no_track))) {
						String trackTitle = audioService.getCurrentTitle();
						setTrackTitle(trackTitle);
					}
					
					String text = null;
					int position = audioService.getPosition();
					// A position or duration of -1 shows "0:00"; the bar then starts at 0.
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					position = audioService.getDuration();
					if (position == -1) {
						text = "0:00";
					}
					else {
						text = TimeFormatter.format(position);
					}
					setTotalTimeText(text);
					// Starts the once-a-second progress loop only while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}	
				
				// Seeks only on user drags and only when the service plays this list; the time
				// label follows the drag whenever the service is bound.
				final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
					SeekBarListener() {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						String progressText;
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								progressText = TimeFormatter.format(progress);
								setCurrentTimeText(progressText);
							}
						}
					}
					
					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}
					
					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				}
				
				final SeekBarListener listener = new SeekBarListener();
				// A new listener is installed on each call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(listener);
				boolean playing = audioService.isPlaying();
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Runs once both the audio and the cache service are bound.
	 */
	private void startCacheSync() {
		// Both binding callbacks reach this method; the null check keeps a second connection from
		// starting a parallel sync.
		if (serviceBound && cacheBound && syncTask == null) {
			syncTask = new CacheSyncTask();
			syncTask.execute();
		}
	}

	/**
	 * The current list is handed over through the static loaded-playlist slot before the SAVE
	 * intent, so the manager writes this list to the playlist file.
	 */
	private void savePlaylist() {
		Intent i = new Intent("com.dorvezo.cazzu.Audio580553.PlaylistManager.action.SAVE", null, this, Audio580553_PlaylistManager.class);
		i.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580553_playlist.json");
		Audio580553_PlaylistManager.setLoadedPlaylist(playlist);
		startService(i);
	}
	
	/**
	 * Starting the blinker also forces the label visible so it begins from a shown state.
	 */
	private void startTitleBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Negative positions are ignored; others start playback through playTrack.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0) {
			return;
		}
		this.playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry's group id encodes the action and its item id the list position, which
	 * onContextItemSelected decodes. The track-info entry is added only for a non-null item, and
	 * the ringtone entry only with a phone radio.
	 */
	@Override
	public final void onBuildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}		
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio580553_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Reachable only when the theme helper reports the "material" theme.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.hasTheme(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Code 50 is the return from the system settings page: with write access and a pending request
	 * the permission chain continues with storage; otherwise the pending values are cleared. Every
	 * code also reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1) {
						if (pendingTrackIndex != -1) {
							requestStoragePermission(pendingRequestCode, pendingTrackIndex);
						}
					}					
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the control buttons. Play hands the local list to the service and starts at its
	 * current index (0 without a list). Prev and next go to the service only when it plays this
	 * list; otherwise they just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			switch (id) {
				case com.dorvezo.cazzu.R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						int trackIndex = 0;
						if (playlist != null) {
							trackIndex = playlist.getCurrentIndex();
						}
						playIntent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
						
						startService(playIntent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.pause: {
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.prev: {
					boolean isCurrentList = isPlayingCurrentPlaylist();
					if (isCurrentList) {
						// isPlayingCurrentPlaylist returned true, which implies audioService is
						// non-null here.
						Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(prevIntent);
					}
					else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}
						}
						else {
							int msgId = R.string.error_no_playlist;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.next: {
					boolean isCurrentList = isPlayingCurrentPlaylist();
					if (isCurrentList) {
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					}
					else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
							if (listAdapter != null) {
								listAdapter.notifyDataSetChanged();
							}	
						}
						else {
							int msgId = R.string.error_no_playlist;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					// Shuffle toggles: SEQUENTIAL becomes SHUFFLE, anything else becomes
					// SEQUENTIAL.
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						String toastText = getString(R.string.audio_shuffle_is_on);
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
					}
					else {
						String toastText = getString(R.string.audio_shuffle_is_off);
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
					}
				}
				break;
				case com.dorvezo.cazzu.R.id.indicator_repeat: {
					Playlist.RepeatMode mode = getRepeatMode();
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new
					// mode each time.
					switch (mode) {
						case OFF: {
							String toastText = getString(R.string.repeating_current_song);
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastText);
						}
						break;
						case ONE_TRACK: {
							String toastText = getString(R.string.repeating_all_songs);
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastText);
						}
						break;
						case ALL_TRACKS: {
							String toastText = getString(R.string.repeat_is_off);
							this.setRepeatMode(Playlist.RepeatMode.OFF, toastText);
						}
						break;
						default:
							break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * The group id picks the action and the item id is the list position; -1 and unknown groups go
	 * to super. Groups 1 to 3 check system-settings write access first and then storage
	 * permission, 4 shares, 6 opens track info, 11 to 19 handle downloads, playback and cache
	 * entries. Every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int action = item.getGroupId();
		switch (action) {
			case 1: {
				if (ringtoneMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						this.requestStoragePermission(1, index);
					}
					else {
						this.requestWriteSettingsPermission(1, index);
					}
				}
			}
			break;
			case 2: {
				if (notificationMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						this.requestStoragePermission(2, index);
					}
					else {
						this.requestWriteSettingsPermission(2, index);
					}
				}
			}
			break;
			case 3: {
				if (alarmMenuEnabled) {
					boolean canWrite = canWriteSettings();
					if (canWrite) {
						this.requestStoragePermission(3, index);
					}
					else {
						this.requestWriteSettingsPermission(3, index);
					}
				}
			}
			break;
			case 4: {
				if (shareMenuEnabled) {
					Intent i = null;
					if (playlist != null) {
						AudioItem selected = playlist.getItem(index);
						if (selected != null) {
							// An empty share text falls back to listening_to with the app title.
							String shareText = this.buildNowPlayingText(selected);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppUtils.getAppTitle(this, appColor));
							}
							Intent sendIntent = new Intent("android.intent.action.SEND");
							sendIntent.setType("text/plain");
							sendIntent.putExtra("android.intent.extra.TEXT", shareText);
							i = sendIntent;
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (i != null) {
						startActivity(i);
					}
				}
			}
			break;
			case 6: {
				if (playlist != null) {
					AudioItem item0 = playlist.getItem(index);
					if (item0 != null) {
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// pendingItem to start the lookup.
						pendingItem = item0;
						this.showDialog(3);
					}
				}
			}
			break;
			case 11: {
				if (playlist != null) {
					AudioItem item0 = playlist.getItem(index);
					if (item0 != null && item0.isDownloadable() && !item0.type.isLive()) {
						// Each PendingIntent gets its own request code from RequestIdGenerator;
						// PendingIntents whose intents differ only in extras and share a request
						// code would otherwise be the same one.
						int uniqueId0 = RequestIdGenerator.next();
						Playlist playlist0 = playlist;
						String title = item0.title;
						Intent playIntent = new Intent("com.dorvezo.cazzu.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
						if (playlist0 != null) {
							playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_ID", playlist0.id);
						}
						playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_MANAGER_PREFIX", Audio580553_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.dorvezo.cazzu.extra.TITLE", title);
						}
						// A nested PendingIntent that reloads the playlist file travels inside the
						// play intent.
						Intent loadIntent = Audio580553_PlaylistManager.createLoadIntent(this, "Audio580553_playlist.json");
						playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
						PendingIntent pendPlayIntent = PendingIntent.getService(this, uniqueId0, playIntent, PendingIntent.FLAG_IMMUTABLE);
						if (pendPlayIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent carries the URL, autoplay true and the play
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(item0.url, false, true, pendPlayIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", item0.url);
								cacheIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT", pendPlayIntent);
								startService(cacheIntent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
						else {
							int msgId = R.string.error_unable_to_start_audio_service;
							Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
						}
					}		
				}
			}
			break;
			case 12: {
				if (playlist != null) {
					AudioItem item0 = playlist.getItem(index);
					if (item0 != null && item0.isDownloadable() && !item0.type.isLive()) {
						// Download without autoplay; the same bound/unbound split as group 11.
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", item0.url);
							cacheIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
						else {
							cacheService.downloadUrl(item0.url);
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling needs a bound cache service; otherwise nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem item0 = playlist.getItem(index);
					if (item0 != null) {
						cacheService.cancelDownload(item0.url);
					}
				}
			}
			break;
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case 16: {
				// Pause and stop act only when the service plays this list and the position is
				// playable.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
					audioService.startIndex = 0;
					audioService.setPlayOnLoad(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
			case 18: {
				// Restart: with the service on this list the track seeks to 0 and its download
				// progress resets; otherwise only the progress resets, which needs the cache
				// service. Rows redraw only if something changed.
				if (audioService != null && playlist != null) {
					boolean updateUI = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex(index)) {
						audioService.startIndex = 0;
						audioService.setPlayOnLoad(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setDownloadProgress(playlist.getUrl(index), 0);
						}
						updateUI = true;
					}
					else if (cacheService != null) {
						cacheService.setDownloadProgress(playlist.getUrl(index), 0);
						updateUI = true;
					}
					
					if (updateUI) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			case 19: {
				if (playlist != null) {
					AudioItem item0 = playlist.getItem(index);
					if (item0 != null) {
						// Deletes the cached file, by intent when the cache service is unbound.
						if (cacheService == null) {
							Intent cacheIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", item0.url);
							startService(cacheIntent);
						}
						else {
							cacheService.deleteItem(item0.url);
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}
	
	/**
	 * Builds the screen, wires the controls, restores saved state and decides where the playlist
	 * comes from. When the manager is idle, an expandable list is loaded through it and any other
	 * list is built from the resource arrays on the spot; when the manager is busy, only the flags
	 * are set and the spinner shown if it is expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
		int resId = R.string.Audio580553_activity_title;
		this.setToolbarTitle(resId);
		
		int viewId = com.dorvezo.cazzu.R.id.music_controls;
		ViewStub controlsStub = (ViewStub)findViewById(viewId);
		if (controlsStub != null) {
			int layoutId = com.dorvezo.cazzu.R.layout.music_controls;
			controlsStub.setLayoutResource(layoutId);
			
			// With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
			// later finds as a LinearLayout.
			controlsStub.setInflatedId(View.NO_ID);
			
			View inflatedView = controlsStub.inflate();
			if (inflatedView == null) {
				int hide = View.GONE;
				controlsStub.setVisibility(hide);
			}
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = (ImageButton)findViewById(com.dorvezo.cazzu.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = (RecyclerView)findViewById(com.dorvezo.cazzu.R.id.recycler);
		// The list's size does not depend on its content, so RecyclerView can skip some layout
		// passes.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appColor == -1) {
			appColor = AppUtils.getLabelResId(this);
		}		
		
		boolean trackInfo;
		if (savedInstanceState != null) {
			trackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved lookup marks the track info as pending even when no dialog was showing.
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfo = false;
		}
		
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		boolean isExpanding = Audio580553_PlaylistManager.isLoadingOrExpanding(this);
		if (!isExpanding) {
			boolean canExpand = Playlist.isExpandable(this, com.dorvezo.cazzu.R.array.Audio580553_track_types, com.dorvezo.cazzu.R.array.Audio580553_track_files);
			playlistExpandable = canExpand;
			if (playlistExpandable) {
				needRefreshAction = true;
				// Normally a saved list up to 86400000 ms (one day) old is accepted; with track
				// info showing or pending the age is 0.
				startPlaylistLoad(!showingTrackInfo && !trackInfo ? 86400000L : 0L);	
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Audio580553/playlist_1";
				expander = expander.withResources(this, com.dorvezo.cazzu.R.array.Audio580553_track_files, com.dorvezo.cazzu.R.array.Audio580553_track_titles, com.dorvezo.cazzu.R.array.Audio580553_track_descriptions, com.dorvezo.cazzu.R.array.Audio580553_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				// The built list is shown right away; no broadcast is involved on this path.
				playlist = expander.build();
				this.refreshPlaylistView();
			}	
		}
		else {
			// Flags are recomputed only on a fresh start; after recreation they came from the
			// saved state.
			if (savedInstanceState == null) {
				boolean canExpand = Playlist.isExpandable(this, com.dorvezo.cazzu.R.array.Audio580553_track_types, com.dorvezo.cazzu.R.array.Audio580553_track_files);
				playlistExpandable = canExpand;
				needRefreshAction = canExpand;
			}
			if (Audio580553_PlaylistManager.isExpanding(this)) {
				Audio580553.this.showRefreshAction();
			}
		}
		
		// The hardware volume keys adjust media volume while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// Stored in lastRotation; the display can be null, in which case it stays -1.
			lastRotation = display.getRotation();
		}

		// -1 asks for the theme-derived primary color.
		this.applyThemeColors(-1);
	}
	
	/**
	 * Id 2 is the info dialog, whose inflated view is kept in trackInfoView for filling and scroll
	 * saving; closing it clears showingTrackInfo so it is not reopened after recreation. Id 3 is
	 * an indeterminate progress dialog whose cancel stops the lookup and removes the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				View infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = infoView;
				return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dlg, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						showingTrackInfo = false;
					}
				}).create();
			}
			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dlg) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio580553.this.removeDialog(3);
						}
					}
				});
				return progress;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}
	
	/**
	 * Share is always shown as an action or removed; refresh is kept only when needRefreshAction
	 * is set, and a deferred spinner request is honored once its item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		int menuId = R.menu.audio_list_options_menu;
		inflater.inflate(menuId, menu);
		
		boolean shareItem = shareActionEnabled;
		if (shareItem) {
			int shareId = com.dorvezo.cazzu.R.id.share;
			MenuItem share = menu.findItem(shareId);
			if (share != null) {
				int disposition = MenuItem.SHOW_AS_ACTION_ALWAYS;
				share.setShowAsAction(disposition);
				if (share != null) {
					share.setShowAsAction(disposition);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			int menuId0 = com.dorvezo.cazzu.R.id.share;
			menu.removeItem(menuId0);
		}
		
		if (needRefreshAction) {
			int menuId0 = com.dorvezo.cazzu.R.id.refresh;
			refreshItem = menu.findItem(menuId0);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			int menuId0 = com.dorvezo.cazzu.R.id.refresh;
			menu.removeItem(menuId0);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}
	
	/**
	 * Cancels a running lookup and drops the service reference; unbinding happened earlier in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Handled items set ok; the two shuffle cases leave it false, so their result comes from
	 * super. goto_current_track always shows the no_current_track toast. Refresh saves the list
	 * position before expanding, so the view can return to it.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;
		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				ok = true;
				int msgId = R.string.no_current_track;
				Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();				
				break;
			}
			case R.id.refresh: {
				ok = true;
				this.saveListPosition();
				this.expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					ok = true;
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					ok = true;
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					ok = true;
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.share: {
				String shareText = "";
				// Share text prefers the service's current title (unless empty or no_track) plus
				// its URL, then the local current item, then the app title.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getCurrentTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + track.url;
					}	
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = this.buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					String appTitle = AppUtils.getAppTitle(this, appColor);
					shareText = getString(R.string.listening_to, appTitle);
				}
				
				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", shareText);

				this.startActivity(sendIntent);
				
				ok = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop: {
				ok = true;
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
		}
		
		return ok || super.onOptionsItemSelected(item);
	}
	
	/**
	 * The list position is saved on every pause, so a new instance can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	/**
	 * Before dialog 2 shows, its views are refilled; before dialog 3 shows, the lookup for
	 * pendingItem starts. Live items use AudioInfoTask, or the plain info if the URL equals
	 * lastBadHtml; assets open a descriptor at "folder/url" (just url when the folder is null or
	 * empty); all other items use FileInfoTask.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo)	{
				refreshTrackInfoViews();
			}
		}
		else if (id == 3) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (hasNewHtml(item.url)) {
						pendingItem = item;
						AudioInfoTask task = new AudioInfoTask(new TrackInfoResultHandler(this, item));
						infoTask = task;
						task.execute(item.url);
						return;
					}
					handler.post(new ShowPlainTrackInfoTask(this, item));
					return;
				}
				pendingItem = item;
				PlaylistInfoListener callback = new PlaylistTrackInfoHandler(this, item);
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					infoTask = assetTask;
					try {
						String uri = item.url;
						String folder = playlist.folder;
						// Example: folder "f" and url "a.mp3" give "f/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(getAssets().openFd(path));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new TrackInfoErrorTask(this));
						}
						return;
					}
				}
				FileInfoTask fileTask = new FileInfoTask(callback);
				infoTask = fileTask;
				fileTask.execute(item.url);
				return;
			}
			// Without a pending item the progress dialog is removed, posted so it runs after the
			// current showDialog call returns.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						Audio580553.this.removeDialog(3);
					}
				});
			}
		}
	}
	
	/**
	 * Clears the finished lookup, so a cancel of the progress dialog no longer cancels it.
	 */
	void resetTrackInfoFields() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * The info dialog opens scrolled to the top.
	 */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the info dialog's sections from the track-info fields, hiding each one that is empty,
	 * and restores the saved scroll position after layout.
	 */
	void refreshTrackInfoViews() {
		// The title falls back to the track_has_no_title string; each other section's heading,
		// line and text are shown together only when its string is non-empty.
		if (trackInfoView != null) {
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoArtist);
					text.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			text = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoAlbum);
					text.setVisibility(View.VISIBLE);
				}				
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			text = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoYear);
					text.setVisibility(View.VISIBLE);
				}				
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (text != null) {
					text.setText(trackInfoShoutcast);
					text.setVisibility(View.VISIBLE);
				}				
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (text != null) text.setVisibility(View.GONE);
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			TextView descText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) heading.setVisibility(View.VISIBLE);
				if (line != null) line.setVisibility(View.VISIBLE);
				if (descText != null) {
					descText.setText(trackInfoDescription);
					descText.setVisibility(View.VISIBLE);
					
					// The scroll is restored only in this branch, after layout, when the
					// description is present; the method returns right after posting it.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
					return;
				}
			}
			else {
				if (heading != null) heading.setVisibility(View.GONE);
				if (line != null) line.setVisibility(View.GONE);
				if (descText != null) descText.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Checks the submenu entry matching the current modes: SEQUENTIAL checks shuffle_mode_off and
	 * anything else shuffle_mode_on; ONE_TRACK and ALL_TRACKS check their entries, everything else
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null) {
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int offId = R.id.shuffle_mode_on;
				
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					offId = R.id.shuffle_mode_off;
				}
				
				MenuItem item = shuffleMenu.findItem(offId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
	
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null) {
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int offId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						offId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						offId = R.id.repeat_mode_all;
						break;
					}
					default:
						break;
				}
				
				MenuItem item = repeatMenu.findItem(offId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes; an empty result array (a cancelled
	 * request) sets nothing. Pending values are cleared for every code, including those passed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * For a manager-driven list: an EXPANDED status expands again and a SAVED one reloads with a
	 * one-day age limit; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus playlistStatus = Audio580553_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				long maxAge = 86400000L;
				this.startPlaylistLoad(maxAge);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the instance is being kept across a configuration change; onPause resets the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Keys here must match the reads in onCreate, including "LastBad7Html". The scroll offset is
	 * read from the live view only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service unless bound or already pending, and the cache service when not
	 * bound; BIND_AUTO_CREATE creates either service if it isn't running. The three receivers are
	 * registered on the local broadcast manager, so only in-process broadcasts arrive; null checks
	 * stop a repeated start from registering twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent bindIntent = new Intent("com.dorvezo.cazzu.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent("com.dorvezo.cazzu.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.broadcast.STATE_CHANGED");
			filter.addAction("com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dorvezo.cazzu.broadcast.POSITION_CHANGED");
			filter.addAction("com.dorvezo.cazzu.broadcast.TRACK_CHANGED");
			filter.addAction("com.dorvezo.cazzu.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dorvezo.cazzu.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.ERROR");
			
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		
		// Syncs the controls with whatever the service state is at this point; the connection
		// callback refreshes again.
		this.updatePlaybackControls();
	}
	
	/**
	 * Saves a manager-driven list unless the manager is saving or expanding, stops the sync,
	 * unbinds both services, unregisters all three receivers and drops the cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			boolean isManaging = Audio580553_PlaylistManager.isSavingOrExpanding(this);
			if (!isManaging) {
				this.savePlaylist();	
			}
		}
		
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbinds even when only a bind was requested, since the connection was already given to
		// bindService.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
	
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the control bar background alone; the color, -1 included, goes to
	 * applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout v = (LinearLayout)findViewById(R.id.music_controls);
			if (v != null)	{
				v.setBackgroundColor(toolbarColor);
			}
		}
		
		applyThemeColors(color);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; the action
	 * is compared with both names and the UI is not changed.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean set = "com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET".equals(action);
			if (!set) {
				boolean err = "com.dorvezo.cazzu.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Reacts to the playlist manager: LOADED and EXPANDED adopt the published list with the saved
	 * modes, NOT_LOADED falls back to expanding from resources, and an ERROR with ERROR_EXPANDING
	 * status hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			if ("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService stays true only when the service is bound and holds no playlist or the same
				// one as the old local list. Only then is the service handed the new list below,
				// so a different playlist already playing in the service is left alone.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				
				// Modes are read before the list is replaced; they come from preferences first, so
				// the new list takes the saved choices, not its own.
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio580553_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					// playlist was just set to the loaded list, so the field and the argument here
					// are the same list.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the loaded list is written back through the manager; the expanded one
					// was saved by the manager itself.
					savePlaylist();
					if (updateService) {
						// updateService implies audioService was non-null when it was computed.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlaybackControls();
					// Same blinker stop as in onServiceConnected, for a service paused on this
					// list.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
					}
				}
				return;
			}
			if ("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			if ("com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}
				
				Playlist.RepeatMode savedRepeat = getRepeatMode();
				Playlist.ShuffleMode savedShuffle = getShuffleMode();
				Playlist loaded = Audio580553_PlaylistManager.getLoadedPlaylist();
				
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedRepeat;
					playlist.shuffleMode = savedShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Expansion finished, so the spinner goes away even if no list was published.
				hideRefreshAction();
				return;
			}
			if (!"com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.dorvezo.cazzu.Audio580553.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.dorvezo.cazzu.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that isn't a
					// constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Applies AudioService broadcasts to the controls; every broadcast is ignored unless the
	 * service plays this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			
			boolean stateChange = "com.dorvezo.cazzu.broadcast.STATE_CHANGED".equals(action);
			if (stateChange)	{
				String stateStr = intent.getStringExtra("com.dorvezo.cazzu.extra.STATE");
				intent.getIntExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must name a constant; a null or unknown value makes valueOf
				// throw.
				final AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(stateStr);
				switch (serviceState) {
					// Preparing shows the new title, the pause button and a zeroed position;
					// Stopped zeroes the position, shows play and blanks a real title; Playing
					// runs the full refresh; Paused shows play and stops the blinker.
					case Preparing: {
						if (audioService != null) {
							String title = audioService.getCurrentTitle();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						startTitleBlink();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						String time = "0:00";
						setCurrentTimeText(time);
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						String time = "0:00";
						setCurrentTimeText(time);
						updatePlayPauseButtons(false);
						startTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updatePlaybackControls();
						updatePlayPauseButtons(true);
						startTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.stop();
						}
						break;
					}
					default:
						break;
				}
				
				// Rows redraw after every state change, since each row's look depends on the
				// playback state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
				return;
			}
			boolean positionChange = "com.dorvezo.cazzu.broadcast.POSITION_CHANGED".equals(action);
			if (positionChange) {
				if (seekBar != null)	{
					// The position defaults to 0 when the extra is missing.
					int time = intent.getIntExtra("com.dorvezo.cazzu.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					String timeText = TimeFormatter.format(time);
					setCurrentTimeText(timeText);
				}
				return;
			}
			boolean nowPlaying = "com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action);
			if (nowPlaying) {
				String titleText = intent.getStringExtra("com.dorvezo.cazzu.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; non-empty text is blanked while the service is
				// stopped and a real title is showing.
				if (titleText != null && titleText.length() != 0) {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						titleText = "";
					}
				}
				else {
					titleText = getString(R.string.no_track);
				}
				setTrackTitle(titleText);
				return;
			}
			if (!"com.dorvezo.cazzu.broadcast.TRACK_CHANGED".equals(action) && "com.dorvezo.cazzu.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE");
				// The service's error message replaces the title when present.
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}
	
	// Reconciles cache entries with the files on disk and with the player's current state.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity's fields are read on the worker thread while the task runs.
		 */
		Audio580553 activity = Audio580553.this;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.cacheService != null) {
				boolean cacheEnabled = NetworkUtils.areDownloadsEnabled(activity);
				boolean internetAvail = NetworkUtils.isAvailable(activity);
				if (activity.audioService != null) {
					boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// With the service on another list, the item's matches() check compares
					// against AudioItem.empty() instead of a real track.
					AudioItem track = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.matches(track);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cached = activity.cacheService.getItem(uri);
								if (cached.pinned) {
									if (!(cacheEnabled && activity.cacheFileExists(cached.key))) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cacheFileExists(cached.key)) {
										activity.cacheService.setItemFlag(uri, true);
									}
									else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState cacheState = cached.state;
								// With internet, a QUEUED entry for a downloadable non-live item
								// starts downloading; a PLAYING or STREAMING entry that is not the
								// service's current item becomes STOPPED.
								if (internetAvail && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.downloadUrl(item.url);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrentItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state it is left as
							// it is.
							if (sameList && isCurrentItem) {
								AudioCacheService cache;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cache = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									}
									else {
										cache = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									cache = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								cache.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the pin and downloaded checks run; playback
					// states are left alone.
					int csize = activity.playlist.size();
					for (int cidx = 0; cidx < csize && !isCancelled(); cidx++) {
						AudioItem citem = activity.playlist.getItem(cidx);
						if (citem != null) {
							String curi = citem.url;
							if (activity.cacheService.hasItem(curi)) {
								CacheItem cached = activity.cacheService.getItem(curi);
								if (cached.pinned) {
									if (cacheEnabled && activity.cacheFileExists(cached.key)) {
										continue;
									}
									activity.cacheService.setItemFlag(curi, false);
								}
								else {
									if (cached.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cacheEnabled && activity.cacheFileExists(cached.key)) {
										activity.cacheService.setItemFlag(curi, true);
									}
									else {
										activity.cacheService.setItemStatus(curi, CacheItem.CacheState.NONE);
									}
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
		protected final void onCancelled() {
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground always returns a boolean, so the cast and unboxing hold; the rows
			// redraw only after real changes and when the task wasn't cancelled.
			Boolean changedResult = (Boolean)result;
			if (!isCancelled() && changedResult && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}
}
