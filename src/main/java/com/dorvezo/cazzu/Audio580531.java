/*
 * Runs a playlist screen on Android. It builds a playlist from resource arrays, or asks
 * Audio580531_PlaylistManager to load or expand one, shows it in a RecyclerView, and controls
 * playback by sending action intents to a bound AudioService. A second bound service,
 * AudioCacheService, handles downloads, and CacheSyncTask keeps its entries in step with the files
 * on disk and with playback. onStart binds both services and registers local broadcast receivers,
 * onStop undoes all of it, and results from the playlist manager and the player arrive as
 * broadcasts that replace the playlist or refresh the controls. Setting a track as a ringtone,
 * notification or alarm sound passes through a write-settings step and a storage-permission step,
 * with the request held in permissionRequestCode and pendingItemIndex between the dialogs and the
 * callbacks.
 */
package com.dorvezo.cazzu;

import android.Manifest;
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * The activity is its own click listener for the transport buttons and its own track and row-menu
 * listener for PlaylistAdapter, so every row tap and row menu comes back to methods in this class.
 */
public class Audio580531 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnItemMenuListener {

    /**
     * The list currently shown. It is replaced when the playlist manager reports a load or an
     * expansion, or when the bound service already holds the same playlist on connect. Most
     * handlers check it for null because it stays null while a load is still pending.
     */
    private Playlist playlist;

    /**
     * Static, so every instance shares one helper; here it is read only to decide whether up
     * navigation is offered.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * -1 until onCreate resolves the label resource; share text uses it to put the app title in
     * "listening to" messages when there is no track text.
     */
    int labelResId = -1;
    private static boolean sAutoStart = true;
    /**
     * Sound type of an in-flight ringtone, notification or alarm request: 1, 2 or 3, the same
     * numbers as the context-menu group ids and the permission request codes. -1 means nothing is
     * pending, and every path that ends a request puts it back to -1.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending sound request applies to, or -1. It must outlive the permission
     * dialog and the trip to the settings screen, because the callbacks read it rather than
     * receive it.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Last toolbar colour given by onToolbarSwatchReady, also painted onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * Tint for the transport buttons and time texts; applyColorTheme overwrites it, and
     * updateShuffleIcon and updateRepeatIcon use it to mark an active mode.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyColorTheme derives
     * it from the toolbar theme or copies primaryColor.
     */
    private int iconColor = -536870913;

    /**
     * True between onServiceConnected and onStop or a disconnect; playTrackAt and startCacheSync
     * both depend on it.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart during the same bind does not bind again; cleared
     * only in onStop.
     */
    private boolean serviceBinding = false;

    /**
     * Null until the audio service connects and again after onDestroy. Play, Pause and Stop taps
     * do nothing while it is null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheControl cacheConnector;
    private boolean cacheServiceBound;
    /**
     * Null while the cache service is unbound; download, delete and reset paths then fall back to
     * starting the service with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * Local broadcast receivers. Each is created and registered in onStart only when null and
     * unregistered and nulled in onStop, so a receiver is never registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Root of the track-info dialog, inflated in onCreateDialog(2) and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track-info dialog should be on screen; both of its close paths clear it, so a
     * rotation reopens it only if it was still open.
     */
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog, taken from its ScrollView on save and applied again
     * by a posted scroll when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched behind the progress dialog; it is stored as a
     * parcelable so a fetch interrupted by a rotation can be started again.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * URL of the last live stream whose lookup ended with an HTTP or no-statistics error. Marked
     * volatile because the lookup listener writes it from its callback; isNewErrorHtml compares
     * against it to skip a second request to that server.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list must be built by the playlist manager service instead of straight
     * from resources. It decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false; when true, connecting or refreshing the list would start track 0.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a retained instance for a configuration change and cleared
     * in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh item from the options menu, or null before the menu exists or when the menu drops
     * it.
     */
    private MenuItem refreshMenuItem;
    /**
     * refreshAnimating records that the refresh spinner was asked for before the menu item
     * existed; needRefresh decides whether the refresh item stays in the menu at all.
     */
    private boolean refreshAnimating, needRefresh;
    /**
     * At most one cache sync pass runs at a time: startCacheSync starts one only while this is
     * null, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily by updatePlayPauseButtons, because the controls come from a ViewStub
     * inflated in onCreate.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Text last shown in the track title view, saved across rotations and compared with the "no
     * track" string to decide when to replace it.
     */
    private String statusText;

    /**
     * seekBar and trackTitleView are nulled in onStop so they are looked up again after the
     * activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;

    /**
     * Phase of the paused-time blink; timeBlinker flips it on each tick.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so its posts run on the thread that created the activity; lookup
     * listeners use it to touch dialogs from their callbacks.
     */
    private final android.os.Handler handler = new android.os.Handler();

