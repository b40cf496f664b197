/*
 * Reads playback settings from the default shared preferences.
 */
package com.mivorio.dev720744.app832398;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        // A missing key gives STREAM; a stored name that is not a PlayerType makes valueOf throw.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("playerType", PlayerType.STREAM.name()));
    }
}
