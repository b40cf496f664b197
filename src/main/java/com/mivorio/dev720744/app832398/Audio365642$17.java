package com.mivorio.dev720744.app832398;

final class Audio365642$17
  implements TrackInfoCallback
{
  final Audio365642 activity;
  final AudioItem item;

  Audio365642$17(Audio365642 paramAudio365642, AudioItem paramAudioItem)
  {
    this.activity = paramAudio365642;
    this.item = paramAudioItem;
  }

  @Override
  public final void metadataReceived(TrackMetadata paramTrackInfo)
  {
    // Every field is reset below, so nothing left over from an earlier track is shown.
    this.activity.removeDialog(3);
    Audio365642.finishTrackInfoRequest(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackInfoArtist = paramTrackInfo.artist;
      this.activity.trackInfoAlbum = paramTrackInfo.album;
      this.activity.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      // A null result still shows the dialog, with title and description from the item and the
      // other fields blank.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    Audio365642.refreshTrackInfo(this.activity);
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    Audio365642.resetTrackInfoLookup(this.activity);
    this.activity.showDialog(2);
  }
}
