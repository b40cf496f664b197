/*
 * On the IntentService worker thread, load opens the named private file and parses it with
 * AudioCacheMap.read. The resulting map goes to AudioCacheService before a local broadcast names
 * the outcome.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the index file FILENAME from the app's files, registers the map with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's extras
 * (FILENAME, MERGE_AND_DELETE). One worker thread keeps the requests in order.
 */
public class AudioCacheLoader extends IntentService {
  public AudioCacheLoader() {
    super("AudioCacheLoader");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");
    String result;
    try {
      // registered before LOADED, because the service picks the map up by its name
      AudioCacheService.putCacheMap(filename, load(this, filename));
      result = "LOADED";
    } catch (FileNotFoundException fnf) {
      result = "FILE_NOT_FOUND";
    } catch (IOException ioe) {
      ioe.printStackTrace();
      result = "ERROR";
    }

    Intent broadcast = new Intent();
    // For example, a loaded map gives an action ending in broadcast.LOADED.
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast." + result);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras are copied, so a receiver gets back FILENAME and MERGE_AND_DELETE as they
    // were sent.
    broadcast.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
  }

  static AudioCacheMap load(Context context, String filename) throws IOException {
    // openFileInput throws FileNotFoundException when the file is absent, and onHandleIntent turns
    // that into FILE_NOT_FOUND.
    DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
    try {
      return AudioCacheMap.read(in);
    } finally {
      // Closed even when parsing fails.
      in.close();
    }
  }
}
