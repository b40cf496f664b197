/*
 * Holds a nested listener told when the cache state for a URL changes.
 */
package com.mivorio.dev720744.app832398;

public interface CacheEventListener {

    public interface CacheStateListener {
        void onCacheStateChanged(String url, CacheItem.CacheState cacheState);
    }

}
