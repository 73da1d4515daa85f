/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time, and
 * reports each outcome through local broadcasts. The static helpers build the load intent and read
 * the persisted status, so other components can ask whether work is in progress. Every step
 * records a PlaylistStatus in a volatile field and in private shared preferences before
 * broadcasting, and the error and not-loaded broadcasts copy that field. The static current
 * playlist is the input for EXPAND and SAVE, and it is replaced before the loaded or expanded
 * broadcast goes out.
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

/**
 * An {@link IntentService} subclass for loading, expanding and saving a playlist. Progress and results are reported
 * through local broadcasts.
 */
public class Audio603604_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the last status under KEY_STATUS; the static getStatus helpers
     * read it from outside a running service instance.
     */
    private static final String PREFS_NAME = "com.dorvezo.cazzu.Audio603604.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Actions this service accepts; CANCEL is acted on in onStartCommand, not in the worker queue.
     */
    private static final String ACTION_LOAD = "com.dorvezo.cazzu.Audio603604.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dorvezo.cazzu.Audio603604.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dorvezo.cazzu.Audio603604.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dorvezo.cazzu.Audio603604.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent to local receivers; each one carries CATEGORY_DEFAULT.
     */
    private static final String ACTION_BROADCAST_LOADED = "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_NOT_LOADED = "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.dorvezo.cazzu.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dorvezo.cazzu.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.dorvezo.cazzu.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dorvezo.cazzu.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.dorvezo.cazzu.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dorvezo.cazzu.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvezo.cazzu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dorvezo.cazzu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvezo.cazzu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only checks when the max
     * age is positive.
     */
    private static final long MAX_AGE_INFINITE = 0L;
    private static final long MAX_AGE_ONE_DAY = 86400000L;

    /**
     * Shared across instances: broadcastLoaded, broadcastExpanded and setCurrentPlaylist write it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Reused by savePlaylist, which is why onDestroy skips cancelling it while saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcaster;

    public Audio603604_PlaylistManager() {
        super("Audio603604_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with an infinite max age, so a playlist saved at any time is accepted;
     * an intent without the extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio603604_PlaylistManager.ACTION_LOAD, null, context, Audio603604_PlaylistManager.class);
        intent.putExtra(Audio603604_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio603604_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio603604_PlaylistManager.MAX_AGE_INFINITE);
        return intent;
    }

    /**
     * Broadcast action names and the preferences name start with this prefix; the extra keys do
     * not.
     */
    public static String getPrefix() {
        return "com.dorvezo.cazzu.Audio603604.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string must name a PlaylistStatus
     * constant, because valueOf throws otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio603604_PlaylistManager.KEY_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(Audio603604_PlaylistManager.KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending or running load, but not during SAVING, because the loader field then
        // holds the saver.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread so it takes effect at once instead of waiting behind
            // the intent being processed.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // The intent is still passed to super below, so it is also queued, where
                // onHandleIntent ignores it.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent, so a caller that does not use
                // createLoadIntent gets a staleness check.
                long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY);
                // An empty name fails before any loader is created; the error broadcast carries
                // ERROR_LOADING because the status is set first.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Cancellation wins over any result: a playlist that loaded completely is still
                // discarded if CANCEL arrived meanwhile.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result may mean STALE, NOT_FOUND or ERROR_LOADING; if the loader itself
                // was cancelled or failed, the status stays LOADING, and broadcastNotLoaded
                // reports whichever value is set.
                if (playlist != null) {
                    broadcastLoaded(filename, playlist);
                } else {
                    broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // Expands the playlist held in the static field, so a LOAD or setCurrentPlaylist
                // must run first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts below can name the source playlist after expansion.
                String sourceId = playlist.id;
                boolean saveAfterExpanding = false;
                // Each ID is passed to getStringArray, so the intent must carry valid array
                // resources for all four.
                int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check, but savePlaylist then rejects it and
                // broadcasts ERROR_SAVING.
                if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                    saveAfterExpanding = true;
                }
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so a CANCEL arriving during
                        // expansion can reach it.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (this.expander != null) {
                            String[] audioSources = resources.getStringArray(filesArrayId);
                            String[] audioTitles = resources.getStringArray(titlesArrayId);
                            String[] audioDescriptions = resources.getStringArray(descriptionsArrayId);
                            String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                            // Copies the source settings of the current playlist, so the expanded
                            // playlist keeps the same origins as the one it came from.
                            this.expander.fileSource = playlist.fileSource;
                            this.expander.titleSource = playlist.titleSource;
                            this.expander.descriptionSource = playlist.descriptionSource;
                            this.expander.trackTypeSource = playlist.trackTypeSource;
                            expanded = this.expander.expand(audioSources, audioTitles, audioDescriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation during expansion is checked first; a result built anyway is dropped
                // and AudioService is not told.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourceId);
                } else {
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers; broadcastExpanded then replaces
                        // the current playlist with the expanded one.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            broadcastExpanded(expanded);
                        }
                        // Saving runs on the same worker thread, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourceId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the current playlist; if it is null, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when loading succeeds and it is fresh enough; status is FRESH,
     * STALE, NOT_FOUND or ERROR_LOADING, and for a cancelled or failed loader it stays unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        PlaylistStatus status;
        // The loader is stored in the field before load() so a CANCEL arriving meanwhile can mark
        // it cancelled.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before load so the age is measured from when this request started.
                final long playlistStartTimeStamp = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    return null;
                }
                // Age of the saved playlist; a negative value means its timestamp lies after this
                // request started.
                long difference = playlistStartTimeStamp - this.loader.timestamp;
                // Example with one day, 86400000 ms: a timestamp 90000000 ms before the start
                // gives a difference above the limit, so the result is STALE; a difference of
                // 3600000 passes.
                if (maxAgeMilliSeconds > 0 && (difference < 0 || difference > maxAgeMilliSeconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the new playlist before the loaded broadcast goes out.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or if writing throws, it sets
     * ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing, and it replaces the loader field.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the stored value stay the same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                // commit writes synchronously, so the stored status is in place before any
                // broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist get the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name, such as STALE or NOT_FOUND, so receivers can tell why nothing
        // loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Like broadcastLoaded, it publishes the playlist through the static field first, and the
     * intent carries only its ID.
     */
    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this to report the right
     * cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcaster.sendBroadcast(intent);
    }
}
