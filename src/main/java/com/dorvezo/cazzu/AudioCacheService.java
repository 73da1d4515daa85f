/*
 * Keeps one current in-memory audio cache map, named by a cache filename, and drives four helper
 * services by intents: a loader, a saver, a file downloader and an updater. Each helper reports
 * back by local broadcast to the four inner receivers registered in onCreate, which update the
 * map, the pending set and the download counter, then re-announce the outcome as AudioCache
 * broadcasts. A static registry maps filenames to maps, and startSaver and switchCurrent register
 * a map there before a helper is started with only its filename. Each download that starts raises
 * a foreground notification and increments activeDownloads, and each tracked end decrements it. At
 * zero, the map is saved if lastChangeTime is later than lastSaveTime, and the notification is
 * removed.
 */
package com.dorvezo.cazzu;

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
 * Public methods act on whichever map is current in cacheMap; most of them do nothing or return an
 * empty value when it is null, as it is after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Set in onCreate; every broadcast helper and every receiver registration goes through it, so
     * none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheService() {
        super();
    }

    /**
     * Static, so registered maps outlive a single service instance for as long as the process
     * lives. It is created lazily on the first registration, so every lookup before that returns
     * null. A ConcurrentHashMap rejects null values, which is why registerCacheMap removes the
     * entry for a null map instead of putting it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The same id is used by startForeground and by the PROGRESS branch's notify call, so progress
     * updates replace the foreground notification rather than adding a second one.
     */
    public static final int notificationId = R.id.audio_download_notification;
    /**
     * Names both the channel created in onCreate on Android O and later and the channel the
     * notification builder posts to.
     */
    public static final String channelId = "audio_cache";
    /** The cache file every screen switches the service to: its rows show it, AudioService plays its files. */
    static final String screenCacheFilename = "audio_cache.dat";
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and then reused for every download notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts started downloads that still hold the foreground notification; each decrement site
     * clamps it at zero before stopping the foreground state.
     */
    private int activeDownloads;
    /**
     * Each call pairs with one later decrement in a receiver. Calling startForeground again with
     * the same id only replaces the shown notification, so overlapping downloads keep a single
     * notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(notificationId, notification);
    }

    /**
     * Ignores a null or empty filename. A null map unregisters the filename, and a non-null map
     * replaces any map already registered under it.
     */
    public static void  registerCacheMap(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (cacheMap != null) {
            cacheMaps.put(cacheFilename, cacheMap);
        } else {
            cacheMaps.remove(cacheFilename);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return null;
        }
        if (cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(cacheFilename);
    }

    /**
     * Stores a true flag in the "AudioCacheService" preferences under "notfound_" plus the
     * filename; apply() writes it asynchronously. Nothing in this class clears the flag, so a
     * marked filename stays skipped by mergeAndDelete.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = pref.edit();
        if (prefsEditor == null) {
            return;
        }
        prefsEditor.putBoolean("notfound_" + cacheFilename, true);
        prefsEditor.apply();
    }

    /**
     * Returns false for an empty name or an unmarked file, so only files marked by markNotFound
     * are reported as not found.
     */
    private static boolean isNotFound(Context context, String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return false;
        }
        SharedPreferences pref = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref == null) {
            return false;
        }
        return pref.getBoolean("notfound_" + cacheFilename, false);
    }

    /**
     * Filename of the current map; it stays empty until the first switchTo, and saveCache and
     * startSaver ignore an empty name.
     */
    private String currentCacheKey = "";
    /**
     * Stamped by statusListener and by each successful load; compared with lastSaveTime to decide
     * whether a save is needed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied into lastSaveTime only when that save reports SAVED.
     */
    private long saveStartTime;
    /**
     * Filename of the save in flight, or empty. It blocks a second save of the same file and
     * filters saver reports, and every saver outcome clears it.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty. It blocks a duplicate startLoader and filters
     * loader CANCELLED, FILE_NOT_FOUND and ERROR reports.
     */
    private String loadingFilename;
    /**
     * A filename whose load waits for the running save: each saver outcome starts the loader for
     * it and clears it, and startLoader and a LOADED report for it clear it as well.
     */
    private String pendingCacheKey = "";
    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    private static final int defaultCapacity = 1024;

    static int getDefaultCapacity() {
        return defaultCapacity;
    }

    /**
     * Receives the map's reports of deleted entry files. A success becomes a DELETED broadcast,
     * and a failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.EntryListener entryListener = new AudioCacheMap.EntryListener() {
        @Override
        public void onFileDeleted(String url, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created with the instance, so the public methods have a map before the first switchTo; it
     * gets statusListener only in onCreate.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(this, defaultCapacity, entryListener);
    /**
     * Optional extra listener. statusListener calls it after its own broadcast whenever it is
     * non-null.
     */
    private AudioCacheControl.StatusListener listener;
    /**
     * Attached to every map made current. The timestamp it records for each status change is what
     * makes saveIfChanged, the ONLY_IF_CHANGED save and the zero-download save actually write.
     */
    private AudioCacheControl.StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(url, status);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };
    /**
     * If no map is registered under the name, a fresh map is created, registered and filled later
     * by the loader, whose LOADED broadcast arrives asynchronously. If a map is registered, the
     * service's listeners are reattached to it. With merge set, the entries of the
     * previous map are merged into it first.
     */
    private void switchCurrent(String cacheFilename, boolean merge) {
        // Looks in the registry first, so a map registered earlier under this name, for example by
        // saveCurrent before a switch away, is reused rather than replaced.
        AudioCacheMap cacheMap = getCacheMap(cacheFilename);
        if (cacheMap == null) {
            // With merge set, the current map is kept, so its entries are merged into
            // the map the loader reads.
            if (!merge || this.cacheMap == null) {
                // Without merge, the old map is dropped from this field. It stays reachable only
                // if it is registered, which saveCurrent does before switchTo calls this.
                this.cacheMap = new AudioCacheMap(this, defaultCapacity, entryListener);
            }
            this.cacheMap.statusListener = statusListener;
            // Registered before the loader starts, because the loader intent carries only the
            // filename.
            registerCacheMap(cacheFilename, this.cacheMap);
            startLoader(cacheFilename);
        } else {
            cacheMap.entryListener = entryListener;
            cacheMap.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registered map
            // is already current.
            if (merge && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.merge(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        // The key changes only after the map is in place, so methods that read currentCacheKey and
        // cacheMap together see a matching pair.
        currentCacheKey = cacheFilename;
    }

    /**
     * Saves only under currentCacheKey, so nothing is written before the first switchTo, when the
     * key is empty.
     */
    private void saveIfChanged() {
        if (!hasChangesSinceSave()) {
            return;
        }
        saveCache(currentCacheKey);
    }

    /**
     * cacheFilename must not be null. For example, with key "" and entries added to the initial
     * map, switchTo("a.dat") merges those entries in. A later switchTo("b.dat") first saves
     * "a.dat" and then switches without merge, and switchTo("a.dat") again reuses the map
     * registered under "a.dat".
     */
    public final void switchTo(String cacheFilename) {
        if (cacheFilename.length() <= 0) {
            return;
        }
        // With no map, as after onDestroy, nothing is saved and the code goes straight to a fresh,
        // non-merged switch.
        if (cacheMap != null) {
            if (cacheFilename.equals(currentCacheKey)) {
                // already current, nothing to do.
                return;
            }
            if (currentCacheKey == null || currentCacheKey.length() <= 0) {
                // no previous cache: take over its entries
                switchCurrent(cacheFilename, true);
                return;
            }
            // Saves the old map under its own name before the switch replaces it; the save runs
            // whether or not it changed.
            saveCurrent();
        }
        switchCurrent(cacheFilename, false);
    }

    /**
     * Tells listeners that download() found the file already on disk, naming both the URI and its
     * local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvezo.cazzu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the updater's reports for items downloaded into another cache file. Only items still
     * in pendingDownloads change the pending set or the counter. SAVED also broadcasts DOWNLOADED
     * for items that are not pending, while CANCELLED and ERROR ignore them.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String item = intent.getStringExtra("com.dorvezo.cazzu.extra.KEY");
                if (item == null || item.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.dorvezo.cazzu.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
                // The autoplay intent fires before any bookkeeping; a cancelled PendingIntent is
                // ignored, so the item is still reported and counted.
                if (autoplay) {
                    PendingIntent pending = intent.getParcelableExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // Each removal that empties the set resets it to null, and isPending treats null
                // as empty.
                if (isPending(item)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(item);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(item, path);
                    // Undoes the increment made when this download started. At zero, the map is
                    // saved if it changed, and stopForeground(true) also removes the notification.
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(item, path);
                }
            } else if ("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String item = intent.getStringExtra("com.dorvezo.cazzu.extra.KEY");
                // Cancelled or failed updates send no broadcast here; they only release the
                // pending entry and the counter.
                if (item == null || item.length() <= 0 || !isPending(item)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(item);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            } else if ("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String item = intent.getStringExtra("com.dorvezo.cazzu.extra.KEY");
                if (item == null || item.length() <= 0 || !isPending(item)) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(item);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads -= 1;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }
            }
        }
    }
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registers the current map under its key before saving, so a later switch back to that key
     * finds the same map in the registry.
     */
    private void saveCurrent() {
        registerCacheMap(currentCacheKey, cacheMap);
        saveCache(currentCacheKey);
    }

    /**
     * For example, with a change at 2500 and a save started at 2000 that reports SAVED,
     * lastSaveTime becomes 2000; because 2500 is later than 2000, the map still counts as changed.
     */
    private boolean hasChangesSinceSave() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Built once with the application context. Later callers set only the content text and
     * progress, so the title, icon, ongoing flag and alert-once setting carry over to every
     * notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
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
    /**
     * Always passes the current map, so a save under another filename, as SAVE_CACHE with an
     * explicit name does, writes the current map's entries to that file.
     */
    private void saveCache(String cacheFilename) {
        startSaver(cacheFilename, cacheMap);
    }

    /**
     * A save of a file already being saved is dropped. Saves of different files can overlap, but
     * savingFilename then names only the latest, so the saver receiver ignores reports for the
     * earlier one.
     */
    private void startSaver(String cacheFilename, AudioCacheMap audioCacheMap) {
        if (cacheFilename == null || cacheFilename.length() <= 0 || audioCacheMap == null || cacheFilename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the target name before the saver starts, because the intent
        // passes only the filename.
        registerCacheMap(cacheFilename, audioCacheMap);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", cacheFilename);
        savingFilename = cacheFilename;
        // Stamped before the saver starts, so a change made while it runs is later than the
        // lastSaveTime it produces.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Accepts only reports for savingFilename. Each outcome clears savingFilename and then starts
     * any load queued in pendingCacheKey, so that load runs only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename)) {
                    return;
                }
                // lastSaveTime is only advanced on a successful save, to the time the save
                // started: changes made while it ran still count as unsaved, as they do after a
                // cancel or an error.
                lastSaveTime = saveStartTime;
                broadcastSaved(cacheFilename);
                savingFilename = "";
                if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                    startLoader(pendingCacheKey);
                    pendingCacheKey = "";
                }
            } else if ("com.dorvezo.cazzu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename)) {
                    return;
                }
                broadcastCancelled(cacheFilename);
                savingFilename = "";
                if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                    startLoader(pendingCacheKey);
                    pendingCacheKey = "";
                }
            } else if ("com.dorvezo.cazzu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                if (cacheFilename == null || !cacheFilename.equals(savingFilename)) {
                    return;
                }
                broadcastError();
                savingFilename = "";
                if (pendingCacheKey != null && pendingCacheKey.length() > 0) {
                    startLoader(pendingCacheKey);
                    pendingCacheKey = "";
                }
            }
        }
    }
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * URIs whose downloads are being tracked, or null when there are none; an ArraySet keeps small
     * sets compact.
     */
    private Set<String> pendingDownloads;
    /**
     * Adding a URI that is already present changes nothing, so repeated DOWNLOADING reports keep a
     * single entry.
     */
    private void trackDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(url);
    }

    /**
     * LOADED has two modes. Merge-and-delete takes a loaded file other than the current one into
     * the current map. A plain load installs the map loaded for the current key. The other three
     * reports only matter for the filename in loadingFilename, except the merge-and-delete ones.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                if (cacheFilename == null || cacheFilename.length() <= 0) {
                    return;
                }
                // For example, with key "a.dat", mergeAndDelete("old.dat") leads here. The map
                // registered for "old.dat" takes a.dat's entries and becomes current under
                // "a.dat". The file "old.dat" is deleted and flagged not found, and its registry
                // entry is removed.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cazzu.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    boolean didLoad = false;
                    if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(currentCacheKey)) {
                        AudioCacheMap cacheMap = getCacheMap(cacheFilename);
                        // Proceeds only when a map is registered under the loaded filename;
                        // otherwise nothing changes and no LOADED broadcast is sent.
                        if (cacheMap != null) {
                            cacheMap.entryListener = entryListener;
                            cacheMap.statusListener = statusListener;
                            if (cacheMap != AudioCacheService.this.cacheMap) {
                                if (AudioCacheService.this.cacheMap != null) {
                                    cacheMap.merge(AudioCacheService.this.cacheMap);
                                }
                            }
                            AudioCacheService.this.cacheMap = cacheMap;
                            // Re-registered under the current key, so the next save of that key
                            // writes the merged map.
                            registerCacheMap(currentCacheKey, AudioCacheService.this.cacheMap);
                            // the merged cache file is no longer needed
                            File file = getFileStreamPath(cacheFilename);
                            String path = file.getAbsolutePath();
                            if (file != null && file.exists()) {
                                // The deletion result is not used; the not-found flag set below is
                                // what keeps this file from being merged again, whether or not the
                                // file was deleted.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean result) {
                                    }
                                });
                                task.execute(path);
                            }
                            markNotFound(AudioCacheService.this, cacheFilename);
                            if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(cacheFilename);
                            }
                            didLoad = true;
                        }
                    }
                    if (didLoad) {
                        // The merged map counts as changed, so the next saveIfChanged writes it
                        // under the current key.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                    }
                } else if (cacheFilename.equals(currentCacheKey)) {
                    // With merge, the map the loader filled becomes current and takes in the
                    // previous map's entries, unless the two are the same object registered by
                    // switchCurrent.
                    switchCurrent(cacheFilename, true);
                    if (cacheFilename.equals(pendingCacheKey)) {
                        pendingCacheKey = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(cacheFilename);
                    loadingFilename = "";
                }
            } else if ("com.dorvezo.cazzu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears the guard.
                if (cacheFilename == null || !cacheFilename.equals(loadingFilename)) {
                    return;
                }
                broadcastCancelled(cacheFilename);
                loadingFilename = "";
            } else if ("com.dorvezo.cazzu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cazzu.extra.MERGE_AND_DELETE", false);
                // In merge-and-delete mode the filename may be null, and markNotFound then does
                // nothing; no broadcast is sent in this mode.
                if (mergeAndDelete) {
                    // remember the missing file so it is not loaded again
                    markNotFound(AudioCacheService.this, cacheFilename);
                    return;
                }
                if (cacheFilename == null || !cacheFilename.equals(loadingFilename)) {
                    return;
                }
                broadcastError();
                loadingFilename = "";
            } else if ("com.dorvezo.cazzu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvezo.cazzu.extra.MERGE_AND_DELETE", false);
                // Merge-and-delete errors are silent and set no flag, so a later mergeAndDelete of
                // the same file tries again.
                if (mergeAndDelete) {
                    return;
                }
                if (cacheFilename == null) {
                    return;
                }
                if (cacheFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Skips a load already in flight for the same file. loadingFilename is set before
     * startService, so a second call right after this one is skipped too.
     */
    final void startLoader(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) {
            return;
        }
        if (cacheFilename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", cacheFilename);
        loadingFilename = cacheFilename;
        startService(intent);
        // Starting the load directly satisfies any queued request for the same file, so the saver
        // receiver will not start it twice.
        if (cacheFilename.equals(pendingCacheKey)) {
            pendingCacheKey = "";
        }
    }

    /**
     * This setter and the three below forward to the current map and do nothing when there is
     * none, as after onDestroy.
     */
    public final void setDownloadProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(uri, progress, status);
        }
    }

    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri, flag);
        }
    }

    /**
     * Returns true when the item is handled: it is already pending, its cached file still exists,
     * or a download has started. Returns false for no map, an empty URI, or no network. For
     * example, a cached item with overwrite false only gets READY and an ALREADY_IN_CACHE
     * broadcast, with no notification.
     */
    public final boolean download(String itemUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The pending check comes before the other checks, so a repeated request for a running
        // download returns true without starting another.
        if (isPending(itemUri)) {
            return true;
        }
        if (cacheMap == null) {
            return false;
        }
        if (itemUri == null || itemUri.length() <= 0) {
            return false;
        }
        // an already cached item whose file still exists is not downloaded again
        if (!overwrite && cacheMap.isCached(itemUri)) {
            String path = cacheMap.getPath(itemUri);
            File file = new File(path);
            if (file != null && file.exists()) {
                cacheMap.setStatus(itemUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(itemUri, path);
                // With autoplay, the kept file plays as a finished download would.
                if (autoplay && autoplayIntent != null) {
                    try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
                return true;
            }
        }
        // Checked after the cache test, so an item already on disk is served even without a
        // network.
        if (!NetworkUtils.isAvailable(this)) {
            return false;
        }
        // The notification, and its counter, are raised only for a download that starts.
        startForegroundNotification(getNotificationBuilder().setContentText("").build());

        // QUEUED is set before the downloader starts, so cancelDownload, which accepts only QUEUED
        // or DOWNLOADING items, can cancel it from now on.
        cacheMap.setStatus(itemUri, CacheItem.CacheState.QUEUED);
        File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is not checked; an existing directory is fine.
        dir.mkdirs();

        // the local filename has to be set before the downloader starts
        String filename = cacheMap.createFilename(itemUri);
        cacheMap.setFilename(itemUri, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", itemUri);
        intent.putExtra("com.dorvezo.cazzu.extra.TO_PATH", cacheMap.getPath(itemUri));
        intent.putExtra("com.dorvezo.cazzu.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", autoplay);
        // Tags the download with the current key. The downloader receiver compares the tag with
        // currentCacheKey to tell a report for the current map from one for a file switched away
        // from.
        intent.putExtra("com.dorvezo.cazzu.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
        intent.putExtra("com.dorvezo.cazzu.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        // The downloader always receives OVERWRITE false; the overwrite argument only decides
        // whether the cache check above is skipped.
        intent.putExtra("com.dorvezo.cazzu.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.dorvezo.cazzu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // Tracked after the service starts; the counter was already raised by
        // startForegroundNotification above.
        trackDownload(itemUri);
        return true;
    }
    /**
     * Returns an empty string when there is no current map.
     */
    public final String getCacheDirectory() {
        return (cacheMap != null) ? cacheMap.getDirectory() : "";
    }

    /**
     * Reports tagged with the current key are always handled. Reports tagged with another file are
     * handled only when the current map already contains the URI, except that DOWNLOADED is also
     * passed to the updater. The five action checks are separate ifs, but each intent carries one
     * action, so at most one branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentCacheKey);
            if ("com.dorvezo.cazzu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!isCurrent && !cacheMap.contains(fromUri)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.dorvezo.cazzu.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                // An item reported as DOWNLOADING becomes pending even if download() did not start
                // it, so its end releases it like any other tracked download.
                trackDownload(fromUri);
                broadcastDownloading(fromUri, toPath);
            }
            if ("com.dorvezo.cazzu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
                String toPath = intent.getStringExtra("com.dorvezo.cazzu.extra.TO_PATH");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.contains(fromUri)) {
                        // The flag is set before the status, so listeners reacting to DOWNLOADED
                        // already see the item flagged.
                        cacheMap.setFlag(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pending = intent.getParcelableExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT");
                            if (pending != null) {
                                try {
                                    pending.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the removal below, because isPending would be false
                        // afterwards.
                        boolean wasItPending = isCurrent || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (wasItPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whether or not the current map contains the item: the updater receives
                    // every extra of the downloader report, with the cache filename, key and path
                    // then set explicitly.
                    if (!isCurrent) {
                        // the item belongs to another cache file, so let the updater store it there.
                        String path = intent.getStringExtra("com.dorvezo.cazzu.extra.TO_PATH");
                        if (cacheFilename != null && cacheFilename.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.dorvezo.cazzu.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dorvezo.cazzu.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.dorvezo.cazzu.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dorvezo.cazzu.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            // Touches only the notification and leaves the map unchanged. For example, a TO_PATH
            // of "/x/cache/a1.mp3" shows "a1.mp3", a path with only backslashes is cut at the last
            // one, and a path with no separator is shown whole.
            if ("com.dorvezo.cazzu.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // the notification shows the file name and the byte progress.
                String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.contains(fromUri))) {
                    long position = intent.getLongExtra("com.dorvezo.cazzu.extra.PROGRESS_BYTES", 0);
                    long length = intent.getLongExtra("com.dorvezo.cazzu.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.dorvezo.cazzu.extra.TO_PATH");
                    String strippedFilename = "";
                    if (toPath != null) {
                        int index = toPath.lastIndexOf('/');
                        if (index < 0) {
                            index = toPath.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            strippedFilename = toPath.substring(index + 1);
                        } else {
                            strippedFilename = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(strippedFilename)
                            .setProgress((int) length, (int) position, false)
                            .build();
                    // Posting with the foreground id replaces the existing notification in place.
                    notificationManager.notify(notificationId, notification);
                }
            }
            if ("com.dorvezo.cazzu.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                // The CANCELLED status is set for any matching item, but the pending set and
                // counter change only for current or pending items.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.dorvezo.cazzu.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                // A downloader message is forwarded together with the URI; without one, a generic
                // ERROR broadcast with an empty FILE extra is sent.
                String error = intent.getStringExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.dorvezo.cazzu.extra.FILE", fromUri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                if (isCurrent || isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads -= 1;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    private FileDownloaderReceiver downloaderReceiver;

    // only queued or running downloads can be cancelled
    public final void cancelDownload(String itemUri) {
        // Sends only the cancel request, tagged with the current key. The status and counter
        // change later, when the downloader's CANCELLED report reaches the receiver.
        if (cacheMap != null && itemUri != null && itemUri.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(itemUri);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dorvezo.cazzu.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", itemUri);
                intent.putExtra("com.dorvezo.cazzu.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dorvezo.cazzu.extra.AUDIO_CACHE_FILENAME", currentCacheKey);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the item is empty or not cached, or there is no network.
     * Otherwise it returns true, even when the path is empty and nothing changes. A file that
     * already vanished has its entry reset to unflagged and READY, with no broadcast.
     */
    public final boolean deleteItem(String item) {
        if (cacheMap == null || item == null || item.length() <= 0 || !NetworkUtils.isAvailable(this) || !cacheMap.isCached(item)) {
            return false;
        }
        String path = cacheMap.getPath(item);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file != null && file.exists()) {
                // the file is deleted in the background; the result is reported by broadcast.
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cacheMap.setFlag(item, false);
                            cacheMap.setStatus(item, CacheItem.CacheState.READY);
                            broadcastDeleted(item, path);
                        } else {
                            broadcastErrorMessage(item, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                cacheMap.setFlag(item, false);
                cacheMap.setStatus(item, CacheItem.CacheState.READY);
            }
        }
        return true;
    }
    /**
     * Returns CacheItem.empty() instead of null when there is no map; the accessors below return
     * false or "" in that case.
     */
    public final CacheItem getItem(String item) {
        return (cacheMap != null) ? cacheMap.getItem(item) : CacheItem.empty();
    }
    public final boolean hasItem(String item) {
        return (cacheMap != null) && cacheMap.contains(item);
    }
    public final boolean isItemCached(String item) {
        return (cacheMap != null) && cacheMap.isCached(item);
    }
    public final String getItemPath(String item) {
        return (cacheMap != null) ? cacheMap.getPath(item) : "";
    }
    public final String getItemName(String item) {
        return (cacheMap != null) ? cacheMap.getName(item) : "";
    }
    /**
     * Does nothing for an empty name, a file flagged not found, or the current file.
     * loadingFilename is not set here, so this load neither blocks nor is blocked by a plain load,
     * and its reports are told apart by the MERGE_AND_DELETE extra.
     */
    public final void mergeAndDelete(String cacheFilename) {
        if (cacheFilename.length() <= 0 || isNotFound(this, cacheFilename)) {
            return;
        }
        // don't attempt to load a cache which is current.
        if (cacheFilename.equals(currentCacheKey)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", cacheFilename);
        intent.putExtra("com.dorvezo.cazzu.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * All AudioCache broadcasts are local, carry CATEGORY_DEFAULT, and use the shared extra names,
     * so one filter with that category receives all of them.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status is sent by its enum name, so receivers must map it back with CacheState.valueOf.
     */
    private void broadcastStatusChanged(String url, CacheItem.CacheState cacheState) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.STATUS", cacheState.name());
        intent.putExtra("com.dorvezo.cazzu.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvezo.cazzu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvezo.cazzu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE extra and no message, which marks an error not tied to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String url, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dorvezo.cazzu.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.dorvezo.cazzu.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvezo.cazzu.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI.
     */
    final boolean isPending(String itemUri) {
        return pendingDownloads != null && itemUri != null && pendingDownloads.contains(itemUri);
    }
    /**
     * Downloads without overwrite or autoplay, so an item whose file is already cached is only
     * marked READY.
     */
    public final boolean downloadUrl(String itemUri) {
        return download(itemUri, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up first, since the receiver registrations below need it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only on Android O and later, and the channel must exist before the first
        // download notification is posted there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // set it up with the default capacity.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(this, defaultCapacity, entryListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only if it is not already set, and the saver and loader
        // guards are reset alongside, so no stale filename blocks the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dorvezo.cazzu.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dorvezo.cazzu.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dorvezo.cazzu.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.cazzu.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dorvezo.cazzu.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dorvezo.cazzu.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so reports that arrive later, including the result of
        // the save started below, no longer reach this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Listeners are detached because the map may stay in the static registry after this
        // service is gone.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.entryListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The SAVE_CACHE and LOAD_CACHE branches fall back to the current key when no filename is
        // given, and an empty result is ignored by startSaver and startLoader. A LOAD_CACHE for a
        // file other than the current one is only applied if that file is current when LOADED
        // arrives. START and SET_ITEM do nothing.
        String action = intent.getAction();
        if (action.equals("com.dorvezo.cazzu.AudioCache.action.START")) {
        } else if (action.equals("com.dorvezo.cazzu.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    filename = currentCacheKey;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvezo.cazzu.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangesSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dorvezo.cazzu.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentCacheKey != null && currentCacheKey.length() > 0) {
                    filename = currentCacheKey;
                }
            }
            startLoader(filename);
        } else if (action.equals("com.dorvezo.cazzu.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD")) {
            String itemUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvezo.cazzu.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT");
            // The result is not used; failures show up only as the absence of later broadcasts.
            download(itemUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dorvezo.cazzu.AudioCache.action.DELETE")) {
            String item = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
            deleteItem(item);
        }
        // don't restart it.
        return START_NOT_STICKY;
    }
    /**
     * Only defers to Service; the cache is saved when downloads reach zero or in onDestroy, not
     * here.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Only defers to Service and does not save or stop downloads when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
}
