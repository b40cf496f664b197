package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365644_TrackInfoFailure implements Runnable {
    final Audio365647 audio;

    Audio365644_TrackInfoFailure(Audio365647 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
