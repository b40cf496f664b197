/*
 * Runnable that shows dialog 2 of an Audio365647 activity with one AudioItem's title and
 * description and every other track field blank.
 */
package com.mivorio.dev720744.app832398;

final class Audio365644_TrackInfoFallback implements Runnable {
    final Audio365647 activity;

    final AudioItem item;

    Audio365644_TrackInfoFallback(Audio365647 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        // Reset before the fields are filled.
        Audio365647.resetTrackInfoDialog(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        // Runs after all six track fields hold this item's values.
        Audio365647.updateTrackInfo(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
