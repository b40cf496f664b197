package com.mivorio.dev720744.app832398;

final class TrackInfoLoadCallback implements TrackInfoTask.Callback {
	@Override
	public final void onTrackInfoLoaded(TrackMetadata result) {
		owner.showTrackInfoOnUi(item, result);
	}

	@Override
	public final void onError(String badUrl, int badStatusCode)
	{
		// Only codes -3 and -1 record the URL. Other error codes are ignored.
		if ((badStatusCode == -3) || (badStatusCode == -1))
		{
			owner.lastBadHtml = badUrl;
		}
	}

	final Audio365624 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio365624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
