package com.mivorio.dev720744.app832398;

final class Audio365647_TrackInfoListener
implements TrackInfoCallback {
    final Audio365647 this$0;
    final AudioItem f$item;

    Audio365647_TrackInfoListener(Audio365647 audio365647, AudioItem audioItem) {
        this.this$0 = audio365647;
        this.f$item = audioItem;
    }

    @Override
    public final void metadataReceived(TrackMetadata trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        this.this$0.trackTitle = this.f$item.title;
        // A null trackInfo still shows the dialog, with artist, album and year empty. Title and
        // description always come from the item.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.f$item.description;
        Audio365647.updateTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio365647.resetTrackInfoDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