    /**
     * One toast reused for every showToast call, so quick taps on shuffle or repeat replace the
     * text instead of stacking toasts.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; refreshList
     * or the service connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read in onCreate, -1 if no display is returned.
     */
    private int rotation = -1;

    /**
     * Lower-casing a fixed word, so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Final step before a sound is set: the write-storage permission. It records the type and row
     * first, because the rationale dialog and onRequestPermissionsResult read them from the
     * fields. When permission is already held it maps the type to a RingtoneManager constant at
     * once and clears the pending request. Otherwise the request code sent to the system is the
     * type itself, so the result callback can dispatch on 1, 2 or 3.
     */
    private void setSoundWithPermission(int type, int index) {
        permissionRequestCode = type;
        pendingItemIndex = index;
        boolean granted = true;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false;
        }
        if (!granted) {
            // The system says an explanation is due, so the request is sent only if the user
            // presses OK; a negative button or a cancel abandons it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio580531.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionRationale(message, listener, cancelListener);
            } else {
                // No explanation is needed, so the system prompt appears at once; the pending
                // fields stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Type 2, for example, becomes RingtoneManager.TYPE_NOTIFICATION for the row saved in
            // pendingItemIndex. An unknown type does nothing but still clears the pending request
            // below.
            switch (type) {
                // This type is for ringtones
                case 1:
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                // This type is for notification sounds
                case 2:
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // This type is for alarm sounds
                case 3:
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, such as a row with no adapter position, are ignored, so playTrackAt
        // never gets them.
        if (index < 0) {
            return;
        }

        // Starting the track also makes it the playlist's current item, which the list then shows.
        playTrackAt(index);

        String eventName = getEventName();
        String eventDetails = getActivityTitleForAnalytics();
    }

    /**
     * Each added item carries the row index as its item id and the action as its group id (6 info,
     * 1 ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. An
     * invalid index or a missing playlist leaves the menu empty.
     */
    @Override
    public void onBuildContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row resolves to an item, since the lookup
                // needs its URL.
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't include options that won't work for Wi-Fi only devices
            if (ringtoneEnabled && hasPhoneService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580531_activity_title);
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

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the theme helper reports the "material" theme.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one showWriteSettingsRationale passes to the system write-settings
     * screen. If writing is allowed now and a request is still pending, the saved type and row go
     * on to the storage-permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the Write Settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    setSoundWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons become intents started on the audio service's own class, using the action
     * strings that service provides, so the service runs even when nothing is bound. Play, Pause
     * and Stop do nothing while audioService is null. Previous and Next drive the service only
     * when it holds this playlist; otherwise they only move the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();

        // Tapped the Pause button.
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            }

