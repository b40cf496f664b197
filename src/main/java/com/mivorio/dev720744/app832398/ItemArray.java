/*
 * A fixed-capacity array of StoredItem slots, indexed by position and allocated on first write,
 * behind the ItemStore interface. size is one past the highest position written with a non-null
 * item. get answers null outside 0 to size-1, and set silently ignores positions outside 0 to
 * capacity-1. equals compares the whole backing array, while toString prints only the slots below
 * size.
 */
package com.mivorio.dev720744.app832398;

import java.util.Arrays;

public final class ItemArray implements ItemStore {
    /**
     * Number of slots, fixed at construction and used when set allocates the array.
     */
    private int capacity;
    StoredItem[] elements;
    /**
     * One past the highest position set to a non-null item; writing null to a slot never lowers
     * it.
     */
    int size;

    public ItemArray() {
        this(10);
    }

    public ItemArray(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public StoredItem get(int position) {
        // elements stays null until the first in-range set, so an untouched array answers null for
        // every position.
        if (position < 0 || position >= this.size || this.elements == null) {
            return null;
        }
        return this.elements[position];
    }

    @Override
    public void set(int position, StoredItem item) {
        if (position < 0 || position >= this.capacity) {
            return;
        }
        // Allocates all capacity slots on the first write; with a capacity of 0 or less, every set
        // has already returned above.
        if (this.elements == null) {
            this.elements = new StoredItem[this.capacity];
        }
        this.elements[position] = item;
        // Example: with size 2, set(5, x) makes size 6 and leaves slots 2 to 4 null, while set(5,
        // null) on an empty array allocates the slots but leaves size at 0.
        if (item != null && position >= this.size) {
            this.size = position + 1;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!getClass().equals(obj.getClass())) {
            return false;
        }
        ItemArray other = (ItemArray) obj;
        // Arrays.equals checks every capacity slot with equals and treats two unallocated arrays
        // as equal, but an allocated array of nulls differs from an unallocated one.
        return EqualityUtils.equal(this.size, other.size) && Arrays.equals(this.elements, other.elements);
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares.
        return HashUtils.hash(851 + this.size, this.elements);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getName());
        sb.append("{");
        String result = sb.toString();
        // Output looks like the class name followed by {0:a, 1:null}; whenever size is above zero,
        // elements has been allocated.
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                StringBuilder builder = new StringBuilder();
                builder.append(result);
                builder.append(", ");
                result = builder.toString();
            }
            if (this.elements[i] == null) {
                StringBuilder builder = new StringBuilder();
                builder.append(result);
                builder.append(i);
                builder.append(":null");
                result = builder.toString();
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(result);
                builder.append(i);
                builder.append(":");
                builder.append(this.elements[i].toString());
                result = builder.toString();
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append(result);
        builder.append("}");
        return builder.toString();
    }
}
