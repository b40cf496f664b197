/*
 * Passes TrackInfoTask results to the owning screen: loaded metadata goes to showTrackInfoOnUi
 * together with the item captured at construction, while an error only stores the page for two
 * codes.
 */
package com.mivorio.dev720744.app832398;

final class TrackInfoLoadCallback implements TrackInfoTask.Callback {
	@Override
	public final void onTrackInfoLoaded(TrackMetadata result) {
		owner.showTrackInfoOnUi(item, result);
	}

	@Override
	public final void onError(String page, int code)
	{
		// Only NO_STATUS_PAGE and NOT_STATUS_LINE record the page. Other error codes are ignored.
		if ((code == TrackInfoTask.NO_STATUS_PAGE) || (code == TrackInfoTask.NOT_STATUS_LINE))
		{
			owner.lastBadHtml = page;
		}
	}

	final Audio365624 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio365624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
