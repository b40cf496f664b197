/*
 * Runnable for a failed track info request: it drops dialog 3 of an Audio365631 activity and shows
 * a long toast.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365631_TrackInfoFailure implements Runnable {
	final Audio365631 owner;

	Audio365631_TrackInfoFailure(Audio365631 audio) {
		owner = audio;
	}

@Override
public final void run() {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
