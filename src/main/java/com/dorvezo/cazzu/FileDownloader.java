/*
 * Requests queue on a single IntentService worker thread, so downloads run strictly one at a time.
 * A cancel arrives through onStartCommand on the main thread and is stored in cancelTimes at once.
 * The worker compares each request's TIMESTAMP against that stored time before connecting, after
 * every buffer it reads, and once the copy ends. Every outcome goes out through
 * LocalBroadcastManager under an action made of a fixed prefix and the result name.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other. Each broadcast (DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED, ERROR) carries the request's extras, so the cache service finds
 * its AUDIO_CACHE_FILENAME tag and the AUTOPLAY extras in the result. A file that is not complete
 * is deleted.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.dorvezo.cazzu.FileDownloader.action.CANCEL";

    /** The time of the last cancel of each URI; it stops the requests made before it. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, at once, since the download it stops holds the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
            if (fromUri != null) {
                // A cancel without a TIMESTAMP uses the current time. It stops every request for
                // that URI stamped at or before that moment, while requests made later still run.
                cancelTimes.put(fromUri, intent.getLongExtra("com.dorvezo.cazzu.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel intent still enters the queue, where onHandleIntent drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled. A cancel at 1000 stops a request stamped 1000 but not
        // one stamped 1001.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra("com.dorvezo.cazzu.extra.FROM_URI");
        // A request without a TIMESTAMP gets 0, so any recorded cancel of its URI stops it.
        long timestamp = intent.getLongExtra("com.dorvezo.cazzu.extra.TIMESTAMP", 0);
        // A request that was cancelled while it waited in the queue ends here without opening a
        // connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent);
            return;
        }
        File file = new File(intent.getStringExtra("com.dorvezo.cazzu.extra.TO_PATH"));
        HttpURLConnection connection = null;
        boolean writing = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.dorvezo.cazzu.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 goes on. Any other status, other 2xx codes included, ends in ERROR before
            // the file is touched.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type without its parameters: "text/html; charset=utf-8" is "text/html".
            String type = connection.getContentType();
            type = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dorvezo.cazzu.extra.UNACCEPTABLE_MIME_TYPES");
            // The match is exact against the lowercased type with its parameters removed, so list
            // entries must take that same form to match.
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Refused " + type + " from " + fromUri);
                return;
            }
            broadcast("DOWNLOADING", intent);
            // getContentLength gives -1 when the server sends no length, and that -1 goes out as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long position = 0;
            long lastProgressTime = 0;
            InputStream in = connection.getInputStream();
            // Opening the FileOutputStream below truncates any existing file, so from this point a
            // failure must delete it.
            writing = true;
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    // A cancel is seen once per buffer of up to 8192 bytes, so at most one more
                    // read happens after it.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    position += count;
                    // Progress goes out at most four times a second.
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgressTime >= 250) {
                        lastProgressTime = now;
                        Intent progress = new Intent();
                        progress.putExtra("com.dorvezo.cazzu.extra.PROGRESS_BYTES", position);
                        progress.putExtra("com.dorvezo.cazzu.extra.TOTAL_BYTES", total);
                        // Copying the request's extras lets receivers tie each progress broadcast
                        // to its request.
                        progress.putExtras(intent);
                        broadcast("PROGRESS", progress);
                    }
                }
            }
            // Checking again here also catches a cancel that came after the last read. The break
            // from the loop lands here too.
            if (isCancelled(fromUri, timestamp)) {
                file.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // A file already there is only lost once its new content is being written.
            if (writing) {
                file.delete();
            }
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status and a refused
                // type.
                connection.disconnect();
            }
        }
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtras(request);
        error.putExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE", message);
        broadcast("ERROR", error);
    }

    private void broadcast(String result, Intent extras) {
        // Receivers must filter on the full action string, prefix and result name together.
        Intent intent = new Intent("com.dorvezo.cazzu.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
