/*
 * The base of the track-info tasks. A subclass does its work in doInBackground and returns
 * TrackMetadata, or null after setting page and error. Each task holds exactly one of two
 * callbacks, chosen by its constructor, and onPostExecute sends the result to that one. Static
 * helpers read the tags from a MediaMetadataRetriever and release it.
 */
package com.mivorio.dev720744.app832398;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Finds out about one track off the main thread for the track-info dialog and hands the result to
 * its callback on the main thread. A cancelled task calls nothing back.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> implements CancelableTask {
    // The error codes a task reports with the page it got.
    // The server answered, but not with a status line.
    static final int NOT_STATUS_LINE = -1;
    // The server could not be reached or stopped answering; trying again may work.
    static final int UNREACHABLE = -2;
    // The server has no status page: it answered with an HTTP error.
    static final int NO_STATUS_PAGE = -3;

    /**
     * Takes the errors too: the page the server sent (null when there was none) and its code.
     */
    public interface Callback {
        void onTrackInfoLoaded(TrackMetadata metadata);

        void onError(String page, int code);
    }

    /**
     * Exactly one of the two callbacks is set, and onPostExecute tests callback for null to pick
     * one.
     */
    private final Callback callback;
    private final TrackInfoCallback metadataCallback;
    // Set by doInBackground when it returns null.
    String page;
    /**
     * One of the negative codes above; it is read only when doInBackground returned null.
     */
    int error;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
        this.metadataCallback = null;
    }

    TrackInfoTask(TrackInfoCallback metadataCallback) {
        this.callback = null;
        this.metadataCallback = metadataCallback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // A TrackInfoCallback never receives null or an error, only TrackMetadata.empty(); a
        // Callback is told about errors through onError.
        if (callback == null) {
            metadataCallback.metadataReceived(metadata != null ? metadata : TrackMetadata.empty());
        } else if (metadata != null) {
            callback.onTrackInfoLoaded(metadata);
        } else {
            callback.onError(page, error);
        }
    }

    /**
     * The artist, album and year tags of the file the retriever was given.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // extractMetadata returns null for a tag the file lacks, so any of the three fields may be
        // null.
        return new TrackMetadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Call this once, after reading tags, to free the retriever.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
