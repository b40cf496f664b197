/*
 * Checks ItemArray through its public results. set is expected to ignore indices outside 0 to
 * capacity-1, and size grows to one past the highest index set without shrinking when a slot is
 * cleared. Arrays holding the same items in the same slots are expected to be equal with equal
 * hash codes.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ItemArrayTest {

    @Test
    public void setGrowsSizeWithinCapacityOnly() {
        StoredItem item = new StoredItem() { };
        ItemArray array = new ItemArray(5);
        // Index 5 equals the capacity of 5 and -1 is negative, so neither call may change size.
        array.set(5, item);
        array.set(-1, item);
        assertEquals(0, array.size);
        array.set(3, item);
        assertEquals(4, array.size);
        assertSame(item, array.get(3));
        assertNull(array.get(0));
        // Clearing slot 3 keeps size at 4.
        array.set(3, null);
        assertEquals(4, array.size);
        assertNull(array.get(4));

        ItemArray pooled = (ItemArray) new ItemArrayPool(5).create();
        pooled.set(4, item);
        assertSame(item, pooled.get(4));
    }

    @Test
    public void equalContentsGiveEqualHashCodes() {
        StoredItem item = new StoredItem() { };
        ItemArray a = new ItemArray(3);
        ItemArray b = new ItemArray(3);
        a.set(1, item);
        b.set(1, item);
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        b.set(2, item);
        assertNotEquals(a, b);
    }
}
