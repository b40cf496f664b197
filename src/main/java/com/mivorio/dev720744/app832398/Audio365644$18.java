package com.mivorio.dev720744.app832398;

final class Audio365644$18 implements Runnable {
    final Audio365644 audio;

    final AudioItem item;

    Audio365644$18(Audio365644 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.sendTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoImage();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
