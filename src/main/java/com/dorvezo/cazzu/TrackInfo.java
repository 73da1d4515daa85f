/*
 * Reads a track's title, artist, album and year once from a prepared MediaMetadataRetriever and
 * keeps them as immutable strings.
 */
package com.dorvezo.cazzu;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags as MediaMetadataRetriever reads them. A missing tag is null.
 */
public class TrackInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    /**
     * All four tags are read here, so the retriever must already have its data source set. The
     * returned strings are kept, so the retriever can be released afterwards.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
