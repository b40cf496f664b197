package com.mivorio.dev720744.app832398;

final class Audio365644_TrackInfoFallback implements Runnable {
    final Audio365647 audio;

    final AudioItem item;

    Audio365644_TrackInfoFallback(Audio365647 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfoState();
        Audio365647.resetTrackInfoDialog(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        Audio365647.updateTrackInfo(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
