/*
 * Receives a TrackInfoTask's outcome for one AudioItem of an Audio365624 activity: loaded metadata
 * goes to showTrackInfoOnUi, and error pages for two codes are kept in lastBadHtml.
 */
package com.mivorio.dev720744.app832398;

final class Audio365624_ChoiceListener
  implements TrackInfoTask.Callback
{
  final Audio365624 activity;
  final AudioItem item;

  Audio365624_ChoiceListener(Audio365624 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    activity.showTrackInfoOnUi(item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only a server without a status page, or one that answered without a status line, records
    // the returned page in lastBadHtml. Every other code is ignored.
    switch (code)
    {
    // default returns early; both cases below are empty and fall out of the switch to the store.
    default:
      return;
    case TrackInfoTask.NO_STATUS_PAGE:
    case TrackInfoTask.NOT_STATUS_LINE:
    }
    activity.lastBadHtml = html;
  }
}
