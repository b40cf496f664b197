/*
 * Callback that fills an Audio365631 activity's track info fields from one AudioItem and a fetched
 * TrackMetadata, then shows them.
 */
package com.mivorio.dev720744.app832398;

final class Audio365631_TrackInfoListener implements TrackInfoCallback {
	final Audio365631 owner;
	final AudioItem item;

	Audio365631_TrackInfoListener(Audio365631 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

/**
 * Replaces dialog 3 with dialog 2. A null info clears artist, album and year to empty strings, and
 * the shoutcast field is always cleared. The text is updated before the dialog is shown.
 */
@Override
public final void metadataReceived(TrackMetadata info) {
	owner.removeDialog(3);
	owner.resetTrackInfoState();
	owner.trackInfoTitle = item.title;
	if (info != null) {
		// A non-null info is copied as given, so a null artist, album or year inside it stays
		// null.
		owner.trackInfoArtist = info.artist;
		owner.trackInfoAlbum = info.album;
		owner.trackInfoYear = info.year;
	} else {
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
	}
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio365631.updateTrackInfo(owner);
	owner.showingTrackInfo = true;
	// Reset after the fields and the flag are set, just before showDialog(2).
	Audio365631.resetTrackInfoDialog(owner);
	owner.showDialog(2);
}
}
