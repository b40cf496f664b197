package com.mivorio.dev720744.app832398;

final class Audio365647_TrackInfoFallback
implements Runnable {
    final Audio365647 this$0;
    final AudioItem f$item;

    Audio365647_TrackInfoFallback(Audio365647 audio365647, AudioItem audioItem) {
        this.this$0 = audio365647;
        this.f$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfoState();
        Audio365647.resetTrackInfoDialog(this.this$0);
        this.this$0.trackTitle = this.f$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.f$item.description;
        Audio365647.updateTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
