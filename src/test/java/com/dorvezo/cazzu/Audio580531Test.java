/*
 * Drives the fixed-playlist screen Audio580531 under Robolectric against a local HTTP server and
 * real AudioService and AudioCacheService instances. setUp starts the server, which answers
 * /7.html with statsPage and counts those requests. It also records ringtone-set broadcasts, binds
 * both services, opens the screen and registers 3000 ms of media info. Every interaction is
 * followed by run(), which hands the intents the app started to the services, so the work the
 * screen asked for happens before the next assertion; waitFor repeats run() for asynchronous
 * results. The tests cover the list, playback controls, kept modes, sharing, track info, ringtone
 * permissions and cache context items.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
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
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio580531, the fixed playlist, started as a launcher screen with its audio and cache services
 * bound; the intents it starts are handed to those services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio580531Test {
    /**
     * Row 2's remote track; the shared text and the cache keys in these tests use this exact URL.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio580531_remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counts only /7.html requests; it is read at the end of the track info test.
     */
    private final AtomicInteger statsAsked = new AtomicInteger();
    /**
     * Volatile because the server thread reads it while the test thread swaps the page.
     */
    private volatile String statsPage = "";
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private ActivityController<Audio580531> controller;
    private Audio580531 screen;

    @Before
    public void setUp() throws Exception {
        server = StartScreensTest.serve(exchange -> {
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            if (stats) {
                statsAsked.incrementAndGet();
            }
            // Every other path, REMOTE included, gets the same zero-filled 4044-byte body.
            byte[] body = stats ? statsPage.getBytes(StandardCharsets.UTF_8) : new byte[4044];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept; the ringtone test checks the count after each sound
                // kind.
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET"));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        StartScreensTest.bindServices(app, audio, cache);
        open();
        // 3000 ms is why the playback test expects "0:03" as the total and 3000 as the seek bar
        // maximum.
        StartScreensTest.addMediaInfo(3000);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once, freeing its port for the next test's server.
        server.stop(0);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio580531.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        // Delivers the intents the screen started while it was being created, so the services have
        // them before any test step.
        run();
    }

    private void run() {
        StartScreensTest.runStarted(app, audio, cache);
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 500 rounds of 10 ms, roughly five seconds plus the time run() takes. Each
        // round also delivers newly started intents, and the final assert fails the test on
        // timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        assertTrue(done.getAsBoolean());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    /** Long-presses the row and picks the item of the group from its context menu. */
    private void context(int group, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        run();
        // The context menu shows as a platform AlertDialog list. The item is found by group id,
        // not by position, so menu order does not matter.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, 0);
                run();
                return;
            }
        }
        throw new AssertionError("no item of group " + group);
    }

    /** A context item of the group for the row arrives, as the cache groups 11 to 19 do. */
    private void arrive(int group, int row) {
        // The row goes in as the item id and the group as the group id, bypassing the long press
        // and the menu dialog; a false return fails the test.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(screen.onContextItemSelected(item));
        run();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private MenuBuilder menu() {
        MenuBuilder menu = new MenuBuilder(screen);
        // Calls create and then prepare, as Android does before showing a menu, so hidden items
        // and checked states match the screen's current state.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void opensWithItsTracksAndNoRefreshOrCurrentTrack() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        String[] titles = {"Morning Tone", "Evening Tone", "Remote Tone", "Live Radio"};
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), android.R.id.text1));
        }
        // Before anything plays, the title reads "No track"; after a stop it is empty instead.
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        // This screen's list is fixed, so it offers no refresh item.
        assertNull(menu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.getChildAt(1).performClick();
        run();
        // Moves the main looper's clock 1.1 s ahead, so the playback position passes one second
        // and the time shows "0:01".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        View pause = screen.findViewById(R.id.pause);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(audio.isPlaying());
        assertEquals("Evening Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("0:03", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(3000, seekBar.getMax());
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_current));

        // fromUser true stands in for a drag. 2000 ms shows as "0:02", and the position range
        // allows for playback moving on before the position is read.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.getPosition() >= 2000 && audio.getPosition() < 2500);
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        // From row 1, next goes to row 2 ("Remote Tone") and prev returns to row 1.
        click(R.id.next);
        assertEquals("Remote Tone", audio.getCurrentTitle());
        assertEquals("Remote Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", audio.getCurrentTitle());
        click(R.id.stop);
        assertFalse(audio.hasCurrentTrack());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, pause.getVisibility());

        // Play must work again after a stop, and the menu's stop item must end playback just as
        // the button does.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertFalse(audio.hasCurrentTrack());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        // Two clicks on the repeat indicator are needed to reach ALL_TRACKS from the mode the
        // screen opens with.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // The menu items set modes directly: shuffle ends on and repeat on one track, and these
        // are the modes that must survive the restart.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // A new AudioService replaces the old one while the cache service stays. Because the new
        // service still reports ONE_TRACK and SHUFFLE, the modes must be kept outside the service
        // object.
        controller.pause().stop().destroy();
        audio = Robolectric.buildService(AudioService.class).create().get();
        StartScreensTest.bindServices(app, audio, cache);
        open();
        MenuBuilder menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        // With nothing played yet, the menu share names the first row's track.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Morning Tone");
        // Sharing row 2 from its context menu adds its URL. After group 14 arrives for row 1, the
        // menu share names row 1's track.
        context(4, 2);
        assertShared("Listening to Remote Tone " + REMOTE);
        arrive(14, 1);
        shadowOf(screen).clickMenuItem(R.id.share);
        assertShared("Listening to Evening Tone");
    }

    private void assertShared(String text) {
        // getNextStartedActivity consumes the intent, so successive calls check the shares in the
        // order they were made.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void showsTrackInfoOfAnAssetAStreamABadStatsPageAndAMissingAsset() throws Exception {
        try (AssetFileDescriptor fd = app.getAssets().openFd("Audio580531/morning.wav")) {
            // The shadow retriever matches metadata by data source, so the descriptor, offset and
            // length must equal those the screen uses for this asset.
            DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // No album is registered, which is why the album line is hidden below.
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        }
        View info = trackInfo(0);
        assertEquals("Morning Tone", text(info, R.id.title_text));
        assertEquals("Tone Maker", text(info, R.id.artist_text));
        assertEquals("2020", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals("A short rising tone.", text(info, R.id.description_text));

        // The fields are, in order: 5 current listeners, status 1, peak 9, max 100, 7 in the fifth
        // field and bitrate 128. "Listeners: 5 of 7" pairs the first field with the fifth.
        statsPage = "<html><body>5,1,9,100,7,128,Evening News</body></html>";
        info = trackInfo(3);
        // A stream's title gets the song title after a blank line.
        assertEquals("Live Radio\n\nEvening News", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("The stream is online\nListeners: 5 of 7\n"));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));

        // A lookup cancelled before it runs: no info dialog follows.
        List<Runnable> held = new ArrayList<>();
        // Queued tasks are held instead of run, so the progress dialog can be cancelled before the
        // lookup starts. The held work then runs after the executor is restored.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        context(6, 3);
        ShadowDialog.getLatestDialog().cancel();
        run();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        run();
        // The latest dialog is still the progress dialog: the cancelled lookup showed no info
        // dialog and cleared the screen's pending task.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(screen.pendingInfoTask);

        // A body with a single field is not a stats line, so both lookups show the plain title and
        // hide the stats section.
        statsPage = "<html><body>Busy</body></html>";
        for (int i = 0; i < 2; i++) {
            info = trackInfo(3);
            assertEquals("Live Radio", text(info, R.id.title_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        }
        // statsAsked counts every /7.html request since setUp, the earlier lookups included.
        assertEquals(2, statsAsked.get());

        controller.pause().stop().destroy();
        // The service's playlist is replaced by one entry whose file is not among the assets, and
        // then a new screen opens on it.
        audio.setPlaylist(new Playlist.PlaylistExpander("Audio580531/playlist_0", "Tones").expand(
                new String[]{"gone.wav"}, new String[]{"Gone"}, new String[]{""}, new String[]{"asset"}).build());
        open();
        context(6, 0);
        // No info dialog follows and the lookup is dropped (Robolectric's removeDialog leaves the
        // progress dialog showing; Android's dismisses it).
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The screen dropped its pending item once the track could not be read.
        assertNull(screen.pendingItem);
    }

    /** Opens a row's track info from the context menu and waits for the info dialog. */
    private View trackInfo(int row) throws InterruptedException {
        context(6, row);
        // Waits past the progress dialog until the info AlertDialog shows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The view is taken before the positive button closes the dialog.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        button(DialogInterface.BUTTON_POSITIVE);
        // Robolectric prepares a managed dialog only when it builds it, Android on every show:
        // removed, the next show builds and prepares it again.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() {
        ShadowAppOpsManager ops = shadowOf(app.getSystemService(AppOpsManager.class));
        // Write-settings access starts denied and so does storage, so the first sound kind must
        // pass both dialogs.
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(storage);
        context(1, 0);
        // Confirming sends the user to the write-settings screen for a result; that result is
        // delivered once access is allowed.
        button(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // After the settings result, the storage request arrives with code 1, the sound kind, and
        // granting it leads to the first broadcast.
        granted(1);
        assertEquals(1, broadcasts.size());

        // Both permissions are held now, so the second kind is set at once with no dialog.
        context(2, 1);
        assertEquals(2, broadcasts.size());

        // Storage is denied again with a rationale due, so the third kind goes through the
        // explanation dialog first.
        shadowOf(app).denyPermissions(storage);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        // A new screen: Android answers a second request of one activity only after it delivered
        // the first result itself.
        controller.pause().stop().destroy();
        open();
        context(3, 1);
        button(DialogInterface.BUTTON_POSITIVE);
        granted(3);
        assertEquals(3, broadcasts.size());
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    private void button(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        run();
    }

    /** The storage permission asked for with the sound kind as request code is granted. */
    private void granted(int requestCode) {
        // The request's code must equal the sound kind. The grant is then delivered by hand, since
        // the test, not Android, completes the request.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        screen.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
    }

    @Test
    public void cacheActionsArriveAsContextItemsAndRowStatesFollowTheCache() throws Exception {
        // Group 12 for row 2 leads to a finished download whose file exists; group 19 then removes
        // the item from the cache.
        arrive(12, 2);
        waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.DOWNLOADED);
        assertTrue(new File(cache.getItemPath(REMOTE)).exists());
        arrive(19, 2);
        waitFor(() -> !cache.isItemCached(REMOTE));

        // A download cancelled before its downloader gets to it.
        RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(12);
        assertTrue(screen.onContextItemSelected(item));
        Intent download = shadowOf(app).getNextStartedService();
        item.setGroupId(13);
        assertTrue(screen.onContextItemSelected(item));
        // The downloader gets the second intent through onStartCommand before handleIntent
        // processes the download. It therefore sees that intent first, and the item ends
        // CANCELLED.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.handleIntent();
        waitFor(() -> cache.getItem(REMOTE).state == CacheItem.CacheState.CANCELLED);

        // Group 11 plays the remote track and caches it; 16 then pauses, 18 returns the position
        // to 0 and 17 leaves no current track.
        arrive(11, 2);
        waitFor(() -> audio.isPlaying());
        assertEquals("Remote Tone", audio.getCurrentTitle());
        assertTrue(cache.isItemCached(REMOTE));
        // Lets playback run a while, so the later position of 0 comes from group 18 and not from a
        // fresh start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        arrive(16, 2);
        assertTrue(audio.isPaused());
        arrive(18, 2);
        assertEquals(0, audio.getPosition());
        arrive(17, 2);
        assertFalse(audio.hasCurrentTrack());

        // Group 15 for row 0 plays that row. The restart then checks that the cache reports the
        // track as PLAYING and keeps the remote item pinned.
        arrive(15, 0);
        assertEquals("Morning Tone", audio.getCurrentTitle());
        controller.pause().stop().start().resume();
        waitFor(() -> cache.getItem("morning.wav").state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.getItem(REMOTE).pinned);
        // Gives the rows time to take on the new state before their icons are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView rows = screen.findViewById(R.id.recycler);
        ImageView icon = rows.getChildAt(0).findViewById(android.R.id.icon);
        // Row 0's icon shows playing and row 2's shows a finished download.
        assertEquals(android.R.drawable.ic_media_play, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon = rows.getChildAt(2).findViewById(android.R.id.icon);
        assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
