/*
 * Reads a track's tags on a background thread with MediaMetadataRetriever and always releases the
 * retriever. Any runtime failure gives empty metadata instead of an error, so callers always
 * receive a result.
 */
package com.mivorio.dev720744.app832398;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of the track at a url.
 */
public class MetadataTask extends TrackInfoTask<String> {

    MetadataTask(Callback callback) {
        super(callback);
    }

    MetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed, so remote urls are requested without extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can not read has no tags to show.
            return TrackMetadata.empty();
        } finally {
            // The retriever is released whether the tags were read or an exception was caught.
            release(retriever);
        }
    }
}
