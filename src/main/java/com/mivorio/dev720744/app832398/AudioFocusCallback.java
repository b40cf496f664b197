/*
 * Callbacks for audio focus gain, and for loss with a flag saying whether ducking is allowed.
 */
package com.mivorio.dev720744.app832398;

public interface AudioFocusCallback {
    void onAudioFocusGain();
    void onAudioFocusLoss(boolean allowDuck);
}
