/*
 * Compares two ints by value.
 */
package com.mivorio.dev720744.app832398;

final class EqualityUtils {

    static boolean equal(int a, int b) {
        return a == b;
    }
}
