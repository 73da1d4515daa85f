/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time, and reports
 * each outcome to the app through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a fuller
 * playlist from four string-array resources through a Playlist.PlaylistExpander, and SAVE writes
 * the current playlist to a file. The current playlist lives in a static field shared across
 * instances, so EXPAND and SAVE act on whatever LOAD, EXPAND or setLoadedPlaylist last stored.
 * Every step records a PlaylistStatus both in a field and in private SharedPreferences, which the
 * static query helpers read from any Context. CANCEL is acted on in onStartCommand on the main
 * thread, before it is queued, so it can flag work already running.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1602134349_b94f8eff0c_PlaylistManager extends IntentService {
	private static final String PREFS_NAME =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager";
	private static final String ACTION_LOAD =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.action.CANCEL";
	private static final String PLAYLIST_NOT_LOADED =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_LOADED =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_EXPANDED =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			"com.dorvezo.cazzu.Audioplayer_1602134349_b94f8eff0c.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS =
			"com.dorvezo.cazzu.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME =
			"com.dorvezo.cazzu.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			"com.dorvezo.cazzu.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.dorvezo.cazzu.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.dorvezo.cazzu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.dorvezo.cazzu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.dorvezo.cazzu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.dorvezo.cazzu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
			"com.dorvezo.cazzu.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Set in onCreate and used by every broadcast in this class, so no broadcast can be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader storage;
	/**
	 * Static, so the playlist outlives this service instance and is shared with every caller of
	 * getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set only by a CANCEL intent and never cleared here, so later LOAD and EXPAND work in the
	 * same instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to updateStatus; error and not-loaded broadcasts copy its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	public Audioplayer_1602134349_b94f8eff0c_PlaylistManager() {
		// calls method in super constructor to give worker thread a name.
		super(Audioplayer_1602134349_b94f8eff0c_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Creates an intent that starts this service to perform action LOAD with the given
	 * parameters. If the service is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The max age of 0 makes loadPlaylist accept a file of any age, overriding the one-day
		// default that applies when the extra is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1602134349_b94f8eff0c_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the existing playlist file, unless loading is cancelled or fails or the file is
	 * older than the given maximum age.
	 *
	 * @param filename
	 * 			The filename within the app context from which to load the playlist
	 * @param maxAgeInMilliSeconds
	 * 			The maximum accepted age of the file; 0 or less accepts any age
	 * @return A valid playlist object loaded from disk if one exists, otherwise null
     */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSeconds) {
		Playlist playlist = null;
		try {
			storage = new Playlist.PlaylistLoader();
			if (storage != null) {
				// check age of playlist data on disk, and treat it as stale if older than the threshold
				long now = System.currentTimeMillis();
				// The current time is read before loading, so the file's age is measured from when
				// the load started.
				storage.load(this, filename);
				// Returns without changing status, so the status stays at whatever the caller last
				// set.
				if (storage.isCancelled() || storage.hasFailed()) {
					return null;
				}
				// Example: now 1,000,000, file timestamp 400,000 and max age 500,000 give an age
				// of 600,000, which is over the limit and therefore STALE. A timestamp in the
				// future gives a negative age, which is also rejected. A max age of 0 or less
				// skips this check.
				long playlistAge = now - storage.timestamp;
				if (maxAgeInMilliSeconds > 0 && (playlistAge < 0 || playlistAge > maxAgeInMilliSeconds)) {
					// playlist is stale or was created outside of our time considerations
					updateStatus(PlaylistStatus.STALE);
					return null;
				}
				// FRESH is recorded and AudioService is notified before onHandleIntent sends the
				// loaded broadcast.
				playlist = storage.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// A missing file is an expected outcome: it returns null with NOT_FOUND and no stack
			// trace.
			updateStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns the status of the most recent playlist operation performed on the given Context.
	 *
	 * @param cw
	 * 			the Context for which to get playlist status
     */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		// Falls back to UNKNOWN when no status was ever written. Enum.valueOf throws
		// IllegalArgumentException for a stored name that matches no constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	/**
	 * Replaces the shared playlist that the next EXPAND or SAVE intent will act on.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audioplayer_1602134349_b94f8eff0c_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Both I/O failure paths and invalid input end the same way: ERROR_SAVING, then an error
	 * broadcast carrying the filename, which may itself be null or empty.
	 */
	private void savePlaylist(Playlist result, String filename) {
		// now save playlist
		if (result == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// Recording SAVING before the write makes isSavingOrExpanding true meanwhile and stops
			// onDestroy from flagging the loader as cancelled.
			updateStatus(PlaylistStatus.SAVING);
			storage = new Playlist.PlaylistLoader(result);
			if (storage == null) {
				return;
			}
			try {
				storage.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored preference in step. commit writes synchronously on this
	 * worker thread, so the static readers see the new value once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The receiver learns which failure happened from the status extra; the filename and playlist
	 * id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any Context
	 * without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the {@link Audioplayer_1602134349_b94f8eff0c_PlaylistManager} is first created.
     */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up any resources held by this Service (i.e. cancel any work in progress).
	 */
	@Override
	public void onDestroy() {
		// cancel loading the playlist if it's in progress
		if (status != PlaylistStatus.SAVING && storage != null
				&& (storage.isRunning() || storage.isPending())) {
			// The loader is flagged here only when no save is in progress.
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// cancel expanding the playlist if it's in progress
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so there is nothing to do.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is recorded first, so isLoadingOrExpanding reports true for the whole load.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default of 86,400,000 ms (one day) applies only when the extra is missing;
			// createLoadIntent always sets 0.
			final long maxAgeInMilliSeconds =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeInMilliSeconds);
			// Cancellation wins over the result: a playlist that did load is still dropped if
			// CANCEL arrived. An expander flagged by an earlier EXPAND also counts here.
			if (cancelled || (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled()))
			{
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is stored before the broadcast goes out, so receivers
					// that call getLoadedPlaylist get this one.
					Audioplayer_1602134349_b94f8eff0c_PlaylistManager.loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// Broadcasts the Intent to receivers in this app.
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// The status extra tells why loading failed: STALE, NOT_FOUND or ERROR_LOADING. It
				// stays LOADING when the loader failed without throwing.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcasts the Intent to receivers in this app.
				broadcaster.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// A local copy of the shared playlist, so the rest of this step works on one object
			// even if setLoadedPlaylist replaces it.
			final Playlist source = loadedPlaylist;
			if (source == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = source.id;

			// extract extras from intent
			final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename passes this test, and
			// savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
					EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// The expander receives the source's id and title, and the metadata copied
					// below carries over to the built playlist.
					expander = new Playlist.PlaylistExpander(source.id, source.title);
					if (expander != null) {
						String[] files = resources.getStringArray(resIdFiles);
						String[] titles = resources.getStringArray(resIdTitles);
						String[] descriptions = resources.getStringArray(resIdDescriptions);
						String[] trackTypes = resources.getStringArray(resIdTrackTypes);
						expander.description = source.description;
						expander.imageUri = source.imageUri;
						expander.author = source.author;
						expander.category = source.category;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Catches a CANCEL that arrived while expanding; the error broadcast uses the id
			// captured before expansion began.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				// EXPANDED is recorded and AudioService is notified before receivers hear of it,
				// and the shared playlist is replaced by the expanded one.
				updateStatus(PlaylistStatus.EXPANDED);
				// notifies the Service of the update so it can update its player instance,
				// if necessary
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audioplayer_1602134349_b94f8eff0c_PlaylistManager.loadedPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// Broadcasts the Intent to receivers in this app.
					broadcaster.sendBroadcast(broadcastIntent);
				}
				// honor request to save playlist after first expanding it
				if (saveAfterExpanding) {
					// Saving inside the same intent moves the status on from EXPANDED to SAVING,
					// then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is currently shared; if none is, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(loadedPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// noop
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while a queued LOAD or EXPAND may
		// still be running, so it flags the loader and the expander and stops the service. super
		// still queues the intent, and onHandleIntent then ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
