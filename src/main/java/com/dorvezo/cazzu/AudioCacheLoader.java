/*
 * Loads a cache file on the IntentService worker thread, one request at a time. On success the new
 * map replaces whatever is registered under that file name. The broadcast action ends in the
 * result, and putExtras copies every extra of the request into it, so a receiver can tell which
 * file and which follow-up the result belongs to. read is also used by AudioCacheUpdater when no
 * map is registered.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Reads the cache file named FILENAME from the app's files into a new map, registers it with
 * AudioCacheService under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String cacheFilename = intent.getStringExtra("com.dorvezo.cazzu.extra.FILENAME");
        String result;
        try {
            AudioCacheService.registerCacheMap(cacheFilename, read(this, cacheFilename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.dorvezo.cazzu.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The file holds a JSON array of the items (see AudioCacheMap.toJSON).
     */
    static AudioCacheMap read(Context context, String cacheFilename) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();
        // try-with-resources closes the reader, and with it the file stream, even when a read
        // throws.
        try (Reader reader = new InputStreamReader(context.openFileInput(cacheFilename), "UTF-8")) {
            char[] buffer = new char[4096];
            int count;
            // read returns -1 at the end of the stream, so the loop stops on any count not above
            // 0.
            while ((count = reader.read(buffer)) > 0) {
                text.append(buffer, 0, count);
            }
        }
        // The application context goes to the map, so a registered map does not keep this service
        // alive.
        return AudioCacheMap.fromJSON(context.getApplicationContext(), new JSONArray(text.toString()));
    }
}
