package com.mivorio.dev720744.app832398;

final class Audio365644$17 implements TrackInfoCallback {
    final Audio365644 audio;

    final AudioItem item;

    Audio365644$17(Audio365644 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    /**
     * This closes dialog 3 and opens dialog 2. A null trackinfo leaves artist, album and year
     * empty rather than null; title and description always come from the item.
     */
    @Override
    public final void metadataReceived(TrackMetadata trackinfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoImage();
        audio.showingTrackInfo = true;
        audio.sendTrackInfo();
        audio.showDialog(2);
    }
}
