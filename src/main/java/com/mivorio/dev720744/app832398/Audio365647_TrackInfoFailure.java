/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365647_TrackInfoFailure
implements Runnable {
    final Audio365647 activity;

    Audio365647_TrackInfoFailure(Audio365647 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Only dialog 3 is removed here; no info dialog follows.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
