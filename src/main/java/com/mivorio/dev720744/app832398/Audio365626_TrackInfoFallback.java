/*
 * Runnable that opens the title dialog of an Audio365626 activity with one AudioItem's title and
 * description and no fetched metadata.
 */
package com.mivorio.dev720744.app832398;

final class Audio365626_TrackInfoFallback implements Runnable {

    Audio365626_TrackInfoFallback(Audio365626 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void run() {
        // Same result as the listener with null info: all fields beyond title and description are
        // blanked.
        activity.removeDialog(Audio365626.PROGRESS_DIALOG);
        activity.resetTrackInfoState();
        // Unlike the listener, this runs before the info fields are assigned.
        Audio365626.resetTrackInfoDialog(activity);
        // Title and description come from the item, and the other four fields are set to empty
        // strings instead of being left as they were.
        activity.trackInfo_Title = item.title;
        activity.trackInfo_Artist = "";
        activity.trackInfo_Album = "";
        activity.trackInfo_Year = "";
        activity.trackInfo_Shoutcast = "";
        activity.trackInfo_Description = item.description;
        // Runs after every trackInfo_ field is assigned, so it works from this item's values.
        Audio365626.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        // The flag was set on the line above, so it is true when the dialog is shown.
        activity.showDialog(Audio365626.TITLE_DIALOG);
    }

    final Audio365626 activity;
    final AudioItem item;
}
