/*
 * Runs as a foreground IntentService. onStartCommand raises the notification, then onHandleIntent
 * looks up the map that AudioCacheService holds under FILENAME, and save writes it through a
 * temporary file. The outcome is broadcast locally with only the file name.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files and broadcasts SAVED or
 * ERROR with FILENAME. Started through startForegroundService, so it goes foreground at once.
 */
public class AudioCacheSaver extends IntentService {
  public AudioCacheSaver() {
    super("AudioCacheSaver");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Called on every start before the request is queued, since a service started with
    // startForegroundService must call startForeground soon after starting.
    startForeground(R.id.audio_cache_notification, notification(this));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");
    // Stays ERROR when no map is registered under the name, in which case nothing is written.
    String result = "ERROR";
    AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
    if (cacheMap != null) {
      try {
        save(this, filename, cacheMap);
        result = "SAVED";
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }

    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Only FILENAME is sent back, not the request's other extras.
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  /** On the channel AudioCacheService creates. */
  static Notification notification(Context context) {
    return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.status_saving_cache))
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .build();
  }

  /**
   * Written to a temporary file that then replaces the index, so a failed save leaves the old
   * index whole. Synchronized, as the saver and the updater may write the same file.
   */
  static synchronized void save(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
    // For a file named index, the temporary file is index.tmp in the same folder.
    String tempName = filename + ".tmp";
    // MODE_PRIVATE replaces any temporary file left behind by an earlier failed save.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, MODE_PRIVATE)));
    try {
      cacheMap.write(out);
    } finally {
      // Closing flushes the buffered bytes, so the rename moves the complete file.
      out.close();
    }
    File temp = context.getFileStreamPath(tempName);
    // On failure the temporary file is removed, and the IOException makes onHandleIntent broadcast
    // ERROR.
    if (!temp.renameTo(context.getFileStreamPath(filename))) {
      temp.delete();
      throw new IOException("Unable to save " + filename);
    }
  }
}
