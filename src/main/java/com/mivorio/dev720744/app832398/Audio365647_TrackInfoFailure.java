package com.mivorio.dev720744.app832398;

import android.widget.Toast;

final class Audio365647_TrackInfoFailure
implements Runnable {
    final Audio365647 this$0;

    Audio365647_TrackInfoFailure(Audio365647 audio365647) {
        this.this$0 = audio365647;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Only dialog 3 is removed here; no info dialog follows.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
