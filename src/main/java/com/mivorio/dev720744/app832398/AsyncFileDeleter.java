/*
 * Deletes every given path on a worker thread, then hands one combined result to an optional
 * callback on the main thread.
 */
package com.mivorio.dev720744.app832398;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports back on the main thread. Success means every file
 * is gone, including files that were already absent.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {
  public interface DeleteCallback {
    void onComplete(boolean success);
  }

  private final DeleteCallback callback;

  public AsyncFileDeleter(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    // With no paths the loop never runs, so the result stays true.
    boolean success = true;
    for (String path : paths) {
      File file = new File(path);
      // A failed delete counts only if the file is still there: for a path that never existed,
      // delete() and exists() both return false, so it passes.
      if (!file.delete() && file.exists()) {
        success = false;
      }
    }
    return success;
  }

  @Override
  protected void onPostExecute(Boolean success) {
    // With a null callback the result is dropped.
    if (callback != null) {
      callback.onComplete(success);
    }
  }
}
