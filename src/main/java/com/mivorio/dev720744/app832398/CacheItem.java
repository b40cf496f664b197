/*
 * Holds one cache entry's state, pin flag, file path and progress as mutable public fields. Fresh
 * instances start as NONE with an empty path, and copy() gives a detached duplicate for callers
 * that must not change the stored entry.
 */
package com.mivorio.dev720744.app832398;

/**
 * One entry of the audio cache index. The state names travel as strings in STATUS_CHANGE
 * broadcasts and in the index file, so their spelling matters.
 */
public class CacheItem {
  public enum CacheState {
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
  }

  public CacheState state = CacheState.NONE;
  /** The file at path is downloaded and kept. */
  public boolean pinned;
  public String path = "";
  public int progress;

  /** Stands for "no entry"; never null. */
  public static CacheItem empty() {
    // A new object on each call, so changing it never touches any other entry.
    return new CacheItem();
  }

  /**
   * Copies each field into a new entry; later edits to either side leave the other unchanged.
   */
  final CacheItem copy() {
    CacheItem item = new CacheItem();
    item.state = state;
    item.pinned = pinned;
    item.path = path;
    item.progress = progress;
    return item;
  }
}
