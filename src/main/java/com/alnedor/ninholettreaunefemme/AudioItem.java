/*
 * Holds one track's url, title, description and type, plus album, artist and year that are set
 * after construction, and carries them between components as a Parcelable. The constructor turns
 * null strings into "" and guesses a missing type from the url. Two items count as the same when
 * their url and title match; the other fields are ignored.
 */
package com.alnedor.ninholettreaunefemme;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track's url points to; PLAYLIST is an .m3u file that the Expander replaces by its tracks. */
    public enum TrackType {
        ASSET, FILE, URL, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type named by a resource value ("asset", "file", ...); null when unknown. */
        static TrackType fromString(String value) {
            if (value == null) return null;
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) return type;
            }
            return null;
        }

        private static TrackType guess(String url) {
            String lower = url == null ? "" : url.toLowerCase(Locale.US);
            if (lower.endsWith(".m3u")) return PLAYLIST;
            if (isRemoteUrl(lower)) return URL;
            if (lower.startsWith("/") || lower.startsWith("file:")) return FILE;
            return ASSET;
        }
    }

    public String title, album = "", artist = "", year = "", description, url;
    public TrackType type;

    /** A null type is guessed from the url. */
    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type != null ? type : TrackType.guess(this.url);
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", null);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match through a == b; a null and a non-null item never match.
        return a == b || (a != null && a.isSameAs(b));
    }

    boolean isSameAs(AudioItem other) {
        return other != null && Objects.equals(url, other.url) && Objects.equals(title, other.title);
    }

    boolean isRemote() {
        return isRemoteUrl(url);
    }

    /**
     * Only the url is checked, not the type, so any http or https track qualifies, including a
     * STREAM.
     */
    boolean shouldShareUrl() {
        return isRemote();
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    private static boolean isRemoteUrl(String url) {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel. Type is written by name, so
        // the item must have a non-null type.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the three reads fill url, title and
            // description in write order; valueOf throws if the name is not a TrackType.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
