/*
 * Declares only the listener that AudioCacheMap calls each time an entry's state is set.
 */
package com.mivorio.dev720744.app832398;

/**
 * What AudioCacheService offers its screens; they hold it only as a field for now.
 */
public interface AudioCacheHelper {
  interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
