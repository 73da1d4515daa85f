/*
 * Drives one SoundboardService instance through each start action and checks its playback state,
 * current item and notification after every step. Its playlist holds two tracks on loopback URLs.
 * ShadowMediaPlayer supplies media info for any source, so nothing is fetched. The
 * audio-becoming-noisy broadcast is also checked to pause playback.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Port 1 on loopback serves nothing. The URLs only need to differ so that the current item can
     * be identified.
     */
    private static final String A = "http://127.0.0.1:1/a.wav";
    private static final String B = "http://127.0.0.1:1/b.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;

    private void send(String action, Intent intent) {
        // withIntent replaces the intent for the next startCommand on the same instance. The 100
        // ms idle lets the player's delayed preparation (10 ms below) and anything else it posts
        // run before the checks.
        controller.withIntent(intent.setAction("com.dorvezo.cazzu.soundboard.action." + action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void eachActionDoesWhatItsHandlerNames() {
        // MediaInfo(60000, 10) gives every source a 60 s duration and a 10 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        controller = Robolectric.buildService(SoundboardService.class).create();
        SoundboardService service = controller.get();
        // Four parallel arrays: URLs, titles, descriptions, and types, which are all "url" here.
        service.setPlaylist(new Playlist.PlaylistExpander("sounds", "sounds").expand(new String[]{A, B},
                new String[]{"Bell", "Gong"}, new String[]{"", ""}, new String[]{"url", "url"}).build());

        send("PLAY", new Intent());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Bell (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // After seeking to 20 s, a second PLAY that leaves the position under 1 s shows that PLAY
        // restarts the current track instead of resuming it.
        service.seekTo(20000);
        send("PLAY", new Intent());
        assertTrue(service.getPosition() < 1000);

        send("PAUSE", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        send("PLAY_IF_PAUSED", new Intent());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        send("PAUSE_IF_PLAYING", new Intent());
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        // Playback resumes here so that the noisy broadcast below has a playing state to pause.
        send("PLAY_IF_PAUSED", new Intent());

        send("SKIP", new Intent());
        assertEquals(B, service.getCurrentItem().url);
        // REWIND from the second track returns to the first.
        send("REWIND", new Intent());
        assertEquals(A, service.getCurrentItem().url);

        // A system broadcast sent to the app. The service's receiver gets it only once the main
        // looper is idled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());

        // URL takes the address from the intent's data, makes it the current item and starts it
        // playing.
        send("URL", new Intent().setData(Uri.parse("http://127.0.0.1:1/c.wav")));
        assertEquals("http://127.0.0.1:1/c.wav", service.getCurrentItem().url);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        send("STOP", new Intent());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
