/*
 * Receives a TrackInfoTask's outcome for one AudioItem of an Audio365647 activity, passing loaded
 * metadata to showTrackInfo and keeping the html for two error codes.
 */
package com.mivorio.dev720744.app832398;

/**
 * Choice listener bound to one activity and item. A selection is passed on together with both.
 */
final class Audio365642_ChoiceListener
  implements TrackInfoTask.Callback
{
  final Audio365647 activity;
  final AudioItem item;

  Audio365642_ChoiceListener(Audio365647 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only these error codes keep the returned text.
    switch (code)
    {
    default:
      return;
    // Codes -3 and -1 have no body, so they fall out of the switch to the store below; any other
    // code, say 0, hits default and returns.
    case -3:
    case -1:
    }
    // All other codes are ignored.
    this.activity.lastBadHtml = html;
  }
}
