/*
 * Formats durations given in milliseconds as clock-style text.
 */
package com.mivorio.dev720744.app832398;

import java.util.Locale;

final class TimeFormatter {

    // Milliseconds as m:ss, or h:mm:ss from one hour.
    static String format(int millis) {
        int seconds = millis / 1000;
        if (seconds >= 3600) {
            // Example: 3725000 ms is 3725 s, which gives 1:02:05; 65000 ms gives 1:05. Leftover
            // milliseconds are dropped.
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
