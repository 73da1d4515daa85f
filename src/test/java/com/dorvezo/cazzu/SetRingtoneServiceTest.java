/*
 * Starts SetRingtoneService with the three extras the screens use: an audio item, the asset folder
 * and a RingtoneManager type. It then drains every looper so the service's work and its local
 * broadcast complete, and returns the action that arrived. The asset test repeats this for all
 * three kinds. Each time it reads the default URI back from RingtoneManager, checks that the
 * MediaStore row sits in the matching standard folder with the matching flag set, and checks that
 * its bytes equal the asset's. The error test expects ERROR for an asset that does not exist.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService started as the screens start it, ending in its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extras' keys and both broadcast actions share this prefix, so it has to match the names
     * the service uses.
     */
    private static final String PREFIX = "com.dorvezo.cazzu.SetRingtoneService.";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Acts as a queue: the receiver appends each action and start() removes the oldest. Each start
     * therefore consumes exactly one broadcast, and if none arrived, remove(0) throws
     * IndexOutOfBoundsException.
     */
    private final List<String> actions = new ArrayList<>();

    @Before
    public void listen() {
        // Registered before each test so that both the success and the failure broadcasts are
        // recorded.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service, runs its worker thread, then delivers its broadcast. */
    private String start(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio580531");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Flags 0 and start id 1, as for a first start of the service.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idling every looper Robolectric knows runs the work queued off the main thread. The last
        // idle of the main looper then delivers the local broadcast posted there.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return actions.remove(0);
    }

    @Test
    public void assetBecomesTheDefaultOfEachKind() throws Exception {
        AudioItem item = new AudioItem("Morning", "", "morning.wav", AudioItem.Type.ASSET);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays are parallel: index i pairs a RingtoneManager type with its expected
        // folder and its MediaStore flag column.
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The reference bytes come from the asset folder passed in start() joined with the item's
        // file name.
        byte[] track = read(app.getAssets().open("Audio580531/morning.wav"));
        for (int i = 0; i < 3; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", start(item, types[i]));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
                row.moveToFirst();
                // startsWith leaves room for a trailing separator or subfolder after the standard
                // folder name.
                assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folders[i]));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flags[i])));
            }
            // Compares the whole stored file with the asset, so a truncated or altered copy fails.
            assertArrayEquals(track, read(app.getContentResolver().openInputStream(set)));
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        // Try-with-resources closes the stream even when reading throws.
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void unreadableItemBroadcastsError() {
        AudioItem item = new AudioItem("Gone", "", "missing.wav", AudioItem.Type.ASSET);
        // No asset has this name, so the service cannot read the item and must broadcast ERROR
        // rather than RINGTONE_SET.
        assertEquals(PREFIX + "ERROR", start(item, RingtoneManager.TYPE_ALARM));
    }
}
