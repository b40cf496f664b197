package com.mivorio.dev720744.app832398;

/**
 * A value kept in an ItemStore.
 */
public interface StoredItem {
}
