package com.mivorio.dev720744.app832398;

final class Audio365647_ChoiceListener
implements TrackInfoTask.Callback {
    final Audio365647 this$0;
    final AudioItem f$item;

    Audio365647_ChoiceListener(Audio365647 audio365647, AudioItem audioItem) {
        this.this$0 = audio365647;
        this.f$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata selection) {
        this.this$0.showTrackInfo(this.f$item, selection);
    }

    @Override
    public final void onError(String string, int n) {
        // True only when n is -3 or -1. Only those codes record the string in lastBadHtml; other
        // codes are ignored.
        if (!(n != -3 && n != -1)) {
            this.this$0.lastBadHtml = string;
        }
    }
}
