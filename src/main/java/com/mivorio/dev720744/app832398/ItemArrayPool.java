/*
 * Supplies the ObjectPool hooks for ItemArray: the array type, creation with one shared capacity,
 * and clearing an array for reuse.
 */
package com.mivorio.dev720744.app832398;

import android.support.v7.widget.RecyclerView;

public final class ItemArrayPool extends ObjectPool {
    private int capacity;
    public RecyclerView.AdapterDataObserver observer;

    public ItemArrayPool(int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected Object[] newArray(int size) {
        return new ItemArray[size];
    }

    @Override
    protected Object create() {
        return new ItemArray(this.capacity);
    }

    @Override
    protected void reset(Object o) {
        ItemArray array = (ItemArray) o;
        if (array.elements != null) {
            // Nulls slots from size-1 down to 0 and brings size to 0, keeping the backing array;
            // slots at or above size already hold null, since any non-null write raises size past
            // them.
            while (array.size > 0) {
                array.elements[array.size - 1] = null;
                array.size--;
            }
        }
    }
}
