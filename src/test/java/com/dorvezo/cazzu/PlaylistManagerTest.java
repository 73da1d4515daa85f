/*
 * Runs the same scenarios against four playlist manager services, chosen by their index in NAMES
 * and loaded by reflection. Each manager keeps its playlist and status in its own static members,
 * so setPlaylist, playlist and status switch on the index to reach the right accessor. A local
 * server from StartScreensTest.serve returns a two-entry M3U, holding the body back until the
 * release latch opens, which lets the cancel test catch an expansion while its request is
 * outstanding. send starts an action and idles the main looper until the expected number of
 * broadcasts has arrived.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts use the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.dorvezo.cazzu.PlaylistManager.extra.";
    private static final String[] NAMES = {"Audio580531", "Audio580553", "Audio603604", "Audioplayer_1602134349_b94f8eff0c"};
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Volatile because the server's handler thread reads these latches while the cancel test
     * replaces them for each manager.
     */
    private volatile CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of 0 lets the server answer at once unless a test installs a fresh latch.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private Application app;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StartScreensTest.serve(exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:3,Chime One\none.wav\n#EXTINF:4,Chime Two\nhttp://127.0.0.1:8765/two.wav\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Counted down after the headers go out, so the test knows the request arrived
                // while the body is still held back.
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(body);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
    }

    @After
    public void tearDown() {
        // Opening the latch lets a handler still waiting finish, so stopping the server doesn't
        // wait on it.
        release.countDown();
        server.stop(0);
    }

    private ServiceController<? extends Service> start(int manager) throws ClassNotFoundException {
        // Builds the class name from NAMES, for example Audio580531_PlaylistManager for index 0.
        Class<? extends Service> type = Class.forName("com.dorvezo.cazzu." + NAMES[manager] + "_PlaylistManager")
                .asSubclass(Service.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return Robolectric.buildService(type).create();
    }

    private static String prefix(int manager) {
        return "com.dorvezo.cazzu." + NAMES[manager] + ".PlaylistManager.";
    }

    /** Sends the action and waits for its broadcasts; returns the last one's name and status. */
    private String send(ServiceController<? extends Service> controller, int manager, String action, Intent extras,
                        int expected) throws Exception {
        // The count is taken before sending so only broadcasts caused by this action are waited
        // for.
        int count = broadcasts.size();
        Intent intent = new Intent(prefix(manager) + "action." + action).putExtras(extras);
        controller.withIntent(intent).startCommand(0, 1);
        // Releases a response the server may be holding, so an expansion blocked on it can
        // proceed.
        release.countDown();
        // Up to 1000 polls of 10 ms, about 10 seconds; the last broadcast is read even if fewer
        // than expected arrived.
        for (int i = 0; i < 1000 && broadcasts.size() < count + expected; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent last = broadcasts.get(broadcasts.size() - 1);
        // Gives the part of the action after its last dot and the STATUS extra, for example
        // "PLAYLIST_SAVED null" when no status is set.
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private static void setPlaylist(int manager, Playlist playlist) {
        if (manager == 0) Audio580531_PlaylistManager.setCurrentPlaylist(playlist);
        if (manager == 1) Audio580553_PlaylistManager.setLoadedPlaylist(playlist);
        if (manager == 2) Audio603604_PlaylistManager.setCurrentPlaylist(playlist);
        if (manager == 3) Audioplayer_1602134349_b94f8eff0c_PlaylistManager.setLoadedPlaylist(playlist);
    }

    private Playlist playlist(int manager) {
        if (manager == 0) return Audio580531_PlaylistManager.getCurrentPlaylist();
        if (manager == 1) return Audio580553_PlaylistManager.getLoadedPlaylist();
        if (manager == 2) return Audio603604_PlaylistManager.getCurrentPlaylist();
        return Audioplayer_1602134349_b94f8eff0c_PlaylistManager.getLoadedPlaylist();
    }

    private PlaylistStatus status(int manager) {
        if (manager == 0) return Audio580531_PlaylistManager.readStatus(app);
        if (manager == 1) return Audio580553_PlaylistManager.readStatus(app);
        if (manager == 2) return Audio603604_PlaylistManager.getStatus(app);
        return Audioplayer_1602134349_b94f8eff0c_PlaylistManager.readStatus(app);
    }

    /**
     * The Audio580553 resource arrays are used with every manager, so all four expand the same
     * tracks.
     */
    private static Intent arrays() {
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio580553_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio580553_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio580553_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio580553_track_types);
    }

    private static Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    @Test
    public void expandSaveAndLoadWithEachManager() throws Exception {
        for (int m = 0; m < NAMES.length; m++) {
            ServiceController<? extends Service> controller = start(m);
            // The playlist's id matches the PLAYLIST_ID the AudioService below is waiting for.
            setPlaylist(m, new Playlist.PlaylistExpander("Audio580553/playlist_1", "list").build());
            // A player waiting for this playlist takes the one the manager hands over.
            ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class, new Intent(AudioService.ACTION_PLAY)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Audio580553/playlist_1").putExtra(AudioService.EXTRA_TRACK_INDEX, 9))
                    .create().startCommand(0, 1);
            // Expanding with SAVE_AFTER_EXPANDING gives two broadcasts, EXPANDED then SAVED, hence
            // the expected count of 2.
            Intent expand = arrays().putExtras(file("list.json")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals("PLAYLIST_SAVED null", send(controller, m, "EXPAND", expand, 2));
            assertEquals("PLAYLIST_EXPANDED", broadcasts.get(broadcasts.size() - 2).getAction().replace(prefix(m) + "broadcast.", ""));
            Playlist expanded = playlist(m);
            // Six items, with the M3U's first entry at index 4 and its relative name resolved into
            // the URL checked below.
            assertEquals(6, expanded.size());
            // Identity shows the waiting AudioService received the very object the manager
            // expanded.
            assertTrue(audio.get().getPlaylist() == expanded);
            assertEquals("Chime One", expanded.getItem(4).title);
            assertEquals("http://127.0.0.1:8765/playlists/one.wav", expanded.getUrl(4));
            assertEquals("Audio580553/bell.wav", expanded.folder + "/" + expanded.getUrl(0));
            assertEquals(PlaylistStatus.SAVED, status(m));

            setPlaylist(m, null);
            assertEquals("PLAYLIST_LOADED null", send(controller, m, "LOAD", file("list.json"), 1));
            assertEquals("Audio580553/playlist_1", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "PLAYLIST_ID"));
            // An equal but distinct object shows the playlist was read back from list.json rather
            // than reused.
            assertTrue(playlist(m).isEqualTo(expanded) && playlist(m) != expanded);

            setPlaylist(m, new Playlist.PlaylistExpander("other", "list").build());
            assertEquals("PLAYLIST_SAVED null", send(controller, m, "SAVE", file("other.json"), 1));
            File other = new File(app.getFilesDir(), "other.json");
            // 90000000 ms is 25 hours; at that age a load without MAX_AGE_MILLISECS is refused as
            // STALE.
            assertTrue(other.setLastModified(System.currentTimeMillis() - 90000000L));
            assertEquals("PLAYLIST_NOT_LOADED STALE", send(controller, m, "LOAD", file("other.json"), 1));
            assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(controller, m, "LOAD", file("missing.json"), 1));
            try (FileWriter writer = new FileWriter(other)) {
                writer.write("not json");
            }
            // A maximum age of 0 gets past the age check, so the file's unparsable content now
            // yields ERROR_LOADING.
            Intent anyAge = file("other.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
            assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", send(controller, m, "LOAD", anyAge, 1));
            // An empty file name answers with an ERROR broadcast instead of PLAYLIST_NOT_LOADED,
            // and leaves the status at ERROR_LOADING.
            assertEquals("ERROR ERROR_LOADING", send(controller, m, "LOAD", file(""), 1));
            assertEquals(PlaylistStatus.ERROR_LOADING, status(m));
        }
    }

    @Test
    public void cancelEndsTheRunningExpansionAndLaterLoads() throws Exception {
        for (int m = 0; m < NAMES.length; m++) {
            // Fresh latches make the server hold its response, so the expansion is still running
            // when CANCEL arrives.
            requested = new CountDownLatch(1);
            release = new CountDownLatch(1);
            ServiceController<? extends Service> controller = start(m);
            setPlaylist(m, new Playlist.PlaylistExpander("Audio580553/playlist_1", "list").build());
            int count = broadcasts.size();
            controller.withIntent(new Intent(prefix(m) + "action.EXPAND").putExtras(arrays())).startCommand(0, 1);
            // Waiting until the request reaches the server ensures the manager is mid-expansion,
            // which the EXPANDING status confirms.
            assertTrue(requested.await(10, TimeUnit.SECONDS));
            assertEquals(PlaylistStatus.EXPANDING, status(m));
            assertEquals("ERROR CANCELLED_EXPANDING", send(controller, m, "CANCEL", new Intent(), 1));
            // Only the cancel's broadcast has arrived; the stopped expansion sent nothing of its
            // own by then.
            assertEquals(count + 1, broadcasts.size());
            // After a cancel, a following LOAD also ends in CANCELLED_LOADING rather than loading
            // the file.
            assertEquals("ERROR CANCELLED_LOADING", send(controller, m, "LOAD", file("list.json"), 1));
        }
    }
}
