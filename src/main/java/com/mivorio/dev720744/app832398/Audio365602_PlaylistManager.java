/*
 * Loads, expands, saves and cancels a playlist on the IntentService worker thread, driven by
 * action intents. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so the static query methods can read it from any ContextWrapper. Results go
 * out as local broadcasts that carry the filename, playlist id or status. The loaded or expanded
 * playlist is kept in a static field that later expand and save intents read. Cancel intents are
 * handled on the main thread in onStartCommand, which sets the volatile flags and objects that the
 * worker checks after each long step.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio365602_PlaylistManager extends IntentService
{
  /**
   * Every action and broadcast name is built from this prefix, and getPrefix returns it to
   * callers.
   */
  private static final String PREFIX_ACTION = "com.mivorio.dev720744.app832398.Audio365602.PlaylistManager.";
  private static final String ACTION_LOAD = PREFIX_ACTION + "action.LOAD";
  private static final String ACTION_EXPAND = PREFIX_ACTION + "action.EXPAND";
  private static final String ACTION_SAVE = PREFIX_ACTION + "action.SAVE";
  private static final String ACTION_CANCEL = PREFIX_ACTION + "action.CANCEL";
  private static final String BROADCAST_ACTION_ERROR = PREFIX_ACTION + "broadcast.ERROR";
  private static final String BROADCAST_ACTION_SAVED = PREFIX_ACTION + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ACTION_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_NOT_LOADED = PREFIX_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ACTION_EXPANDED = PREFIX_ACTION + "broadcast.PLAYLIST_EXPANDED";
  /**
   * Every broadcast sent here gets the default category.
   */
  private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
  private static final String EXTRA_FILENAME = "com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String SHARED_PREF_ID = "com.mivorio.dev720744.app832398.Audio365602.PlaylistManager";
  private static final String SHARED_PREF_STATUS = "STATUS";
  /**
   * Shared by all instances: LOAD and EXPAND replace it, EXPAND and SAVE read it, and
   * setCurrentPlaylist sets it from outside.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These are written on the worker thread and read on the main thread in onStartCommand and
   * onDestroy, so they are volatile.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistFile loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio365602_PlaylistManager()
  {
    super("Audio365602_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio365602_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist. When the extra is absent,
    // onHandleIntent uses a one-day default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or a missing file, leaving the matching status set
   * for the caller to broadcast.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    long startTime = 0L;
    loader = new Playlist.PlaylistFile();
    if (loader == null)
      return playlist;
    try
    {
      startTime = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.isCancelled())
        return null;
      if (loader.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return null;
      }
      long age = startTime - loader.timestamp;
      // A negative age means the file's timestamp is later than the start time, and that also
      // counts as stale. For example, a max age of 86400000 with an age of 90000000 gives STALE.
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }
      // Only a full read sets FRESH and notifies AudioService. A cancel after open returns null
      // and leaves the status as LOADING; a failure sets ERROR_LOADING.
      playlist = loader.read(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
    }
    catch (FileNotFoundException e)
    {
      setStatus(PlaylistStatus.NOT_FOUND);
      return playlist;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  public static String getPrefix()
  {
    return PREFIX_ACTION;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null or empty filename sends an error broadcast, and a null name is left out of its
    // extras.
    if ((playlist == null) || (filename == null) || ("".equals(filename)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistFile(playlist);
    if (loader == null)
    {
      return;
    }
    try
    {
      // SAVED and the saved broadcast happen only if save returns without an IOException.
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ACTION_SAVED);
      intent.addCategory(BROADCAST_CATEGORY);
      intent.putExtra(EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously, so once this returns the static getters see the new status.
    SharedPreferences prefs = getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
    if (prefs == null)
      return;
    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null)
      return;
    // The enum name is stored, and getStatus parses it back with valueOf.
    editor.putString(SHARED_PREF_STATUS, status.name());
    editor.commit();
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(BROADCAST_CATEGORY);
    // The error broadcast reports whatever status the caller set just before.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean expandingPlaylist(ContextWrapper ctx)
  {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean loadingPlaylist(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    // EXPANDING counts as both loading and saving.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean savingPlaylist(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_ID, Context.MODE_PRIVATE);
    // The status stays UNKNOWN if no status has ever been written.
    if ((prefs != null) && (prefs.contains(SHARED_PREF_STATUS)))
      status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so the broadcasts can rely on this manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is allowed to run on, while a pending or running load is marked
    // cancelled.
    if (status != PlaylistStatus.SAVING)
    {
      if ((loader != null) && ((loader.isPending()) || (loader.isRunning())))
        loader.state = Playlist.PlaylistFile.State.CANCELLED;
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }
    String action = intent.getAction();
    Intent broadcastIntent;
    if (ACTION_LOAD.equals(action))
    {
      Intent loadedIntent;
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is missing, and createLoadIntent always
      // sends 0.
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Because && binds tighter than ||, this reads as cancelled, or a cancelled loader, or a
      // cancelled expander. The cancel check comes before the null check, so a cancel overrides
      // any load result.
      if ((cancelled) || (this.loader != null) && (this.loader.isCancelled()) || (this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      // The broadcast carries the status loadPlaylist left behind: STALE, NOT_FOUND or
      // ERROR_LOADING.
      if (playlist == null)
      {
        broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_NOT_LOADED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      }
      loadedIntent = new Intent();
      loadedIntent.setAction(BROADCAST_ACTION_LOADED);
      loadedIntent.addCategory(BROADCAST_CATEGORY);
      // The static field is set before the broadcast, so receivers that call getCurrentPlaylist
      // get the new playlist.
      currentPlaylist = playlist;
      loadedIntent.putExtra(EXTRA_FILENAME, filename);
      loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(loadedIntent);
      return;
    }
    if (ACTION_EXPAND.equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A missing filename extra is null and still counts as present here. If saving is requested,
      // savePlaylist then rejects the null name with ERROR_SAVING.
      boolean hasFilename = !"".equals(filename);
      boolean saveAfterExpanding = false;
      if (hasFilename)
        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      Playlist expandedPlaylist = null;
      // A cancel that arrived before this intent ran stops it before any resources are read.
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      else
      {
        Resources resources = getResources();
        if ((playlist != null) && (resources != null))
        {
          expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
          if (expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descResId);
            String[] types = resources.getStringArray(typesResId);
            expander.author = playlist.author;
            expander.imageUrl = playlist.imageUrl;
            expander.description = playlist.description;
            expander.category = playlist.category;
            // The four arrays go to addTracks in the order files, titles, descriptions, types.
            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
          }
        }
      }
      // A cancel during the build takes priority over a null result.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      // The order is status, then AudioService, then the static field, then the broadcast. An
      // optional save follows, which moves the status on to SAVING and then SAVED or ERROR_SAVING.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ACTION_EXPANDED);
      broadcastIntent.addCategory(BROADCAST_CATEGORY);
      currentPlaylist = expandedPlaylist;
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      broadcastManager.sendBroadcast(broadcastIntent);
      if (saveAfterExpanding)
      {
        savePlaylist(expandedPlaylist, filename);
        return;
      }
    }
    else
    {
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        return;
      }
      if (ACTION_CANCEL.equals(action))
      {
        // cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, so it can interrupt the work on
    // the worker thread. The cancelled flag is never reset, so later LOAD and EXPAND intents
    // handled by this same instance end in their cancelled paths.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistFile.State.CANCELLED;
      if (expander != null)
        expander.cancel();
      // The cancel intent is still passed to super, which queues it, and onHandleIntent then
      // ignores it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
