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
	// Only error codes -3 and -1 keep the html in lastBadHtml; all others are ignored.
	if ((error != -3) && (error != -1))
		return;
	owner.lastBadHtml = html;
}
}
