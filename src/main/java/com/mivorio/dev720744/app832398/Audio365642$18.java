package com.mivorio.dev720744.app832398;

/**
 * Fallback that shows only the item's title and description, with the same fields blanked as for a
 * null result.
 */
final class Audio365642$18
  implements Runnable
{
  final Audio365642 activity;
  final AudioItem item;

  Audio365642$18(Audio365642 paramAudio365642, AudioItem paramAudioItem)
  {
    this.activity = paramAudio365642;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio365642.finishTrackInfoRequest(this.activity);
    // The lookup is reset before the fields are filled here, whereas the listener resets it
    // afterwards.
    Audio365642.resetTrackInfoLookup(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio365642.refreshTrackInfo(this.activity);
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
