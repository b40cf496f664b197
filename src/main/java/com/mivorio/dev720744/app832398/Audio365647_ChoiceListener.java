/*
 * Passes a track-info task's outcome to the activity. Loaded metadata shows info for the item
 * captured at construction, and two error codes keep the returned page.
 */
package com.mivorio.dev720744.app832398;

final class Audio365647_ChoiceListener
implements TrackInfoTask.Callback {
    final Audio365647 activity;
    final AudioItem item;

    Audio365647_ChoiceListener(Audio365647 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the returned page in lastBadHtml; other codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
