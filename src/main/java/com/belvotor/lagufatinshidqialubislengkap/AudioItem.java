/*
 * Holds one track's text fields and its type, and passes between components as a Parcelable.
 * Whether a track is an asset, cacheable, or the same track as another is decided from its url
 * alone, while equals and hashCode compare every field.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

// One track of a playlist.
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        // The resource array Audio492987_track_types holds "file" or "stream".
        public static TrackType fromString(String s) {
            // Anything but "stream" in any letter case, null included, gives FILE.
            return "stream".equalsIgnoreCase(s) ? LIVE_STREAM : FILE;
        }
    }

    /**
     * empty() returns this one instance rather than a new item on each call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String url;
    public String description;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        // A null type becomes FILE, so writeToParcel's trackType.name() never meets null.
        this.trackType = trackType != null ? trackType : TrackType.FILE;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        url = in.readString();
        description = in.readString();
        // Fields are read in the order writeToParcel writes them; valueOf throws on a name the
        // enum does not have.
        trackType = TrackType.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    // A url without a scheme names a file shipped in assets/, under the playlist's folder when that is non-empty.
    public boolean isAsset() {
        return hasUrl() && !url.contains("://");
    }

    public boolean isCacheable() {
        // Only urls with a scheme are cacheable; an item with no url is neither an asset nor
        // cacheable.
        return hasUrl() && !isAsset();
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike isSameTrack, the url is compared exactly here, so urls differing only in case
        // make the items unequal.
        return Objects.equals(title, other.title) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && Objects.equals(url, other.url) && Objects.equals(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, album, artist, year, url, description, trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
