/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through a local broadcast and through a status name written to private
 * SharedPreferences, which the static helpers read from any context. Loading reads a file, checks
 * its age and makes the result the static current playlist. Expanding rebuilds the current
 * playlist from four string-array resources and can then save it. Cancel requests are handled on
 * the main thread in onStartCommand, so the worker sees them only after its current step returns.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio365624_PlaylistManager extends IntentService {
    /**
     * Last value passed to setStatus. Broadcasts read its name, so every error path sets it before
     * broadcasting. It is volatile because onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The current file operation, replaced by each load and each save. The main thread may mark it
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder for the running or most recent expand. It stays set after the expand ends, so a
     * builder cancelled earlier also makes a later load report CANCELLED_LOADING.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel request and checked by the worker after loading and before expanding.
     * Nothing in this class clears it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it is shared across service instances and outlives each one. Load and expand
     * replace it, save and expand read it, and setCurrentPlaylist sets it from outside.
     */
    private static Playlist currentPlaylist;

    public Audio365624_PlaylistManager() {
        super("Audio365624_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp. When the extra is
     * absent, onHandleIntent uses a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio365624_PlaylistManager.ACTION_LOAD, null, context, Audio365624_PlaylistManager.class);
        intent.putExtra(Audio365624_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio365624_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Loads playlist from a file.
     * @param filename Name of file
     * @param maxAgeMillisecs Length of time that loaded playlist may still be used without updating
     * @return Loaded playlist if loaded successfully, null otherwise
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // On cancel no status is set here, so it stays at the caller's LOADING; a failure
                // sets ERROR_LOADING. Either returns null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: if the file timestamp is 30 minutes old, the age is 1,800,000 ms,
                    // which passes a 3,600,000 ms limit. A timestamp in the future gives a
                    // negative age, which counts as stale unless maxAgeMillisecs is 0 or less.
                    long ageMillisecs = currentTime - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        playlist = loader.read(this);
                        // FRESH is set only after the read succeeds. AudioService is told of the
                        // playlist before onHandleIntent broadcasts it.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale file is not read, so null is returned and the caller's
                        // not-loaded broadcast carries STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    /**
     * @return Prefix for all actions
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Saves a playlist to a file
     * @param playlist Playlist to save
     * @param filename Name of file to save playlist in
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or a null or empty filename fails at once, and the error broadcast
        // carries whatever filename was passed, which may be null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Pointing loader at the save operation means onDestroy sees status SAVING and leaves
            // the save running. An explicit cancel request still marks it CANCELLED.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Sent only after save returns without an IOException, so SAVED is already
                    // stored when receivers get it.
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // This preferences name must match the one in readStatus. commit writes synchronously, so
        // a readStatus call made after setStatus returns sees the new value.
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.mivorio.dev720744.app832398.Audio365624.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", status.name());
                prefsEdit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * These checks read the persisted status rather than the field, so they work without a running
     * service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.mivorio.dev720744.app832398.Audio365624.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast in this class goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while saving so that a write in progress is not abandoned. Load
        // operations that are pending or running are marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while the worker may be busy. The cancel intent still goes
            // to super, which queues it, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the actions passed to the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when
                // the extra is missing.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so cancellation overrides any result,
                // including a successfully read playlist.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // At this point status is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING if the
                // loader was cancelled. The broadcast carries that value.
                if (loadedPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast is sent, so
                        // receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot of the static field, so a concurrent setCurrentPlaylist
                // cannot swap the playlist halfway through.
                Playlist compoundPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (compoundPlaylist != null) {
                    String compoundPlaylistId = compoundPlaylist.id;
                    // The four resource ids default to 0, and each one is passed to
                    // getStringArray, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING. Only an empty string skips
                    // the save.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compoundPlaylist.id);
                        return;
                    } else if (compoundPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder copies the compound playlist's id, folder, artist,
                            // genre, album and image URL, and takes its tracks from the resource
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(compoundPlaylist.id, compoundPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.artist = compoundPlaylist.artist;
                                expander.genre = compoundPlaylist.genre;
                                expander.album = compoundPlaylist.album;
                                expander.imageUrl = compoundPlaylist.imageUrl;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build returns, so a cancel during expansion discards the built
                    // playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, compoundPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist before it replaces the
                        // compound one as current.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save uses the same filename, and its SAVING and SAVED statuses
                        // overwrite EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, compoundPlaylistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist to expand, so the error broadcast
                // carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist. A null current playlist or an
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
                return;
            }

            // The cancel was already acted on in onStartCommand, and this only consumes the queued
            // copy.
            if (ACTION_CANCEL.equals(action)) {
                return;
            }
        }
    }

    /**
     * Action names and extra keys use different prefixes. Extra keys therefore cannot be built
     * from getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev720744.app832398.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast action starts with ACTION_PREFIX, which getActionPrefix exposes for building
     * the matching action names.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
}
