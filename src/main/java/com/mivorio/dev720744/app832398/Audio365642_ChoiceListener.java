package com.mivorio.dev720744.app832398;

/**
 * Choice listener bound to one activity and item. A selection is passed on together with both.
 */
final class Audio365642_ChoiceListener
  implements TrackInfoTask.Callback
{
  final Audio365647 activity;
  final AudioItem item;

  Audio365642_ChoiceListener(Audio365647 paramAudio365642, AudioItem paramAudioItem)
  {
    this.activity = paramAudio365642;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackMetadata paramSelection)
  {
    this.activity.showTrackInfo(this.item, paramSelection);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only these error codes keep the returned text.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    // All other codes are ignored.
    this.activity.lastBadHtml = paramString;
  }
}
