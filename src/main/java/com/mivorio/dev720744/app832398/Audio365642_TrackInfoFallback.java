/*
 * Runnable that switches an Audio365647 activity from dialog 3 to dialog 2, showing one
 * AudioItem's title and description without fetched metadata.
 */
package com.mivorio.dev720744.app832398;

/**
 * Fallback that shows only the item's title and description, with the same fields blanked as for a
 * null result.
 */
final class Audio365642_TrackInfoFallback
  implements Runnable
{
  final Audio365647 activity;
  final AudioItem item;

  Audio365642_TrackInfoFallback(Audio365647 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Called before any field is written, so every value set below is the one shown.
    this.activity.resetTrackInfoState();
    // The dialog scroll is reset before the fields are filled here, whereas the listener resets it
    // afterwards.
    Audio365647.resetTrackInfoDialog(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    // Runs once all six track fields hold this item's values.
    Audio365647.updateTrackInfo(this.activity);
    // Set before showDialog(2), so the flag is true when the dialog appears.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
