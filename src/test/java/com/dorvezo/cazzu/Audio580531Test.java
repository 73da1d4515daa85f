package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio580531, the fixed playlist, started as a launcher screen with its audio and cache services
 * bound; the intents it starts are handed to those services.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio580531Test {
    private static final String REMOTE = "http://127.0.0.1:8765/files/Audio580531_remote.wav";
    private static final String STREAM = "http://127.0.0.1:8765/stream";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final AtomicInteger statsAsked = new AtomicInteger();
    private volatile String statsPage = "";
    private AudioService audio;
    private AudioCacheService cache;
    private HttpServer server;
    private ActivityController<Audio580531> controller;
    private Audio580531 screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            boolean stats = exchange.getRequestURI().getPath().equals("/7.html");
            if (stats) {
                statsAsked.incrementAndGet();
            }
            byte[] body = stats ? statsPage.getBytes(StandardCharsets.UTF_8) : new byte[4044];
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET"));
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        StartScreensTest.bindServices(app, audio, cache);
        open();
        StartScreensTest.addMediaInfo(app, audio.getPlaylist(), 3000);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio580531.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        run();
    }

    /** Hands the intents the screen and the services started to their services, then idles. */
    @SuppressWarnings("unchecked")
    private void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else {
                try {
                    Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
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

    private void context(int group, int row) {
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
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private View infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithItsTracksAndNoRefreshOrCurrentTrack() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        String[] titles = {"Morning Tone", "Evening Tone", "Remote Tone", "Live Radio"};
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(rows.getChildAt(i), android.R.id.text1));
        }
        assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertNull(menu().findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        RecyclerView rows = screen.findViewById(R.id.recycler);
        rows.getChildAt(1).performClick();
        run();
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

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, audio.getPosition());
        assertEquals("0:02", text(screen.getWindow().getDecorView(), R.id.time_current));

        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.next);
        assertEquals("Remote Tone", audio.getCurrentTitle());
        assertEquals("Remote Tone", text(screen.getWindow().getDecorView(), R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Tone", audio.getCurrentTitle());
        click(R.id.stop);
        assertFalse(audio.hasCurrentTrack());
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.GONE, pause.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertFalse(audio.hasCurrentTrack());
    }
}
