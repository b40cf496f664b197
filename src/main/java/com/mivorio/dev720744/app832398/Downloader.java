/*
 * Fetches one URL into a file in a single call, reporting progress through a callback that may
 * stop it. The connection is checked for a 2xx status and a content type that is not rejected,
 * then the body is copied into a ".part" file that is renamed onto the target only once complete.
 * The finally block deletes the part file on any early exit and always disconnects HTTP
 * connections.
 */
package com.mivorio.dev720744.app832398;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file. The body goes to localFile + ".part", which replaces localFile only
 * when complete, so an error or a cancel leaves no file that could pass for a finished download.
 */
public final class Downloader {
  public interface DownloadCallback {
    /** Bytes between two onProgress calls; asked after setTotalBytes. */
    int getBufferSize();

    /** 0 when the length is unknown. */
    void setTotalBytes(long totalBytes);

    /** Returns true to stop the download. */
    boolean onProgress(long bytesCopied);
  }

  private Downloader() {
  }

  /** Returns normally when the callback stopped it; throws on any failure. */
  public static void download(String fromUri, File localFile, String acceptHeader, Collection<String> mimeTypesToReject, DownloadCallback callback) throws IOException {
    URLConnection connection = new URL(fromUri).openConnection();
    // Connecting may take up to 15 s and each read may wait up to 30 s before an IOException ends
    // the download.
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    if (acceptHeader != null) {
      connection.setRequestProperty("Accept", acceptHeader);
    }
    File partFile = new File(localFile.getPath() + ".part");
    boolean complete = false;
    try {
      if (connection instanceof HttpURLConnection) {
        HttpURLConnection http = (HttpURLConnection) connection;
        // Any status outside 200 to 299, such as 404 or a redirect that was not followed, throws
        // with the code and message.
        if (http.getResponseCode() / 100 != 2) {
          throw new IOException("HTTP " + http.getResponseCode() + " " + http.getResponseMessage() + ": " + fromUri);
        }
      }
      String contentType = connection.getContentType();
      if ((contentType != null) && (mimeTypesToReject != null)
              && mimeTypesToReject.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
        throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
      }

      // An unknown length of -1 is passed on as 0.
      callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
      long step = callback.getBufferSize();
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(partFile);
      try {
        byte[] buffer = new byte[65536];
        long copied = 0;
        long nextProgress = step;
        for (int count; (count = in.read(buffer)) >= 0; ) {
          out.write(buffer, 0, count);
          copied += count;
          if (copied >= nextProgress) {
            // Progress is reported at most once per step: with a step of 100000 and 65536-byte
            // reads, calls come at 131072, then 262144, and so on.
            nextProgress = copied + step;
            if (callback.onProgress(copied)) {
              // Stopping here leaves complete false, so the finally block deletes the partial
              // file.
              return;
            }
          }
        }
        // A last call reports the full byte count, and the callback may still stop before the
        // rename.
        if (callback.onProgress(copied)) {
          return;
        }
      } finally {
        out.close();
        in.close();
      }
      // The target is replaced only after both streams are closed.
      if (!partFile.renameTo(localFile)) {
        throw new IOException("Unable to write " + localFile);
      }
      complete = true;
    } finally {
      if (!complete) {
        // Runs on errors, on a stop by the callback and on a failed rename alike.
        partFile.delete();
      }
      if (connection instanceof HttpURLConnection) {
        ((HttpURLConnection) connection).disconnect();
      }
    }
  }
}
