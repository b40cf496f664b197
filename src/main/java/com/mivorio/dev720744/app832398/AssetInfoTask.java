/*
 * Reads tags from one asset descriptor on a background thread: the descriptor's region is handed
 * to a MediaMetadataRetriever, and readTags builds the result from it. The retriever is released
 * and the descriptor closed whether or not the read succeeds.
 */
package com.mivorio.dev720744.app832398;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset track, and closes its descriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read and closed.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to the asset's own region, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the retriever can not read has no tags to show.
            return TrackMetadata.empty();
        } finally {
            release(retriever);
            try {
                file.close();
            } catch (IOException e) {
                // It is closed either way.
            }
        }
    }
}