            // Tapped the Play button.
        } else if (id == R.id.play) {
            if (audioService != null) {
                // The service is given the shown playlist before the play intent is sent, so it
                // plays the list the user sees.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));
                intent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String eventDetails = getActivityTitleForAnalytics();
                return;
            }

            // Tapped the Stop button.
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            }

            // Tapped the Previous button.
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // With no service playing this list, only the highlighted row moves; nothing
                // starts playing.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

            // Tapped the Next button.
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;

            // Tapped the Shuffle indicator.
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes; any mode other than SEQUENTIAL counts as on
            // and is switched off.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;

            // Tapped the Repeat indicator.
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // naming the new mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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
            return;
        }
    }

    /**
     * Group ids pick the action and item ids hold the row index. Groups 1 to 4 and 6 match
     * onBuildContextMenu, and groups 11 to 19 are the download, cache and playback actions. Any
     * known group returns true even if its guards let nothing happen, and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Apply the context item to only the selected index item
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        final int index = item.getItemId();

        AudioItem audioItem;

        switch (item.getGroupId()) {
            case 4:
                if (shareEnabled) {
                    // Share text is built from the row's title, album, artist, year and URL; an
                    // empty result falls back to "listening to" with the app title.
                    String text = "";
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            text = getNowPlayingText(audioItem);

                            if (text.length() == 0) {
                                String title = AppUtils.getAppTitle(this, labelResId);
                                text = getString(R.string.listening_to, title);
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

            // Cases 1 to 3 share one path: if the app may already write system settings they go
            // straight to the storage-permission step, otherwise the user is sent to the
            // write-settings screen first and onActivityResult picks the request up again.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        showWriteSettingsRationale(1, index);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        showWriteSettingsRationale(2, index);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        showWriteSettingsRationale(3, index);
                    }
                }
                break;

            // The item is kept in pendingItem before showDialog(3), because onPrepareDialog for
            // the progress dialog reads it to start the right lookup.
            case 6:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // Download then play, for downloadable items that are not live streams. The play
            // intent carries the row index, playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist file, so the service can start the
            // right track when the download ends without this activity. Each PendingIntent gets
            // its own request code from RequestIdGenerator so the system does not treat them as
            // the same one.
            case 11:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        int requestCode = RequestIdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.dorvezo.cazzu.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580531_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvezo.cazzu.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio580531_PlaylistManager.createLoadIntent(this, "Audio580531_playlist.json");
                        playIntent.putExtra("com.dorvezo.cazzu.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is delivered as a DOWNLOAD intent with the autoplay flag and the
                            // PendingIntent to fire when done.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String eventDetails = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only: same checks as case 11, but with autoplay off and no play intent
            // attached.
            case 12:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLive()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.dorvezo.cazzu.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadUrl(audioItem.url);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; while it is unbound the choice does
            // nothing.
            case 13:
                if ((this.playlist != null) && (audioCacheService != null)) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;

            case 14:
            case 15: {
                playTrackAt(index);

                String eventName = getEventName();
                String eventDetails = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop (cases 16 and 17) act only when the service holds this playlist and
            // the row can be played; play-on-load is turned off first so the service does not
            // start again after the command.
            case 16:
                if ((audioService != null) &&
                        (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (this.playlist.canPlayIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17:
                if ((audioService != null) &&
                        (this.playlist != null) &&
                        (this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (this.playlist.canPlayIndex(index))) {
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Rewind: if the service holds this playlist, it seeks to 0 and the row's download
            // progress is reset. For another playlist only the progress is reset, and only when
            // the cache service is bound. The rows are redrawn only if something changed.
            case 18:
                if ((audioService != null) &&
                        (this.playlist != null)) {

                    boolean refreshNeeded = false;
                    if ((this.playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (this.playlist.canPlayIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) audioCacheService.setDownloadProgress(this.playlist.getUrl(index), 0);
                        refreshNeeded = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setDownloadProgress(this.playlist.getUrl(index), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the cached copy of the row, directly or through a DELETE intent when the
            // cache service is unbound.
            case 19:
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.dorvezo.cazzu.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvezo.cazzu.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.url);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The order matters here. The controls stub is inflated before any button lookup, the
     * RecyclerView gets its layout manager before refreshList can attach an adapter, and the saved
     * state is read before the playlist load, because the load's age limit depends on whether a
     * track-info dialog is being restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio580531_activity_title);

        // With View.NO_ID the inflated controls keep the id from their own layout, which
        // onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View subview = stub.inflate();
            // If inflating yields no view, the stub is hidden so it takes no space.
            if (subview == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value already set is kept.
        if (labelResId == -1) labelResId = AppUtils.getLabelResId(this);

        boolean trackInfoRestored = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The bundle keys here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) trackInfoRestored = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the last status back on screen before any service broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Get autoplay parameters, if there are any.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing; refreshList or onServiceConnected consumes it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the playlist manager is idle, an expandable playlist is read from its saved file
        // with an age limit of one day, or zero when a track-info dialog is showing or being
        // fetched. A fixed playlist is built here from the resource arrays with the saved shuffle
        // and repeat modes and shown at once.
        if (!Audio580531_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580531_track_types, R.array.Audio580531_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoRestored) maxAgeMillisecs = 0;

                loadPlaylistFile(maxAgeMillisecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio580531/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio580531_track_files,
                        R.array.Audio580531_track_titles,
                        R.array.Audio580531_track_descriptions, R.array.Audio580531_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so the playlist will come in by broadcast. On a fresh launch
            // the code still works out whether the refresh item is needed, and a running expansion
            // gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio580531_track_types, R.array.Audio580531_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio580531_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 tells applyColorTheme to take the text colour from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the progress dialog shown during a lookup. Both close
     * paths of the info dialog clear showingTrackInfo, so a rotation does not reopen it.
     * Cancelling the progress dialog cancels the lookup and removes the dialog, so the next
     * showDialog(3) builds a new one and runs onPrepareDialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return alertDialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept in the bar with a fixed icon; when sharing is off the menu
        // entry is removed.
        if (shareMenuEnabled) {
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

        // The refresh item survives only for expandable playlists. A spinner asked for before the
        // menu existed is started now that the item is available.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Ads are loaded again into the same content layout when the base class reports a delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // Only the info lookup is cancelled here; the services were unbound in onStop, and the
        // reference is dropped so no late callback reaches a destroyed activity through it.
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat choices are handled only when a playlist exists. Shuffle choices change the mode but
     * leave handled false, so the base class also sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            // Share text is taken from the service's current track when it has one: the title
            // (skipped when empty or equal to the "no track" text) followed by the item's URL.
            // Otherwise the playlist's current item is used, and if both give nothing the app
            // title is shared.
            case R.id.share: {
                String text = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getCurrentTitle();
                    if ((title == null) || (title.length() <= 0) || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    text = title;

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.hasUrl())) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.url;
                    }

                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String title = AppUtils.getAppTitle(this, labelResId);
                    text = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The scroll position is saved before the rebuild, so refreshList can scroll back
                // to it when the new list arrives.
                saveListPosition();
                expandPlaylist();

                String eventName = getEventName();
                String eventDetails = getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first fully visible row and the playback state, so refreshList can restore the
        // list after the activity comes back.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of artist, album, year, the trackInfoShoutcast text and description shows its
        // heading, divider and text only when the value is non-empty; otherwise all three are
        // hidden so no empty section remains.
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be up or has not been inflated.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            View heading = null;
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                String titleText;
                if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                    titleText = trackInfoTitle;
                } else {
                    titleText = getString(R.string.track_has_no_title);
                }
                tv.setText(titleText);
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }

            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);

            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }

            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);

            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }

            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }

            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);

            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the refilled text is laid out;
                        // scrolling before that could be clamped to the old height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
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
                if (text != null) {
                    text.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // The progress dialog starts the lookup. Live streams ask the stream server for
            // statistics unless this URL just failed; other items read the tags of an asset file
            // or a local file. In every branch the dialog is removed at the end, from the handler
            // thread.
            final AudioItem audioItem = pendingItem;
            final String audioTitle = ((audioItem == null) ? "" : audioItem.title);
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    // A URL that matched lastBadHtml skips the network and shows the dialog with
                    // only the item's own title and description.
                    if (isNewErrorHtml(audioItem.url)) {
                        pendingItem = audioItem;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener() {
                            @Override
                            public void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(audioItem, info);
                            }

                            @Override
                            public void onInfoError(String url, int errorCode) {
                                // A page without stats or an HTTP error is kept, so the
                                // next lookup of this stream skips the server.
                                if ((errorCode == AudioInfoTask.ERROR_HTTP) || (errorCode == AudioInfoTask.ERROR_NO_STATS)) lastBadHtml = url;
                            }
                        };

                        AudioInfoTask infoTask = new AudioInfoTask(listener);
                        pendingInfoTask = infoTask;
                        infoTask.execute(audioItem.url);
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                    return;
                } else {
                    pendingItem = audioItem;

                    PlaylistInfoListener listener = new PlaylistInfoListener() {
                        @Override
                        public void getTrackInfoDidFinish(TrackInfo info) {
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        if (info != null) {
                                            trackInfoTitle = audioTitle;
                                            trackInfoShoutcast = "";
                                            trackInfoArtist = info.getArtist();
                                            trackInfoAlbum = info.getAlbum();
                                            trackInfoYear = info.getYear();
                                            trackInfoDescription = audioItem.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingInfoTask = assetTask;
                        try {
                            String address = audioItem.url;
                            String folderPath = playlist.folder;
                            // A playlist folder is prefixed to the asset name: folder "music" and
                            // url "a.mp3" open "music/a.mp3".
                            if ((folderPath != null) && (!"".equals(folderPath))) {
                                address = folderPath + "/" + address;
                            }
                            assetTask.execute(getAssets().openFd(address));

                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(listener);
                        pendingInfoTask = fileTask;
                        fileTask.execute(audioItem.url);
                    }
                }
            } else {
                // No pending item, for example after a cancel, so the progress dialog is just
                // closed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens, so they follow changes made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem subitem = submenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subitem = submenu.findItem(modeId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission and name the sound type. The sound is
     * set only when the first result is a grant; an empty result array counts as a denial. The
     * pending request is cleared whatever the outcome, including for codes handed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When an expandable playlist's activity comes back, the manager's saved status decides the
     * next step: EXPANDED rebuilds from resources, SAVED reloads the file if it is under a day
     * old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio580531_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Lets onPause tell a configuration change apart from the user leaving.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A running lookup is saved through its item, so onCreate can start it again after the
        // rotation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the audio service with its START action and BIND_AUTO_CREATE, binds the cache
        // service, and registers three receivers with the local broadcast manager. Each step is
        // guarded, so a second onStart before an onStop changes nothing. Results come later
        // through the service connections and the receivers.
        super.onStart();

        // Sync playerType with the PodcastPreferences.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.dorvezo.cazzu.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService's result is stored, so a failed bind leaves the flag false and the next
            // onStart tries again.
            cacheServiceBound = bindService(new Intent("com.dorvezo.cazzu.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvezo.cazzu.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvezo.cazzu.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvezo.cazzu.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvezo.cazzu.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Make sure the current UI (such as the play button or pause button) will actually
        // represent the current playback state, which may have changed while we
        // were stopped.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The current playlist is saved unless the manager is already writing one.
        if (playlistExpandable && !Audio580531_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        // The sync pass is cancelled and forgotten, so the next cache connection in onStart can
        // start a fresh one.
        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            // Both flags are cleared, so the next onStart binds again.
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These views are looked up again on return, in case the layout was rebuilt.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A toolbar colour of -1 means no toolbar, and the controls' background is left alone.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        // textColor may be -1, in which case applyColorTheme falls back to the toolbar theme's
        // text colour.
        applyColorTheme(textColor);
    }

    /**
     * Empty override, so leaving the screen by Home runs no base-class hook here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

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
     * Receives the playlist manager's results. LOADED and EXPANDED both adopt the manager's
     * current playlist with the screen's shuffle and repeat modes, pass it to the service, and
     * redraw. LOADED also saves it back and resumes the paused blink; EXPANDED stops the spinner.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    // Worked out before the playlist is replaced. A service with no playlist
                    // counts as playing this one, so a fresh service is given the new list.
                    playlistIsPlaying = ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFile = Audio580531_PlaylistManager.getCurrentPlaylist();
                if (playlistFile != null) {
                    playlist = playlistFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing straight back means the saved file matches what is shown, even when
                    // the modes were just changed.
                    savePlaylistFile();
                    if (playlistIsPlaying) {
                        // Reached only when playlistIsPlaying is true, which needs a non-null
                        // audioService.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) timeBlinker.start();
                    }
                }
                return;

            } else if ("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Rebuild the playlist if it failed to load
                expandPlaylist();
                return;

            } else if ("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsPlaying = false;
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    playlistIsPlaying = ((currentPlaylist == null) || currentPlaylist.isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlistFile = Audio580531_PlaylistManager.getCurrentPlaylist();
                if (playlistFile != null) {
                    playlist = playlistFile;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
                return;

            } else if ("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.

            } else if ("com.dorvezo.cazzu.Audio580531.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvezo.cazzu.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus statusType = PlaylistStatus.valueOf(status);
                    switch (statusType) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Receives the player's broadcasts and drops them all while the service holds another
     * playlist, so another screen's playback never changes these controls. STATE_CHANGED switches
     * on the state name; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR
     * change the title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;

            } else if ("com.dorvezo.cazzu.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.dorvezo.cazzu.extra.STATE");
                intent.getIntExtra("com.dorvezo.cazzu.extra.PLAYER_TYPE", 0);

                // valueOf throws for an unknown state name, including a missing STATE extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // After a stop the title is blanked, unless it already shows the "no
                        // track" text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // A full refresh sets the duration and starts the once-a-second position
                        // updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // A paused track makes the elapsed time blink until play or stop calls
                        // stopBlinking.
                        if (timeBlinker != null) timeBlinker.start();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if ("com.dorvezo.cazzu.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is nulled in onStop, so a late broadcast is skipped.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.dorvezo.cazzu.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("com.dorvezo.cazzu.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dorvezo.cazzu.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". While the service is stopped, a non-empty text
                // is blanked instead if a real title is already shown.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.dorvezo.cazzu.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do so far.

            } else if ("com.dorvezo.cazzu.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.dorvezo.cazzu.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, on a background thread,
     * reading the owner's fields directly. It returns a Boolean telling whether any entry changed,
     * and onPostExecute redraws the list only in that case and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio580531 owner;

        @Override
        protected final void onCancelled() { }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean itemsChanged = false;

            if ((owner.playlist != null) && (owner.audioCacheService != null)) {
                boolean enableDownloads = NetworkUtils.areDownloadsEnabled(owner);
                boolean online = NetworkUtils.isAvailable(owner);

                // With the audio service bound, each row is checked. A pinned entry whose file is
                // gone or whose downloads are off is unpinned. A DOWNLOADED entry is pinned when
                // its file exists and downloads are on, otherwise reset to NONE. QUEUED entries
                // download when online. PLAYING or STREAMING entries that are not the current
                // track become STOPPED, and the current track is marked STREAMING, PLAYING or
                // PAUSED from the service.
                if (owner.audioService != null) {
                    boolean showingCurrentTrack = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // We'll use this to check which list items are the currently playing track.
                    AudioItem currentItem = showingCurrentTrack ?
                            owner.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int itemCount = owner.playlist.size();
                    // isCancelled is checked on every row, so the cancel in onStop ends the pass
                    // early.
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;
                        boolean isCurrentItem = audioItem.matches(currentItem);

                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);
                            if (item.pinned) {
                                if (!(enableDownloads && owner.cachedFileExists(item.key))) {
                                    owner.audioCacheService.setItemFlag(url, false);
                                    itemsChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enableDownloads && owner.cachedFileExists(item.key)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                itemsChanged = true;
                            }

                            CacheItem.CacheState cacheState = item.state;
                            // With a network, queued downloadable items are downloaded
                            // straight away.
                            if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    owner.audioCacheService.downloadUrl(audioItem.url);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                    && (!showingCurrentTrack || !isCurrentItem)) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                itemsChanged = true;
                            }
                        }

                        if (showingCurrentTrack && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                itemsChanged = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                itemsChanged = true;
                            }
                        }
                    }

                } else {
                    // Without the audio service only the pin and unpin rules run; playback states
                    // are left alone.
                    int itemCount = owner.playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.url;

                        if (owner.audioCacheService.hasItem(url)) {
                            CacheItem item = owner.audioCacheService.getItem(url);

                            if (item.pinned) {
                                if (enableDownloads && owner.cachedFileExists(item.key)) {
                                    // A pinned entry with its file present needs no change and
                                    // does not count as changed.
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(url, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (enableDownloads && owner.cachedFileExists(item.key)) {
                                    owner.audioCacheService.setItemFlag(url, true);
                                } else {
                                    owner.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            itemsChanged = true;
                        }
                    }
                }

            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }

            return itemsChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            // onPostExecute runs on the UI thread, where touching the adapter is allowed.
            if (!isCancelled() && itemsChanged && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the title in the track title view and remembers it as the status text.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored across a rotation.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        // The time views are looked up on first use, because the controls are inflated from a
        // stub.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * soundType is a RingtoneManager type: 1, 2 or 4. It requires mounted external storage and a
     * valid row. Live streams are refused, and so are ringtones on devices without a phone. The
     * work is done by SetRingtoneService.
     */
    private void setSoundForItem(int index, int soundType) {
        // Checks run in this order, each ending with a toast: external storage mounted, playlist
        // present, row valid, not a live stream, and a phone present when a ringtone is asked for.
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        String typeName = getSoundTypeName(soundType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName),   Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasPhoneService() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item, the playlist folder and the sound type go to SetRingtoneService,
                    // which reports back through the RINGTONE_SET or ERROR broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.dorvezo.cazzu.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        // Types other than these three throw, including from the error toasts in setSoundForItem.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Sets the playlist cursor, reads the item from the adapter, and only when the row exists and
     * the service is known hands over the playlist and sends a play intent for that index. When
     * the service is not yet bound, the same intent is also used to bind, so onServiceConnected
     * completes the UI; otherwise the controls refresh at once.
     */
    private void playTrackAt(int index) {
        AudioItem playItem = null;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is assumed to be a PlaylistAdapter; refreshList only ever installs that
        // type.
        PlaylistAdapter playlistAdapter = (adapter != null ? ((PlaylistAdapter) adapter) : null);
        if (playlistAdapter != null) {
            playItem = playlistAdapter.getItem(index);
        }
        if ((playItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayOnLoad(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dorvezo.cazzu.extra.TRACK_INDEX", index);

            startService(intent);

            // Look the title view up again next time it is needed.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * -1 means "take the text colour of the toolbar theme"; if the theme attribute is missing,
     * primaryColor keeps its old value. iconColor comes from the theme for that colour, or equals
     * primaryColor. Play, pause, previous, next, the title and both time texts use primaryColor;
     * the shuffle and repeat indicators use iconColor until their update methods tint an active
     * mode.
     */
    private void applyColorTheme(int primaryColor) {
        if (primaryColor == -1) {
            int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.iconColor = this.primaryColor;
        int themeId = ThemeUtils.getResourceIdAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId), this.primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts a rebuild by the playlist manager. A playlist built with the fixed id, the saved
     * modes and this class as owner is registered as the manager's current playlist, then the
     * resource array ids and the file name go in the intent with saving after expansion turned on.
     * The spinner starts now and stops on the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dorvezo.cazzu.Audio580531.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio580531_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.playlistId = "Audio580531/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio580531_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILES_RES_ID", R.array.Audio580531_track_files);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio580531_track_titles);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio580531_track_descriptions);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio580531_track_types);

        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580531_playlist.json");
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void loadPlaylistFile(long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver expand the playlist from resources.
        Intent intent = new Intent("com.dorvezo.cazzu.Audio580531.PlaylistManager.action.LOAD", null,
                this, Audio580531_PlaylistManager.class);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580531_playlist.json");
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylistFile() {
        // The intent carries only the file name, so the playlist to save is handed over through
        // setCurrentPlaylist before the service starts.
        Intent intent = new Intent("com.dorvezo.cazzu.Audio580531.PlaylistManager.action.SAVE", null,
                this, Audio580531_PlaylistManager.class);
        intent.putExtra("com.dorvezo.cazzu.PlaylistManager.extra.FILENAME", "Audio580531_playlist.json");
        Audio580531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the service's current track and playback state over to the new playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Playlist.reset() runs first whenever the service holds a playlist. If that playlist is
        // not equal to the shown one and is not the same playlist as the new one, the service is
        // left alone and the method returns. Otherwise the service's current track is found in the
        // new list, by item and then by URL, and that index and the service's playback state are
        // copied over before the service takes the new list. Example: the service is on track X,
        // which the new list holds at row 7, so row 7 becomes current.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist currentlyPlayingPlaylist = audioService.getPlaylist();
            if (currentlyPlayingPlaylist != null) {
                Playlist.reset();
                if (!currentlyPlayingPlaylist.isEqualTo(this.playlist)) {
                    if (!currentlyPlayingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If our index in the service playlist is in the wrong position,
                    // try to relocate the currently playing track.
                    int index = currentlyPlayingPlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.isSameTrack(currentlyPlayingPlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem foundItem = audioService.getCurrentItem();
                        if (foundItem != null) {
                            index = newPlaylist.indexOf(foundItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(foundItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean cachedFileExists(String key) {
        // False for a null or empty key or an unbound cache service, so CacheSyncTask treats such
        // entries as having no file.
        return (audioCacheService != null) && (key != null) && (key.length() > 0)
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then adds the URL
     * when the item has one. Title "Song", album "LP", no artist and year "1999" gives "Song (LP,
     * 1999)". An item with no title uses its URL alone. A non-empty result is wrapped in the
     * "listening to" string; an empty one is returned empty, so callers can choose their own
     * fallback.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            if ((audioItem.title != null) && (audioItem.title.length() > 0)) {
                String title = audioItem.title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }

                nowPlayingText = title;

                if (audioItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + audioItem.url;
                }
            } else if ((audioItem.url != null) && (audioItem.url.length() > 0)) {
                nowPlayingText = audioItem.url;
            }
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. Since its lookup defaults to OFF, the playlist, the service
        // and finally OFF are used only when no preferences object is returned. An unknown saved
        // name makes valueOf throw.
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode, with SEQUENTIAL as the saved default and the last fallback.
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on the service, the shown playlist, the indicator and the preferences, in that
     * order; commit writes the preference before returning, so getRepeatMode sees it at once. A
     * null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders the shown playlist. The service's playlist is shuffled
     * separately only when there is no shown playlist or its content differs from the shown one,
     * so a list holding the same content is not shuffled a second time. The mode is then saved
     * under "PLAYLIST_MODE".
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!audioPlaylist.isSameContent(playlist))) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            // An absent key reads as OFF, so a fresh install starts with repeat off.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private SharedPreferences getPlayerPrefs() {
        // A named file, shared by every activity that opens the same name, unlike the per-activity
        // preferences used for the list position.
        return getSharedPreferences("com.dorvezo.cazzu.AudioActivity", Context.MODE_PRIVATE);
    }

    private void restoreListPosition() {
        // Reads the activity's own preferences, where saveListPosition stores "listIndex"; 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
            // The playlist's playback state and current track are written in the same commit.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Installs a PlaylistAdapter the first time and later only swaps its playlist, then scrolls
     * back to the saved row. With a playlist and a service, a pending autoplay index is played
     * only if the service is preparing, or paused on another playlist, and is consumed either way.
     * autoPlayFirst follows the same rule for row 0.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio580531);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            boolean playlistIsPlaying;
            if (autoPlayTrack >= 0) {
                playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayFirst) {
                playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
            } else {
                // No autoplay is pending, so the flag reset below is skipped; nothing else remains
                // to do.
                return;
            }
            autoPlayFirst = false;
        }
    }

    private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo info) {
        // The pending state is cleared at once, while the dialog work is posted to the handler,
        // since lookups report from their own callbacks.
        pendingInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // ShoutcastInfo.empty() is compared by reference as the "no statistics"
                    // marker. Real statistics add the description under the title and fill
                    // trackInfoShoutcast with online status, current and total listeners, peak,
                    // maximum and bitrate, one per line; otherwise only the title is used.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        String mainText = audioItem.title;
                        String shoutcastText;
                        if (info.getDescription().length() > 0) {
                            mainText = mainText + lineSeparator + lineSeparator + info.getDescription();
                        }
                        shoutcastText = ((info.onlineStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline));
                        shoutcastText = shoutcastText + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = mainText;
                        trackInfoShoutcast = shoutcastText;

                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Live stream details have no tag fields, so artist, album and year are
                    // blanked to hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(audioItem.url);
                }
            });
        }
    }

    private boolean isNewErrorHtml(String url) {
        // A null URL is never new. With no recorded failure, every non-null URL is new and gets a
        // network lookup.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // True only for the fully mounted state; read-only or removed storage makes
        // setSoundForItem refuse with a toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its "which" argument; tapping
     * outside reaches the separate cancel listener instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Records the pending request and explains why changing system sounds needs the write-settings
     * permission. OK opens the system screen for this package with request code 50, and
     * onActivityResult continues from there.
     */
    private void showWriteSettingsRationale(int type, int position) {
        permissionRequestCode = type;
        pendingItemIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.dorvezo.cazzu"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionRationale(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) writing system settings is granted at install time, so there
        // is nothing to check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void startRefreshAnimation() {
        // Before the menu exists the request is only remembered, and onCreateOptionsMenu starts
        // the spinner later; once the item exists its action view becomes a ProgressBar.
        refreshAnimating = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
    }

    private void stopRefreshAnimation() {
        // Clearing the action view brings back the item's normal icon; the remembered request is
        // dropped too.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshAnimating = false;
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist, whether it is playing, paused or stopped;
        // most playback UI updates are guarded by it.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                // The toast is made once with empty text and then reused.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Brings the controls in line with the service. If the service is missing or holds another
     * playlist, everything resets to "no track" at 0:00. Otherwise the bar's maximum is the
     * duration, the title is replaced only when none is shown, the times are formatted, and when
     * playing the once-a-second updater is queued. A position or duration of -1 shows as 0:00.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }

            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int currentPosition = audioService.getPosition();
                String timeText;
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int totalDuration = audioService.getDuration();
                timeText = (totalDuration != -1 ?
                        TimeFormatter.format(totalDuration) : "0:00");
                setTotalTimeText(timeText);

                if (audioService.isPlaying()) {
                    // progressUpdater queues itself again while playback lasts, so this one post
                    // keeps the bar moving.
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener is installed on every refresh. Only drags by the user seek, and only
            // when the service holds this playlist; the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A track counts as playing only when the service plays this playlist. Exactly one of play
        // and pause is visible when both buttons exist.
        boolean playing = (isPlaying && isCurrentPlaylistPlaying());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An active shuffle tints the current drawable with primaryColor. Off, or any other mode, puts
     * the shuffle drawable back with iconColor, so the indicator is marked only by its colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat-one drawable marks ONE_TRACK; ALL_TRACKS uses the plain repeat drawable in
     * primaryColor, the last tint applied; OFF and other modes use the plain drawable in
     * iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void stopBlinking() {
        // Blinking is stopped only once the time view has been looked up; the view is made visible
        // again, since the blink may have left it hidden.
        if ((timeBlinker != null) && (currentTimeView != null)) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect the service is taken from the local binder and marked bound, the controls
     * refresh, and a paused track starts blinking. A non-empty service playlist that is the same
     * playlist replaces the shown one, so the service's cursor and state are used; otherwise the
     * service gets ours. Any pending autoplay then runs, the indicators are redrawn, and a cache
     * sync pass may start.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder<?>) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            if ((audioService != null) && isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (timeBlinker != null) timeBlinker.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayOnLoad(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayOnLoad(false);
                }

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }

        // Only the bound flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // switchTo is called on the shared "audio_cache.dat" and then mergeAndDelete on this
            // screen's own file, in that order, before the sync pass.
            audioCacheService = (AudioCacheService) ((LocalBinder<?>) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio580531_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheConnector = null;
        }
    };

    /**
     * Starts the cache sync pass once both the audio and the cache service are bound.
     */
    private void startCacheSync() {
        // Runs only when the audio service is bound and the cache service is known. Both
        // connections call this, so whichever connects second starts the pass. A non-null
        // cacheTask blocks a second pass until onStop clears it.
        if (serviceBound && (audioCacheService != null) && (cacheTask == null)) {
            cacheTask = new CacheSyncTask();
            cacheTask.owner = this;
            cacheTask.execute();
        }
    }

    /**
     * Each tick shows or hides the elapsed time and flips the phase; nothing happens while the
     * view has not been looked up.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position, then queues itself again one
     * second later while the service is still playing. The chain ends once playback stops or the
     * seek bar has been nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));

                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
}
