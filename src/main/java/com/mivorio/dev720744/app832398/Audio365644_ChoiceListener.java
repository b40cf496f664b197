/*
 * Receives a TrackInfoTask's outcome for one AudioItem of an Audio365647 activity: loaded metadata
 * goes to showTrackInfo, and codes -3 and -1 keep the returned html.
 */
package com.mivorio.dev720744.app832398;

final class Audio365644_ChoiceListener implements TrackInfoTask.Callback {
    final Audio365647 activity;

    final AudioItem item;

    Audio365644_ChoiceListener(Audio365647 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // Both listed codes reach the store, while every other code breaks out and leaves
        // lastBadHtml unchanged.
        switch(statusCode) {
        default:
            break;
        case -3:
        case -1:
            activity.lastBadHtml = badHtml;
            break;
        }
    }
}
