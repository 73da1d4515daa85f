/*
 * Checks TimeFormatter's output and PlaylistAdapter's rows. The rows come from the resource
 * playlist. The current track's row is activated, taps and long presses reach their callbacks, and
 * each row's icon follows the cache map registered with AudioCacheService at bind time.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UiSupportTest {

    @Test
    public void timesShowAsMinutesOrHours() {
        // Negative input gives 0:00. Milliseconds are truncated: 65999 is 65 s, which is 1:05.
        // Below an hour the form is m:ss. 3723000 is 3723 s, which is 1 h 2 min 3 s.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:03", TimeFormatter.format(3723000));
    }

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReportTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Reads four parallel string arrays: files, titles, descriptions and types.
        Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
                R.array.Audio580531_track_files, R.array.Audio580531_track_titles,
                R.array.Audio580531_track_descriptions, R.array.Audio580531_track_types).build();
        final List<String> calls = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity,
                index -> calls.add("tap " + index),
                (menu, index) -> calls.add("menu " + index),
                playlist, R.layout.audio_list_row_audio580531);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // The list lays out its rows only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // Every track has a row on screen, so all of them can be checked by position.
        assertEquals(playlist.size(), list.getChildCount());
        assertEquals("Evening Tone", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        // Before any change, the first track is current and its row is activated.
        assertTrue(list.getChildAt(0).isActivated());

        // After the current index moves to 2 and row 2 is clicked, the activation moves from row 0
        // to row 2.
        playlist.setCurrentIndex(2);
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.getChildAt(0).isActivated());
        assertTrue(list.getChildAt(2).isActivated());

        list.getChildAt(3).performLongClick();
        // A tap reports the index through the first callback and a long press through the second.
        // No extra "tap 3" shows that the long press did not also tap.
        assertEquals("[tap 2, menu 3]", calls.toString());

        // The icons follow the shared cache map: a paused track, a track kept in the cache, none.
        AudioCacheMap cacheMap = new AudioCacheMap(activity, 8, null);
        cacheMap.setStatus(playlist.getUrl(2), CacheItem.CacheState.PAUSED);
        cacheMap.setFlag(playlist.getUrl(3), true);
        // The adapter reads the map registered under this name when it binds rows. Clearing the
        // registration after the rebind, while the icons stay, shows they are set at bind time. It
        // also keeps the map out of later tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", cacheMap);
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertEquals(android.R.drawable.ic_media_pause, iconOf(list.getChildAt(2)));
        assertEquals(android.R.drawable.stat_sys_download_done, iconOf(list.getChildAt(3)));
        // A track with neither status nor kept flag has its icon hidden.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(android.R.id.icon).getVisibility());
    }

    private static int iconOf(View row) {
        ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        // getCreatedFromResId gives the resource the drawable was loaded from, which is compared
        // with the expected platform icon.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }
}
