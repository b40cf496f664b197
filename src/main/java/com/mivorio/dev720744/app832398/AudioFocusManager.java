/*
 * Wraps the system AudioManager to request and abandon audio focus, either through the older
 * music-stream request or through an AudioFocusRequest. It also turns focus-change events into
 * calls on an AudioFocusCallback. The manager registers itself as the change listener, so
 * abandonFocus() without arguments releases the focus tied to this listener, as requested through
 * requestFocus(int).
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    AudioFocusCallback callback;

    public AudioFocusManager(Context context, AudioFocusCallback callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callback = callback;
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    public boolean requestFocus(int durationHint) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint);
    }

    public boolean requestFocus(AudioFocusRequest focusRequest) {
        if (focusRequest != null) {
            int result = audioManager.requestAudioFocus(focusRequest);
            // A delayed grant is also reported as success, although focus is not yet held when
            // this returns.
            return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED;
        }
        return false;
    }

    public boolean abandonFocus(AudioFocusRequest focusRequest) {
        // A null request returns false without calling the system.
        return focusRequest != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // With no callback, every focus change is ignored.
        if (callback == null) {
            return;
        }
        // Permanent and transient loss both report that ducking is not allowed; any value not
        // listed matches no case and calls nothing.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                callback.onAudioFocusGain();
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                callback.onAudioFocusLoss(false);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                callback.onAudioFocusLoss(true);
                break;
        }
    }
}
