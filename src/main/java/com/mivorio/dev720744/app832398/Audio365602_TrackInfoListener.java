/*
 * Callback that merges a fetched TrackMetadata with one AudioItem's title and description in an
 * Audio365624 activity's track info fields, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev720744.app832398;

final class Audio365602_TrackInfoListener
  implements TrackInfoCallback
{
  final Audio365624 activity;
  final AudioItem item;

  Audio365602_TrackInfoListener(Audio365624 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void metadataReceived(TrackMetadata details)
  {
    // Dialog 3 is dismissed and the task cleared before the fields shown by dialog 2 are replaced.
    activity.removeDialog(3);
    activity.resetTrackInfoState();
    activity.trackInfoTitle = item.title;
    // Null details blank artist, album and year. Title and description still come from the item.
    if (details != null)
    {
      // Copied as given, so non-null details with a null artist, album or year pass that null on.
      activity.trackInfoArtist = details.artist;
      activity.trackInfoAlbum = details.album;
      activity.trackInfoYear = details.year;
    }
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // Blank in both branches, so fetched details never fill the shoutcast field.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    Audio365624.updateTrackInfo(activity);
    activity.showingTrackInfo = true;
    // Here the dialog reset comes after the fields and the flag are set, just before
    // showDialog(2).
    Audio365624.resetTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
