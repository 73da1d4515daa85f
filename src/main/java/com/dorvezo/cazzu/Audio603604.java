package com.dorvezo.cazzu;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the panel buttons and as the adapter's row-tap and row-menu
 * listener, so panel clicks, row taps and row context menus all come back to this class.
 */
public class Audio603604 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemMenuListener {

    private static boolean firstRun = true;
    /**
     * Static, so one helper serves all instances; only isParentReachable queries it here.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * Set from onToolbarSwatchReady and used as the background color of the music control panel.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored across recreation, and it is
     * compared with the no_track string to decide whether a title from the player may overwrite
     * what is shown.
     */
    private String statusText;
    /**
     * Null until serviceConnection connects and again after onDestroy, so most uses check it
     * first; onStop only unbinds and keeps the reference.
     */
    private AudioService playerService;
    /**
     * Non-null only between onStart and onStop, which register and unregister it; the null check
     * in onStart stops a second registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Together with serviceBound this gates startCacheTask: whichever of the two connections
     * completes second starts the task, if none has run since the last stop.
     */
    private boolean cacheBound;
    /**
     * When null, the download and delete menu actions fall back to starting AudioCacheService with
     * an explicit intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by startCacheTask and cleared only by onStop, so at most one reconcile pass runs
     * per start, and a finished task still blocks another until the next stop.
     */
    private TrackCacheTask cacheTask;
    /**
     * Inflated by onCreateDialog for the track info dialog (id 2); refreshTrackInfoViews fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; saved with the instance state, reset
     * to 0 before a new info dialog, and reapplied by a posted scroll.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of the info dialog. Each lookup path fills all six before the
     * dialog shows, and they survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) shows. onPrepareDialog
     * reads it to start the lookup, and a value restored after recreation marks a lookup as
     * requested.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; cleared when an info result arrives.
     */
    TrackInfoTask trackInfoTask;
    // Last stream url whose status is already known
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It is
     * saved with the instance state and makes onStop save and onRestart reload the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh plays track 0 and clears it;
     * autoPlayTrack is served first when both are set.
     */
    private boolean needsRefreshOnResume;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh item of the options menu, null when the playlist is not expandable or before the
     * menu is built; showRefreshAction swaps a ProgressBar into it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was asked for before the menu existed; it is saved with the
     * instance state and replayed by onCreateOptionsMenu.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays; it follows playlistExpandable
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen; cleared by its OK button or cancel,
     * saved across recreation, and it lifts the one-day reload limit in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It starts from the resource arrays or the manager, is replaced by
     * the service's instance on connect when isSamePlaylist matches, and by the manager's result
     * on load or expand.
     */
    private Playlist playlist;
    private AudioCacheControl cacheHandle;
    /**
     * The view fields below are looked up lazily on first use; onStop drops trackTitleView and
     * seekBar so they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet resolved. onCreate replaces it with the app label's string id.
     */
    int labelResId = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message updates the same toast instead of
     * creating another.
     */
    private Toast toast = null;
    /**
     * applyThemeColors overwrites accentColor unless it receives -1 and no toolbar theme resolves,
     * and it sets iconColor from the accent, so these defaults last only in that case.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until disconnect or unbind; bindPending stops
     * onStart from binding again while a bind is in flight, and onStop resets both when it
     * unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share entries; each is checked
     * both when the context menu is built and when its entry is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item is pinned to the action bar or removed from the options menu.
     */
    private boolean showShareAction = true;
    // Blink state of the elapsed time text
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; lookup callbacks post their dialog work
     * through it so the dialogs are changed on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or by refreshList, whichever reaches it with both a playlist and
     * a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles this screen with the player once bound: the panel is redrawn, the two playlists
     * are matched, a requested track is started and the cache task is tried.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service is reached through the binder's serviceRef. The checks below allow
            // for it coming back null.
            playerService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            // A player already paused on this playlist gets the blinking elapsed time right away,
            // as a Paused state broadcast would give it.
            if (playerService != null && isPlayingCurrentPlaylist()
                    && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Matching needs both sides. If the service already holds a non-empty playlist, this
            // screen adopts that instance when isSamePlaylist matches and otherwise leaves both
            // alone; if the service holds none, it is handed this screen's playlist.
            if (playlist != null && playerService != null) {
                Playlist otherPlaylist = playerService.getPlaylist();
                if (otherPlaylist != null && otherPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(otherPlaylist)) {
                        // Use the instance the service is already playing
                        playlist = otherPlaylist;
                        // Like playTrackAt, the hand-over resets startIndex to 0 and turns
                        // play-on-load off; playback is started separately by play intents.
                        playerService.startIndex = 0;
                        playerService.setPlayOnLoad(false);
                        // The adapter is pointed at the adopted instance too, so the rows read the
                        // same playlist object the service uses.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(otherPlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist yet
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setPlayOnLoad(false);
                }
                // A track requested through the launching intent wins over the pending refresh;
                // both flags are cleared after use so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefreshOnResume = false;
                } else if (needsRefreshOnResume) {
                    playTrackAt(0);
                    needsRefreshOnResume = false;
                }
            }
            // The indicators are drawn from the effective modes, which prefer the saved
            // preferences over either playlist.
            updateModeIndicators();
            // Does nothing unless the cache connection is up as well; whichever connection
            // completes last starts the task.
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; playerService keeps its last value, and playTrackAt binds
            // again when it finds this flag false.
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound it is switched to audio_cache.dat, given this screen's own
     * Audio603604_cache.dat through mergeAndDelete, and the cache task is tried.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.mergeAndDelete("Audio603604_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound keeps startCacheTask from starting a task until the next
            // connection; cacheService keeps its last reference.
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick of the Blinker shows or hides the elapsed time and flips blinkOn, giving the
     * paused cue; stopBlinking forces the view visible again so it is not left hidden between
     * ticks.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It reposts itself only while the
     * player reports playing, so the loop ends on its own after a pause or stop, and
     * updatePlayerUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int position = playerService.getPosition();
                    // A position of -1 is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(Audio603604.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "Song", album "Live", artist "Band", year
     * "1999" gives "Song (Live, Band, 1999)". The url is appended after a space when hasUrl() is
     * true. With no title, only a non-empty url is used. The text is wrapped in the listening_to
     * string unless it is empty.
     */
    private String describeTrack(AudioItem audioItem) {
        // Starts empty, so a null item, or one with neither title nor url, gives an empty result
        // that callers replace with their own fallback text.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Missing fields are skipped without extra commas: album and year alone give "Song
                // (Live, 1999)", and year alone gives "Song (1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    // Append the available fields in parentheses
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Example: title "Song" with url U becomes "Song U", or "Song (Band) U" when only
                // an artist is known.
                if (audioItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.url;
                }
                text = title;
            } else {
                String url = audioItem.url;
                if (url != null && url.length() > 0) {
                    text = audioItem.url;
                }
            }
        }
        // Only a non-empty result is wrapped in the listening_to format string; an empty one is
        // returned as is so callers can detect it.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Second step of a ringtone, notification or alarm request, reached once system settings are
     * writable. Request codes 1, 2 and 3 select the type and double as the permission request
     * code, so onRequestPermissionsResult can finish the same request.
     */
    private void handleRingtoneSelection(int requestCode, int trackIndex) {
        // Stored before any dialog, because the asynchronous permission answer does not carry the
        // track index.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The storage permission is requested first when it is not yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the confirm dialog explains first; its OK
            // requests the permission with the stored code, while Cancel, back or an outside tap
            // clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this listener to both buttons, so which tells OK
                        // from Cancel.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio603604.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: the system dialog is shown straight away and its answer arrives
            // in onRequestPermissionsResult with this same code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already granted, so the request completes now; codes other than 1 to 3 do
        // nothing and are simply cleared.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared here because the request is finished; the early returns above keep the values
        // for the permission callback.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio603604_PlaylistManager to load the saved JSON playlist. maxAge is in milliseconds:
     * onCreate passes 24 * 60 * 60 * 1000 = 86400000 for a one-day limit, or 0.
     * PlaylistManagerReceiver listens for the LOADED and NOT_LOADED broadcasts that follow.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.dorvezo.cazzu.Audio603604.PlaylistManager.action.LOAD", null, this,
                Audio603604_PlaylistManager.class);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio603604_playlist.json");
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. Artist, album and year are blanked, and the
     * Shoutcast lines are built only from a real lookup result.
     */
    private void fillStreamTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcastInfo;
        // Compared by reference with what ShoutcastInfo.empty() returns, which the known-bad-url
        // path passes in; that value, like null, leaves only the title.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A description follows the title after a blank line: title "Radio" with description
            // "Jazz" gives Radio, an empty line, then Jazz.
            trackInfoTitle = info.getDescription().length() > 0
                    ? item.title + separator + separator + info.getDescription() : item.title;
            // An onlineStatus of 0 gives the offline text, and any other value gives online. The
            // listener counts, peak, maximum and bitrate follow on separate lines.
            shoutcastInfo = getString(info.onlineStatus != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Runs when a stream lookup succeeds. The task and pending item are cleared at once so a late
     * cancel of the progress dialog has nothing to cancel, and the dialog swap is posted to the
     * handler so it happens on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is discarded, not just dismissed, so the next lookup
                    // builds a fresh one.
                    removeDialog(3);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatus(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode draws the shuffle icon in the icon color, shuffle mode recolors the current
     * icon in the accent color, and any other mode falls back to the sequential look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (modeButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the
     * indicator, persists the mode under PLAYLIST_MODE and optionally toasts. Turning shuffle on
     * reshuffles the playlist right away.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled on its own only when isSameContent says it
            // differs from this screen's playlist, which was just shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getEffectiveShuffleMode reads the new mode back
                // straight away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF uses the plain icon in the icon color, ONE_TRACK the repeat-one icon in the accent
     * color, and ALL_TRACKS the plain icon in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView modeButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (modeButton != null) {
            switch (repeatMode) {
                case OFF:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeButton.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    modeButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode goes to the service, to this screen's playlist, to the indicator and to
     * REPEAT_MODE in preferences; a null or empty toastText shows nothing, which the options menu
     * relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows an OK/Cancel dialog. The same click listener serves both buttons and receives
     * BUTTON_POSITIVE or BUTTON_NEGATIVE; the cancel listener covers the back key and outside
     * taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when the player is playing this screen's playlist and play shows otherwise,
     * so a player busy with another playlist still leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // If this playlist is playing, show the pause button
        boolean playThisPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty key and a file present at the path the
     * service gives for that key.
     */
    private boolean isCachedFile(String filename) {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getItemPath(filename)).exists();
    }

    /**
     * False for null or for the url kept in lastBadHtml. Example: after a lookup of url U fails
     * with ERROR_HTTP, lastBadHtml is U, so the next info request for U skips the server and shows
     * the dialog without Shoutcast data.
     */
    private boolean isNewStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step when system settings are not writable: the request is stored, and OK opens the
     * system screen for this package with request code 50, after which onActivityResult resumes or
     * clears it. Cancel, back and outside taps clear it.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorvezo.cazzu"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands a freshly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both a service and a loaded playlist exist.
        if (playerService != null && newPlaylist != null) {
            Playlist oldPlaylist = playerService.getPlaylist();
            // With no playlist in the service there is nothing to carry over, and the new one is
            // handed over as is.
            if (oldPlaylist != null) {
                Playlist.reset();
                // When the service still holds this screen's own playlist, the new playlist keeps
                // its own index. Otherwise a service on an unrelated playlist keeps it, and for a
                // related one the current track is located in the new playlist.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept while the item there is still the service's current
                    // track; otherwise the current item is searched in the new playlist, first as
                    // an item, then by url. Example: service on track T, old index 2 no longer
                    // holds T, T sits at 4 in the new list, so the index becomes 4.
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(oldPlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, so what saveListPosition
                // stores matches the player.
                newPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the Toast is created on first use.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the panel. A customColor of -1 takes the text color of the toolbar_theme theme as
     * accent, if that theme resolves; any other value is the accent itself. The icon color starts
     * equal to the accent and is then derived from the toolbar theme when present. Transport
     * buttons, title and times use the accent, the two mode indicators the icon color.
     */
    private void applyThemeColors(int customColor) {
        if (customColor == -1) {
            int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                customColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResId));
                accentColor = customColor;
            }
        } else {
            accentColor = customColor;
        }
        iconColor = accentColor;
        int themeResId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeResId), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators use the icon color
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index with an item,
     * not a live stream, and for the ringtone type only, a phone radio. Each failure shows a long
     * toast naming the problem; on success SetRingtoneService is started with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Makes trackIndex current, then, if the adapter has a row there and a service exists, hands
     * the playlist over and sends the play intent with TRACK_INDEX.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setPlayOnLoad(false);
            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropped so the next setTrackTitle finds the view again.
            trackTitleView = null;
            // After onStop the service reference survives but the binding does not, so the same
            // play intent is used to bind again; onServiceConnected redraws the panel then, which
            // is why the redraw here is skipped.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any type other than alarm,
     * ringtone or notification throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is set even when the view cannot be found, so the title survives for the instance
     * state and for the no_track comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. A
     * Playlist carrying the id, the effective modes and this class name is stored with
     * setCurrentPlaylist before the service starts, and the refresh item shows progress until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvezo.cazzu.Audio603604.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio603604_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio603604/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // Effective modes are used so the rebuilt playlist keeps the saved shuffle and repeat
        // choices.
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio603604_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio603604_track_files);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio603604_track_titles);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio603604_track_descriptions);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio603604_track_types);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio603604_playlist.json");
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, and restores the
     * saved scroll position. With both a playlist and a service, a pending autoPlayTrack or
     * refresh request is then served.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio603604));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                // && binds tighter than ||, so playback starts when the player is preparing, or
                // when it is paused on another playlist; a player paused on this same playlist is
                // left alone. autoPlayTrack is cleared either way.
                if (playerService.isPreparing() || playerService.isPaused() && !same) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return early, leaving needsRefreshOnResume as it is.
                if (!needsRefreshOnResume) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isPreparing() || playerService.isPaused() && !same) {
                    playTrackAt(0);
                }
            }
            needsRefreshOnResume = false;
        }
    }

    /**
     * Mode preferences live in this named file; the list position uses getPreferences, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dorvezo.cazzu.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadRepeatMode already defaults to OFF inside the preferences read, so the playlist, service
     * and OFF fallbacks here apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (playerService != null) {
                result = playerService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * As with repeat mode, SEQUENTIAL is the stored default, so the fallbacks below are reached
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (playerService != null) {
                result = playerService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row recorded by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, storing 0 when findFirstCompletelyVisibleItemPosition
     * returns -1 because no row is fully visible. The playlist's playback state name and current
     * index go into the same activity-private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Also finds the seek bar again if onStop dropped it.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True only when a service and a playlist exist and isSamePlaylist matches the service's
     * playlist; the panel, the receivers and prev/next use it to tell this screen's playback from
     * another's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return playerService != null && playlist != null && playlist.isSamePlaylist(playerService.getPlaylist());
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing telephony manager counts as having service; only PHONE_TYPE_NONE, a device without
     * a phone radio, blocks the ringtone entry and action.
     */
    private boolean hasCellularService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Shows the refresh progress now, or remembers to do so once the menu item exists
    private void showRefreshAction() {
        // onCreateOptionsMenu replays startProgressWhenReady once the menu item exists.
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Restores the plain refresh icon and drops any request to show progress later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the panel from the service, looking the seek bar up again on each call. With this
     * screen's playlist in the player, the bar is enabled and filled from the current track and a
     * drag seeks; otherwise everything returns to the idle look with the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasCurrentTrack()) {
                    // The bar's range is the track duration, in the same units getPosition and
                    // seekTo use.
                    seekBar.setMax(playerService.getDuration());
                    // The player's title replaces the shown one only when no title view is cached,
                    // none was set, or it still reads no_track, so a newer title from a broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getCurrentTitle());
                    }
                    int position = playerService.getPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = playerService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second refresh loop only while playing.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Allow scrubbing
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this screen's playlist; the time text
                        // follows the thumb either way.
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(playerService.isPlaying());
                return;
            }
            // No playlist in progress
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn to match the idle state.
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager through setCurrentPlaylist and asks it to write
     * Audio603604_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvezo.cazzu.Audio603604.PlaylistManager.action.SAVE", null, this,
                Audio603604_PlaylistManager.class);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio603604_playlist.json");
        Audio603604_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The cache states are brought in line with the files and the player once both services are
     * bound. onStop cancels the task.
     */
    private void startCacheTask() {
        if (serviceBound && cacheBound && cacheTask == null) {
            cacheTask = new TrackCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Draws both indicators from the effective modes, which put the saved preferences first.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getEffectiveShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * Acts only once the elapsed time view has been found; the view is forced visible so a stop
     * between blink ticks does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row tap from the adapter; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the row position, which
     * onContextItemSelected decodes. The info entry needs a non-null item, and the ringtone entry
     * also needs a phone radio.
     */
    @Override
    public final void onBuildContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasCellularService()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio603604_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The parent screen is reachable only with the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, a pending request moves on to the storage permission step; if not,
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Resume what we were doing
                    handleRingtoneSelection(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles panel buttons. Play, pause and stop go to the service when one exists; prev and next
     * drive the service only when it plays this screen's playlist, and otherwise just move the
     * playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist.
                    intent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (playerService != null) {
                    startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPrevAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode.
                if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id the action, as set when the menu was built.
     * Handled groups return true; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the else branch at the end.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Groups 1 to 3 first need writable system settings; without them the
                            // settings screen is requested, and onActivityResult continues with
                            // the storage step.
                            if (canWriteSettings()) {
                                handleRingtoneSelection(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                handleRingtoneSelection(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                handleRingtoneSelection(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        // Share builds text from the row's item with describeTrack, falling back
                        // to the app title in the listening_to string when that text is empty.
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (selectedItem != null) {
                                    String text = describeTrack(selectedItem);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppUtils.getAppTitle(this, labelResId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    case 11:
                        // Download the track and play it when done
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            // Only downloadable, non-live items are downloaded.
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                // Separate request codes keep the play and load PendingIntents
                                // distinct, since PendingIntents whose intents differ only in
                                // extras are matched as the same one.
                                int requestId = RequestIdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                // The play intent is built now and wrapped in a PendingIntent; it
                                // carries the row index, player type, playlist id, manager prefix,
                                // title when present, and a PendingIntent for loading the saved
                                // playlist.
                                Intent playIntent = new Intent("com.dorvezo.cazzu.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio603604_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.dorvezo.cazzu.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio603604_PlaylistManager.createLoadIntent(this,
                                        "Audio603604_playlist.json");
                                playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the
                                    // service is started with a DOWNLOAD intent carrying the url
                                    // and the autoplay intent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                                        downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    case 12:
                        // Download the track without playing it
                        if (playlist != null) {
                            // Same download as above, without an autoplay intent.
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.downloadUrl(audioItem.url);
                                }
                            }
                        }
                        break;
                    case 13:
                        // Cancel needs a bound cache service; without one nothing happens.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the row.
                    case 14:
                    case 15:
                        playTrackAt(position);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                    case 16:
                        // Pause, like stop below, acts only when the service plays this screen's
                        // playlist and canPlayIndex accepts the row.
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.canPlayIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setPlayOnLoad(false);
                            startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
                        }
                        break;
                    case 17:
                        if (playerService != null && playlist != null
                                && playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.canPlayIndex(position)) {
                            playerService.startIndex = 0;
                            playerService.setPlayOnLoad(false);
                            startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                        }
                        break;
                    case 18:
                        if (playerService != null && playlist != null) {
                            boolean needRefresh = false;
                            // On the playing playlist the track seeks to 0 and its download
                            // progress resets; elsewhere only the progress is reset, which needs a
                            // bound cache service. Rows redraw only if something was done.
                            if (playlist.isSamePlaylist(playerService.getPlaylist()) && playlist.canPlayIndex(position)) {
                                // Go to the beginning of the current track
                                playerService.startIndex = 0;
                                playerService.setPlayOnLoad(false);
                                playerService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setDownloadProgress(playlist.getUrl(position), 0);
                                }
                                needRefresh = true;
                            } else if (cacheService != null) {
                                cacheService.setDownloadProgress(playlist.getUrl(position), 0);
                                needRefresh = true;
                            }
                            if (needRefresh) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                // Delete goes to the bound cache service, or through a DELETE
                                // intent when none is bound.
                                if (cacheService == null) {
                                    Intent deleteIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                                    startService(deleteIntent);
                                } else {
                                    cacheService.deleteItem(audioItem.url);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    pendingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the toolbar and control panel are set up before the buttons are wired, the
     * list before any playlist is bound to it, and saved state is restored before the load
     * decision, which depends on whether track info was showing.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio603604_activity_title);

        // Inflate the music player control panel
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With View.NO_ID the inflated layout keeps its own root id instead of taking a new
            // one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once, for the app-title fallback in share text.
        if (labelResId == -1) {
            labelResId = AppUtils.getLabelResId(this);
        }

        boolean trackInfoRequested;
        // A restored pending lookup also counts as a track info request, which lifts the one-day
        // reload limit below.
        if (savedState != null) {
            trackInfoRequested = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsRefreshOnResume = false;

        // Unless the manager is already loading or expanding (its broadcast will bring the result),
        // an expandable playlist is loaded through the manager, and a fixed one is built straight
        // from the resource arrays.
        if (!Audio603604_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track type and file arrays whether the manager must
            // build the playlist.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio603604_track_types,
                    R.array.Audio603604_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't reload more than once a day unless track info is being shown
                requestPlaylistLoad(!showingTrackInfo && !trackInfoRequested ? 24L * 60L * 60L * 1000L : 0L);
            } else {
                // A fixed playlist is built synchronously from the four resource arrays with the
                // effective modes and bound to the list at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.playlistId = "Audio603604/playlist_3";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio603604_track_files,
                        R.array.Audio603604_track_titles, R.array.Audio603604_track_descriptions,
                        R.array.Audio603604_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is busy. A restored state already carries the flags, so they are
            // recomputed only on a fresh start, and the refresh item shows progress while an
            // expansion is under way.
            if (savedState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio603604_track_types,
                        R.array.Audio603604_track_files);
            }
            if (Audio603604_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Pass an invalid color to force the initial theme to load
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: the Activity builds each id once here, calls onPrepareDialog before every
     * show, and removeDialog discards the cached one. Id 2 is the track info dialog, id 3 the
     * indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops a running lookup and discards the
                        // dialog; once a result has cleared trackInfoTask, cancelling does
                        // nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item is pinned to the action bar or removed. The refresh item is kept only for
     * expandable playlists, and any progress asked for before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh action applies only when the playlist is expandable
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items, and false lets the superclass try. The repeat items need a
     * playlist, and the shuffle items apply the mode and then return false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                    break;
                }
                result = false;
                break;
            case R.id.share: {
                // Share the current song
                String text = "";
                // Prefers the player's current track: its title, unless empty or no_track, and its
                // url. Example: title "Song" with url U gives the listening_to text for Song, a
                // space, then U. Without a player track the playlist's current item is described,
                // and with nothing at all the app title is used.
                if (playerService != null && playerService.hasCurrentTrack()) {
                    String currentTitle = playerService.getCurrentTitle();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppTitle(this, labelResId)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (playerService != null) {
                    startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * The list position and playback state are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Forgets the finished lookup, so a cancel of the progress dialog no longer cancels it.
     */
    private void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The track info dialog opens scrolled to the top.
     */
    private void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the track info dialog's views from the trackInfo fields. Each optional section is
     * shown only when its text is non-empty.
     */
    private void refreshTrackInfoViews() {
        if (trackInfoView != null) {
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            // Show or hide the artist
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show or hide the album
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show or hide the year
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show or hide the shoutcast info
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            // Show or hide the description
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog's layout, when the
                        // ScrollView knows its content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Id 2 is refilled only while showingTrackInfo is set. Id 3 starts one of three lookups for
     * pendingTrackInfoItem: a Shoutcast query for live streams, an AssetInfoTask for items
     * packaged as assets, or a FileInfoTask for anything else.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                refreshTrackInfoViews();
            }
        } else if (id == 3) {
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live url that last failed with an HTTP or stats error is not queried
                    // again; the dialog shows with empty Shoutcast info instead.
                    if (isNewStatus(item.url)) {
                        this.pendingTrackInfoItem = item;
                        AudioInfoTask shoutcastTask = new AudioInfoTask(new ShoutcastInfoListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            @Override
                            public void onInfoError(String url, int errorCode) {
                                // Only these two error codes keep the stream url, so the next
                                // lookup of it skips the server. All other codes are ignored.
                                if ((errorCode == AudioInfoTask.ERROR_HTTP) || (errorCode == AudioInfoTask.ERROR_NO_STATS)) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        // The stream url goes to the task; onInfoLoaded then shows the dialog
                        // through showTrackInfo.
                        shoutcastTask.execute(item.url);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                PlaylistInfoListener listener = new PlaylistInfoListener() {
                    @Override
                    public void getTrackInfoDidFinish(TrackInfo info) {
                        // The listener closes the progress dialog and clears the task and pending
                        // item before filling the fields, so a cancel that arrives late finds
                        // nothing left to cancel. refreshTrackInfoViews and showDialog(2) read
                        // the fields afterwards.
                        removeDialog(3);
                        resetTrackInfo();
                        trackInfoTitle = item.title;
                        if (info != null) {
                            trackInfoArtist = info.getArtist();
                            trackInfoAlbum = info.getAlbum();
                            trackInfoYear = info.getYear();
                        } else {
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                        }
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        refreshTrackInfoViews();
                        showingTrackInfo = true;
                        prepareTrackInfoDialog();
                        showDialog(2);
                    }
                };
                // Assets are opened relative to the playlist folder: folder "music" and url
                // "a.mp3" give "music/a.mp3", and a null or empty folder uses the url alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        AssetFileDescriptor descriptor = getAssets().openFd(path);
                        assetTask.execute(descriptor);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        // If the asset cannot be opened, the task is dropped and the info dialog
                        // is built from the item alone, posted to the handler.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // The fallback has only the item's title and description.
                                    // Artist, album, year and Shoutcast are blanked so values
                                    // from an earlier item don't show.
                                    removeDialog(3);
                                    resetTrackInfo();
                                    prepareTrackInfoDialog();
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    refreshTrackInfoViews();
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Non-asset items go to FileInfoTask with their url.
                FileInfoTask fileTask = new FileInfoTask(listener);
                trackInfoTask = fileTask;
                fileTask.execute(item.url);
                return;
            }
            // Nothing to look up, so close the progress dialog and say so
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Audio603604.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Synchronize the shuffle menu with the current mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu modeMenu = item.getSubMenu();
            if (modeMenu != null) {
                MenuItem modeItem = modeMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        // Synchronize the repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu modeMenu = repeatItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.RepeatMode mode = getEffectiveRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(menuId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty grant array means the request was interrupted. pendingTrackIndex holds the track
     * index that was stored when the request began.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from handleRingtoneSelection; a grant completes the request with the
        // stored track index. A denial or an empty result does nothing further, and the pending
        // request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from stopped with an expandable playlist: an EXPANDED status starts a new
     * expansion, a SAVED status loads the saved file if it is no older than 86400000 ms, one day,
     * and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio603604_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The info dialog's scroll offset is read from the live
     * ScrollView only while the dialog is showing, and a lookup in progress is saved as its item
     * so onCreate treats it as requested.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless it is bound or a bind is pending, binds the cache service on every
     * start because onStop unbinds it every time, registers the three local receivers if not yet
     * registered, then draws the panel, which shows the idle state until the player connects.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.dorvezo.cazzu.audio.action.START", null, this, AudioService.class);
            // The bind intent carries PLAYER_TYPE 0, as the play intents here do.
            intent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.dorvezo.cazzu.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.cazzu.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dorvezo.cazzu.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dorvezo.cazzu.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dorvezo.cazzu.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dorvezo.cazzu.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds both services, unregisters the receivers and drops cached views.
     * Clearing cacheTask lets the next start run a new reconcile pass.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving, or
        // expanding, which saves its result.
        if (playlistExpandable && !Audio603604_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These views are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A primaryColor of -1 leaves the panel background as it is; the custom theme color is passed
     * on either way, where -1 means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int customThemeColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(customThemeColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvezo.cazzu.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists produced by the manager: the result is read with getCurrentPlaylist,
     * given the effective modes, synced into the service and bound to the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The player owns this playlist unless it is playing a different one
                boolean myPlaylist = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    myPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist otherPlaylist = Audio603604_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // After a load the result is written back through savePlaylist.
                    savePlaylist();
                    // myPlaylist being true implies playerService is non-null, so the direct calls
                    // here need no further check.
                    if (myPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // A player paused on the newly installed playlist gets the blinking time cue.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // On NOT_LOADED the playlist is expanded from the resource arrays instead.
            if ("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expansion results get the same installation as loads, without the save, since
            // expandPlaylist asks for SAVE_AFTER_EXPANDING, and without the panel redraw; the
            // refresh progress is then hidden.
            if ("com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean myPlaylist = true;
                if (playerService == null
                        || playerService.getPlaylist() != null && !playerService.getPlaylist().isSamePlaylist(playlist)) {
                    myPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist otherPlaylist = Audio603604_PlaylistManager.getCurrentPlaylist();
                if (otherPlaylist != null) {
                    playlist = otherPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (myPlaylist) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                hideRefreshAction();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR the STATUS extra names a PlaylistStatus
            // constant, and only ERROR_EXPANDING hides the refresh progress.
            if (!"com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvezo.cazzu.Audio603604.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.dorvezo.cazzu.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the panel from player broadcasts, but only while the player's playlist is this
     * screen's; broadcasts about another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.dorvezo.cazzu.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.dorvezo.cazzu.extra.STATE");
                intent.getIntExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name. Preparing shows pause and clears the
                // time, Stopped resets the bar and shows play, Playing redraws the panel, Paused
                // shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Each STATE_CHANGED broadcast redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.dorvezo.cazzu.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when missing; the bar and the time text move
                    // together.
                    int position = intent.getIntExtra("com.dorvezo.cazzu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.dorvezo.cazzu.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A non-empty text is blanked when the
                // player is stopped and the title is not no_track: stopped with title "Song" and
                // text "Next" gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED takes no action here; ERROR shows its message as the title when one is
            // present.
            if (!"com.dorvezo.cazzu.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvezo.cazzu.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of each track in line with the files and the player state
    final class TrackCacheTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheTask before execute; doInBackground reads the activity's playlist,
         * services and cache state directly from the worker thread.
         */
        Audio603604 activity;

        /**
         * Returns true when any cache status or flag was changed, so onPostExecute knows to
         * redraw. The loops check isCancelled on each item, so the cancel in onStop ends them
         * early.
         */
        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both are read once per pass: autoCacheAllowed governs the flag checks below,
                // online whether queued downloads restart.
                boolean autoCacheAllowed = NetworkUtils.areDownloadsEnabled(activity);
                boolean online = NetworkUtils.isAvailable(activity);
                if (activity.playerService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.playerService.getPlaylist());
                    // On another playlist the current item is AudioItem.empty(), and isCurrentItem
                    // is only acted on together with isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                // An item with pinned set keeps it only while downloads are
                                // allowed and the cached file exists; otherwise setItemFlag(false)
                                // clears it.
                                if (cacheItem.pinned) {
                                    if (!(autoCacheAllowed && activity.isCachedFile(cacheItem.key))) {
                                        activity.cacheService.setItemFlag(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (autoCacheAllowed && activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem fetched before the changes
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry is downloaded again when online; this alone does
                                // not set changed.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    // Restart a stalled download
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.cacheService.downloadUrl(item.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A PLAYING or STREAMING state left on any item other than the
                                    // player's current one becomes STOPPED.
                                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The player's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; in any other player state it is skipped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState itemState;
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        itemState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        itemState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.playerService.isPaused()) {
                                        continue;
                                    }
                                    itemState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(itemUrl, itemState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the pinned and DOWNLOADED checks apply; playback
                    // states are left untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.url;
                            if (activity.cacheService.hasItem(itemUrl)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.pinned) {
                                    if (autoCacheAllowed && activity.isCachedFile(cacheItem.key)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(itemUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCacheAllowed && activity.isCachedFile(cacheItem.key)) {
                                        activity.cacheService.setItemFlag(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws the rows only after a pass that changed something and was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
