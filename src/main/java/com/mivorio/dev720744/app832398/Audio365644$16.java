package com.mivorio.dev720744.app832398;

final class Audio365644$16 implements ChoiceLoader.ChoiceListener {
    final Audio365644 audio;

    final AudioItem item;

    Audio365644$16(Audio365644 audio, AudioItem audioitem) {
        this.audio = audio;
        item = audioitem;
    }

    @Override
    public final void onChoice(Selection selection) {
        audio.showTrackInfo(item, selection);
    }

    @Override
    public final void onChoiceError(String badHtml, int statusCode) {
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
