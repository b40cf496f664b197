/*
 * Holds an ordered list of AudioItems with a cursor, shuffle and repeat modes, and builds that
 * list in three ways. Builder fills it on the main thread from four parallel resource arrays and
 * skips FEED entries. PlaylistBuilder is itself a Playlist: it walks the same arrays on a worker
 * thread, fetches each FEED entry's RSS feed and adds one REMOTE track per enclosure. PlaylistFile
 * saves a playlist as JSON in private storage and reads it back, keeping builtTime as the file's
 * timestamp. Both workers keep a volatile State that another thread may set to CANCELLED, and they
 * check it between steps.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of AudioItems with a cursor (the current index), its shuffle and repeat modes and
 * the player's state. Its entries come from four parallel string arrays (files, titles,
 * descriptions and track types); id names the screen that owns it and folder is the asset folder
 * of its ASSET tracks.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK holds the cursor in advance only when the reason is COMPLETED; ALL_TRACKS makes
     * both advance and previous wrap around the ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    // COMPLETED: the track played to its end, so a track that repeats plays again.
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // The entries this playlist was built from.
    public String[] files;
    /**
     * The four arrays are parallel: addEntry reads files[i], titles[i], descriptions[i] and
     * trackTypes[i] with the same i, so the other three must be at least as long as files.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    // Descriptive fields that the playlist managers carry through an expansion.
    public String author, imageUrl, description, category, artist, genre, album, detailsUrl, infoUrl;
    public String creator, info, annotation, image;
    public long renderTime, readEveryMs;
    public int reconnectDelaySecs, repositionSeconds;

    /**
     * Tracks in play order. shuffle reorders this list in place, and hasSameContent compares it
     * with List.equals, so two lists match only when their items are equal pair by pair in the
     * same order.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track is current, and getItem and getCurrentItem then return null.
     * setCurrentIndex stores any value without a range check, so callers that need a track test
     * isValidIndex.
     */
    int currentIndex = -1;
    // When the tracks were built: a saved playlist keeps it, so its age counts from the expansion.
    long builtTime;

    /**
     * Modes start as SEQUENTIAL and OFF, and builtTime stays 0 until a builder or
     * PlaylistFile.read sets it.
     */
    Playlist(String id, String folder) {
        this.id = id;
        this.folder = folder;
    }

    /**
     * True when the track types array holds a FEED entry with a file, which only expanding
     * resolves into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        String[] types = context.getResources().getStringArray(trackTypesId);
        String[] files = context.getResources().getStringArray(trackFilesId);
        // The loop stops at the shorter array, so a type with no matching file is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The type string is compared with the enum name, and an empty file string does not
            // count as expandable.
            if (AudioItem.Source.FEED.name().equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    // Called before a screen compares its list with the service's; there is nothing to prepare.
    public static void ensureLoaded() {
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Both checks are needed: with 3 items and currentIndex 5, isCurrentIndex(5) is false even
        // though the indexes match.
        return index == currentIndex && isValidIndex(index);
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int indexOf(AudioItem item) {
        // Works through AudioItem.equals, so an equal track that is a different object is found at
        // the first equal position.
        return items.indexOf(item);
    }

    public int indexOfUri(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items with no url are skipped, so indexOfUri(null) always returns -1; when urls
            // repeat, the first match wins.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor one track back; before the first track it wraps only when all tracks
     * repeat. Returns whether the cursor is on a track.
     */
    public boolean previous() {
        // Example with 3 tracks: index 2 goes to 1. Index 0 stays 0 and returns true unless
        // ALL_TRACKS moves it to 2. Index -1 stays -1 and returns false unless ALL_TRACKS moves it
        // to 2.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
        return isValidIndex(currentIndex);
    }

    /**
     * Moves the cursor to the next track, or keeps it on a track that repeats when that track has
     * played to its end. Past the last track it wraps only when all tracks repeat, and otherwise
     * stays and returns false.
     */
    public boolean advance(AdvanceReason reason) {
        // A MANUAL skip ignores ONE_TRACK and moves on as if repeat were OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // From -1 this moves to index 0, so calling advance on a playlist with no cursor starts it
        // at the first track.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with 3 tracks at index 2: ALL_TRACKS goes to 0; any other mode leaves the cursor
        // at 2 and returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Reshuffles the tracks in place; the current track stays current at its new place.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // Collections.shuffle uses a default source of randomness, so each call gives a new order.
        Collections.shuffle(items);
        if (current != null) {
            // indexOf goes by equals, so when an equal duplicate exists the cursor lands on the
            // first equal item, which may not be the object that was current.
            currentIndex = items.indexOf(current);
        }
    }

    // The same playlist, perhaps as another object or in another order: the ids agree.
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id never counts as the same as any other, not even one that also
        // has a null id.
        return other != null && id != null && id.equals(other.id);
    }

    // The very same object.
    public boolean matches(Object other) {
        return this == other;
    }

    // The same tracks in the same order.
    public boolean hasSameContent(Playlist other) {
        return other != null && items.equals(other.items);
    }

    // Adds the track of entry i of the arrays; a FEED entry only expanding resolves, and gives false.
    boolean addEntry(int i) {
        // valueOf throws IllegalArgumentException for a string that is not a Source name.
        // Builder.build lets that exception through, while PlaylistBuilder.build catches it and
        // marks the build FAILED.
        AudioItem.Source source = AudioItem.Source.valueOf(trackTypes[i]);
        if (source == AudioItem.Source.FEED) {
            return false;
        }
        // The track keeps its array position; items are appended in entry order.
        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
        return true;
    }

    /**
     * Returns second itself when first is null, so the first call shares the caller's array.
     * Otherwise it returns a new array holding first's entries followed by second's.
     */
    static String[] concat(String[] first, String[] second) {
        if (first == null) {
            return second;
        }
        List<String> all = new ArrayList<>(Arrays.asList(first));
        all.addAll(Arrays.asList(second));
        return all.toArray(new String[0]);
    }

    /**
     * Builds a screen's playlist on the main thread, straight from its resource arrays, or as the
     * empty shell that a playlist manager expands.
     */
    public static class Builder {
        public String storagePath;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files, titles, descriptions, types;

        /**
         * The context is not kept; fromResources takes its own.
         */
        public Builder(Context context) {
        }

        /**
         * Reads all four arrays together, because build indexes them in parallel by the files
         * array.
         */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesId);
            titles = resources.getStringArray(titlesId);
            descriptions = resources.getStringArray(descriptionsId);
            types = resources.getStringArray(typesId);
            return this;
        }

        public Playlist build() {
            // ownerClassName becomes the playlist id and storagePath its asset folder; source is
            // not used here.
            Playlist playlist = new Playlist(ownerClassName, storagePath);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // builtTime is stamped even for an empty shell, so a shell counts as built now.
            playlist.builtTime = System.currentTimeMillis();
            // Without fromResources the playlist has no entries, no arrays and a cursor of -1; a
            // playlist manager expands it later.
            if (files != null) {
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = types;
                for (int i = 0; i < files.length; i++) {
                    // FEED entries are skipped here because addEntry refuses them; only
                    // PlaylistBuilder resolves them.
                    playlist.addEntry(i);
                }
            }
            return playlist;
        }
    }

    /**
     * Expands a playlist on a manager's worker thread: each FEED entry's podcast feed (RSS 2.0) is
     * fetched and every item with an enclosure becomes a REMOTE track. It is itself the playlist it
     * builds; build() returns null when it was cancelled or a feed could not be read.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * PENDING until build runs. cancel may set CANCELLED from another thread, and volatile
         * makes that value visible to the loops in build and addFeed.
         */
        public volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistBuilder(String id, String folder) {
            super(id, folder);
        }

        // Appends the entries to those the builder already holds.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Each array is extended in the same way, so entries added in one call keep matching
            // positions across all four.
            this.files = concat(this.files, files);
            this.titles = concat(this.titles, titles);
            this.descriptions = concat(this.descriptions, descriptions);
            this.trackTypes = concat(this.trackTypes, trackTypes);
            return this;
        }

        public Playlist build() {
            state = PlaylistFile.State.RUNNING;
            try {
                // Entries are handled in array order, so a feed's tracks take the place of its
                // entry. A cancel stops the loop before the next entry.
                for (int i = 0; files != null && i < files.length && !isCancelled(); i++) {
                    if (!addEntry(i)) {
                        // addEntry refuses only FEED entries, and a FEED entry's file is the URL
                        // of its feed.
                        addFeed(files[i]);
                    }
                }
            } catch (IOException | RuntimeException e) {
                // The RuntimeException branch also covers an unknown track type name from
                // addEntry.
                e.printStackTrace();
                // A cancel that came first keeps the state CANCELLED rather than FAILED.
                if (state != PlaylistFile.State.CANCELLED) {
                    state = PlaylistFile.State.FAILED;
                }
                // Tracks added before the failure stay in items, but returning null tells the
                // caller to drop the whole build.
                return null;
            }
            // A cancel during the last feed ends that parse quietly, without an exception, so it
            // has to be checked again here.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistFile.State.DONE;
            // builtTime is set at the end, so the playlist's age counts from the moment expansion
            // finished.
            builtTime = System.currentTimeMillis();
            return this;
        }

        private void addFeed(String url) throws IOException {
            // The connection uses default settings; no timeouts are set here.
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200, including a redirect, fails the whole build.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException(url + ": HTTP " + connection.getResponseCode());
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser find it from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                AudioItem item = null;
                String text = "";
                // The loop walks the feed as a stream of events until the document ends; a cancel
                // ends it early and keeps the tracks found so far.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    String name = parser.getName();
                    // Each item start tag begins a fresh REMOTE track. Titles and descriptions
                    // outside an item, such as the channel's own, are ignored because item is null
                    // there.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                        // Only the url attribute is read; if an item has several enclosures, the
                        // last one wins.
                        item.url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        // Keeps the text of the most recent TEXT event so the matching end tag can
                        // use it.
                        text = parser.getText();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        // Example: the sequence title start, TEXT " Ep 1 ", title end gives the
                        // title Ep 1. If a title holds a child element, the child's end tag clears
                        // the text and the title becomes empty.
                        if ("title".equals(name)) {
                            item.title = text.trim();
                        } else if ("description".equals(name)) {
                            item.description = text.trim();
                        } else if ("item".equals(name)) {
                            // An item with no enclosure url is dropped.
                            if (item.url != null) {
                                items.add(item);
                            }
                            item = null;
                        }
                    }
                    // Clearing the text on every non-TEXT event means an end tag only sees text
                    // that came directly before it.
                    if (event != XmlPullParser.TEXT) {
                        text = "";
                    }
                }
            } catch (XmlPullParserException e) {
                // XML errors become IOException, so the single catch in build marks them FAILED.
                throw new IOException(url + ": " + e.getMessage(), e);
            } finally {
                // The connection is closed on every path, including an exception or a cancel.
                connection.disconnect();
            }
        }

        public void cancel() {
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's private storage. open reads the
     * file and its timestamp (when its tracks were built), read makes the playlist, save writes
     * one. Another thread may set state to CANCELLED at any time; the work then stops and the state
     * stays CANCELLED.
     */
    public static class PlaylistFile {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED value set by another thread is seen between the chunks of
         * open and before the write in save.
         */
        public volatile State state = State.PENDING;
        /**
         * Set by open from the file's timestamp key; read copies it into the playlist's builtTime.
         */
        public long timestamp;
        /**
         * Only save uses this; the no-argument constructor leaves it null for a file that will be
         * opened and read.
         */
        private final Playlist playlist;
        /**
         * Filled by open; read depends on open having finished with DONE first.
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String filename) throws IOException {
            // Every path through open ends in DONE, FAILED or a kept CANCELLED; the file is closed
            // by the try-with-resources.
            state = State.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Chunks are read until the end of the stream, and a cancel stops the reading
                // between chunks.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // A cancel returns with json unset and the state left CANCELLED.
                    return;
                }
                // The file is decoded as UTF-8, which is how save writes it.
                json = new JSONObject(bytes.toString("UTF-8"));
                // getLong throws JSONException when the key is missing, so a file without a
                // timestamp fails.
                timestamp = json.getLong("timestamp");
                finish(State.DONE);
            } catch (JSONException e) {
                // Parse errors are reported as FAILED and then wrapped so callers only need to
                // handle IOException.
                finish(State.FAILED);
                throw new IOException(filename + ": " + e.getMessage(), e);
            } catch (IOException e) {
                // A missing file arrives here as FileNotFoundException, which is an IOException;
                // it is rethrown after FAILED is set.
                finish(State.FAILED);
                throw e;
            }
        }

        /**
         * Leaves state unchanged; an unknown mode or source name throws IllegalArgumentException,
         * which is caught below.
         */
        public Playlist read(Context context) throws IOException {
            try {
                // folder and the track fields use optString with a null fallback, because save
                // drops keys whose value is null.
                Playlist result = new Playlist(json.getString("id"), json.optString("folder", null));
                result.builtTime = timestamp;
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("url", null), track.optString("title", null),
                            track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    result.items.add(item);
                }
                // The index is restored exactly as saved, without a check against the number of
                // tracks.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // The whole JSON document is built before the file is opened, so a cancel or a JSON
            // error leaves any existing file as it was.
            state = State.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // JSONObject.put removes a key whose value is null, so null fields are simply
                // absent from the file.
                out.put("id", playlist.id);
                out.put("folder", playlist.folder);
                // Storing builtTime, not the save time, lets a reloaded playlist keep its age from
                // the expansion.
                out.put("timestamp", playlist.builtTime);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("tracks", tracks);
                // This is the last cancel check; once the write starts it runs to the end.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes("UTF-8"));
                }
                finish(State.DONE);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e.getMessage(), e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
        }

        private void finish(State result) {
            // Sets the result unless a cancel came first, so a CANCELLED state is never replaced.
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
