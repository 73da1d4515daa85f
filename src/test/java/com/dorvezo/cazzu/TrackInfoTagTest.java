/*
 * Runs AssetInfoTask and FileInfoTask the way the screens do and checks the TrackInfo their
 * listener receives. Tags registered with ShadowMediaMetadataRetriever for a source come back as
 * artist, album and year. A source whose retriever throws makes the listener receive null once.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.TimeUnit;

/** The tag lookups as the screens run them, reading what the host's retriever holds. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTagTest {
    /**
     * Written only by the listener on the main looper. result keeps the last value delivered, and
     * calls counts deliveries.
     */
    private TrackInfo result;
    private int calls;
    private final PlaylistInfoListener listener = info -> {
        result = info;
        calls++;
    };

    /**
     * get waits for the background lookup. Idling the main looper then delivers the result to the
     * listener.
     */
    private TrackInfo lookup(AsyncTask<?, ?, TrackInfo> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Registers the three tags for one source and returns them in the same order tags(TrackInfo)
     * reads them, so the two arrays compare directly.
     */
    private static String[] tags(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        return new String[]{"Artist", "Album", "1999"};
    }

    private static String[] tags(TrackInfo info) {
        return new String[]{info.getArtist(), info.getAlbum(), info.getYear()};
    }

    @Test
    public void assetAndFileGiveTheirTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio580531/morning.wav");
        // The asset's metadata is keyed by descriptor, start offset and length, so it is found
        // only when the task opens the asset with those same three values.
        String[] expected = tags(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        assertArrayEquals(expected, tags(lookup(new AssetInfoTask(listener).execute(asset))));
        expected = tags(DataSource.toDataSource("/sdcard/Music/b.mp3"));
        assertArrayEquals(expected, tags(lookup(new FileInfoTask(listener).execute("/sdcard/Music/b.mp3"))));
    }

    @Test
    public void unreadableTrackGivesNull() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.mp3"), new IllegalArgumentException());
        assertNull(lookup(new FileInfoTask(listener).execute("/sdcard/bad.mp3")));
        // The failing lookup still calls the listener, once, with null.
        assertEquals(1, calls);
    }
}
