package com.mivorio.dev720744.app832398;

final class Audio365644_ChoiceListener implements TrackInfoTask.Callback {
    final Audio365647 audio;

    final AudioItem item;

    Audio365644_ChoiceListener(Audio365647 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata selection) {
        audio.showTrackInfo(item, selection);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        switch(statusCode) {
        default:
            break;
        case -3:
        case -1:
            audio.lastBadHtml = badHtml;
            break;
        }
    }
}
