/*
 * Holds one playlist track as plain public fields and moves it between components as a Parcelable.
 * Two items count as the same track only when both have the same non-null url, so the shared EMPTY
 * placeholder, whose url is null, matches nothing. The Source decides how the url is read: an
 * asset name for ASSET, a web address otherwise. Only REMOTE tracks may be cached.
 */
package com.mivorio.dev720744.app832398;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. url is an asset file name relative to the playlist's folder for an
 * ASSET track, and a web address for the others.
 */
public class AudioItem implements Parcelable {
    /**
     * One shared instance with a null url, so empty() never matches any track, not even itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    /**
     * The kind of a playlist entry, as the playlist's track types array spells it. A FEED entry
     * names a podcast feed that expanding the playlist turns into REMOTE tracks.
     */
    public enum Source {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    public String title;
    public String description;
    public String url;
    public Source source;
    public String artist;
    public String album;
    public String year;

    AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The placeholder for no current item; it matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False whenever a is null, even if b is null too.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // A null url on this side never matches, so two items without urls are never the same
        // track.
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // A remote file can be downloaded into the cache; a live stream can not.
    public boolean isCacheable() {
        return source == Source.REMOTE;
    }

    // True when url is a web link rather than an asset name.
    public boolean hasUrl() {
        // An ASSET item returns false whatever its url holds; for the others an empty or null url
        // also returns false.
        return source != Source.ASSET && !TextUtils.isEmpty(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // Source is written by name and read back with valueOf, so source must be set before
        // parceling.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads follow the write order exactly: url, title, description, source, then
            // artist, album and year.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
