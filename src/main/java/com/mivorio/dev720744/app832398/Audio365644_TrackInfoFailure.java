/*
 * Runnable for a failed track info request in an Audio365647 activity.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365644_TrackInfoFailure implements Runnable {
    final Audio365647 activity;

    Audio365644_TrackInfoFailure(Audio365647 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The dialog is removed, not only hidden, so a later showDialog(3) builds it again; the
        // long toast then reports the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
