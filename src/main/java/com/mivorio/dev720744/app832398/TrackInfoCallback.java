/*
 * A single-method callback for tasks whose caller needs no error details.
 */
package com.mivorio.dev720744.app832398;

/**
 * Receives a track-info task's result on the main thread: TrackMetadata.empty() when nothing
 * could be found.
 */
public interface TrackInfoCallback {
    void metadataReceived(TrackMetadata metadata);
}
