/*
 * Drives AudioService under Robolectric through a four-track playlist that mixes two URLs, a
 * temporary file and an asset name. ShadowMediaPlayer stands in for playback, giving every source
 * the same length and start-up delay, so time only passes when the test advances the main looper.
 * Commands go in as start intents through send, the service object is used directly through its
 * LocalBinder, and the playback state is read from the collected local broadcasts. Focus changes
 * are fed straight to the service's listener, and shadow AudioManager and Service state confirm
 * focus requests and foreground handling.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * The shadow player never connects to these addresses; they only need to be two distinct URLs.
     */
    private static final String A = "http://127.0.0.1:1/a.mp3";
    private static final String B = "http://127.0.0.1:1/b.mp3";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private String file;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A real temporary file gives the "file" track type a path that exists.
        file = File.createTempFile("track", ".mp3").getPath();
        // Every source reports a 5000 ms duration and a 10 ms preparation delay, so a track
        // completes after about 5010 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.dorvezo.cazzu.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        Intent start = new Intent("com.dorvezo.cazzu.audio.action.START", null, app, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        service = ((LocalBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
    }

    private Playlist playlist(String id) {
        // expand takes parallel arrays of URLs, titles, descriptions and types, giving A, B, the
        // temp file and morning.wav at indices 0 to 3 with titles A, B, F and M.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio580531/" + id, id);
        return expander.expand(new String[]{A, B, file, "morning.wav"}, new String[]{"A", "B", "F", "M"},
                new String[]{"", "", "", ""}, new String[]{"url", "url", "file", "asset"}).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.dorvezo.cazzu.audio.action." + action, null, app, AudioService.class);
        // A negative index sends no TRACK_INDEX extra, as PAUSE, NEXT, PREV and STOP need.
        if (index >= 0) {
            intent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", index);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // 100 ms of looper time covers the 10 ms preparation, so a PLAY has reached Playing before
        // the test checks.
        idle(100);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns the STATE extra of the newest STATE_CHANGED broadcast, or null if none came.
     */
    private String lastState() {
        String state = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                state = intent.getStringExtra("com.dorvezo.cazzu.extra.STATE");
            }
        }
        return state;
    }

    @Test
    public void playsPausesSeeksSkipsAndStops() {
        service.setPlaylist(playlist("p"));
        send("PLAY", 3);
        assertEquals("Playing", lastState());
        assertEquals("M", service.getCurrentTitle());
        send("PLAY", 2);
        assertEquals("Playing", lastState());
        assertEquals("F", service.getCurrentTitle());
        // 5000 comes from the media info provider set in setUp.
        assertEquals(5000, service.getDuration());
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertNotNull(shadowOf(audioManager).getLastAudioFocusRequest());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        boolean track = false, text = false;
        for (Intent intent : broadcasts) {
            track |= intent.getAction().endsWith("TRACK_CHANGED") && intent.getIntExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", -1) == 2;
            text |= "F".equals(intent.getStringExtra("com.dorvezo.cazzu.extra.NOW_PLAYING_TEXT"));
        }
        assertTrue(track && text);

        // A transient focus loss pauses playback and regaining focus resumes it.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        idle(0);

        service.seekTo(3000);
        idle(0);
        int position = service.getPosition();
        // The position may have moved on a little after the seek, hence the 500 ms window above
        // 3000.
        assertTrue(position >= 3000 && position < 3500);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(3000, last.getIntExtra("com.dorvezo.cazzu.extra.SEEK_POSITION", 0));

        send("PAUSE", -1);
        assertEquals("Paused", lastState());
        send("PLAY", 2);
        assertEquals("Playing", lastState());
        // Playing the same index after a pause resumes from the seek position instead of
        // restarting.
        assertTrue(service.getPosition() >= 3000);

        // From index 2, NEXT lands on morning.wav at index 3 and PREV returns to the temp file.
        send("NEXT", -1);
        assertEquals("morning.wav", service.getCurrentItem().url);
        send("PREV", -1);
        assertEquals(file, service.getCurrentItem().url);

        send("STOP", -1);
        assertEquals("Stopped", lastState());
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void completedTracksFollowTheRepeatAndShuffleModes() {
        Playlist list = playlist("p");
        service.setPlaylist(list);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send("PLAY", 1);
        // 5100 ms passes one 5010 ms run of B; with ONE_TRACK the same track starts again instead
        // of moving on.
        idle(5100);
        assertEquals(B, service.getCurrentItem().url);
        assertTrue(service.isPlaying() || service.isPreparing());

        list.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat off, B's next completion advances to index 2.
        idle(5200);
        assertEquals(file, service.getCurrentItem().url);
        // 10400 ms covers the temp file and morning.wav; after the last track playback stops
        // rather than wrapping around.
        idle(10400);
        assertEquals("Stopped", lastState());

        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send("PLAY", 0);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            seen.add(service.getCurrentItem().url);
            send("NEXT", -1);
        }
        // In shuffle mode four steps visit all four tracks, so no track repeats before the others
        // have played.
        assertTrue(seen.contains(A) && seen.contains(B) && seen.contains(file) && seen.contains("morning.wav"));
    }

    @Test
    public void playsAnotherPlaylistOnceItsManagerLoadsIt() throws Exception {
        service.setPlaylist(playlist("p"));
        Intent load = new Intent("load", null, app, Audio580531_PlaylistManager.class);
        Intent play = new Intent("com.dorvezo.cazzu.audio.action.PLAY", null, app, AudioService.class)
                .putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", 1)
                .putExtra("com.dorvezo.cazzu.extra.PLAYLIST_ID", "Audio580531/q")
                .putExtra("com.dorvezo.cazzu.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The requested playlist differs from the current one, so the service starts the load
        // intent and waits without a current track.
        controller.withIntent(play).startCommand(0, 2);
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertFalse(service.hasCurrentTrack());

        // Handing over the loaded playlist makes the service switch to it and play the requested
        // index 1, which is B.
        AudioService.onPlaylistLoaded(playlist("q"));
        idle(100);
        assertEquals("Audio580531/q", service.getPlaylist().id);
        assertEquals(B, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aSourceThatCannotBeOpenedSendsAnError() {
        // Opening B throws an IOException; the ERROR broadcast's message carries the title B and
        // the service stays Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource(B), new IOException("gone"));
        service.setPlaylist(playlist("p"));
        send("PLAY", 1);
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.dorvezo.cazzu.broadcast.ERROR", last.getAction());
        assertTrue(last.getStringExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE").contains("B"));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
