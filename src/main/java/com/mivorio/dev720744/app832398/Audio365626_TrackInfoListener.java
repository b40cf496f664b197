/*
 * Callback that merges a TrackMetadata result with one AudioItem's title and description in an
 * Audio365626 activity's trackInfo_ fields, then swaps the progress dialog for the title dialog.
 */
package com.mivorio.dev720744.app832398;

final class Audio365626_TrackInfoListener implements TrackInfoCallback {

    Audio365626_TrackInfoListener(Audio365626 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void metadataReceived(TrackMetadata _info) {
        // The progress dialog is removed before the title dialog is shown with the track details.
        activity.removeDialog(Audio365626.PROGRESS_DIALOG);
        activity.resetTrackInfoState();
        activity.trackInfo_Title = item.title;
        if (_info != null) {
            // Copied as given, so a non-null result with a null artist, album or year passes that
            // null on.
            activity.trackInfo_Artist = _info.artist;
            activity.trackInfo_Album = _info.album;
            activity.trackInfo_Year = _info.year;
        } else {
            activity.trackInfo_Artist = "";
            activity.trackInfo_Album = "";
            activity.trackInfo_Year = "";
        }
        // Empty in both branches, so fetched metadata never fills the shoutcast field.
        activity.trackInfo_Shoutcast = "";
        activity.trackInfo_Description = item.description;
        Audio365626.updateTrackInfo(activity);
        // Set before showDialog(TITLE_DIALOG) so the dialog is built with the flag already true.
        activity.showingTrackInfo = true;
        // Here the dialog reset follows the field updates and comes just before the dialog is
        // shown.
        Audio365626.resetTrackInfoDialog(activity);
        activity.showDialog(Audio365626.TITLE_DIALOG);
    }

    final Audio365626 activity;
    final AudioItem item;
}
