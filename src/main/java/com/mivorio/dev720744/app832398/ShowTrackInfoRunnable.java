/*
 * Shows the track-info dialog for an item using only its title and description, clearing artist,
 * album, year and shoutcast. Dialog 3 is removed and the info state and dialog are reset before
 * the fields are filled and dialog 2 is shown.
 */
package com.mivorio.dev720744.app832398;

final class ShowTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTrackInfoState();

		Audio365624.resetTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		Audio365624.updateTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio365624 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio365624 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
