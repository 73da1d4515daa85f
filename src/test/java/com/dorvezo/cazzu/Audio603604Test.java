/*
 * Drives the Audio603604 activity end to end under Robolectric, with AudioService and
 * AudioCacheService built once in setUp and a local HTTP server answering playlist, stats-page and
 * audio requests. Each test opens the screen, acts through clicks, menu items and context items,
 * then calls run() so that intents for started services reach a single instance per service class
 * and every looper drains before the asserts. The fields m3u and stats let a test change what the
 * server returns partway through, statsHits counts stats-page requests, and played records the
 * last data source handed to the media player shadow. Services built in setUp are also put in the
 * services map, so run() sends their intents to the same instances the activity is bound to.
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
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio603604 started as a launcher activity, with its services run as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class Audio603604Test {
    private static final String SERVER = "http://127.0.0.1:8765/";
    private static final String REMOTE = SERVER + "files/Audio603604_remote.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Incremented on the server's thread while the test thread reads it, hence atomic.
     */
    private final AtomicInteger statsHits = new AtomicInteger();
    private HttpServer server;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile. A
     * test may swap it to change the next download.
     */
    private volatile String m3u = "#EXTM3U\n#EXTINF:3,Beat One\n" + SERVER + "one.wav\n#EXTINF:4,Beat Two\n" + SERVER + "two.wav\n";
    private volatile String stats = "<html><body>3,1,7,100,5,128,Band - Song</body></html>";
    private ServiceController<AudioService> audio;
    private ServiceController<AudioCacheService> cache;
    private ActivityController<Audio603604> controller;
    private Audio603604 screen;
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int startId;
    /**
     * Set by the media info provider on every prepare, so it always holds the most recent source,
     * streamed or local.
     */
    private volatile DataSource played;

    @Before
    public void setUp() throws Exception {
        // The lookups run at once; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every source prepares at once (zero preparation delay) with a 5000 ms duration, which is
        // why the total time reads "0:05".
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played = source;
            return new ShadowMediaPlayer.MediaInfo(5000, 0);
        });
        server = StartScreensTest.serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                statsHits.incrementAndGet();
            }
            // Any path ending in .m3u gets the current playlist text and /7.html gets the current
            // stats page. Every other path, such as a track or the remote file, gets the same
            // short fixed body. The declared length is the byte count, so the body is complete.
            byte[] body = (path.endsWith(".m3u") ? m3u : path.equals("/7.html") ? stats : "RIFF....WAVE").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // Both services are created before the activity opens, so its bindService calls connect to
        // these instances instead of leaving no binder.
        audio = bind(AudioService.class, "com.dorvezo.cazzu.audio.action.START");
        cache = bind(AudioCacheService.class, "com.dorvezo.cazzu.AudioCache.action.START");
        services.put(AudioService.class.getName(), audio);
        services.put(AudioCacheService.class.getName(), cache);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private <S extends Service> ServiceController<S> bind(Class<S> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        ServiceController<S> service = Robolectric.buildService(type, intent).create();
        // Registers the service's own onBind result for an intent that matches this one, so a bind
        // with that action and class reaches this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.get().onBind(intent));
        return service;
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio603604.class).setup();
        screen = controller.get();
        run();
    }

    /**
     * Delivers the intents the screen and the services started, each to its one running instance
     * as Android does, and runs the loopers, until no intent is left.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void run() {
        // Repeats while a pass delivered any intent, because a start command can post more work or
        // start further services.
        for (boolean started = true; started; ) {
            // Two passes over all loopers, so work that one looper posts to another during the
            // first pass still runs before intents are read.
            for (int i = 0; i < 2; i++) {
                for (Looper looper : ShadowLooper.getAllLoopers()) {
                    shadowOf(looper).idle();
                }
            }
            started = false;
            // Drains the started-service queue. Setting started sends the whole loop round again
            // after any delivery.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started = true) {
                String name = intent.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        // A service not built in setUp is created on its first intent and kept, so
                        // later intents reach that one instance.
                        services.put(name, Robolectric.buildService((Class) Class.forName(name)).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                // startId rises by one for every command across the test, so no two commands share
                // an id.
                services.get(name).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** A context item of the group arrives for the row. */
    private void select(int group, int position) {
        // The item id is the row position and the group picks the action, which is how the
        // activity's context menu handler reads them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // Fails the test when the activity does not claim the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    private void choose(int group, int position) {
        select(group, position);
        run();
    }

    /**
     * Asks for a row's track info. Android prepares a managed dialog on every show, Robolectric
     * only when it builds it: the last one is removed first, so the show builds and prepares it.
     */
    private void trackInfo(int position) {
        screen.removeDialog(2);
        choose(6, position);
    }

    /** The shown text of a view of the track info dialog, null when the view is hidden. */
    private String info(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden fields read as null, so assertNull checks that the dialog hid a field rather than
        // showing empty text.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * The asset's start offset inside the package. With the descriptor transform in the info test,
     * it forms the key the metadata retriever looks up.
     */
    private long offset(String asset) throws IOException {
        try (AssetFileDescriptor descriptor = app.getAssets().openFd(asset)) {
            return descriptor.getStartOffset();
        }
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid. The ringtone test flips it from
        // errored to allowed around the settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    private int icon(int row) {
        ImageView icon = (ImageView) list().findViewHolderForAdapterPosition(row).itemView.findViewById(android.R.id.icon);
        // Returns the resource id the shown drawable was created from, or 0 when the icon is
        // hidden, so a row with no icon compares to 0.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void opensTheExpandedPlaylistThenTheSavedOneAndRefreshes() {
        open();
        // Six rows, with the served playlist's two entries at the end, Beat Two last.
        assertEquals(6, list().getAdapter().getItemCount());
        assertEquals("Beat Two", ((PlaylistAdapter) list().getAdapter()).getItem(5).title);
        assertTrue(new File(app.getFilesDir(), "Audio603604_playlist.json").exists());
        controller.pause().stop().destroy();
        run();

        // The server now offers a one-entry playlist. The reopened screen still shows Beat Two at
        // row 5, so it loaded the saved file instead of downloading.
        m3u = "#EXTM3U\n#EXTINF:3,Beat Three\n" + SERVER + "three.wav\n";
        open();
        assertEquals("Beat Two", ((PlaylistAdapter) list().getAdapter()).getItem(5).title);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        run();
        // After refresh the two old remote entries give way to the single new one: 6 - 2 + 1 = 5
        // rows, with Beat Three at row 4.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Beat Three", ((PlaylistAdapter) list().getAdapter()).getItem(4).title);
    }

    @Test
    public void playsPausesSkipsSeeksStopsAndKeepsTheModes() {
        open();
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        run();
        assertEquals("Drum", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Advancing the main looper's clock by 2.1 s makes the position display read 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", text(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(audio.get().isPlaying());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Flute", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Drum", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, so the listener treats it as a seek by the user to 3000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        run();
        // A range instead of 3000 exactly, since the clock may move a little while run() drains
        // the loopers.
        assertTrue(audio.get().getPosition() >= 3000 && audio.get().getPosition() < 3500);
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Drum", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.findViewById(R.id.stop).performClick();
        run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertFalse(audio.get().hasCurrentTrack());
        // No run() follows, so the STOP intent is still queued and the next line can read it.
        shadowOf(screen).clickMenuItem(R.id.stop);
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("STOP"));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // Shuffle and repeat are set here, then repeat is changed through the menu. After a fresh
        // open the service reports ALL_TRACKS and SHUFFLE, so the menu choice wins over the
        // indicator.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        open();
        screen.findViewById(R.id.play).performClick();
        run();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
    }

    @Test
    public void showsTrackInfoForAnAssetAStreamABadStatsPageAndAMissingAsset() throws Exception {
        // Asset descriptors become data sources named "asset@" plus their offset, so metadata
        // added under drum's key is what the retriever returns for that asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        DataSource drum = DataSource.toDataSource("asset@" + offset("Audio603604/drum.wav"));
        ShadowMediaMetadataRetriever.addMetadata(drum, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(drum, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        open();
        trackInfo(0);
        assertEquals("Drum", info(R.id.title_text));
        assertEquals("Band", info(R.id.artist_text));
        assertEquals("1999", info(R.id.year_text));
        assertNull(info(R.id.album_text));
        assertEquals("A low drum beat.", info(R.id.description_text));

        trackInfo(3);
        // Row 3 is a stream: the stats page's song line is joined under the title, and the
        // listener counts come from the same page.
        assertEquals("Live Radio\n\nBand - Song", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 3 of 5"));
        assertNull(info(R.id.artist_text));
        // A lookup cancelled before it runs: no info dialog follows.
        List<Runnable> held = new ArrayList<>();
        // Lookup tasks are held instead of run, so the dialog can be cancelled before the lookup
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        trackInfo(3);
        ShadowDialog.getLatestDialog().cancel();
        run();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The held task runs only after the cancel. The progress dialog stays the latest dialog
        // and the task field is cleared, so no info dialog appeared.
        held.forEach(Runnable::run);
        run();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(screen.trackInfoTask);
        // A stats page without the expected fields: the title stays plain and the shoutcast field
        // is hidden.
        stats = "<html><body>Not a stream</body></html>";
        trackInfo(3);
        trackInfo(3);
        assertEquals("Live Radio", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        // Four stream lookups were asked for but only two stats requests arrived, so not every
        // lookup fetches the page.
        assertEquals(2, statsHits.get());

        // Group 4 on row 1 ends in a share with Flute's title.
        choose(4, 1);
        assertEquals("Listening to Flute", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Showing dialog 3 directly, with no row's lookup behind it, ends in the failure toast
        // instead of the info dialog.
        screen.showDialog(3);
        run();
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        run();
        File saved = new File(app.getFilesDir(), "Audio603604_playlist.json");
        // Rewrites the saved playlist so the drum entry names an asset that is not there. Its info
        // then keeps the title and description from the playlist but hides the artist.
        Files.write(saved.toPath(), new String(Files.readAllBytes(saved.toPath()), "UTF-8").replace("drum.wav", "gone.wav").getBytes("UTF-8"));
        open();
        trackInfo(0);
        assertEquals("Drum", info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertEquals("A low drum beat.", info(R.id.description_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmThroughThePermissionDialogs() {
        // Writing settings starts out denied, so the first choice must go through the confirm
        // dialog and the system settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        choose(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result arrives only after the app-op is allowed. The activity then goes on to ask
        // for external storage, using request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        String[] storage = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, storage[0]);
        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        // With both permissions in place, the other two choices act without any dialog, and all
        // three defaults end up set.
        choose(2, 1);
        choose(3, 0);
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
        }
    }

    @Test
    public void cacheActionsArriveAsContextItemsAndTheRowsFollowTheCache() {
        AudioCacheService cacheService = cache.get();
        open();
        // Two selections before a single run(), so both cache commands are queued together. The
        // second leaves the remote item CANCELLED.
        select(12, 2);
        select(13, 2);
        run();
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.getItem(REMOTE).state);
        // Chosen again on its own, the same group now leaves the item's file on disk. Group 19
        // then makes it no longer cached.
        choose(12, 2);
        assertTrue(new File(cacheService.getItemPath(REMOTE)).exists());
        choose(19, 2);
        assertFalse(cacheService.isItemCached(REMOTE));

        choose(11, 2);
        assertTrue(cacheService.isItemCached(REMOTE));
        assertEquals("Remote Rhythm", audio.get().getCurrentTitle());
        choose(16, 2);
        assertTrue(audio.get().isPaused());
        choose(18, 2);
        assertEquals(0, audio.get().getPosition());
        choose(17, 2);
        assertFalse(audio.get().hasCurrentTrack());
        choose(14, 1);
        assertEquals("Flute", audio.get().getCurrentTitle());
        choose(15, 0);
        assertEquals("Drum", audio.get().getCurrentTitle());

        // A stop and start rebuilds the rows. Row 0 shows the play icon, row 1 none, and the
        // cached remote row the download-done icon.
        controller.pause().stop().start().resume();
        run();
        assertEquals(android.R.drawable.ic_media_play, icon(0));
        assertEquals(0, icon(1));
        assertEquals(android.R.drawable.stat_sys_download_done, icon(2));
        assertTrue(cacheService.getItem(REMOTE).pinned);
    }

    @Test
    public void aKeptTrackPlaysFromItsFileAndStreamsOnceDeleted() {
        AudioCacheService cacheService = cache.get();
        open();
        // Row 4 is a served entry that is not in the cache, so it plays as a stream.
        choose(14, 4);
        assertTrue(audio.get().isStreaming());
        choose(12, 2);
        choose(14, 2);
        // Once kept, the remote track is played from its cache file and not from the URL.
        assertEquals(DataSource.toDataSource(cacheService.getItemPath(REMOTE)), played);
        assertFalse(audio.get().isStreaming());
        controller.pause().stop().restart().resume();
        run();
        // After a restart the cache service reports the kept track as PLAYING.
        assertEquals(CacheItem.CacheState.PLAYING, cacheService.getItem(REMOTE).state);

        choose(17, 2);
        choose(19, 2);
        choose(14, 2);
        // With the cache file removed, the same row plays from the remote URL again and the cache
        // reports STREAMING after a restart.
        assertEquals(DataSource.toDataSource(REMOTE), played);
        controller.pause().stop().restart().resume();
        run();
        assertEquals(CacheItem.CacheState.STREAMING, cacheService.getItem(REMOTE).state);
    }

    @Test
    public void downloadAndPlayOfAKeptTrackPlaysIt() {
        open();
        // The track is kept first, so the next choice plays it from the cache and never streams.
        choose(12, 2);
        choose(11, 2);
        assertEquals("Remote Rhythm", audio.get().getCurrentTitle());
        assertFalse(audio.get().isStreaming());
    }
}
