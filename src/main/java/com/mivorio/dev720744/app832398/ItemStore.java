/*
 * Get and set of StoredItem values by position.
 */
package com.mivorio.dev720744.app832398;

public interface ItemStore {
    StoredItem get(int position);

    void set(int position, StoredItem item);
}
