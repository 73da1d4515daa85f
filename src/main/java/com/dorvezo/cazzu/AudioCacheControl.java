/*
 * Declares the callback through which a cache map reports every change of an item's status to one
 * listener.
 */
package com.dorvezo.cazzu;

/**
 * A cache of downloaded tracks, as its clients see it.
 */
public interface AudioCacheControl {
    /**
     * Told each time an item's status changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
