package com.mivorio.dev720744.app832398;

final class Audio365642_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio365647 activity;
  final AudioItem item;

  Audio365642_TrackInfoListener(Audio365647 paramAudio365642, AudioItem paramAudioItem)
  {
    this.activity = paramAudio365642;
    this.item = paramAudioItem;
  }

  @Override
  public final void metadataReceived(TrackMetadata paramTrackInfo)
  {
    // Every field is reset below, so nothing left over from an earlier track is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    this.activity.trackTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.activity.trackArtist = paramTrackInfo.artist;
      this.activity.trackAlbum = paramTrackInfo.album;
      this.activity.trackYear = paramTrackInfo.year;
    }
    else
    {
      // A null result still shows the dialog, with title and description from the item and the
      // other fields blank.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio365647.updateTrackInfo(this.activity);
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    Audio365647.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
