/*
 * Removes dialog 3 and shows a long toast telling the user the track info could not be fetched.
 */
package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}

	final Audio365624 owner;

	TrackInfoErrorRunnable(Audio365624 owner) {
		this.owner = owner;
	}
}
