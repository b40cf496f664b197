/*
 * Fills the track-info fields from received metadata and shows dialog 2; unlike
 * ShowTrackInfoRunnable, the dialog reset runs after updateTrackInfo, just before the dialog is
 * shown.
 */
package com.mivorio.dev720744.app832398;

final class TrackDetailsCallback implements TrackInfoCallback {

	@Override
	public final void metadataReceived(TrackMetadata details) {
		owner.removeDialog(3);

		owner.resetTrackInfoState();

		owner.trackInfoTitle = item.title;
		// Null details give empty artist, album and year, so the dialog still opens with the
		// item's title and description.
		if (details != null) {
			owner.trackInfoArtist = details.artist;
			owner.trackInfoAlbum = details.album;
			owner.trackInfoYear = details.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio365624.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		Audio365624.resetTrackInfoDialog(owner);
		owner.showDialog(2);
	}

	final Audio365624 owner;
	final AudioItem item;

	TrackDetailsCallback(Audio365624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
