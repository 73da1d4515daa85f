/*
 * Keeps CacheItem records in a LinkedHashMap in access order, so iteration always starts at the
 * least recently used entry, and put keeps the size within capacity. Every setter goes through
 * itemFor, which adds a missing URL and so may evict another. Reads of an unknown URL return
 * CacheItem.empty() and add nothing. New file names are kept unique against the other items and
 * the files on disk, and toJSON and fromJSON give the file form that AudioCacheSaver and
 * AudioCacheLoader use.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The items of one cache file, by URL, and the names of their files in the cache directory. It
 * holds at most capacity items: adding one more drops the least recently used item and deletes its
 * file, which the entry listener hears of. Status changes go to the status listener. Every call
 * may come from any thread.
 */
public class AudioCacheMap {
    public interface EntryListener {
        void onFileDeleted(String url, String path, boolean succeeded);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null, 0, null);

    /**
     * Both listener fields are public and set without the lock; setStatus and put read them while
     * holding it.
     */
    public EntryListener entryListener;
    public AudioCacheControl.StatusListener statusListener;

    private final int capacity;
    /**
     * The final true orders entries by access: get and put move a key to the end, while
     * containsKey does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    private Context context;
    private String directory;

    /**
     * The context only gives the directory, on first use, and is then let go, so a map kept in the
     * service's registry does not hold a finished service.
     */
    public AudioCacheMap(Context context, int capacity, EntryListener entryListener) {
        this.context = context;
        this.capacity = capacity;
        this.entryListener = entryListener;
    }

    /**
     * The "cache" folder in the app's files directory.
     */
    public synchronized String getDirectory() {
        if (directory == null) {
            directory = new File(context.getFilesDir(), "cache").getPath();
            // The reference is dropped only after the path is stored, so every later call reads
            // only directory.
            context = null;
        }
        return directory;
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /**
     * An unknown URL gives an empty item.
     */
    public synchronized CacheItem getItem(String url) {
        // In this access-ordered map get counts as a use, so even getStatus or isCached makes the
        // URL the most recently used.
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    public synchronized boolean isCached(String url) {
        return getItem(url).pinned;
    }

    /**
     * The file name, or an empty one when no download was started.
     */
    public synchronized String getName(String url) {
        return getItem(url).name;
    }

    /**
     * The file's path in the directory, or an empty one when no download was started.
     */
    public synchronized String getPath(String url) {
        String name = getName(url);
        // For the name "song.mp3" this is the path of song.mp3 inside the cache folder.
        return (name.length() > 0) ? new File(getDirectory(), name).getPath() : "";
    }

    /**
     * The URL's last path segment, or "audio" without one. When another item or a file in the
     * directory already has the name, a number is put in front: "1_song.mp3", "2_song.mp3".
     */
    public synchronized String createFilename(String url) {
        // A URL with no path segment gives null, and an empty segment gives "audio" too.
        String segment = Uri.parse(url).getLastPathSegment();
        if (segment == null || segment.length() <= 0) {
            segment = "audio";
        }
        String own = getName(url);
        String filename = segment;
        // The loop ends as soon as the candidate equals the URL's current name, so an item keeps
        // its own name; otherwise each number is put before the bare segment. Example: "song.mp3"
        // held by another item and "1_song.mp3" on disk gives "2_song.mp3".
        for (int n = 1; !filename.equals(own) && (isNameUsed(filename) || new File(getDirectory(), filename).exists()); n++) {
            filename = n + "_" + segment;
        }
        return filename;
    }

    private boolean isNameUsed(String filename) {
        // A linear scan over all items, run under the lock createFilename holds; capacity bounds
        // its length.
        for (CacheItem item : items.values()) {
            if (filename.equals(item.name)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setFilename(String url, String filename) {
        itemFor(url).name = filename;
    }

    public synchronized void setFlag(String url, boolean flag) {
        itemFor(url).pinned = flag;
    }

    public synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    public synchronized void setProgressAndStatus(String url, int progress, CacheItem.CacheState status) {
        itemFor(url).progress = progress;
        // Progress is stored before the status, so a status listener that reads the item sees the
        // new progress.
        setStatus(url, status);
    }

    /**
     * The status listener hears of a status that differs from the item's last one.
     */
    public synchronized void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = itemFor(url);
        // CacheState values are enum constants, so != compares them exactly.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                // The listener runs on the caller's thread while this map's lock is held.
                statusListener.onStatusChanged(url, status);
            }
        }
    }

    /**
     * Takes the other map's items in, in place of this map's for the same URL, except that an item
     * kept here is only replaced by one that is kept too.
     */
    public void merge(AudioCacheMap other) {
        List<CacheItem> others;
        // The other map's items are copied under its lock, which is let go before this map's lock
        // is taken, so the two locks are never held together.
        synchronized (other) {
            others = new ArrayList<CacheItem>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem own = items.get(item.key);
                // Example: kept here and not kept there keeps this item; absent or not kept here,
                // or kept in both, takes the other's. The same CacheItem object then sits in both
                // maps.
                if (own == null || !own.pinned || item.pinned) {
                    put(item);
                }
            }
        }
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            // Only the setters come here, so reading a URL never adds it.
            item = new CacheItem(url);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        items.put(item.key, item);
        // The iterator starts at the least recently used entry and the new item is last, so the
        // new item is dropped only when capacity is 0; with capacity 0 every item put is dropped
        // at once.
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > capacity && eldest.hasNext()) {
            CacheItem dropped = eldest.next();
            eldest.remove();
            // An item with no file name has nothing on disk to remove.
            String path = (dropped.name.length() > 0) ? new File(getDirectory(), dropped.name).getPath() : "";
            if (path.length() > 0 && new File(path).exists()) {
                // The entry listener hears only of files that existed, with whether the delete
                // worked, and runs under this map's lock.
                boolean deleted = new File(path).delete();
                if (entryListener != null) {
                    entryListener.onFileDeleted(dropped.key, path, deleted);
                }
            }
        }
    }

    /**
     * The items as the cache file keeps them.
     */
    synchronized JSONArray toJSON() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            // state is written as the constant's name, which fromJSON reads back with valueOf, so
            // a renamed constant no longer loads from older files.
            array.put(new JSONObject()
                    .put("key", item.key)
                    .put("name", item.name)
                    .put("state", item.state.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress));
        }
        return array;
    }

    /**
     * A map of the default capacity holding the items of a cache file.
     */
    static AudioCacheMap fromJSON(Context context, JSONArray array) throws JSONException {
        // The capacity comes from the service, not the file, so while a longer file loads, put
        // evicts its oldest entries and deletes their files.
        AudioCacheMap cacheMap = new AudioCacheMap(context, AudioCacheService.getDefaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // key is required, since getString throws JSONException without it; the other fields
            // fall back to "", NONE, false and 0.
            CacheItem item = new CacheItem(object.getString("key"));
            item.name = object.optString("name");
            item.state = CacheItem.CacheState.valueOf(object.optString("state", "NONE"));
            item.pinned = object.optBoolean("pinned");
            item.progress = object.optInt("progress");
            // Items are put in file order, which toJSON wrote from least to most recently used, so
            // the access order survives a save and load.
            cacheMap.put(item);
        }
        return cacheMap;
    }
}
