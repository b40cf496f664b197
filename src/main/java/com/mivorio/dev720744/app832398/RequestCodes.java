/*
 * Hands out request codes from one counter shared by all callers.
 */
package com.mivorio.dev720744.app832398;

/**
 * Request codes for PendingIntents, each one new. The count starts from the clock, so a code is
 * not handed out again after a restart together with an old PendingIntent's extras.
 */
final class RequestCodes {
    private static int code = (int) (System.currentTimeMillis() / 1000);

    static synchronized int next() {
        // Returns the value and then increments it, so consecutive calls give consecutive ints.
        return code++;
    }
}
