/*
 * Saves a registered map on the IntentService worker thread while the service is in the
 * foreground. onStartCommand posts the notification before the intent is queued, then
 * onHandleIntent looks up the map by file name, writes it and broadcasts the result with only
 * FILENAME attached. write and fileNotification are also used by AudioCacheUpdater.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the cache file of that name
 * and broadcasts SAVED, or ERROR when no map is registered or the file cannot be written.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it goes to the foreground at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system expects startForeground soon after startForegroundService; calling it for
        // each start, before the intent is queued, meets that for every request.
        startForeground(R.id.audio_cache_saver_notification, fileNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFilename);
        // Without a registered map the file is left as it was and the result stays ERROR.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                write(this, cacheFilename, cacheMap);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dorvezo.cazzu.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's broadcast, only FILENAME is copied, not the request's other extras.
        broadcast.putExtra("com.dorvezo.cazzu.extra.FILENAME", cacheFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    static void write(Context context, String cacheFilename, AudioCacheMap cacheMap) throws IOException, JSONException {
        // The whole text is built under the map's lock and encoded before the file is opened, so
        // an error in serialising leaves the old file untouched.
        byte[] text = cacheMap.toJSON().toString().getBytes("UTF-8");
        // MODE_PRIVATE replaces the file's content, and try-with-resources closes the stream even
        // when write throws.
        try (OutputStream out = context.openFileOutput(cacheFilename, Context.MODE_PRIVATE)) {
            out.write(text);
        }
    }

    /**
     * The quiet notification of a service that writes a cache file, on AudioCacheService's channel.
     */
    static Notification fileNotification(Service service) {
        // No title or text is set, and setShowWhen(false) leaves out the timestamp.
        return new NotificationCompat.Builder(service, AudioCacheService.channelId)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }
}
