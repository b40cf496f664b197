/*
 * Keeps a per-file cache of downloaded audio as a long-lived Android Service. One AudioCacheMap is
 * current at a time, tied to currentFilename, while a static registry holds maps by filename
 * across service instances. Requests arrive as action intents through onStartCommand or as direct
 * calls from bound clients, and the work is handed to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Their results come back as local broadcasts to
 * four inner receivers, which update the current map, the queued uri set and the download count,
 * then rebroadcast AudioCache events. The service stays in the foreground while downloads are
 * counted, and when the count returns to zero it saves the map if a change is newer than the last
 * confirmed save.
 */
package com.mivorio.dev720744.app832398;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheHelper {
  // variables
  LocalBroadcastManager broadcastManager;

  // members
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Used only to refresh the progress notification in place, under the same id that
   * startForeground posted.
   */
  private NotificationManager notificationManager;
  /**
   * Name of the cache file the active map belongs to; empty until setCurrent assigns it. Sent with
   * every download and cancel request so the receivers can tell whether a result still belongs to
   * this map after a switch.
   */
  private String currentFilename = "";
  /**
   * Name of the save in flight, or empty. startSaver skips a second save of the same name, and
   * saver broadcasts are handled only when their name matches this one.
   */
  private String savingFilename;
  /**
   * Name of the load in flight, or empty. loadCache skips a repeat of this name, and loader
   * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when their name matches.
   */
  private String loadingFilename;
  /**
   * When it holds a name, that file is loaded as soon as the in-flight save reports SAVED,
   * CANCELLED or ERROR; loadCache clears it when it starts the same name.
   */
  private String pendingFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * isDirty compares these two times. The change time is set by statusListener and by finished
   * loads and merges; the save time is set only by a matching SAVED broadcast. E.g. a change at
   * 1000 after a save at 900 makes the cache dirty; a SAVED received at 1200 makes it clean again.
   */
  private long lastChangeMillis;
  private long lastSaveMillis;
  /**
   * Downloads this service went foreground for. It is raised only in download and lowered by each
   * terminal broadcast for a current or queued uri; it is clamped at zero, and reaching zero
   * triggers saveIfChanged and stopForeground.
   */
  private int activeDownloads;
  /**
   * Uris handed to FileDownloader or reported as downloading. Every removal path sets it back to
   * null once it empties, so isQueued and addQueued check for null.
   */
  private Set<String> queuedUris;

  /**
   * Builds one builder lazily and reuses it, so progress updates rewrite the same notification.
   * Its channel id matches the channel created in onCreate.
   */
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("") // no ticker
              .setOnlyAlertOnce(true) // won't re-alert
              .setOngoing(true) // won't display 'x' to dismiss
              .setShowWhen(false); // turn off time stamp
    }

    return notificationBuilder;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Bound clients receive a new binder on each bind and reach this instance's public methods
    // directly. Because onUnbind returns true, the system calls onRebind rather than onBind when
    // clients bind again.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Notification channels exist only from API 26. Low importance, with lights, vibration and
    // badges turned off, keeps the ongoing download notification quiet, and VISIBILITY_SECRET
    // hides it on the lock screen.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String notificationChannelName = getString(R.string.audio_manager_notification_channel);
      NotificationChannel notificationChannel = new NotificationChannel("audio_cache", notificationChannelName, NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    // The field initializer has already built a map, so this replaces it only when the field is
    // null or holds the shared EMPTY map.
    if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
      cacheMap = new AudioCacheMap(deleteListener);
    }
    // Instance fields initialize in text order, and statusListener is declared after cacheMap. The
    // initial map therefore starts without a status listener, and it must be attached here.
    cacheMap.statusListener = statusListener;

    // Each receiver is registered only while its field is null. onDestroy unregisters it and nulls
    // the field, so registrations and unregistrations stay paired.
    if (downloaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev720744.app832398.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev720744.app832398.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev720744.app832398.FileDownloader.broadcast.ERROR");
      // Every category an intent carries must appear in the filter for it to match. Listing
      // CATEGORY_DEFAULT lets intents that add it, as every broadcast in this class does, still be
      // delivered.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, filter);
        // Cleared when the receiver is registered, so the service starts with no save marked in
        // flight and the first startSaver is not skipped.
        savingFilename = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, filter);
        loadingFilename = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before cacheMap is nulled below, because every handler
    // dereferences cacheMap.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    // The saver receiver is already gone at this point, so the SAVED result of this last save is
    // not received and lastSaveMillis is not advanced by it.
    saveIfChanged();

    // The listeners are detached because this map can stay referenced from the static cacheMaps
    // registry after the service is destroyed; otherwise it would keep calling back into this
    // instance.
    if (cacheMap != null) {
      cacheMap.statusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;

    super.onDestroy();
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START and SET_ITEM do nothing beyond starting the service, which runs onCreate on the first
    // start.
    String action = intent.getAction();

    if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.START")) {
      // nothing to do
    }
    else if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

      // wasn't passed, init here
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
        filename = currentFilename;
      }

      // With ONLY_IF_CHANGED set, the save runs only if a status change, load or merge happened
      // after the last confirmed save.
      boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.ONLY_IF_CHANGED", false);
      if (!onlyIfChanged || isDirty()) {
        saveCache(filename);
      }
    }
    else if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

      // wasn't passed, init here
      if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0)) {
        filename = currentFilename;
      }

      loadCache(filename);
    }
    else if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.SET_ITEM")) {
      // nothing to do
    }
    else if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD")) {
      String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
      // The caller's PendingIntent travels with the download and is sent when the DOWNLOADED
      // broadcast arrives with AUTOPLAY set.
      PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT");

      download(uri, overwrite, autoplay, pendingIntent);
    }
    else if (action.equals("com.mivorio.dev720744.app832398.AudioCache.action.DELETE")) {
      String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

      delete(uri);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
    // redeliver a null intent.
    return Service.START_NOT_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  public final void switchCache(String filename) {
    // filename must be non-null; an empty name does nothing. With no map, the new file is simply
    // made current and loaded.
    if (filename.length() > 0) {
      if (cacheMap != null) {
        // already set, ignore
        if (filename.equals(currentFilename)) {
          return;
        }

        // no current file yet, set and merge into it
        if ((currentFilename == null) || (currentFilename.length() <= 0)) {
          setCurrent(filename, true);
          return;
        }

        // save current file to corresponding cache
        putCacheMap(currentFilename, cacheMap);
        // The outgoing map is registered under its old name and saved before the switch. The new
        // file then becomes current without a merge.
        saveCache(currentFilename);
      }

      // set and save/load
      setCurrent(filename, false);
    }
  }

  public final void mergeCache(String filename) {
    if (filename.length() > 0) {
      // skip files already known to be missing
      boolean notFound = false;
      if (filename.length() > 0) {
        // Names that markNotFound recorded are skipped, so a file already known to be missing is
        // not requested again; the flag persists in SharedPreferences across restarts.
        SharedPreferences pref = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (pref != null) {
          notFound = pref.getBoolean("notfound_" + filename, false);
        }
      }
      // The current file is never merged into itself.
      if (!notFound && !filename.equals(currentFilename)) {
        // merge all entries into current map and delete
        Intent startIntent = new Intent(this, AudioCacheLoader.class);
        // AudioCacheLoaderReceiver reads a MERGE_AND_DELETE extra on loader broadcasts to choose
        // its merge branch over the normal current-file path.
        startIntent.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);
        startIntent.putExtra("com.mivorio.dev720744.app832398.extra.MERGE_AND_DELETE", true); // don't make it current, instead merge and delete
        startService(startIntent);
      }
    }
  }

  public final void setStatus(String key, CacheItem.CacheState status) {
    // Each accessor from here to setFileExists delegates to the current map and falls back to a
    // neutral result, such as a no-op, CacheItem.empty(), false or an empty string, when cacheMap
    // is null, as it is after onDestroy.
    if (cacheMap != null) {
      cacheMap.setStatus(key, status);
    }
  }

  public final CacheItem getItem(String key) {
    if (cacheMap != null) {
      return cacheMap.getItem(key);
    }
    return CacheItem.empty();
  }

  public final boolean isDownloaded(String uri) {
    if (cacheMap != null) {
      return cacheMap.isDownloaded(uri);
    }
    return false;
  }

  public final boolean contains(String key) {
    if (cacheMap != null) {
      return cacheMap.contains(key);
    }
    return false;
  }

  public final String getPath(String key) {
    if (cacheMap != null) {
      return cacheMap.getPath(key);
    }
    return "";
  }

  /**
   * Resolves an entry's stored path to the file's path: a relative one is taken inside the cache
   * directory, an absolute one is returned as it is.
   */
  public final String filePathFor(String path) {
    // Without a map there is no directory, so a relative path is returned unchanged. E.g. "a.mp3"
    // with the directory "/d" gives "/d/a.mp3", while "/x/a.mp3" comes back as it is.
    if ((cacheMap != null) && !new File(path).isAbsolute()) {
      return new File(cacheMap.getDirectory(), path).getPath();
    }
    return path;
  }

  public final void setProgress(String key, int percent) {
    if (cacheMap != null) {
      cacheMap.setProgress(key, percent);
    }
  }

  public final void setFileExists(String key, boolean exists) {
    if (cacheMap != null) {
      cacheMap.setFileExists(key, exists);
    }
  }

  public final boolean startDownload(String uri) {
    // A plain download: no overwrite, no autoplay and no PendingIntent.
    return download(uri, false, false, null);
  }

  /**
   * Returns true when the uri is already queued, already cached with its file present, or handed
   * to FileDownloader. Returns false for a null map, an empty uri, or when CacheSettings is
   * unavailable. Only a call that hands the uri to FileDownloader raises activeDownloads and
   * enters the foreground, which its result releases.
   */
  public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
    // Checked before the map and uri checks, so a uri already queued or downloading returns true
    // without sending FileDownloader a second request.
    if (isQueued(uri)) {
      return true;
    }

    if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
      // A cached entry whose file has disappeared falls through to a fresh download rather than
      // returning here.
      if (!overwrite && cacheMap.isDownloaded(uri)) {
        String filepath = cacheMap.getPath(uri);
        File file = new File(filepath);

        if (file.exists()) {
          // The entry is set back to READY, and listeners receive ALREADY_IN_CACHE with the stored
          // path instead of a DOWNLOADED broadcast.
          cacheMap.setStatus(uri, CacheItem.CacheState.READY);

          // broadcast already in cache file
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.ALREADY_IN_CACHE");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev720744.app832398.extra.TO_PATH", filepath);
          broadcastManager.sendBroadcast(broadcast);

          return true;
        }
      }

      // the autoplay params and current filename are sent along with the download
      if (CacheSettings.isAvailable()) {
        // start foreground with the download notification
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Counted before startForeground. Each terminal broadcast for this uri lowers the count
        // again, and the one that brings it to zero stops the foreground.
        ++activeDownloads;
        // Every call posts under the same notification id, so concurrent downloads share a single
        // notification.
        startForeground(R.id.audio_download_notification, notification);

        // set queued status
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

        // ensure directory exists
        File dir = new File(cacheMap.getDirectory());
        // The mkdirs result is ignored; it is also false when the directory already exists.
        dir.mkdirs();

        // define file path
        String filepath = cacheMap.createPath(uri);

        // create placeholder entry
        cacheMap.putPath(uri, filepath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", uri);
        // TO_PATH is read back from the map, so the downloader receives whatever putPath stored
        // for this uri.
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.TO_PATH", cacheMap.getPath(uri));
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", autoplay);
        // Lets the receivers see whether the result belongs to the map that was current when the
        // download started. After a switch, the result is forwarded to AudioCacheUpdater for the
        // older file.
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.TIMESTAMP", System.currentTimeMillis());
        if (pendingIntent != null) {
          downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.OVERWRITE", false); // already checked for that

        // list of mime types not allowed
        ArrayList<String> rejectMimeTypes = new ArrayList<String>();
        rejectMimeTypes.add("text/html"); // reject html
        downloadIntent.putStringArrayListExtra("com.mivorio.dev720744.app832398.extra.UNACCEPTABLE_MIME_TYPES", rejectMimeTypes);

        startService(downloadIntent);
        // The uri is added after the service start call. A DOWNLOADING broadcast adds it again,
        // and the set ignores the duplicate.
        addQueued(uri);

        return true;
      }
    }

    return false;
  }

  public final boolean delete(final String key) {
    // Returns false only when the map, the key, CacheSettings or the downloaded state rule the
    // delete out. Otherwise it returns true before the asynchronous delete finishes, and the
    // outcome arrives as a DELETED or ERROR broadcast.
    if ((cacheMap != null) && (key != null) && (key.length() > 0) && CacheSettings.isAvailable() && cacheMap.isDownloaded(key)) {
      String filepath = cacheMap.getPath(key);
      if ((filepath != null) && (filepath.length() > 0)) {
        // check if file exists
        File file = new File(filepath);
        if (file.exists()) {
          // The callback runs later and reads the cacheMap field at that moment, so it updates
          // whichever map is current when the delete completes.
          AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public final void onComplete(boolean success) {
              if (success) {
                cacheMap.setFileExists(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);

                // broadcast delete successful
                broadcastDeleted(key, filepath);
              } else {
                broadcastError(key, getString(R.string.unable_to_delete_file, filepath));
              }
            }
          });
          fileDeleter.execute(filepath);

          return true;
        }

        // A file that is already missing still counts as handled: the entry is marked absent and
        // READY, and true is returned without any broadcast.
        cacheMap.setFileExists(key, false); // in case
        cacheMap.setStatus(key, CacheItem.CacheState.READY);
      }

      return true;
    }

    return false;
  }

  public final void cancelDownload(String key) {
    if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
      CacheItem.CacheState status = cacheMap.getStatus(key);
      // Only QUEUED or DOWNLOADING entries send CANCEL. The queue and count bookkeeping waits for
      // FileDownloader's CANCELLED broadcast.
      if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
        Intent intent = new Intent("com.mivorio.dev720744.app832398.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev720744.app832398.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev720744.app832398.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  private void saveCache(String filename) {
    startSaver(filename, cacheMap);
  }

  final void loadCache(String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      // A load of the name already in flight is ignored. loadingFilename is cleared by LOADED for
      // the current file, and by CANCELLED, FILE_NOT_FOUND or ERROR for the matching name.
      if (!filename.equals(loadingFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);

        // Set before the loader starts, so a later call for the same name is skipped until a
        // result clears it.
        loadingFilename = filename;
        startService(intent);

        // remove from pending
        if (filename.equals(pendingFilename)) {
          pendingFilename = "";
        }
      }
    }
  }

  /**
   * Makes filename current. A map already in cacheMaps is reused, and with pendingSave it first
   * merges the outgoing map. Otherwise an empty map is registered and a loader is started for it.
   * currentFilename changes at once, before any load finishes, which is what lets the later LOADED
   * broadcast match it.
   */
  private void setCurrent(String filename, boolean pendingSave) {
    // check if already loaded
    AudioCacheMap cacheMap = getCacheMap(filename);
    // The local variable shadows the field here; this.cacheMap is the outgoing map.
    if (cacheMap == null) {
      // setup map
      this.cacheMap = new AudioCacheMap(deleteListener);
      this.cacheMap.statusListener = statusListener;
      putCacheMap(filename, this.cacheMap);

      // load it
      loadCache(filename);
    }
    else {
      // set listener
      cacheMap.deleteListener = deleteListener;
      // A map taken from cacheMaps may have had its listeners cleared by onDestroy, so both
      // listeners are set again before the map becomes current.
      cacheMap.statusListener = statusListener;

      // merge current items with new map
      if (pendingSave && (this.cacheMap != null) && (cacheMap != this.cacheMap)) {
        // The merge is skipped when the registered map is already the current one, so a map is
        // never merged into itself.
        cacheMap.merge(this.cacheMap);
      }
      this.cacheMap = cacheMap;
    }

    currentFilename = filename;
  }

  /**
   * The saver is started with startForegroundService, so on API 26 and later AudioCacheSaver must
   * call startForeground soon after it starts.
   */
  private void startSaver(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
      // A repeat save of the name in flight is skipped until one of the saver's SAVED, CANCELLED
      // or ERROR broadcasts clears savingFilename.
      if (!filename.equals(savingFilename)) {
        // save it
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // put map (save may be delayed)
        putCacheMap(filename, cacheMap);
        // The map is registered under the filename before the saver starts, so the map for that
        // name can be looked up with getCacheMap while the save runs.
        saverIntent.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);

        savingFilename = filename;
        ContextCompat.startForegroundService(this, saverIntent);
      }
    }
  }

  /**
   * Dirty when the last change is newer than the last confirmed save. Both times start at 0, so a
   * new instance is clean until its first change.
   */
  private boolean isDirty() {
    return (lastChangeMillis > lastSaveMillis);
  }

  /**
   * A static registry shared by every instance in the process. A null map removes the name, and an
   * empty or null name is ignored. ConcurrentHashMap rejects null values, which is why a null map
   * becomes a removal instead of a put.
   */
  public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
    if ((filename != null) && (filename.length() > 0)) {
      // init?
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }

      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        }
        else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for an empty name, for an unknown name, or before anything was registered.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      return cacheMaps.get(filename);
    }

    return null;
  }

  /**
   * Writes a persistent notfound_ flag that mergeCache checks; apply() writes it to disk
   * asynchronously. Nothing in this class clears the flag, so the name stays skipped by
   * mergeCache.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0)) {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }

  /**
   * Turns a map's delete result into a DELETED or ERROR broadcast. It is declared before cacheMap,
   * so it is already set when the cacheMap initializer below passes it in.
   */
  private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
    @Override
    public final void onDeleted(String key, String path, boolean success) {
      // broadcast delete successful
      if (success) {
        broadcastDeleted(key, path);
      }
      else {
        broadcastError(key, getString(R.string.unable_to_delete_file, path));
      }
    }
  };

  /**
   * Instance fields initialize in text order, so this map receives a non-null delete listener but
   * no status listener; onCreate attaches that one.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

  /**
   * Every status change marks the cache dirty, is rebroadcast as STATUS_CHANGE with the state name
   * under STATUS and the key under FILE, and is then passed on to externalStatusListener when one
   * is set.
   */
  private AudioCacheHelper.CacheStatusListener statusListener = new AudioCacheHelper.CacheStatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.CacheState status) {
      lastChangeMillis = System.currentTimeMillis();

      // broadcast status change
      Intent broadcast = new Intent();
      broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.STATUS_CHANGE");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.mivorio.dev720744.app832398.extra.STATUS", status.name());
      broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILE", key);
      broadcastManager.sendBroadcast(broadcast);

      // pass along to any external listener
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(key, status);
      }
    }
  };
  private AudioCacheHelper.CacheStatusListener externalStatusListener;

  /**
   * Null-safe: false for a null key or when no set exists.
   */
  final boolean isQueued(String key) {
    return ((queuedUris != null) && (key != null) && (queuedUris.contains(key)));
  }

  /**
   * The set is created on first add. Each removal path drops it again once it is empty.
   */
  private void addQueued(String key) {
    if (queuedUris == null) {
      queuedUris = new ArraySet<String>();
    }
    queuedUris.add(key);
  }

  final void broadcastDownloaded(String uri, String filepath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.DOWNLOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", uri);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.TO_PATH", filepath);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastDeleted(String uri, String filepath) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.DELETED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", uri);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.TO_PATH", filepath);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastLoaded(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.LOADED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastCancelled(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.CANCELLED");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * FILE is sent empty and no ERROR_MESSAGE is included, so receivers can tell a save or load
   * failure apart from an error on a particular entry.
   */
  final void broadcastError() {
    // broadcast error not related to any particular entry
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILE", "");
    broadcastManager.sendBroadcast(broadcast);
  }

  final void broadcastError(String uri, String errorMessage) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE", errorMessage);
    broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILE", uri);
    broadcastManager.sendBroadcast(broadcast);
  }

  /**
   * Saves to currentFilename. With no current name, startSaver ignores the call, so the cache
   * stays dirty.
   */
  private void saveIfChanged() {
    if (isDirty()) {
      // just do a save
      saveCache(currentFilename);
    }
  }

  /**
   * A download result is handled against the current map when it carries the current filename, and
   * otherwise only when the uri is present in the current map. A DOWNLOADED for another cache file
   * is also forwarded to AudioCacheUpdater.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // the audio cache filename is passed and can be used to ensure it hasn't changed
      String cacheFilename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.AUDIO_CACHE_FILENAME");
      // A download started before a switch carries the old name. E.g. started under a.cache while
      // b.cache is now current, isCurrent is false.
      boolean isCurrent = ((cacheFilename != null) && cacheFilename.equals(currentFilename));

      if ("com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          // if not current, only handle entries in the map
          if (isCurrent || cacheMap.contains(uri)) {
            // A uri reported as downloading is added to queuedUris even if this instance did not
            // start it, so its terminal broadcast takes the queued path; activeDownloads is not
            // raised for it.
            String filepath = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.TO_PATH");

            // set downloading status
            cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);

            // add to any queue
            addQueued(uri);

            // broadcast download progress
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.DOWNLOADING");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", uri);
            broadcast.putExtra("com.mivorio.dev720744.app832398.extra.TO_PATH", filepath);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
      }

      if ("com.mivorio.dev720744.app832398.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          // if not current, only handle entries in the map
          if (isCurrent || cacheMap.contains(uri)) {
            String filepath = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.TO_PATH");

            // set downloaded status and file exists
            cacheMap.setFileExists(uri, true);
            cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
            // Autoplay sends the caller's PendingIntent; a cancelled PendingIntent is ignored.
            if (autoplay) {
              final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT");
              if (pendingIntent != null) {
                try {
                  pendingIntent.send();
                } catch (PendingIntent.CanceledException x) {
                }
              }
            }

            // Computed before the uri is removed from the queue, because isQueued returns false
            // afterwards.
            boolean queued = (isCurrent || isQueued(uri));

            // remove from queue
            if (queuedUris != null) {
              queuedUris.remove(uri);
              if (queuedUris.isEmpty()) {
                queuedUris = null;
              }
            }

            // broadcast downloaded
            broadcastDownloaded(uri, filepath);

            // Only downloads that are current or queued lower the count. E.g. with two downloads,
            // the first DOWNLOADED leaves 1 and the second leaves 0, which runs saveIfChanged and
            // removes the foreground notification.
            if (queued) {
              --activeDownloads;
              if (activeDownloads <= 0) {
                // Clamped at zero because uris added by a DOWNLOADING broadcast were never counted
                // up.
                activeDownloads = 0;
                // just do the save
                saveIfChanged();
                // stop foreground
                stopForeground(true);
              }
            }
          }

          // if isn't current, ask updater to mark it downloaded in that cache
          if (!isCurrent) {
            // This can run even when the block above already handled the uri because it was in the
            // current map, so a result for another cache file can update both maps.
            String filepath = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.TO_PATH");

            if ((cacheFilename != null) && (!cacheFilename.isEmpty())
                    && (uri != null) && (!uri.isEmpty())
                    && (filepath != null) && (!filepath.isEmpty())) {
              Intent update = new Intent("com.mivorio.dev720744.app832398.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
              // pass all extras
              if (intent != null) {
                // All original extras, including AUTOPLAY and the PendingIntent, are copied so
                // that the updater's SAVED broadcast can carry them back to
                // AudioCacheUpdaterReceiver.
                update.putExtras(intent.getExtras());
              }
              update.putExtra("com.mivorio.dev720744.app832398.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              update.putExtra("com.mivorio.dev720744.app832398.extra.KEY", uri);
              update.putExtra("com.mivorio.dev720744.app832398.extra.PATH", filepath);

              // Started with startForegroundService, so on API 26 and later AudioCacheUpdater must
              // call startForeground soon after it starts.
              ContextCompat.startForegroundService(AudioCacheService.this, update);
            }
          }
        }
      }

      if ("com.mivorio.dev720744.app832398.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          // if not current, only handle entries in the map
          if (isCurrent || cacheMap.contains(uri)) {
            long bytes = intent.getLongExtra("com.mivorio.dev720744.app832398.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.mivorio.dev720744.app832398.extra.TOTAL_BYTES", 0);
            String filepath = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.TO_PATH");
            String filename = "";

            if (filepath != null) {
              filename = filepath;
              // Only the last path segment is shown, splitting on '/' first and then on '\\'. E.g.
              // "/data/cache/song.mp3" gives "song.mp3", and a path with neither separator is
              // shown whole.
              int pos = filepath.lastIndexOf('/');
              if (pos < 0) {
                pos = filepath.lastIndexOf('\\');
              }
              if (pos >= 0) {
                filename = filepath.substring(pos + 1);
              }
            }

            Notification notification = getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) total, (int) bytes, false)
                    .build();

            // Posting under the startForeground id replaces the foreground notification in place
            // rather than adding another.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      }

      if ("com.mivorio.dev720744.app832398.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          // if not current, only handle entries in the map
          if (isCurrent || cacheMap.contains(uri)) {
            // The CANCELLED status stays in the map; only the queue entry and the count are
            // released below.
            cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

            // remove from queue and decrement active downloads
            if (isCurrent || isQueued(uri)) {
              if (queuedUris != null) {
                queuedUris.remove(uri);
                if (queuedUris.isEmpty()) {
                  queuedUris = null;
                }
              }
              // Same bookkeeping as DOWNLOADED: a result for the current cache or a queued uri
              // lowers the count, and zero triggers the save and stopForeground.
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                // just do the save
                saveIfChanged();
                // stop foreground
                stopForeground(true);
              }
            }
          }
        }
      }

      if ("com.mivorio.dev720744.app832398.FileDownloader.broadcast.ERROR".equals(action)) {
        String uri = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FROM_URI");

        if ((uri != null) && (uri.length() > 0)) {
          // if not current, only handle entries in the map
          if (isCurrent || cacheMap.contains(uri)) {
            cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE");
            // An ERROR without a message still produces an AudioCache ERROR, but the generic one
            // with an empty FILE and no uri.
            if ((errorMessage != null) && (errorMessage.length() > 0)) {
              // broadcast the error message, with the uri under our special 'file' extra
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.ERROR");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE", errorMessage);
              broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILE", uri);
              broadcastManager.sendBroadcast(broadcast);
            } else {
              broadcastError();
            }

            // remove from queue and decrement active downloads
            if (isCurrent || isQueued(uri)) {
              if (queuedUris != null) {
                queuedUris.remove(uri);
                if (queuedUris.isEmpty()) {
                  queuedUris = null;
                }
              }
              // Failed downloads release the count the same way as finished ones, so the
              // foreground ends even when every download fails.
              --activeDownloads;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                // just do the save
                saveIfChanged();
                // stop foreground
                stopForeground(true);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Only results for the save in flight are handled; a late result for an earlier name is ignored.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        if ((filename != null) && filename.equals(savingFilename)) {
          // The save time is taken when SAVED arrives, not when the saver started.
          lastSaveMillis = System.currentTimeMillis();

          // broadcast saved
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev720744.app832398.AudioCache.broadcast.SAVED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.mivorio.dev720744.app832398.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);

          // Cleared after the broadcast, which allows the next startSaver for this name.
          savingFilename = "";

          // if something pends, load it
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            // loadCache clears pendingFilename itself when the names match. The assignment after
            // it also covers a name that loadCache skipped because it was already loading.
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        if ((filename != null) && filename.equals(savingFilename)) {
          // broadcast cancelled
          broadcastCancelled(filename);

          savingFilename = "";

          // if something pends, load it
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        if ((filename != null) && filename.equals(savingFilename)) {
          // broadcast error not related to any particular entry
          broadcastError();

          // A failed save clears the in-flight mark without touching lastSaveMillis, so the cache
          // stays dirty for the next saveIfChanged.
          savingFilename = "";

          // if something pends, load it
          if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
            loadCache(pendingFilename);
            pendingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Each broadcast is split on MERGE_AND_DELETE. Merge loads fold another cache file into the
   * current map and delete that file; normal loads complete a setCurrent for the current file.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        if ((filename != null) && (filename.length() > 0)) {
          if (intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.MERGE_AND_DELETE", false)) {
            String loadedFilename = filename;
            // A merge of the file that is now current is ignored.
            if ((loadedFilename != null) && (loadedFilename.length() > 0) && !loadedFilename.equals(currentFilename)) {
              // if loaded, merge all entries into current map and delete
              AudioCacheMap cacheToMerge = getCacheMap(loadedFilename);
              // Acts only when a map for the loaded name is present in cacheMaps; otherwise
              // nothing changes and no LOADED is broadcast.
              if (cacheToMerge != null) {
                if (cacheToMerge != null) {
                  cacheToMerge.deleteListener = AudioCacheService.this.deleteListener;
                  cacheToMerge.statusListener = AudioCacheService.this.statusListener;
                  if ((cacheToMerge != cacheMap) && (cacheMap != null)) {
                    // The loaded map absorbs the current one and then becomes current under
                    // currentFilename. Its registration under the loaded name is removed below.
                    cacheToMerge.merge(cacheMap);
                  }
                  cacheMap = cacheToMerge;

                  // add current map
                  putCacheMap(currentFilename, cacheMap);
                }

                // delete file
                File file = getFileStreamPath(loadedFilename);
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete result is not checked.
                final String filepath = file.getAbsolutePath();
                if (file.exists()) {
                  AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public final void onComplete(boolean success) {
                      // result not tracked
                    }
                  });
                  fileDeleter.execute(filepath);
                }
                // The name is flagged as not found, so mergeCache will not request it again, even
                // if the delete fails.
                markNotFound(AudioCacheService.this, loadedFilename);

                if ((loadedFilename != null) && (loadedFilename.length() > 0) && (cacheMaps != null)) {
                  cacheMaps.remove(loadedFilename);
                }

                // flag as changed so that it is saved
                lastChangeMillis = System.currentTimeMillis();

                // broadcast loaded
                broadcastLoaded(loadedFilename);
              }
            }
          }
          else {
            String loadedFilename = filename;
            // A LOADED for a name that is no longer current is ignored, and loadingFilename is
            // left unchanged.
            if ((loadedFilename != null) && loadedFilename.equals(currentFilename)) {
              // With pendingSave, the map registered for this name merges the map used since the
              // switch, unless they are the same object, and then becomes current.
              setCurrent(loadedFilename, true);
              if (loadedFilename.equals(pendingFilename)) {
                pendingFilename = "";
              }

              // flag as changed
              lastChangeMillis = System.currentTimeMillis();

              // broadcast loaded
              broadcastLoaded(loadedFilename);

              loadingFilename = "";
            }
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        // if cancelled and matches what we were looking for, mark off.
        if ((filename != null) && filename.equals(loadingFilename)) {
          // broadcast cancelled
          broadcastCancelled(filename);

          loadingFilename = "";
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        // A missing file during a merge is only flagged for mergeCache. A missing current file
        // ends the load with the generic error.
        if (intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.MERGE_AND_DELETE", false)) {
          markNotFound(AudioCacheService.this, filename);
        }
        else {
          // if file not found and matches what we were looking for, mark off
          if ((filename != null) && filename.equals(loadingFilename)) {
            // broadcast error
            broadcastError();

            loadingFilename = "";
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.FILENAME");

        // Merge errors are ignored and no flag is written, so a later mergeCache may request the
        // same file again.
        if (!intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.MERGE_AND_DELETE", false)) {
          // if error and matches what we were looking for, mark off
          if ((filename != null) && filename.equals(loadingFilename)) {
            // broadcast error not related to any particular entry
            broadcastError();

            loadingFilename = "";
          }
        }
      }
    }
  }

  /**
   * Completes downloads that were forwarded to AudioCacheUpdater because they belonged to another
   * cache file.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.KEY");

        if ((key != null) && (key.length() > 0)) {
          String filepath = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.PATH");

          // Autoplay is sent from here, using the PendingIntent that the DOWNLOADED extras carried
          // through the updater.
          boolean autoplay = intent.getBooleanExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
          if (autoplay) {
            final PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT");
            if (pendingIntent != null) {
              try {
                pendingIntent.send();
              } catch (PendingIntent.CanceledException x) {
              }
            }
          }

          // Queued keys get the same queue, count and foreground handling as a DOWNLOADED
          // broadcast; keys that are not queued only get the DOWNLOADED broadcast.
          if (isQueued(key)) {
            if (queuedUris != null) {
              queuedUris.remove(key);
              if (queuedUris.isEmpty()) {
                queuedUris = null;
              }
            }

            // broadcast downloaded
            broadcastDownloaded(key, filepath);

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // just do the save
              saveIfChanged();
              // stop foreground
              stopForeground(true);
            }
          } else {
            // broadcast downloaded
            broadcastDownloaded(key, filepath);
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.KEY");

        if ((key != null) && (key.length() > 0)) {
          // A cancelled update broadcasts nothing; it only releases the queue entry and the count.
          if (isQueued(key)) {
            if (queuedUris != null) {
              queuedUris.remove(key);
              if (queuedUris.isEmpty()) {
                queuedUris = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // just do the save
              saveIfChanged();
              // stop foreground
              stopForeground(true);
            }
          }
        }
      }
      if ("com.mivorio.dev720744.app832398.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.KEY");

        if ((key != null) && (key.length() > 0)) {
          // A failed update is handled like a cancelled one: no broadcast, only the queue and
          // count are released.
          if (isQueued(key)) {
            if (queuedUris != null) {
              queuedUris.remove(key);
              if (queuedUris.isEmpty()) {
                queuedUris = null;
              }
            }

            --activeDownloads;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              // just do the save
              saveIfChanged();
              // stop foreground
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Static, so maps outlive a destroyed service within the same process. It is written through
   * putCacheMap and by the direct removal in the merge branch.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
}
