/*
 * An immutable track value. Both constructors turn every null string into "" and a null type into
 * URL, so callers can use length and equals on any field without null checks. The Type helpers
 * decide how the player opens a track and whether it may be cached or shown as a link. The fields
 * are parcelled in a fixed order that CREATOR reads back in the same order.
 */
package com.dorvezo.cazzu;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (url), what kind it is (type) and the text shown for it.
 * Artist, album and year are empty unless the saved playlist holds them.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the playlists' track type arrays: an asset under the
     * playlist's folder, a file on the device, a remote file, a live stream, or a remote M3U
     * playlist that is expanded into its tracks.
     */
    public enum Type {
        ASSET("asset"),
        FILE("file"),
        URL("url"),
        STREAM("stream"),
        PLAYLIST("playlist");

        public final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        /** A live stream has no end and no length: it is neither downloaded nor sought. */
        public boolean isLive() {
            return this == STREAM;
        }

        /** The type named by a track type array entry; an unknown or empty name is a remote file. */
        public static Type fromName(String name) {
            for (Type type : values()) {
                // Example: " Stream " is trimmed and matches STREAM; null becomes "", matches no
                // type and gives URL.
                if (type.typeName.equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return URL;
        }
    }

    public final String title;
    public final String description;
    public final String url;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String url, Type type,
                     String artist, String album, String year) {
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.url = url != null ? url : "";
        this.type = type != null ? type : Type.URL;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
    }

    public AudioItem(String title, String description, String url, Type type) {
        this(title, description, url, type, null, null, null);
    }

    /** The item that stands for "no track". */
    public static AudioItem empty() {
        // Its empty url makes isDownloadable and hasUrl false.
        return new AudioItem("", "", "", Type.URL);
    }

    /** True for a track stored in the app's assets. */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True for a remote file that can be downloaded into the cache. */
    public boolean isDownloadable() {
        // Only URL qualifies; a live STREAM is never downloaded.
        return type == Type.URL && url.length() > 0;
    }

    /** True when the track is played from the network, so its url is worth showing and sharing. */
    public boolean hasUrl() {
        return (type == Type.URL || type == Type.STREAM) && url.length() > 0;
    }

    /** True when the other item names the same track: same location, type and title. */
    public boolean matches(AudioItem other) {
        // Description, artist, album and year are not compared, so items that differ only in them
        // match; a null other never matches.
        return other != null && type == other.type && url.equals(other.url) && title.equals(other.title);
    }

    /** Like matches, where either item may be null (two nulls are the same track). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        // The type goes as its constant name, not its typeName, because CREATOR reads it back with
        // valueOf.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow writeToParcel's order:
            // title, description, url, type, artist, album, year.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
