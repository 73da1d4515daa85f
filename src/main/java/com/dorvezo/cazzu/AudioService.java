/*
 * Plays one track at a time, with commands arriving as intents in onStartCommand or as direct
 * calls from bound clients. play either starts a track of the current playlist or, for another
 * playlist id, records awaitedPlaylistId and sends the load intent; receivePlaylist plays that
 * playlist once the static hand-over delivers it through the main handler. playItem builds a new
 * MediaPlayer for each track and prepares it asynchronously, and its prepared, completion and
 * error callbacks drive playbackState. Every state change goes through setPlaybackState, which
 * broadcasts it and starts or stops the position updates.
 */
package com.dorvezo.cazzu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of a playlist through MediaPlayer, driven by its intents (START, PLAY, PAUSE,
 * STOP, NEXT, PREV) and its binder. Its state, the now-playing text, the position, the track and
 * errors go out as local broadcasts. It holds audio focus while it plays, and shows a notification
 * as a foreground service.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NO_FOCUS, FOCUSED }

    static final String ACTION_START = "com.dorvezo.cazzu.audio.action.START";
    static final String ACTION_PLAY = "com.dorvezo.cazzu.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.dorvezo.cazzu.audio.action.PAUSE";
    static final String ACTION_STOP = "com.dorvezo.cazzu.audio.action.STOP";
    static final String ACTION_NEXT = "com.dorvezo.cazzu.audio.action.NEXT";
    static final String ACTION_PREV = "com.dorvezo.cazzu.audio.action.PREV";
    static final String EXTRA_TRACK_INDEX = "com.dorvezo.cazzu.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.dorvezo.cazzu.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.dorvezo.cazzu.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dorvezo.cazzu.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.dorvezo.cazzu.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.dorvezo.cazzu.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.dorvezo.cazzu.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.dorvezo.cazzu.extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = "com.dorvezo.cazzu.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.dorvezo.cazzu.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.dorvezo.cazzu.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.dorvezo.cazzu.broadcast.ERROR";
    private static final String CHANNEL_ID = "com.dorvezo.cazzu.audio";
    private static final int NOTIFICATION_ID = 1;
    private static final int PROGRESS_INTERVAL_MILLIS = 1000;

    /** The service that runs now, so the playlist managers can hand it their playlists. */
    private static volatile WeakReference<AudioService> runningService = new WeakReference<>(null);

    /** The track played when the playlist the service waits for arrives. */
    public int startIndex;
    /**
     * Only setPlaybackState writes this, so every change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Records whether focus is held, so requestAudioFocus and abandonAudioFocus do not ask twice.
     */
    FocusState focusState = FocusState.NO_FOCUS;
    FocusListener focusListener;
    /** The controls of the prepared player; null while nothing is prepared. */
    PlayerControls mediaControls;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private boolean playOnLoad;
    /**
     * The id of the playlist play asked to be loaded, cleared when that playlist arrives.
     */
    private String awaitedPlaylistId;
    /**
     * True only for a pause a passing focus loss caused; a focus gain resumes only such a pause.
     */
    private boolean pausedByFocusLoss;
    /**
     * True while a URL from playUrl plays outside the playlist: completion then does not advance,
     * and broadcasts carry the alternate player type.
     */
    private boolean playingUrl;
    private boolean streaming;
    private String notificationText = "";
    /**
     * Main-thread handler, so playlist hand-overs and progress updates run on the thread that
     * sends the commands and player callbacks.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every second only while Playing, so the chain ends at the first run
            // after the state changes; releasePlayer and onPlaybackPaused also remove a pending
            // run at once.
            if (playbackState == PlaybackState.Playing && currentItem != null) {
                onSongProgress(currentItem.url, getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MILLIS);
            }
        }
    };

    /**
     * Takes and gives back audio focus, and pauses or resumes playback as other apps take it.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusListener(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        boolean requestFocus(AudioFocusRequest request) {
            // The API 26 form, with the listener attached to the request; only GRANTED counts as
            // getting focus.
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int durationHint) {
            // The older form, which takes this listener directly and asks for music stream focus.
            return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /** A lasting loss pauses as the user would; a passing loss pauses until focus returns. */
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.FOCUSED;
                // Only a pause the focus loss caused resumes; a pause the user made stays paused.
                if (pausedByFocusLoss && playbackState == PlaybackState.Paused) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                focusState = FocusState.NO_FOCUS;
                // pause(true) marks the pause as the user's, so a later gain does not resume it.
                pause(true);
            } else {
                // Passing losses, the duckable one included, pause with pausedByFocusLoss set,
                // while focusState stays FOCUSED, so AUDIOFOCUS_GAIN resumes.
                pause(false);
            }
        }
    }

    /** Hands a playlist a manager has loaded to the running service. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands a playlist a manager has expanded to the running service. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = runningService.get();
        // Without a running service, or with a null playlist, the hand-over is dropped; nothing
        // keeps it for a later service.
        if (service != null && playlist != null) {
            // Posting runs receivePlaylist on the main thread, whatever thread the manager called
            // from.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.receivePlaylist(playlist);
                }
            });
        }
    }

    /**
     * The playlist the service waits for is taken and, if a PLAY asked for it, played from
     * startIndex. A copy of the playlist it plays is taken when it holds the current track.
     */
    private void receivePlaylist(Playlist newPlaylist) {
        // The awaited id is checked first, so the awaited playlist is always taken even when it is
        // not the same playlist as the current one.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(newPlaylist.id)) {
            awaitedPlaylistId = null;
            setPlaylist(newPlaylist);
            // startIndex is checked against the new playlist; an index it cannot play leaves the
            // playlist set and nothing playing.
            if (playOnLoad && newPlaylist.canPlayIndex(startIndex)) {
                playTrack(startIndex);
            }
            // Cleared in both cases, so a later delivery of the same id does not start playback
            // again.
            playOnLoad = false;
        } else if (newPlaylist != playlist && newPlaylist.isSamePlaylist(playlist) && currentItem != null) {
            // Here a different object for the same playlist replaces the current one only when it
            // still holds the current track, with its current index moved to that track so next
            // and previous go on from there.
            int index = newPlaylist.indexOf(currentItem);
            if (index != -1) {
                newPlaylist.setCurrentIndex(index);
                setPlaylist(newPlaylist);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The main looper, so everything posted here runs on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusListener = new FocusListener((AudioManager) getSystemService(Context.AUDIO_SERVICE));
        // Replaces any older instance's entry; onDestroy clears it only while it still points
        // here.
        runningService = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        // stop releases the player, gives back focus and drops the foreground notification before
        // the service ends.
        stop();
        if (runningService.get() == this) {
            runningService.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                skip();
            } else if (ACTION_PREV.equals(action)) {
                rewind();
            }
        }
        // START_NOT_STICKY: a killed service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    /** The PLAYER_TYPE of the broadcasts about playlist tracks. */
    int getSourceType() {
        return PlayerType.STREAM.ordinal();
    }

    /** The PLAYER_TYPE of the broadcasts about a URL played on its own (playUrl). */
    int getAlternateSourceType() {
        // One more than the playlist value, so receivers can tell a playUrl broadcast apart.
        return PlayerType.STREAM.ordinal() + 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    AudioFocusRequest getFocusRequest() {
        // AUDIOFOCUS_GAIN asks for focus with no set end; focusListener receives the changes.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener).build();
    }

    void requestAudioFocus() {
        // API 26 and later use the AudioFocusRequest form, older versions the stream form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus already held skips the request; a refused request leaves NO_FOCUS, and
            // playItem and resume play either way.
            if (focusState != FocusState.FOCUSED && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.FOCUSED;
            }
        } else if (focusState != FocusState.FOCUSED && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            focusState = FocusState.FOCUSED;
        }
    }

    void abandonAudioFocus() {
        // Without focus there is nothing to give back.
        if (focusState != FocusState.FOCUSED) {
            return;
        }
        // focusState becomes NO_FOCUS only when the system reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? focusListener.abandonFocus(getFocusRequest()) : focusListener.abandonFocus()) {
            focusState = FocusState.NO_FOCUS;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether the playlist the service waits for is played when it arrives. */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title, its url when it has none, or "" without a track. */
    public String getCurrentTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public boolean hasCurrentTrack() {
        return playbackState != PlaybackState.Stopped && currentItem != null;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /** True when the current track comes from the network, not from a file the download cache keeps. */
    public boolean isStreaming() {
        return streaming;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist object, so a playlist set later brings its own
            // mode; without a playlist nothing is stored.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The position in milliseconds, or -1 while nothing is prepared. */
    public int getPosition() {
        // mediaControls is set in onPrepared and cleared in releasePlayer, so it is still null
        // while Preparing, when the player must not be asked.
        return mediaControls != null ? player.getCurrentPosition() : -1;
    }

    /** The duration in milliseconds, or -1 while nothing is prepared. */
    public int getDuration() {
        return mediaControls != null ? player.getDuration() : -1;
    }

    public void seekTo(int positionMillis) {
        // Seeking is allowed only by controls built for a track that is not live; the new position
        // is broadcast at once instead of at the next tick.
        if (mediaControls != null && mediaControls.isActionSupported(PlayerControls.Action.SEEK_TO)) {
            mediaControls.seekTo(positionMillis);
            onSongProgress(currentItem.url, positionMillis);
        }
    }

    /**
     * Plays TRACK_INDEX of the playlist (its current track without the extra). A PLAYLIST_ID other
     * than the playlist's sends the PLAYLIST_LOAD_INTENT, and the track plays once that playlist
     * arrives. The track already playing goes on; a paused one resumes.
     */
    void play(Intent intent) {
        // Without TRACK_INDEX the playlist's current index is used, or 0 with no playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // An id other than the current playlist's, or any id with no playlist, defers the play;
        // the track now playing goes on until the awaited playlist arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            playOnLoad = true;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // The pending intent is sent as given; a playlist with the awaited id arriving
                    // through onPlaylistLoaded or onPlaylistExpanded is then played.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                }
            }
            // No index check here; receivePlaylist checks startIndex against the playlist that
            // arrives.
            return;
        }
        if (playlist == null || !playlist.canPlayIndex(index)) {
            return;
        }
        // The same track while Preparing, Playing or Paused only moves the index, and a Paused one
        // resumes; while a playUrl URL plays, the playlist track always restarts.
        if (!playingUrl && playlist.getItem(index).matches(currentItem) && playbackState != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    /** Plays the URL the intent carries as its data, outside the playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // Set before playItem so the Preparing broadcast already carries the alternate player
            // type.
            playingUrl = true;
            playItem(new AudioItem("", "", url, AudioItem.Type.URL));
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    private void playTrack(int index) {
        // The index is stored and playingUrl cleared before playItem, so the track-changed
        // broadcast carries this index.
        playlist.setCurrentIndex(index);
        playingUrl = false;
        playItem(playlist.getItem(index));
    }

    /**
     * Prepares the item's source: an asset under the playlist's folder, the file the screens'
     * download cache keeps for the URL, or else the file or URL itself.
     */
    private void playItem(AudioItem item) {
        // The old player is released first, which also removes its progress updates, before
        // currentItem is replaced for the callbacks to read.
        releasePlayer();
        currentItem = item;
        // streaming starts false, so assets and tracks that fail to open are never streaming.
        streaming = false;
        pausedByFocusLoss = false;
        // Focus is asked for before preparing, and the answer does not stop the track.
        requestAudioFocus();
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Controls exist only from here on; a live stream gets controls that do not seek.
                mediaControls = new PlayerControls(mediaPlayer, !currentItem.type.isLive());
                mediaPlayer.start();
                AudioService.this.onPrepared(mediaPlayer);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // onPlaybackCompleted may start the next track, which sets Preparing; only when
                // nothing was started is the state still Playing, and stop ends playback.
                onPlaybackCompleted();
                if (playbackState == PlaybackState.Playing) {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                failed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // The asset path is relative to the playlist's folder: folder "music" and url
                // "a.mp3" open "music/a.mp3", and no folder opens the url as it is.
                String folder = playlist != null ? playlist.folder : "";
                AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.url : item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                fd.close();
            } else {
                // A URL pinned in the screens' cache whose file exists plays from that file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(AudioCacheService.screenCacheFilename);
                // Without a kept file the path is "", which never exists, so the item's own url or
                // file path is used.
                File kept = new File(cache != null && cache.isCached(item.url) ? cache.getPath(item.url) : "");
                // Only a URL or STREAM item without a local copy counts as streaming; a FILE never
                // does.
                streaming = item.hasUrl() && !kept.exists();
                player.setDataSource(kept.exists() ? kept.getPath() : item.url);
            }
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // A failure to open the asset or set the source ends in failed, which stops and
            // broadcasts an error; Preparing is never sent.
            e.printStackTrace();
            failed();
            return;
        }
        // Preparing and the track change are broadcast before prepareAsync, so they come before
        // any of its callbacks.
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(item.url);
        player.prepareAsync();
    }

    /** The player is prepared and has started. */
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The notification appears only once playback has started, and showing it puts the service
        // in the foreground.
        setNotificationText(getCurrentTitle());
        showNotification();
    }

    private void resume() {
        requestAudioFocus();
        pausedByFocusLoss = false;
        // A player exists here, since resume is reached only from Paused, which only a playing
        // player reaches.
        player.start();
        setPlaybackState(PlaybackState.Playing);
    }

    /**
     * Pauses a playing track. A pause not asked for by the user (a passing loss of audio focus)
     * ends when the focus returns.
     */
    void pause(boolean userRequest) {
        // Only a Playing track pauses; a track still Preparing is left alone.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            pausedByFocusLoss = !userRequest;
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /** Stops playback, gives back audio focus and removes the notification. */
    void stop() {
        releasePlayer();
        playingUrl = false;
        // Stopped is broadcast only on a change, so stopping an idle service sends no state.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
        }
        abandonAudioFocus();
        // true also removes the notification.
        stopForeground(true);
    }

    /** Plays the next track of the playlist's order. */
    void skip() {
        // The playlist picks the next index; false leaves the current track playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track of the playlist's order. */
    void rewind() {
        // The playlist picks the previous index; false leaves the current track playing.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    private void releasePlayer() {
        // The pending update is removed first so it never asks a released player for its position.
        handler.removeCallbacks(progressUpdater);
        mediaControls = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void failed() {
        // The title is taken for the message; stop broadcasts Stopped before the error goes out.
        String title = getCurrentTitle();
        stop();
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title));
        broadcastManager.sendBroadcast(broadcast);
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, state.name());
        // playingUrl picks the player type receivers see for this state.
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playingUrl ? getAlternateSourceType() : getSourceType());
        broadcastManager.sendBroadcast(broadcast);
        // The hooks below run after the broadcast, in the new state.
        if (state == PlaybackState.Playing) {
            onPlaybackStarted();
        } else if (state == PlaybackState.Paused) {
            onPlaybackPaused();
        } else if (state == PlaybackState.Stopped) {
            onPlaybackStopped();
        }
    }

    /** Sends the position every second while playing. */
    protected void onPlaybackStarted() {
        // Removing first keeps a second chain from starting when Playing is set twice.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    protected void onPlaybackPaused() {
        handler.removeCallbacks(progressUpdater);
        // Paused comes only from Playing, so currentItem is set; the last position is sent because
        // the updates stop.
        onSongProgress(currentItem.url, getPosition());
    }

    protected void onPlaybackStopped() {
        // Stopped sends position 0; currentItem is null when stop comes before any track.
        onSongProgress(currentItem != null ? currentItem.url : "", 0);
    }

    /** Moves on after a finished track as the repeat and shuffle modes say. */
    protected void onPlaybackCompleted() {
        // A playUrl URL never moves on to the playlist.
        if (!playingUrl && playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    protected void onSongProgress(String source, long position) {
        Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
        // The position is cast to int; the source is not put in the broadcast.
        broadcast.putExtra(EXTRA_SEEK_POSITION, (int) position);
        broadcastManager.sendBroadcast(broadcast);
    }

    protected void onSourceChanged(String source) {
        Intent broadcast = new Intent(BROADCAST_TRACK_CHANGED);
        // -1 for a playUrl URL or when there is no playlist.
        broadcast.putExtra(EXTRA_TRACK_INDEX, playlist != null && !playingUrl ? playlist.getCurrentIndex() : -1);
        broadcastManager.sendBroadcast(broadcast);
        broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, getCurrentTitle());
        broadcastManager.sendBroadcast(broadcast);
    }

    void setNotificationText(String text) {
        notificationText = text;
    }

    /** Shows the playback notification and keeps the service in the foreground; it opens the screen of the playlist. */
    void showNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name, so it is done on every
            // show.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(notificationText)
                .setOngoing(true);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent screen = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification opens the latest playlist's screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // The same id each time, so a later call replaces the notification shown before.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}
