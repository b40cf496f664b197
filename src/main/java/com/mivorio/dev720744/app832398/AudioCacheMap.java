/*
 * Keeps one CacheItem per key in an insertion-ordered map. Entries are created on first write by
 * entry, and reads return copies. setStatus also tells the status listener, outside the lock.
 * write and read share a binary format: a count, then the key, state name, pinned flag, path and
 * progress of each entry. merge copies the other map under that map's own lock before taking this
 * one.
 */
package com.mivorio.dev720744.app832398;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache index: one CacheItem per uri. The service uses it on the main thread, the
 * screens' sync tasks and the loader, saver and updater on their own threads, so every access
 * holds the map's lock and items leave it only as copies.
 */
public class AudioCacheMap {
  public interface DeleteListener {
    void onDeleted(String key, String path, boolean success);
  }

  /**
   * One shared map with no delete listener.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

  /**
   * Volatile because the listeners are read without the lock.
   */
  volatile DeleteListener deleteListener;
  volatile AudioCacheHelper.CacheStatusListener statusListener;

  /**
   * Insertion order fixes the order in which write emits entries, and replacing a key keeps its
   * original position.
   */
  private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

  public AudioCacheMap(DeleteListener deleteListener) {
    this.deleteListener = deleteListener;
  }

  /**
   * Adds an empty CacheItem on first use, so any setter called with an unknown key creates that
   * entry; callers hold the lock.
   */
  private CacheItem entry(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Every call is told to the status listener, even with an unchanged state: it is how the service
   * learns that the index changed.
   */
  public void setStatus(String key, CacheItem.CacheState status) {
    synchronized (this) {
      entry(key).state = status;
    }
    // Read once into a local, so a listener cleared by another thread between the check and the
    // call can not lead to a call on null.
    AudioCacheHelper.CacheStatusListener listener = statusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized CacheItem.CacheState getStatus(String key) {
    return getItem(key).state;
  }

  public synchronized CacheItem getItem(String key) {
    CacheItem item = items.get(key);
    // An unknown key returns CacheItem.empty() and adds no entry, unlike the setters.
    return (item != null) ? item.copy() : CacheItem.empty();
  }

  public synchronized boolean contains(String key) {
    return items.containsKey(key);
  }

  public synchronized boolean isDownloaded(String key) {
    CacheItem item = items.get(key);
    // Both conditions are needed: an entry that is pinned but has an empty path, or has a path but
    // is not pinned, does not count as downloaded.
    return (item != null) && item.pinned && (item.path.length() > 0);
  }

  public synchronized void setFileExists(String key, boolean exists) {
    entry(key).pinned = exists;
  }

  public synchronized String getPath(String key) {
    return getItem(key).path;
  }

  /** The same uri always gets the same file, so a file left from a lost index is found again. */
  public String createPath(String uri) {
    // The name is the uri's hash in hex plus the file name guessed from the uri. The path is not
    // stored until putPath is called, and no lock is taken because no item is touched.
    String filename = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    return new File(getDirectory(), filename).getPath();
  }

  public synchronized void putPath(String uri, String path) {
    entry(uri).path = path;
  }

  /** The app's own folder on external storage; it needs no permission. */
  public String getDirectory() {
    return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev720744.app832398/files/audio_cache").getPath();
  }

  public synchronized void setProgress(String key, int progress) {
    entry(key).progress = progress;
  }

  /** Copies other's entries into this map; on the same key other's entry wins. */
  public void merge(AudioCacheMap other) {
    // The other map's snapshot is taken under its own lock before this lock is taken, so the two
    // locks are never held together, even when two maps merge into each other at once.
    Map<String, CacheItem> copies = other.snapshot();
    synchronized (this) {
      items.putAll(copies);
    }
  }

  private synchronized Map<String, CacheItem> snapshot() {
    Map<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
    for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
      // Copies, so later changes to this map's items do not reach the snapshot.
      copies.put(entry.getKey(), entry.getValue().copy());
    }
    return copies;
  }

  /** Writes a snapshot, so the lock is not held during the file's I/O. */
  void write(DataOutputStream out) throws IOException {
    Map<String, CacheItem> copies = snapshot();
    // The fields must be written here in the same order that read consumes them.
    out.writeInt(copies.size());
    for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
      CacheItem item = entry.getValue();
      out.writeUTF(entry.getKey());
      out.writeUTF(item.state.name());
      out.writeBoolean(item.pinned);
      out.writeUTF(item.path);
      out.writeInt(item.progress);
    }
  }

  static AudioCacheMap read(DataInputStream in) throws IOException {
    // A freshly read map has no listeners, and it is filled without the lock because no other
    // thread can see it yet.
    AudioCacheMap cacheMap = new AudioCacheMap(null);
    // A count of zero or less yields an empty map.
    for (int count = in.readInt(); count > 0; --count) {
      CacheItem item = new CacheItem();
      String key = in.readUTF();
      try {
        item.state = CacheItem.CacheState.valueOf(in.readUTF());
      } catch (IllegalArgumentException x) {
        // Wrapped as IOException, so callers report a bad state name like any other read error.
        throw new IOException("Corrupt audio cache index", x);
      }
      item.pinned = in.readBoolean();
      item.path = in.readUTF();
      item.progress = in.readInt();
      // If a key repeats, the later entry replaces the earlier one.
      cacheMap.items.put(key, item);
    }
    return cacheMap;
  }
}
