package com.mivorio.dev720744.app832398;

final class ShowTrackInfoRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.resetTitleBlink();

		owner.startRefreshAnimation();

		// Without loaded details, every field except title and description is cleared so no
		// previous track's values show.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.savePlaybackState();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio365640 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio365640 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
}
