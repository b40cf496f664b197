/*
 * Runnable that shows one AudioItem's track info in dialog 2 of an Audio365624 activity, using
 * only the item's own title and description.
 */
package com.mivorio.dev720744.app832398;

final class Audio365602_TrackInfoFallback
  implements Runnable
{
  final Audio365624 activity;
  final AudioItem item;

  Audio365602_TrackInfoFallback(Audio365624 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Fallback that shows only the item's title and description. Unlike the details callback, the
    // dialog is reset before the fields are filled.
    activity.removeDialog(3);
    // Called before any field is written, so every value set below is the one shown.
    activity.resetTrackInfoState();
    Audio365624.resetTrackInfoDialog(activity);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    // Runs after all six fields are set, so it works from this item's values.
    Audio365624.updateTrackInfo(activity);
    // Set before showDialog(2), so the flag is already true when the dialog appears.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
