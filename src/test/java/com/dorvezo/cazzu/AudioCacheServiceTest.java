/*
 * Exercises AudioCacheService against a local HTTP server with three paths: a plain audio body, an
 * HTML page under an .mp3 name, and a response that stalls halfway until the test releases a
 * latch. The service is created with Robolectric and reached through its LocalBinder, so tests
 * call its methods directly and send it commands as start intents through send. Helper services it
 * starts are run one after another by runStarted, and its local broadcasts are collected into a
 * list that last searches. Work finishing on other threads is awaited with waitFor, which also
 * delivers broadcasts posted in the meantime.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** AudioCacheService driven as the screens drive it, its helper services run as the host runs them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions and broadcasts are named by appending "action." or "broadcast." and the action to
     * this prefix; extras use a separate prefix.
     */
    private static final String PREFIX = "com.dorvezo.cazzu.AudioCache.";
    /**
     * 20000 zero bytes; only the length is checked against the downloaded file, so the content
     * doesn't matter.
     */
    private final byte[] audio = new byte[20000];
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> otherStarts = new ArrayList<>();
    /**
     * Counted down by the cancel test after cancelDownload, letting slow.mp3 send its second half;
     * otherwise the handler gives up after 5 seconds.
     */
    private final CountDownLatch cancelled = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private String accept;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, audio.length);
            x.getResponseBody().write(audio);
            x.close();
        });
        server.createContext("/page.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 makes HttpServer send a chunked body of any length; the test expects
            // this text/html response to leave the item in ERROR with no file.
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write("<html></html>".getBytes());
            x.close();
        });
        server.createContext("/slow.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces twice the audio length but writes only half before waiting, so the
            // download stays in progress until the test cancels it.
            x.sendResponseHeaders(200, audio.length * 2);
            try (OutputStream out = x.getResponseBody()) {
                out.write(audio);
                out.flush();
                cancelled.await(5, TimeUnit.SECONDS);
                out.write(audio);
            } catch (Exception clientGone) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The filter also accepts broadcasts carrying the default category; an intent with a
        // category the filter lacks would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        startService();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: a service left running would hear the next one.
        controller.destroy();
        server.stop(0);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    private void startService() {
        // create() only runs onCreate; the service instance is taken from the binder's serviceRef
        // rather than through a real bind.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void send(String action, String url) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app(), AudioCacheService.class);
        intent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", url);
        // Only DOWNLOAD carries the autoplay extras; the PendingIntent starts AudioCacheService
        // with action "play", which runStarted records in otherStarts for the first test to check.
        if (action.equals("DOWNLOAD")) {
            intent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", true);
            intent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT", PendingIntent.getService(app(), 0,
                    new Intent("play", null, app(), AudioCacheService.class), PendingIntent.FLAG_IMMUTABLE));
        }
        // Delivers the intent through onStartCommand with flags 0 and start id 1; idling the main
        // looper then delivers broadcasts the command posted.
        controller.withIntent(intent).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the helper services started so far, and those their results start, one after the other. */
    @SuppressWarnings("unchecked")
    private void runStarted() throws Exception {
        // Idling first lets anything already posted to the main thread start its services before
        // the queue is read.
        ShadowLooper.idleMainLooper();
        Intent intent;
        // getNextStartedService removes one intent per call, so intents started by the handled
        // ones join the queue and the loop runs until it is empty.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // handleIntent runs onHandleIntent on the test thread, so the helper's work is
                // done when this line returns.
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                otherStarts.add(intent);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each
        // time so broadcasts from worker threads reach the receiver.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Scans the whole list and keeps overwriting, so the newest matching broadcast wins; null if
     * none arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "broadcast." + broadcast)) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void downloadsPlaysAndDeletes() throws Exception {
        String url = base + "a.mp3";
        send("DOWNLOAD", url);
        runStarted();
        File file = new File(service.getItemPath(url));
        // The file is expected under the app's files directory at cache/a.mp3.
        assertEquals(new File(app().getFilesDir(), "cache/a.mp3"), file);
        assertEquals(audio.length, file.length());
        assertEquals("audio/*", accept);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(service.isItemCached(url));
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra("com.dorvezo.cazzu.extra.TO_PATH"));
        assertEquals("play", otherStarts.get(0).getAction());

        // Once the download ends the service has left the foreground.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        send("DOWNLOAD", url);
        // The repeated request is answered during send itself, without running any helper service.
        assertEquals(file.getPath(), last("ALREADY_IN_CACHE").getStringExtra("com.dorvezo.cazzu.extra.TO_PATH"));
        // Nothing to download: the download notification stays down.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        send("DELETE", url);
        // Deletion is polled for rather than checked right after send.
        waitFor(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
        // A deleted item is kept in the map with state READY rather than removed.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void refusesAPageAndCancels() throws Exception {
        String page = base + "page.mp3";
        send("DOWNLOAD", page);
        runStarted();
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(page).state);
        assertFalse(new File(service.getItemPath(page)).exists());

        String slow = base + "slow.mp3";
        send("DOWNLOAD", slow);
        // The downloader is driven by hand rather than with runStarted, because the download must
        // still be running when it is cancelled; onStartCommand hands the intent to the
        // IntentService's worker and returns.
        Intent download = shadowOf(app()).getNextStartedService();
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, download).create();
        downloader.get().onStartCommand(download, 0, 1);
        waitFor(() -> service.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(slow);
        // The intent cancelDownload starts goes to the same downloader instance, as start id 2, so
        // it reaches the transfer already in progress.
        downloader.get().onStartCommand(shadowOf(app()).getNextStartedService(), 0, 2);
        // The server is released only after the cancel, so the item must still end CANCELLED and
        // its partial file must be gone.
        cancelled.countDown();
        waitFor(() -> service.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getItemPath(slow)).exists());
        downloader.destroy();
    }

    @Test
    public void savesLoadsAndMerges() throws Exception {
        String kept = base + "kept.mp3";
        // switchTo selects the file the cache map is saved to; runStarted runs whatever helper
        // that starts.
        service.switchTo("old.dat");
        runStarted();
        // Flag set and state DOWNLOADED make kept count as cached, which is checked again after
        // the reload.
        service.setItemFlag(kept, true);
        service.setItemStatus(kept, CacheItem.CacheState.DOWNLOADED);
        send("SAVE_CACHE", null);
        // A change while the file is written is saved when the service stops.
        Thread.sleep(5);
        String late = base + "late.mp3";
        service.setItemStatus(late, CacheItem.CacheState.QUEUED);
        runStarted();
        assertEquals("old.dat", last("SAVED").getStringExtra("com.dorvezo.cazzu.extra.FILENAME"));

        // A new process: the registry is empty and a new service reads the file back, keeping what
        // its first map held.
        controller.destroy();
        // Running the services the destroy started writes the late change to old.dat.
        runStarted();
        // A null map for old.dat makes the next switchTo read the file instead of reusing memory.
        AudioCacheService.registerCacheMap("old.dat", null);
        startService();
        String early = base + "early.mp3";
        // early is set before the file is read; the assertions below show the loaded items are
        // added to it, not put in its place.
        service.setItemStatus(early, CacheItem.CacheState.QUEUED);
        service.switchTo("old.dat");
        runStarted();
        assertTrue(service.isItemCached(kept));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(late).state);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(early).state);

        String added = base + "added.mp3";
        service.switchTo("current.dat");
        runStarted();
        service.setItemStatus(added, CacheItem.CacheState.QUEUED);
        // mergeAndDelete folds old.dat's items into current.dat's map and removes old.dat, whose
        // deletion is polled for below.
        service.mergeAndDelete("old.dat");
        runStarted();
        waitFor(() -> !app().getFileStreamPath("old.dat").exists());
        assertTrue(service.isItemCached(kept));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(added).state);
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasTaggedWith() throws Exception {
        String url = base + "a.mp3";
        service.switchTo("first.dat");
        runStarted();
        send("DOWNLOAD", url);
        // Switching files before the download runs leaves second.dat's map without the item, yet
        // the DOWNLOADED broadcast still comes.
        service.switchTo("second.dat");
        runStarted();
        assertFalse(service.hasItem(url));
        assertTrue(last("DOWNLOADED") != null);

        // Clearing first.dat's map forces a read from disk, so finding the DOWNLOADED item there
        // shows the download was recorded in first.dat.
        AudioCacheService.registerCacheMap("first.dat", null);
        service.switchTo("first.dat");
        runStarted();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertTrue(new File(service.getItemPath(url)).exists());
    }
}
