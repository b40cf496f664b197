package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365642_TrackInfoFailure
  implements Runnable
{
  final Audio365647 activity;

  Audio365642_TrackInfoFailure(Audio365647 paramAudio365642)
  {
    this.activity = paramAudio365642;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
