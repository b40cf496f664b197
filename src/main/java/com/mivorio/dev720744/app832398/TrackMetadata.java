/*
 * Holds one immutable result of a track-info lookup, either a stream's status counts and current
 * song or a file's tags. Both public-facing constructors delegate to the private one, filling the
 * fields of the other kind with zeros and empty strings, so no string field is ever null. The
 * single EMPTY instance returned by empty() is the "nothing found" value, and callers test for it
 * by identity.
 */
package com.mivorio.dev720744.app832398;

/**
 * What the track-info tasks find out about a track: a live stream's SHOUTcast status (listeners,
 * whether the stream is up, its bitrate and the song playing now), or a file's artist, album and
 * year tags. empty() is the one instance meaning "nothing found"; the screens compare it with ==.
 */
public class TrackMetadata {
    /**
     * All counts are zero and all strings empty. Because callers compare with ==, a separately
     * built all-zero instance would not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "", "", "", "");

    public final int currentListeners;
    // Not 0 while the stream is up.
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String title;
    public final String artist;
    public final String album;
    public final String year;

    private TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                          int bitrate, String title, String artist, String album, String year) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * A stream's status, in the order of its /7.html line.
     */
    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
                  int bitrate, String title) {
        this(currentListeners, online, peakListeners, maxListeners, uniqueListeners, bitrate, title, "", "", "");
    }

    /**
     * A file's tags; a missing tag is empty.
     */
    TrackMetadata(String artist, String album, String year) {
        // Null tags become empty strings, so artist, album and year are never null. The title
        // stays empty, which keeps getTitle's never-null promise for file results too.
        this(0, 0, 0, 0, 0, 0, "", artist != null ? artist : "", album != null ? album : "", year != null ? year : "");
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The song a stream is playing now; never null.
     */
    public String getTitle() {
        return title;
    }
}
