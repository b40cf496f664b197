/*
 * Combines a seed with an array's content hash as 31 * seed + Arrays.hashCode.
 */
package com.mivorio.dev720744.app832398;

import java.util.Arrays;

final class HashUtils {

    // Hashes the array's contents, as ItemArray.equals compares them.
    static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
