/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, one
 * queued intent at a time, and reports each outcome as a local broadcast whose action starts with
 * the shared prefix. The loaded playlist lives in a static field that other code in the package
 * can read or replace, and successful loads and expansions overwrite it. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * isLoading-style helpers can query progress from any context. A CANCEL intent acts at once in
 * onStartCommand on the main thread, marking the in-flight file or builder cancelled.
 * onHandleIntent checks those marks after the work returns.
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

public class Audio365642_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance and stays available while the process lives.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by the worker thread but cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; the same holds for playlistFile.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set by a CANCEL intent in onStartCommand and read by the worker thread after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    // Prefix of the actions and broadcasts.
    private final static String ACTION_PREFIX = "com.mivorio.dev720744.app832398.Audio365642.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audio365642_PlaylistManager() {
        super("Audio365642_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService; a max age of 0 makes loadPlaylist accept
     * the file whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio365642_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is marked
        // cancelled so the check after loading reports it.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                    "com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
                // Defaults to one day (86400000 ms) when the extra is absent.
                final long maxAge = intent.getLongExtra(
                    "com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a cancelled load reports an
                    // error even if a playlist was read; a builder left from an earlier expansion
                    // on this instance also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and before the
                            // broadcast is sent.
                            currentPlaylist = playlist;
                            bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                            bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }
                    } else {
                        // The status extra carries the outcome loadPlaylist recorded, such as
                        // STALE, NOT_FOUND or ERROR_LOADING.
                        Intent bintent = new Intent();
                        bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
                        bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(bintent);
                    }
                } else {
                    // Failure if no filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                // Appends tracks taken from four resource string arrays to the current playlist.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist current = currentPlaylist;
                if (current != null) {
                    Playlist playlist = null;
                    Resources resources = null;
                    final String playlistId = current.id;
                    // Each of the four ids is passed to getStringArray, so callers must supply all
                    // of them.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename; a null filename still passes
                    // this test, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Checked before any work, so a cancel that came earlier skips building and
                    // returns at once.
                    if (cancelled) {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else if (current != null && (resources = getResources()) != null) {
                        // A fresh builder for each expansion, kept in the field so onStartCommand
                        // and onDestroy can cancel it.
                        playlistBuilder = new Playlist.PlaylistBuilder(current.id, current.folder);

                        if (playlistBuilder != null) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            // The builder is seeded with the current playlist's track arrays
                            // before the resource arrays are passed to addTracks.
                            playlistBuilder.files = current.files;
                            playlistBuilder.titles = current.titles;
                            playlistBuilder.descriptions = current.descriptions;
                            playlistBuilder.trackTypes = current.trackTypes;
                            playlist = playlistBuilder
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }

                    // A builder cancelled during addTracks or build wins over any playlist it
                    // returned.
                    if (playlistBuilder != null && (playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is recorded before listeners are told, so a status read from a
                        // receiver already sees it.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This receives the expanded playlist; currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bintent = new Intent();
                            bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            bintent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bintent);
                        }

                        // The save runs on the same worker thread, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist
                    , intent
                        .getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME"));
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file opens without cancellation or failure and its age fits
     * maxAge; every other case returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before open so a concurrent cancel can reach it.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Captured before open, so age is measured from when loading began.
                long start = System.currentTimeMillis();
                playlistFile.open(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Loading was cancelled or failed; a failure is a loading error.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = start - playlistFile.timestamp;
                    // && binds tighter than ||, so any maxAge <= 0 accepts every file; otherwise
                    // e.g. start 10000 and timestamp 4000 give age 6000, fresh for maxAge 6000 but
                    // stale for 5000, and a timestamp after start gives a negative age, which is
                    // stale.
                    if (maxAge <= 0 || age >= 0 && age <= maxAge) {
                        playlist = playlistFile.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Called only after FRESH is recorded.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stops the service; onDestroy then applies its own cancellation of pending work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The success path broadcasts PLAYLIST_SAVED and returns early; null or empty input and an
     * IOException from save both fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so onDestroy, which sees SAVING, leaves this file alone.
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent bintent = new Intent();
                bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                bintent.addCategory(Intent.CATEGORY_DEFAULT);
                bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(bintent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, which blocks only the worker thread that calls this, and the
     * preferences file name must match the one readStatus opens.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev720744.app832398.Audio365642.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the value set just before this call; filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bintent = new Intent();
        bintent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            bintent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(bintent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion can end with
     * a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored values come only from setStatus via
     * name(), so valueOf maps them back to the enum.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev720744.app832398.Audio365642.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
}
