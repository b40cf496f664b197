/*
 * Handles metadata for the item captured at construction. It closes dialog 3, fills the activity's
 * track fields and opens dialog 2 to show them.
 */
package com.mivorio.dev720744.app832398;

final class Audio365647_TrackInfoListener
implements TrackInfoCallback {
    final Audio365647 activity;
    final AudioItem item;

    Audio365647_TrackInfoListener(Audio365647 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void metadataReceived(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoState();
        this.activity.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year empty. Title and
        // description always come from the item.
        if (metadata != null) {
            this.activity.trackArtist = metadata.artist;
            this.activity.trackAlbum = metadata.album;
            this.activity.trackYear = metadata.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // Shoutcast is cleared on every call, so a value from an earlier track never shows here.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        Audio365647.updateTrackInfo(this.activity);
        // The flag is set before dialog 2 opens, so it is already true when the dialog appears.
        this.activity.showingTrackInfo = true;
        Audio365647.resetTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
