/*
 * Runnable for the failed track info path: it drops the activity's progress dialog and shows a
 * long toast.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365626_TrackInfoFailure implements Runnable {

    Audio365626_TrackInfoFailure(Audio365626 _activity) {
        activity = _activity;
    }

    @Override
    public final void run() {
        // Removed rather than dismissed, so the next showDialog(PROGRESS_DIALOG) builds it again.
        activity.removeDialog(Audio365626.PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio365626 activity;
}
