/*
 * Runnable run when track info can not be fetched for an Audio365624 activity; it carries no item.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365602_TrackInfoFailure
  implements Runnable
{
  final Audio365624 activity;

  Audio365602_TrackInfoFailure(Audio365624 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog drops the dialog instead of only hiding it, so a later showDialog(3) builds it
    // anew.
    activity.removeDialog(3);
    // Closes dialog 3 and reports the failure.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
