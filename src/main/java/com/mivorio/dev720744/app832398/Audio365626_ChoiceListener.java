/*
 * Callback bound to one Audio365626 activity and one AudioItem that takes a TrackInfoTask's
 * outcome, showing loaded metadata for that item and keeping some error pages in lastBadHtml.
 */
package com.mivorio.dev720744.app832398;

final class Audio365626_ChoiceListener implements TrackInfoTask.Callback {

    Audio365626_ChoiceListener(Audio365626 _activity, AudioItem _item) {
        activity = _activity;
        item = _item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata _result) {
        // Hands the result and the item to the activity's showTrackInfo.
        activity.showTrackInfo(item, _result);
    }

    @Override
    public final void onError(String _html, int _errorCode) {
        // Only these two error codes keep the returned HTML; any other code is ignored.
        if (_errorCode == TrackInfoTask.NO_STATUS_PAGE || _errorCode == TrackInfoTask.NOT_STATUS_LINE) {
            activity.lastBadHtml = _html;
        }
    }

    final Audio365626 activity;
    final AudioItem item;
}
