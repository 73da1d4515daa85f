/*
 * Records one finished download on the IntentService worker thread, in the foreground like
 * AudioCacheSaver. It takes the map registered under the given cache file name, else the map read
 * from that file, else an empty map when the file is missing. It marks KEY as kept and DOWNLOADED
 * under the file's name and writes the whole map back. A registered map is changed in place, so
 * its status listener hears of DOWNLOADED at once.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download, KEY with its file at PATH, in the cache file named
 * AUDIO_CACHE_FILENAME, which need not be the service's current one. The map registered under
 * that name is updated too, so a later save of it keeps the item. SAVED or ERROR is broadcast with
 * the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, with no broadcast.
        if (intent == null || !"com.dorvezo.cazzu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorvezo.cazzu.extra.KEY");
        String path = intent.getStringExtra("com.dorvezo.cazzu.extra.PATH");
        String result;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheLoader.read(this, cacheFilename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map; other read errors go to ERROR below
                    // and nothing is written.
                    cacheMap = new AudioCacheMap(this, AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // Only the file's name is stored, and getPath later joins it with the cache directory,
            // so PATH must lie in that directory for the item to find its file.
            cacheMap.setFilename(key, new File(path).getName());
            cacheMap.setFlag(key, true);
            // The status is set last, so a status listener already sees the name and the kept
            // flag.
            cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The file is written even when the map came from the registry, so file and map agree.
            AudioCacheSaver.write(this, cacheFilename, cacheMap);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorvezo.cazzu.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras, AUTOPLAY and AUTOPLAY_INTENT among them, go back so the receiver can act on
        // them.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
