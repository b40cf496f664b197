/*
 * Callback that fills an Audio365647 activity's track fields from one AudioItem and a fetched
 * TrackMetadata, then shows them in dialog 2.
 */
package com.mivorio.dev720744.app832398;

final class Audio365644_TrackInfoListener implements TrackInfoCallback {
    final Audio365647 activity;

    final AudioItem item;

    Audio365644_TrackInfoListener(Audio365647 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * This closes dialog 3 and opens dialog 2. A null result leaves artist, album and year
     * empty rather than null; title and description always come from the item.
     */
    @Override
    public final void metadataReceived(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackTitle = item.title;
        if (metadata != null) {
            // Copied as given, so a null artist, album or year inside a non-null result stays
            // null.
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Cleared in both branches, so fetched metadata never sets it.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio365647.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // Reset after the fields and the flag are set, right before the dialog is shown.
        Audio365647.resetTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
