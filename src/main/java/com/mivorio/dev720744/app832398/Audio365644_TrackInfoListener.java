package com.mivorio.dev720744.app832398;

final class Audio365644_TrackInfoListener implements TrackInfoCallback {
    final Audio365647 audio;

    final AudioItem item;

    Audio365644_TrackInfoListener(Audio365647 audio, AudioItem audioitem) {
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
        audio.resetTrackInfoState();
        audio.trackTitle = item.title;
        if (trackinfo != null) {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackYear = trackinfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio365647.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        Audio365647.resetTrackInfoDialog(audio);
        audio.showDialog(2);
    }
}
