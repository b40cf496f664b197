/*
 * Answers what the cache may do from the external storage state alone, reading it anew on every
 * call. Writable storage allows writing and auto-download, and read-only storage still allows
 * reading.
 */
package com.mivorio.dev720744.app832398;

import android.os.Environment;

/**
 * The cached audio files live on external storage (see AudioCacheMap.getDirectory), so what the
 * cache may do follows the storage state, read anew on each call.
 */
public final class CacheSettings {
  private CacheSettings() {
  }

  /** Cache files can be written and deleted. */
  public static boolean isAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /** Cached files can be read, so a kept entry may be trusted. */
  public static boolean isCacheEnabled() {
    String state = Environment.getExternalStorageState();
    // Read-only storage counts here, so kept files stay usable even though nothing new can be
    // written.
    return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
  }

  /** Queued entries are downloaded again only where the download can be written. */
  public static boolean isAutoDownloadEnabled() {
    return isAvailable();
  }
}
