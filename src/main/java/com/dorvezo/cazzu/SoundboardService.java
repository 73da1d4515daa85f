/*
 * Runs soundboard playback on top of AudioService. onStartCommand routes intents carrying one of
 * its action strings to play, pause, skip, stop, rewind, URL and conditional play or pause
 * handlers. Audio focus is requested and abandoned through focusListener. On API 26 and later it
 * uses a cached AudioFocusRequest, and on older versions the transient-may-duck focus type.
 * focusState records the outcome, so repeated requests or abandons do nothing. A receiver
 * registered in onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a
 * pause. When the player is prepared, the state becomes Playing and a notification shows the
 * title.
 */
package com.dorvezo.cazzu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
    protected AudioFocusRequest focusRequest = null;
    // Pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY")) {
                // The pause is handed straight to this service's own onStartCommand rather than
                // sent through the system. It therefore runs synchronously on the receiver's
                // thread.
                Intent pauseIntent = new Intent("com.dorvezo.cazzu.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.dorvezo.cazzu.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    final int getAlternateSourceType() {
        return 2;
    }

    @Override
    final int getSourceType() {
        return 1;
    }

    @Override
    protected final void onPlaybackCompleted() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackStarted() {
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onSongProgress(String source, long position) {
    }

    @Override
    protected final void onSourceChanged(String source) {
    }

    @Override
    public final String getPlayAction() {
        return "com.dorvezo.cazzu.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.dorvezo.cazzu.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.dorvezo.cazzu.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.dorvezo.cazzu.soundboard.action.SKIP";
    }

    @Override
    public final String getPrevAction() {
        return "com.dorvezo.cazzu.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest getFocusRequest() {
        if (this.focusRequest == null) {
            // Built once and cached, so abandoning focus passes the same request object that was
            // used to request it. Playback pauses rather than ducks, and delayed focus grants are
            // accepted.
            this.focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this.focusListener).build();
        }
        return this.focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The state drops to NO_FOCUS only when the abandon call reports success. After a
            // failed abandon the state stays FOCUSED, so a later call tries again.
            if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus(getFocusRequest())) {
                this.focusState = FocusState.NO_FOCUS;
            }
        } else if (this.focusState == FocusState.FOCUSED && this.focusListener != null && this.focusListener.abandonFocus()) {
            this.focusState = FocusState.NO_FOCUS;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A fresh binder wrapping this service is returned for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The receiver is registered on the application context, so onDestroy must unregister
            // it from that same context. Any failure during registration is swallowed, and the
            // service still starts.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is swallowed here along with any other exception.
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // For a current title "Bell", the text becomes "Bell (" followed by the playing string
        // resource and ")".
        StringBuilder sb = new StringBuilder();
        sb.append(getCurrentTitle());
        sb.append(" (");
        sb.append(getString(R.string.audio_notification_playing));
        sb.append(")");
        setNotificationText(sb.toString());
        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents whose action matches none of the strings below are ignored without error.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.dorvezo.cazzu.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.dorvezo.cazzu.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.dorvezo.cazzu.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.dorvezo.cazzu.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.dorvezo.cazzu.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.dorvezo.cazzu.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.dorvezo.cazzu.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // The system does not recreate the service after killing it, and a
        // null intent is ignored.
        return START_NOT_STICKY;
    }

    // Restarts the current sound from the beginning when play is requested while already playing
    @Override
    final void play(Intent intent) {
        // The rewind to position 0 happens only when already playing, controls exist and they
        // support seeking. In every case the base play still runs afterwards.
        if (this.playbackState == PlaybackState.Playing && this.mediaControls != null && this.mediaControls.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            this.mediaControls.seekTo(0);
        }
        super.play(intent);
    }

    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is skipped while already FOCUSED, so repeated play calls do not stack
            // focus requests. The state becomes FOCUSED only if the listener reports that focus
            // was granted.
            if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(getFocusRequest())) {
                this.focusState = FocusState.FOCUSED;
            }
        } else if (this.focusState != FocusState.FOCUSED && this.focusListener != null && this.focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
            this.focusState = FocusState.FOCUSED;
        }
    }
}
