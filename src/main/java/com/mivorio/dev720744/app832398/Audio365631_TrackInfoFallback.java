/*
 * Runnable that shows dialog 2 of an Audio365631 activity with only one item's title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev720744.app832398;

final class Audio365631_TrackInfoFallback implements Runnable {
	final Audio365631 owner;
	final AudioItem item;

	Audio365631_TrackInfoFallback(Audio365631 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

@Override
public final void run() {
	owner.removeDialog(3);
	owner.resetTrackInfoState();
	// The dialog reset comes before the fields are filled.
	Audio365631.resetTrackInfoDialog(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	// Runs once all six fields hold this item's values.
	Audio365631.updateTrackInfo(owner);
	owner.showingTrackInfo = true;
	owner.showDialog(2);
}
}
