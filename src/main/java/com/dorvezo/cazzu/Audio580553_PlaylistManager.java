/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting results through
 * local broadcasts. Progress is kept as a PlaylistStatus, both in a volatile field and in private
 * SharedPreferences, so other components can poll it through the static helpers. A load reads a
 * file with PlaylistLoader, checks its age and passes the result to AudioService. An expand builds
 * a new playlist from the last loaded one plus four string-array resources, and a save writes the
 * loaded playlist to a file. The static loadedPlaylist carries the result of one request to the
 * next. Cancellation arrives on the main thread through onStartCommand and flags the running
 * loader or expander directly.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvezo.cazzu.Playlist.PlaylistExpander;
import com.dorvezo.cazzu.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580553_PlaylistManager extends IntentService {
	/**
	 * Written by the worker through setStatus and read by onDestroy on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never reset in this class; the worker checks it between
	 * steps.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both read it, and LOAD and
	 * EXPAND replace it on success.
	 */
	private static Playlist loadedPlaylist;

	public Audio580553_PlaylistManager() {
		super("Audio580553_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
	 * onHandleIntent uses when the extra is missing.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio580553_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, missing or hit an IOException. Every
	 * case except cancelled or failed also sets a matching status; those two leave the status at
	 * LOADING. Example: max age 86,400,000 ms and a file timestamp 90,000,000 ms before now gives
	 * STALE and null. A timestamp in the future (negative age) is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.playlistLoader = new PlaylistLoader();
		if (this.playlistLoader != null) {
			try {
				// Taken before loading, so time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
					
				// Load playlist from file and create Playlist object:
				this.playlistLoader.load(this, filename);
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed())
					return playlist;
				
				long age = now - this.playlistLoader.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					this.setStatus(PlaylistStatus.STALE);
				} else {
					playlist = this.playlistLoader.getPlaylist(this);
					// AudioService is told about the playlist before any broadcast goes out.
					this.setStatus(PlaylistStatus.FRESH);
					
					//Now we create the player playlist
					AudioService.onPlaylistLoaded(playlist);

				}
			} catch (FileNotFoundException ex) {
				// FileNotFoundException is an IOException, so it must be caught first or the
				// general handler would have to come after it for the code to compile.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than an instance field, so it works without a reference to
	 * the service. It returns UNKNOWN when the key is absent, and valueOf throws if the stored
	 * text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper
				.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS))
				status = PlaylistStatus.valueOf(preferences.getString(
						PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public final static String PREFS = "com.dorvezo.cazzu.Audio580553.PlaylistManager";
	private final static String PREFS_STATUS = "STATUS";
	
	public static String getActionPrefix() {
		return "com.dorvezo.cazzu.Audio580553.PlaylistManager.";
	}
    
	/**
	 * Static fields initialise in textual order, so ACTION_PREFIX must stay above every constant
	 * built from it.
	 */
	public final static String ACTION_PREFIX = getActionPrefix();
	public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	public final static String EXTRA_PREFIX = "com.dorvezo.cazzu.PlaylistManager.extra.";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	static void setLoadedPlaylist(Playlist playlist) {
		Audio580553_PlaylistManager.loadedPlaylist = playlist;
	}
	
	/**
	 * Updates the field first, then persists it, so the field and readStatus agree once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(PREFS_STATUS, newStatus);
	}
	
    private void broadcastPlaylistSaved(String fileName) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, fileName);
    	broadcastManager.sendBroadcast(intent);    	
    }

    private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFS,Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor prefsEditor = preferences.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, which is acceptable here because callers run on the
				// worker thread.
				prefsEditor.commit();
			}
		}
	}

    /**
     * Carries the current status name so receivers can tell which failure happened; the filename
     * and id extras are left out when null.
     */
    private void broadcastError(String fileName, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (fileName != null)
    		intent.putExtra(EXTRA_FILENAME, fileName);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(intent);    	
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename, ending in SAVED and a saved
     * broadcast. Bad input or an IOException falls through to ERROR_SAVING plus an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	if (playlist != null && fileName != null && !"".equals(fileName)) {
    		this.setStatus(PlaylistStatus.SAVING);
    		this.playlistLoader = new PlaylistLoader(playlist);
    		if (this.playlistLoader == null)
    			return;
    		try {
				this.playlistLoader.save(this, fileName);
				this.setStatus(PlaylistStatus.SAVED);
                this.broadcastPlaylistSaved(fileName);
                // Returning here keeps the success path from reaching the error handling below.
                return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
    	}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(fileName, null);
    }

    static Playlist getLoadedPlaylist() {
    	return Audio580553_PlaylistManager.loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    	// Every broadcast helper depends on this manager; onCreate runs before any onHandleIntent
    	// call.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
		// A loader used for saving is not marked cancelled. Any other pending or running loader
		// is, and a pending or running expander is cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.playlistLoader != null) {
				if (this.playlistLoader.isPending() || this.playlistLoader.isRunning()) {
					this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isPending() || this.playlistExpander.isRunning())
				this.playlistExpander.cancel();
		}
    	super.onDestroy();
    }
  
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
    	final String action = intent.getAction();
    	if (ACTION_LOAD.equals(action)) {
    		this.setStatus(PlaylistStatus.LOADING);
    		
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is missing, the default is 24 hours (86,400,000 ms).
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);

            if (fileName == null || "".equals(fileName)) {
        		this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
            	return;
            }
            
            Playlist playlist = this.loadPlaylist(fileName, maxAgeMillisecs);
            // Checked after loading, so a cancel that arrived mid-load is reported as
            // CANCELLED_LOADING even if a playlist came back.
            if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
        		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
            	return;
            }
            if (playlist != null) {
            	if(playlist != null){
            		Intent i = new Intent();    	
            		i.setAction(BROADCAST_PLAYLIST_LOADED);
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		// Stored before the broadcast so receivers calling getLoadedPlaylist see the
            		// new playlist.
            		Audio580553_PlaylistManager.setLoadedPlaylist(playlist);
            		i.putExtra(EXTRA_FILENAME, fileName);
            		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(i);
            	}
            	return;
            } else {// Not loaded (stale, missing or failed)
            	Intent i = new Intent();    	
            	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		i.addCategory(Intent.CATEGORY_DEFAULT);
        		// The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
        		// loader reported failure without an exception.
        		i.putExtra(EXTRA_STATUS, this.status.name());
        		i.putExtra(EXTRA_FILENAME, fileName);
        		broadcastManager.sendBroadcast(i);  
            }
        	return;
        }

    	if (ACTION_EXPAND.equals(action)) {
    		this.setStatus(PlaylistStatus.EXPANDING);
    		
    		Playlist playlist = null;
            Playlist loadedPlaylist = Audio580553_PlaylistManager.getLoadedPlaylist();

    		// Captured early so later error broadcasts can name the playlist.
    		String playlistId = (loadedPlaylist != null ? loadedPlaylist.id : null);
            if (loadedPlaylist == null) {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            	this.broadcastError(null, null);
            	return;
            }
            // Each id defaults to 0, which getStringArray cannot resolve, so callers must supply
            // all four arrays.
            final int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typeResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String toSaveFileName = intent.getStringExtra(EXTRA_FILENAME);
            // Requires the flag and a filename other than "". A null filename still passes here;
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(toSaveFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (this.cancelled) {
            	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	this.broadcastError(null, loadedPlaylist.id);
            	return;
            } else if (loadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                	this.playlistExpander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                	if (this.playlistExpander != null) {
                		String[] fileTracks = resources.getStringArray(fileResourceId);
                		String[] titles = resources.getStringArray(titleResourceId);
                		String[] descriptions = resources.getStringArray(descriptionResourceId);
                		String[] types = resources.getStringArray(typeResourceId);
                		// The expander inherits the loaded playlist's paths, base URL and user
                		// agent before it runs.
                		this.playlistExpander.dataPath = loadedPlaylist.dataPath;
                		this.playlistExpander.sourcePath = loadedPlaylist.sourcePath;
                		this.playlistExpander.baseUrl = loadedPlaylist.baseUrl;
                		this.playlistExpander.userAgent = loadedPlaylist.userAgent;
                        playlist = this.playlistExpander.expand(fileTracks, titles, descriptions, types).build();
                	}
                }
            }
            
          // Checked before EXPANDED is set, so a cancel during expansion never reports success.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
          	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          	this.broadcastError(null, playlistId);
          	return;
          }
            
            if (playlist != null) {
            	this.setStatus(PlaylistStatus.EXPANDED);
            	// The expanded playlist replaces loadedPlaylist below, so a later SAVE writes the
            	// expanded version.
            	AudioService.onPlaylistExpanded(playlist);
            	if(playlist != null){
            		Intent i = new Intent();    	
            		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            		i.addCategory(Intent.CATEGORY_DEFAULT);
            		Audio580553_PlaylistManager.setLoadedPlaylist(playlist);
            		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(i);
            	}
                if (saveAfterExpanding) {
                	this.savePlaylist(playlist, toSaveFileName);
                	return;
                }
                return;
            } 
            
            // Reached when expansion produced no playlist or no Resources were available.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, playlistId);
            return;
    	}
    	
    	if (ACTION_SAVE.equals(action)) {
    		this.setStatus(PlaylistStatus.SAVING);
    		
    		// Saves whatever the last successful load or expand stored; null leads to
    		// ERROR_SAVING.
    		Playlist loadedPlaylist = Audio580553_PlaylistManager.getLoadedPlaylist();
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            this.savePlaylist(loadedPlaylist, fileName);
    		return;   		
    	}    	
    }

	/**
	 * Runs on the main thread before queuing, so a cancel can reach a loader or expander while the
	 * worker is busy. The cancel intent is still queued, and onHandleIntent then matches no
	 * branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		if (ACTION_CANCEL.equals(intent.getAction())) {
    			// Raised before stopSelf so the worker's next check sees it even if onDestroy runs
    			// later.
    			this.cancelled = true;

    			if (this.playlistLoader != null)
    				this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
    			
    			if (this.playlistExpander != null)
    				this.playlistExpander.cancel();    			
    			
    			this.stopSelf();
    		}
    	}
		return super.onStartCommand(intent, flags, startId);
	}
}
