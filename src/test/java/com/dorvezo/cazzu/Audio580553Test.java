/*
 * Drives the Audio580553 screen, whose playlist comes from an M3U file on a local server, with its
 * audio and cache services run as Robolectric service controllers. setUp starts the server, which
 * counts hits per path and answers .m3u paths with m3u, /7.html with stats and everything else
 * with a fixed body. It also registers each service's binder for its start intent. run() plays
 * Android's part: it starts any service the app asked for, one instance per class, feeds it the
 * intents and idles the main looper until a condition holds. tearDown finishes the activity,
 * drains every looper and destroys the services before the server stops.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Audio580553 started from its launcher entry, its services run as Robolectric services. */
@RunWith(RobolectricTestRunner.class)
public class Audio580553Test {
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio580553_remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Concurrent because the server thread updates it while the test thread reads it.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Keyed by class name; run() adds the services the app starts that setUp did not bind.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Holds one entry at first; the refresh test appends a second.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:3,Chime One\none.wav\n";
    /**
     * The fields give 3 current listeners, bitrate 128 and the song title "Bells live".
     */
    private volatile String stats = "<html><body>3,1,7,100,5,128,Bells live</body></html>";
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio580553> controller;
    private Audio580553 activity;

    @Before
    public void setUp() throws Exception {
        server = StartScreensTest.serve(x -> {
            String path = x.getRequestURI().getPath();
            hits.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
            byte[] body = (path.endsWith(".m3u") ? m3u : path.equals("/7.html") ? stats : "RIFF....WAVE").getBytes("UTF-8");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        // 5000 ms of media, so the playback test expects "0:05" and a seek bar maximum of 5000.
        StartScreensTest.addMediaInfo(5000);
        audio = bind(AudioService.class, "com.dorvezo.cazzu.audio.action.START");
        cache = bind(AudioCacheService.class, "com.dorvezo.cazzu.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        // The services' threads outlive the test: their work ends before the next test's server.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Idling every looper lets the work the services queued run before they are destroyed.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        for (ServiceController<?> service : services.values()) {
            service.destroy();
        }
        server.stop(0);
    }

    private <S extends Service> ServiceController<S> bind(Class<S> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<S> service = Robolectric.buildService(type, intent).create();
        // Registers the binder so that a bindService call with an equal intent connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.get().onBind(intent));
        services.put(type.getName(), service);
        return service;
    }

    private int hits(String path) {
        // A path that was never hit counts as 0 without being added to the map.
        return hits.getOrDefault(path, new AtomicInteger()).get();
    }

    private void open() throws Exception {
        // Destroys the previous screen first, so only one activity is alive at a time.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, Audio580553.class);
        controller = Robolectric.buildActivity(Audio580553.class, launch).setup();
        activity = controller.get();
        // Waits until the list has any rows before the test goes on.
        run(() -> rows() > 0);
    }

    /**
     * Hands the started intents to their services' one running instance each, as Android does, and
     * runs the main looper, until done holds.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run(BooleanSupplier done) throws Exception {
        // The i == 0 check forces one round even when done already holds, so run(() -> true) still
        // delivers intents and idles once; after 500 rounds the assert fails.
        for (int i = 0; i == 0 || i < 500 && !done.getAsBoolean(); i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    // A started service with no controller yet is created once and then kept, as
                    // Android keeps one instance.
                    services.put(name, Robolectric.buildService((Class) Class.forName(name)).create());
                }
                // Start ids count up with the round, beginning at 1.
                services.get(name).withIntent(intent).startCommand(0, i + 1);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // A missing adapter counts as no rows.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    @Test
    public void opensExpandsSavesLoadsAndRefreshes() throws Exception {
        open();
        assertEquals(5, rows());
        // The first open fetches the M3U once and saves the expanded playlist as JSON.
        assertEquals(1, hits("/playlists/Audio580553.m3u"));
        assertTrue(new File(app.getFilesDir(), "Audio580553_playlist.json").exists());
        open();
        assertEquals(5, rows());
        // The second open reads the saved file, so the hit count stays at 1.
        assertEquals(1, hits("/playlists/Audio580553.m3u"));
        m3u = m3u + "#EXTINF:4,Chime Two\nhttp://127.0.0.1:8765/two.wav\n";
        // Refresh fetches the M3U again and picks up the appended entry, giving 6 rows and 2 hits.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        run(() -> rows() == 6);
        assertEquals(2, hits("/playlists/Audio580553.m3u"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id, BooleanSupplier done) throws Exception {
        activity.findViewById(id).performClick();
        run(done);
    }

    @Test
    public void playsPausesStopsSkipsAndSeeks() throws Exception {
        open();
        AudioService service = audio.get();
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(1).itemView.performClick();
        run(service::isPlaying);
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertTrue(shows(R.id.pause) && !shows(R.id.play));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertEquals(5000, seekBar.getMax());
        // fromUser true stands in for a drag to 2000 ms, which formats as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals("0:02", TimeFormatter.format(service.getPosition()));
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause, service::isPaused);
        assertTrue(shows(R.id.play) && !shows(R.id.pause));
        // From row 1 ("Chime"), prev reaches "Bell" and next comes back.
        click(R.id.prev, () -> "Bell".equals(text(R.id.track_title)));
        click(R.id.next, () -> "Chime".equals(text(R.id.track_title)));
        click(R.id.stop, () -> service.getPlaybackState() == AudioService.PlaybackState.Stopped);
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play, service::isPlaying);
        // Play after a stop starts at index 1 again, because the current index survives the stop.
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The menu's stop must end playback and show the play button again.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        run(() -> service.getPlaybackState() == AudioService.PlaybackState.Stopped && shows(R.id.play));
    }

    /** Long-presses the row and picks the context menu entry of the group. */
    private void contextItem(int row, int group) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The context menu is a platform AlertDialog list; entries are matched by group id, not by
        // position.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (((MenuItem) menu.getListView().getAdapter().getItem(i)).getGroupId() == group) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + group);
    }

    private String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void modesAreKeptAndSharingNamesTheTrack() throws Exception {
        open();
        // () -> true only delivers the intents once and idles.
        click(R.id.indicator_shuffle, () -> true);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat, () -> true);
        // One repeat click from the starting mode gives ONE_TRACK; the menu then sets ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        // After reopening, the shuffle toggle reports off and so does repeat. So shuffle on and
        // repeat all were kept, and each click toggled from them.
        open();
        click(R.id.indicator_shuffle, () -> true);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat, () -> true);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // With nothing played, the share names row 0's track, "Bell"; sharing row 2 from its
        // context menu adds its URL.
        assertEquals(app.getString(R.string.listening_to, "Bell"), shared());
        contextItem(2, 4);
        assertEquals(app.getString(R.string.listening_to, "Remote Chime http://127.0.0.1:8765/files/Audio580553_remote.wav"), shared());
        // No track is current here, so going to it only shows a toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the track info of the row and returns the text of the dialog's section, "" when hidden. */
    private String info(int row, int section) throws Exception {
        contextItem(row, 6);
        // Waits past the progress dialog until the info AlertDialog shows.
        run(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(section);
        // A hidden section reads as "", whatever text it still holds.
        String shown = text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Android prepares a managed dialog on every showDialog; Robolectric only when it creates it.
        activity.removeDialog(2);
        return shown;
    }

    @Test
    public void trackInfoReadsTagsAndStatsAndEndsErrorsAsTheCodeSays() throws Exception {
        // Metadata is matched by data source, so the descriptor, offset and length must equal what
        // the screen uses for this asset.
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio580553/bell.wav")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Ringers");
        }
        open();
        assertEquals("Bell Ringers", info(0, R.id.artist_text));
        assertEquals("One bell stroke.", info(0, R.id.description_text));
        // The stats page gives bitrate 128, and the song title follows the stream's name after a
        // blank line.
        assertTrue(info(3, R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
        assertEquals("Live Radio\n\nBells live", info(3, R.id.title_text));
        // A lookup cancelled before it runs: no info dialog follows.
        List<Runnable> held = new ArrayList<>();
        // Held tasks do not run, so the progress dialog is cancelled before the lookup starts. The
        // held work runs after the executor is restored, and the cancelled lookup must leave no
        // info dialog and no pending task.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextItem(3, 6);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        run(() -> true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(activity.infoTask);
        // A single field is not a stats line, so the section is hidden and the title stays plain.
        stats = "<html><body>not a stream</body></html>";
        assertEquals("", info(3, R.id.shoutcast_text));
        assertEquals("Live Radio", info(3, R.id.title_text));
        // The total of /7.html requests across all the lookups in this test.
        assertEquals(3, hits("/7.html"));

        controller.pause().stop().destroy();
        // Cleared so that the next open() does not destroy this screen a second time; run() then
        // lets the services finish their work.
        controller = null;
        run(() -> true);
        File saved = new File(app.getFilesDir(), "Audio580553_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        // The saved playlist now names a file that is not an asset, so row 1's lookup must end in
        // the "unable" toast.
        Files.write(saved.toPath(), json.replace("chime.wav", "gone.wav").getBytes("UTF-8"));
        open();
        contextItem(1, 6);
        run(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void grantStorage(int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app op for this app's uid, which turns the settings dialog on or
        // off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
                app.getPackageName(), mode);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        List<String> set = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                set.add(intent.getAction());
            }
        }, new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET"));
        // Write-settings access starts denied, so the first sound kind goes through the settings
        // screen and then the storage request with code 1.
        writeSettings(AppOpsManager.MODE_ERRORED);
        open();
        contextItem(0, 1);
        confirm();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The settings result is handed back by hand after access is allowed.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        grantStorage(1);
        run(() -> set.size() == 1);

        // A screen asks Android for one set of permissions until a result comes back through Android.
        open();
        // Storage denied with a rationale due makes the second kind show the explanation dialog
        // before the request with code 2.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextItem(1, 2);
        confirm();
        grantStorage(2);
        run(() -> set.size() == 2);
        // Both permissions are held now, so the third kind is set with no dialog.
        contextItem(0, 3);
        run(() -> set.size() == 3);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, type) != null);
        }
    }

    /** A cache context item of the group arrives for the row. */
    private void select(int group, int row) {
        // The row goes in as the item id and the group as the group id; a false return fails the
        // test.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private int icon(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        ImageView icon = list.findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.icon);
        // 0 stands for a hidden icon.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void cacheItemsArriveAndRowsFollowTheCache() throws Exception {
        open();
        AudioService player = audio.get();
        AudioCacheService store = cache.get();
        // Groups 12 and then 13 for the same row, before any run(), leave the download CANCELLED;
        // sending 12 again then caches it.
        select(12, 2);
        select(13, 2);
        run(() -> store.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);
        select(12, 2);
        run(() -> store.isItemCached(REMOTE));
        File file = new File(store.getItemPath(REMOTE));
        // Group 19 deletes the cached file; group 11 then plays the track and the file is back.
        select(19, 2);
        run(() -> !file.exists());
        select(11, 2);
        run(() -> player.isPlaying() && file.exists());
        assertEquals("Remote Chime", text(R.id.track_title));
        // 16 pauses, 18 brings the position to "0:00", 14 plays row 1 and 17 stops it.
        select(16, 2);
        run(player::isPaused);
        select(18, 2);
        run(() -> "0:00".equals(TimeFormatter.format(player.getPosition())));
        select(14, 1);
        run(() -> player.isPlaying() && "Chime".equals(text(R.id.track_title)));
        select(17, 1);
        run(() -> player.getPlaybackState() == AudioService.PlaybackState.Stopped);
        // Group 15 for row 2 plays it, and after the restart row 2 must still show as playing with
        // its cache item pinned.
        select(15, 2);
        run(player::isPlaying);

        controller.pause().stop().restart().resume();
        run(() -> store.getItem(REMOTE).state == CacheItem.CacheState.PLAYING && icon(2) != 0);
        assertEquals(android.R.drawable.ic_media_play, icon(2));
        assertTrue(store.getItem(REMOTE).pinned);
    }
}
