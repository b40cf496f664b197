package com.mivorio.dev720744.app832398;

/**
 * Bit tests on integer flag words.
 */
public final class Flags {

    // Tests bit 3 (value 8) of the given flags.
    public static boolean hasFlag8(int flags) {
        return (flags & 8) != 0;
    }

}
