/*
 * Callback for one AudioItem of an Audio365631 activity: a loaded TrackMetadata goes to
 * showTrackInfoDialog together with that item, and two error codes keep the returned html.
 */
package com.mivorio.dev720744.app832398;

/**
 * Forwards the selection made for one item to the track info dialog of its owner.
 */
final class Audio365631_ChoiceListener implements TrackInfoTask.Callback {
	final Audio365631 owner;
	final AudioItem item;

	Audio365631_ChoiceListener(Audio365631 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

@Override
public final void onTrackInfoLoaded(TrackMetadata selection) {
	owner.showTrackInfoDialog(item, selection);
}

@Override
public final void onError(String html, int error) {
	// Only NO_STATUS_PAGE and NOT_STATUS_LINE keep the html in lastBadHtml; all others are ignored.
	if ((error != TrackInfoTask.NO_STATUS_PAGE) && (error != TrackInfoTask.NOT_STATUS_LINE))
		return;
	// Overwrites any page stored earlier.
	owner.lastBadHtml = html;
}
}
