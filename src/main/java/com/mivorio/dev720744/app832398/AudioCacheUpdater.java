/*
 * Runs one cache-index update per request on IntentService's worker thread, in the order the
 * requests arrive, and reports the outcome by local broadcast. onStartCommand puts the service in
 * the foreground before handing the intent on, and onHandleIntent then loads or reuses the index,
 * marks the entry and saves it. The saved index and the broadcast are the only results; nothing is
 * returned to the caller.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is no
 * longer the current one, and saves that file. A map still registered under the name is the one
 * changed, since its next save would overwrite the file. SAVED or ERROR carries the request's
 * extras, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The foreground notification goes up before super queues the intent, so it is already showing
    // while the update runs.
    startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.KEY");
    String path = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.PATH");
    String result = "SAVED";
    try {
      AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
      if (cacheMap == null) {
        // A fresh load happens only when AudioCacheService holds no map under this file name.
        cacheMap = AudioCacheLoader.load(this, filename);
      }
      cacheMap.putPath(key, path);
      cacheMap.setFileExists(key, true);
      cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
      AudioCacheSaver.save(this, filename, cacheMap);
    } catch (IOException ioe) {
      ioe.printStackTrace();
      // The failure is only printed; the broadcast still goes out, with the ERROR action instead
      // of SAVED.
      result = "ERROR";
    }

    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Every extra of the request is copied, so a receiver can match the reply to its request by
    // KEY, PATH or its own extras.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }
}
