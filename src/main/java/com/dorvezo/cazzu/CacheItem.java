/*
 * Holds the changing state of one cached track (file name, pin flag, progress, lifecycle state)
 * under a URL key that never changes.
 */
package com.dorvezo.cazzu;

/**
 * One track in the audio cache, kept under its URL. The map that holds it changes its fields; the
 * screens read them to draw the row.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /** The track's URL. */
    public final String key;
    /** The file's name in the cache directory, empty until a download is started. */
    public String name = "";
    public CacheState state = CacheState.NONE;
    /** Set while the downloaded file is kept in the cache. */
    public boolean pinned;
    public int progress;

    /**
     * Package-private, so only classes in this package create keyed items.
     */
    CacheItem(String key) {
        this.key = key;
    }

    /**
     * Each call builds a new object, so two empty items are never the same instance.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
