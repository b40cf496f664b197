/*
 * Callback that merges a fetched TrackMetadata with one AudioItem in an Audio365647 activity's
 * track fields, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev720744.app832398;

final class Audio365642_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio365647 activity;
  final AudioItem item;

  Audio365642_TrackInfoListener(Audio365647 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void metadataReceived(TrackMetadata metadata)
  {
    // Every field is reset below, so nothing left over from an earlier track is shown.
    this.activity.removeDialog(3);
    this.activity.resetTrackInfoState();
    this.activity.trackTitle = this.item.title;
    if (metadata != null)
    {
      // A non-null result is copied as given, so a null artist, album or year inside it stays
      // null.
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    }
    else
    {
      // A null result still shows the dialog, with title and description from the item and the
      // other fields blank.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Blank in both branches, so fetched metadata never fills the shoutcast field.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio365647.updateTrackInfo(this.activity);
    // The flag is set before showDialog(2), so it is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    // Here the dialog reset follows the field updates, just before the dialog is shown.
    Audio365647.resetTrackInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
