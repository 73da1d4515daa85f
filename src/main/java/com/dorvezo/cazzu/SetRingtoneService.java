/*
 * Runs on the IntentService worker thread. It reads the item, folder and ringtone type from the
 * intent, picks the public folder and MediaStore flag for that type, then copies the audio and
 * registers it. From Android Q on it inserts the MediaStore row first with a relative path and
 * writes into the returned uri; before Q it writes the file directly and registers its absolute
 * path. Any IOException or RuntimeException on the way leaves the ERROR action, and one broadcast
 * is sent for each intent.
 */
package com.dorvezo.cazzu;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type): copies it (an asset under AUDIO_FOLDER, a file or a URL) to the shared storage folder for
 * its kind, adds it to the MediaStore with that kind's flag and sets it as the default. Broadcasts
 * RINGTONE_SET when done, ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action starts with this prefix, such as PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.dorvezo.cazzu.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type that is neither notification nor alarm is
        // also handled as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        // Starts as ERROR and changes only after the default has been set, so any failure before
        // that point broadcasts ERROR.
        String action = PREFIX + "ERROR";
        // try-with-resources closes the source stream on success and on failure.
        try (InputStream in = open(item, folder)) {
            // The file takes the url's last path segment as its name, so a url ending in
            // "songs/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.url).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(flag, true);
            ContentResolver resolver = getContentResolver();
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file in the folder and hands it out.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes the MediaStore output stream once the audio is written.
                copy(in, resolver.openOutputStream(uri));
            } else {
                File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // Creates the public folder if needed; if it still cannot be made, opening the
                // output stream fails and the broadcast is ERROR.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                // Before Q the MediaStore row points at the file through its DATA path, so the
                // file is written before the row is inserted.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Needs the row's uri, so it runs last; without the permission to write system
            // settings it throws a SecurityException, which ends as the ERROR broadcast.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = PREFIX + "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    /** Asset paths are relative to the playlist's folder when it has one. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Assets are tried first, then local files by path; any other type is opened as a URL
        // stream.
        if (item.isAsset()) {
            // With folder "sounds" and url "a.mp3" the asset path is "sounds/a.mp3"; a null or
            // empty folder uses the url alone.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
        }
        if (item.type == AudioItem.Type.FILE) {
            return new FileInputStream(item.url);
        }
        return new URL(item.url).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Closes the output even when a read or write fails; the input stays open for the caller
        // to close.
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            // read returns -1 only at the end of the stream; a count of 0 writes nothing and the
            // loop goes on.
            for (int count; (count = in.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
        }
    }
}
