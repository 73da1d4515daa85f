/*
 * Holds an ordered list of AudioItem tracks with a current index, and walks it in sequential or
 * shuffled order under the repeat rules for the screens and the audio service. PlaylistExpander
 * builds a Playlist from resource string arrays, fetches any remote M3U entries over HTTP and puts
 * their tracks in place, and another thread can cancel it through its volatile state.
 * PlaylistLoader stores a Playlist as JSON in the app's files folder by writing a temporary file
 * and renaming it, and reads it back. Both helpers report progress through the shared LoaderState
 * values, which move from RUNNING to FINISHED only when nothing else changed them meanwhile.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen lists and the audio service plays, with the current index and the shuffle
 * and repeat modes. The header fields are carried from the playlist a manager is given to the one
 * it builds, and kept in the saved JSON file.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** Shared by all playlists for the shuffled orders. */
    private static Random random = new Random();

    public String id;
    public String name;
    public String title;
    public String author;
    public String description;
    public String source;
    public String category;
    public String imageUri;
    public String dataPath;
    public String sourcePath;
    public String baseUrl;
    public String userAgent;
    public String fileSource;
    public String titleSource;
    public String descriptionSource;
    public String trackTypeSource;
    /** The folder under the app's assets that holds the asset tracks (the id's first part). */
    public String folder = "";
    /** The screen the playlist belongs to; the playback notification opens it. */
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Held as given, not copied; build hands in a fresh copy, so later expand calls do not alter a
     * playlist already built.
     */
    private final List<AudioItem> items;
    /**
     * It is -1 only for an empty list, because setCurrentIndex only accepts an index inside the
     * list.
     */
    private int currentIndex;
    /** The play order used in SHUFFLE mode: a permutation of the indexes. */
    private int[] order;

    Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Starts a fresh random source for the shuffled orders. */
    public static void reset() {
        random = new Random();
    }

    /**
     * True when an entry of the track arrays is a remote playlist (type "playlist" with a file),
     * so the list is expanded by a playlist manager rather than built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so an unpaired type or file is ignored; a
        // playlist type with a blank file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PLAYLIST && files[i].trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True for a row the player can play: not an unexpanded playlist entry, and with a location. */
    public boolean canPlayIndex(int index) {
        return isValidIndex(index) && items.get(index).type != AudioItem.Type.PLAYLIST
                && items.get(index).url.length() > 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the first row whose item matches by AudioItem.matches, or -1 when none does;
     * indexOfUrl below does the same by exact url string.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the other playlist has this one's id: it is another copy of the same list. */
    public boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals counts two null ids as equal, so two playlists with no id are treated
        // as the same list.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** True for this very playlist, or a copy with the same id and tracks. */
    public boolean isEqualTo(Playlist other) {
        return other == this || (isSamePlaylist(other) && isSameContent(other));
    }

    /** True when both hold the same tracks in the same rows. */
    public boolean isSameContent(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new shuffled order that starts at the current track. */
    public void shuffle() {
        // Collects every index except the current one, shuffles them, then puts the current index
        // first, so the new order begins where playback is. With 4 tracks and current 2, a draw
        // could give [2, 0, 3, 1]. When currentIndex is not a valid row, every index is shuffled
        // and none is put in front.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        Collections.shuffle(indexes, random);
        if (isValidIndex(currentIndex)) {
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The position of the current track in the play order of the shuffle mode. */
    private int orderPosition() {
        // In SEQUENTIAL mode the play order is the row order, so the position is the index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        // The order is drawn on first use in SHUFFLE mode, and drawn again whenever its length no
        // longer equals the track count.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        // Reached only when the current index is absent from the order; advance then goes to
        // position 0 and previous wraps to the last position.
        return -1;
    }

    private int indexAt(int position) {
        // Maps a play-order position to a row, through order in SHUFFLE mode and unchanged
        // otherwise; callers have already made order current by calling orderPosition.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track of the play order. A completed track repeats under ONE_TRACK; past
     * the last track the order starts again, except after a completed track with repeat OFF.
     * Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves currentIndex as it is and reports success, so the caller
        // replays the same row; a MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example, sequential with 3 tracks at index 2: position becomes 3, past the end. A
        // COMPLETED advance with repeat OFF stops and returns false, while a MANUAL advance or
        // repeat ALL_TRACKS wraps to position 0 and index 0.
        int position = orderPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // In SHUFFLE mode the next row comes from the order, so a wrap to position 0 returns to
        // the track that was current when the order was drawn.
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first comes the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // Example, 3 tracks at position 0: position -1 wraps to 2, the last of the play order. The
        // repeat mode plays no part here.
        int position = orderPosition() - 1;
        currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
        return true;
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, track types). An
     * entry of type "playlist" names a remote M3U playlist; expanding reads it and puts its tracks
     * in the entry's place. The work can be cancelled from another thread.
     */
    public static class PlaylistExpander {
        /**
         * The header fields are set by the caller before build, which copies each one onto the new
         * Playlist; baseUrl and userAgent are also used while reading remote playlists.
         */
        public String playlistId;
        public String name;
        public String title;
        public String author;
        public String description;
        public String source;
        public String category;
        public String imageUri;
        public String dataPath;
        public String sourcePath;
        public String baseUrl;
        public String userAgent;
        public String fileSource;
        public String titleSource;
        public String descriptionSource;
        public String trackTypeSource;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

        /**
         * Tracks gathered in entry order, with each expand call appending to the tracks of earlier
         * calls.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel from another thread is seen by the loops in expand and
         * readRemotePlaylist, which check it on each entry and on each line.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /** Expands the four string arrays with the given resource ids. */
        public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds a track for each entry; a missing title, description or type is empty (a remote
         * file). A remote playlist that cannot be read makes the expander fail: build then
         * returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancel before the start adds nothing, and build will return null.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // The loop also stops once a remote playlist has failed or cancel was called, so
            // entries after that point are skipped.
            for (int i = 0; i < files.length && state == PlaylistLoader.LoaderState.RUNNING; i++) {
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                AudioItem.Type type = AudioItem.Type.fromName(i < trackTypes.length ? trackTypes[i] : "");
                if (type == AudioItem.Type.PLAYLIST) {
                    try {
                        // The entry's description goes to every track read from that remote
                        // playlist; the entry's own title is not passed on.
                        readRemotePlaylist(files[i], description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A cancel that came during the read stays CANCELLED instead of becoming
                        // FAILED, so isCancelled can still tell the two apart.
                        if (state != PlaylistLoader.LoaderState.CANCELLED) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                    }
                } else {
                    // Only the file is trimmed; titles and descriptions are stored as given.
                    items.add(new AudioItem(title, description, files[i].trim(), type));
                }
            }
            // FINISHED is set only when no failure or cancel came in between.
            if (state == PlaylistLoader.LoaderState.RUNNING) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /** Reads an M3U playlist: "#EXTINF:length,Title" lines, each followed by the track's URL. */
        private void readRemotePlaylist(String address, String description) throws IOException {
            URL playlistUrl = new URL(address.trim());
            // Relative track lines resolve against baseUrl when it is set, otherwise against the
            // playlist's own address, so a line "b.mp3" points into the playlist's folder.
            URL base = TextUtils.isEmpty(baseUrl) ? playlistUrl : new URL(baseUrl);
            HttpURLConnection connection = (HttpURLConnection) playlistUrl.openConnection();
            if (!TextUtils.isEmpty(userAgent)) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            try {
                // Any status other than 200 becomes an IOException, which expand turns into
                // FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + address);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String trackTitle = "";
                String line;
                // The state is checked on each line, so a cancel stops the read partway; tracks
                // read before the stop stay in the list.
                while ((line = reader.readLine()) != null && state == PlaylistLoader.LoaderState.RUNNING) {
                    line = line.trim();
                    // A line "#EXTINF:123,Artist - Song" sets the title "Artist - Song" for the
                    // next URL line; without a comma the title is empty.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        trackTitle = comma >= 0 ? line.substring(comma + 1).trim() : "";
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(trackTitle, description, new URL(base, line).toString(), AudioItem.Type.URL));
                        // The title is cleared so that a URL line without its own #EXTINF gets an
                        // empty title.
                        trackTitle = "";
                    }
                }
            } finally {
                // The connection is disconnected on success, on an HTTP error status and on a
                // failed read alike.
                connection.disconnect();
            }
        }

        /** The playlist built so far, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // A PENDING expander builds an empty playlist, and a RUNNING one builds from the
            // tracks read so far.
            if (state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = playlistId;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.source = source;
            playlist.category = category;
            playlist.imageUri = imageUri;
            playlist.dataPath = dataPath;
            playlist.sourcePath = sourcePath;
            playlist.baseUrl = baseUrl;
            playlist.userAgent = userAgent;
            playlist.fileSource = fileSource;
            playlist.titleSource = titleSource;
            playlist.descriptionSource = descriptionSource;
            playlist.trackTypeSource = trackTypeSource;
            playlist.ownerClassName = ownerClassName;
            // The id's first part names the assets' folder: "Audio580531/playlist_0" gives "Audio580531".
            int slash = playlistId != null ? playlistId.indexOf('/') : -1;
            // Requiring slash > 0 means an id that starts with "/" gives no folder.
            playlist.folder = slash > 0 ? playlistId.substring(0, slash) : "";
            playlist.loadMode = loadMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /** Stops the expansion at its next entry or line read. */
        public void cancel() {
            // Only the state changes here; the working thread stops at its next check, which for a
            // remote read comes after the current line arrives.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files. A missing file throws
     * FileNotFoundException, a file that is not a playlist an IOException; both leave the loader failed.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Written by other threads to cancel the work. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** The last-modified time of the file loaded, in milliseconds. */
        public long timestamp;

        /**
         * The playlist that save writes, or the one the last successful load read.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // A missing file fails at once with FileNotFoundException, and timestamp keeps its
            // earlier value.
            if (!file.exists()) {
                state = LoaderState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            StringBuilder text = new StringBuilder();
            Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            try {
                char[] buffer = new char[4096];
                int count;
                // Reading stops once the state is no longer RUNNING. The parse below still runs on
                // whatever text was read, and the state then stays CANCELLED instead of becoming
                // FINISHED or FAILED.
                while ((count = reader.read(buffer)) > 0 && state == LoaderState.RUNNING) {
                    text.append(buffer, 0, count);
                }
            } finally {
                reader.close();
            }
            try {
                // The held playlist is replaced only when parsing succeeds;
                // IllegalArgumentException comes from an unknown mode name given to an enum
                // valueOf.
                playlist = fromJson(new JSONObject(text.toString()));
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                if (state == LoaderState.RUNNING) {
                    state = LoaderState.FAILED;
                }
                throw new IOException("Not a playlist: " + file.getPath(), e);
            }
        }

        /** The playlist the last load read. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            // Starts RUNNING whatever the earlier state, and needs a playlist set by the
            // constructor or by a load.
            state = LoaderState.RUNNING;
            String text;
            try {
                text = toJson(playlist).toString();
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            File file = new File(context.getFilesDir(), filename);
            // Writing "<filename>.tmp" first and renaming it keeps a complete earlier file in
            // place until the new text has been fully written.
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(text);
            } finally {
                writer.close();
            }
            // renameTo reports failure by returning false rather than throwing, so the result is
            // checked here.
            if (!temp.renameTo(file)) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write " + file.getPath());
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FINISHED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /**
         * The order must match headerValues and the indexes that fromJson passes to header: index
         * 16 is folder and 17 is ownerClassName.
         */
        private static final String[] HEADER_KEYS = {"id", "name", "title", "author", "description",
                "source", "category", "imageUri", "dataPath", "sourcePath", "baseUrl", "userAgent",
                "fileSource", "titleSource", "descriptionSource", "trackTypeSource", "folder", "ownerClassName"};

        private static String[] headerValues(Playlist p) {
            return new String[]{p.id, p.name, p.title, p.author, p.description, p.source, p.category,
                    p.imageUri, p.dataPath, p.sourcePath, p.baseUrl, p.userAgent, p.fileSource,
                    p.titleSource, p.descriptionSource, p.trackTypeSource, p.folder, p.ownerClassName};
        }

        private static String header(JSONObject object, int key) {
            // A key absent from the file gives null and a present key gives its string, so an
            // unset field and an empty string stay apart.
            return object.has(HEADER_KEYS[key]) ? object.optString(HEADER_KEYS[key]) : null;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject object = new JSONObject();
            String[] values = headerValues(p);
            for (int i = 0; i < HEADER_KEYS.length; i++) {
                // Null header fields are left out, which is how they read back as null through
                // header.
                if (values[i] != null) {
                    object.put(HEADER_KEYS[i], values[i]);
                }
            }
            object.put("loadMode", p.loadMode.name());
            object.put("repeatMode", p.repeatMode.name());
            object.put("shuffleMode", p.shuffleMode.name());
            // Saved as it stands; an empty list's -1 is ignored by setCurrentIndex when read back,
            // leaving the new playlist's own start index.
            object.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                // Only the track fields are written; the shuffle order and playbackState are not
                // saved, so a loaded playlist draws a new order and starts Stopped.
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("url", item.url).put("type", item.type.typeName).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year));
            }
            object.put("tracks", tracks);
            return object;
        }

        private static Playlist fromJson(JSONObject object) throws JSONException {
            JSONArray tracks = object.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                // Entries in tracks that are not objects are skipped, and missing track keys read
                // as empty strings through optString.
                JSONObject t = tracks.optJSONObject(i);
                if (t != null) {
                    items.add(new AudioItem(t.optString("title"), t.optString("description"), t.optString("url"),
                            AudioItem.Type.fromName(t.optString("type")), t.optString("artist"),
                            t.optString("album"), t.optString("year")));
                }
            }
            Playlist p = new Playlist(items);
            p.id = header(object, 0);
            p.name = header(object, 1);
            p.title = header(object, 2);
            p.author = header(object, 3);
            p.description = header(object, 4);
            p.source = header(object, 5);
            p.category = header(object, 6);
            p.imageUri = header(object, 7);
            p.dataPath = header(object, 8);
            p.sourcePath = header(object, 9);
            p.baseUrl = header(object, 10);
            p.userAgent = header(object, 11);
            p.fileSource = header(object, 12);
            p.titleSource = header(object, 13);
            p.descriptionSource = header(object, 14);
            p.trackTypeSource = header(object, 15);
            // Unlike the other headers, folder reads as an empty string when absent, which matches
            // the field's own default.
            p.folder = object.optString(HEADER_KEYS[16]);
            p.ownerClassName = header(object, 17);
            // A missing mode falls back to its default; a name that is present but unknown throws
            // IllegalArgumentException, which load reports as not a playlist.
            p.loadMode = LoadMode.valueOf(object.optString("loadMode", LoadMode.AUTOMATIC.name()));
            p.repeatMode = RepeatMode.valueOf(object.optString("repeatMode", RepeatMode.OFF.name()));
            p.shuffleMode = ShuffleMode.valueOf(object.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // An index outside the list is ignored, so the playlist keeps row 0, or -1 when it is
            // empty.
            p.setCurrentIndex(object.optInt("currentIndex", 0));
            return p;
        }
    }
}
