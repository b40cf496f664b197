/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers can tell from any context whether
 * work is under way. A loaded or expanded playlist is kept in a static field that other code reads
 * through getCurrentPlaylist. EXPAND and SAVE work on that field, so something must have set it
 * first. A CANCEL request is acted on in onStartCommand as soon as it arrives, rather than waiting
 * behind queued requests, by flagging the loader and expander objects that the worker checks.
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

public class Audio365647_PlaylistManager extends IntentService {

    /**
     * Holds the last status set by this instance. The static queries read the persisted copy
     * instead. broadcastError reports this value, so it must be set before an error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * These are held in fields rather than locals so the main thread can mark them cancelled from
     * onStartCommand or onDestroy while the worker thread is using them.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a CANCEL request and read by the worker; volatile makes the write
     * visible across the two threads.
     */
    private volatile boolean cancelled;

    /**
     * Shared across the process. A successful LOAD or EXPAND replaces it, and EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio365647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
        // loaded. An intent without this extra gets the 24-hour default instead.
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file opens, is neither cancelled nor failed, and
     * passes the age check. Otherwise it returns null and leaves the reason in status. If the
     * loader was cancelled without failing, status stays LOADING and onHandleIntent reports the
     * cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // The current time is taken before the file is opened, so the age is measured from
                // when loading began.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = timeNow - loader.timestamp;
                    // Age is now minus the file's timestamp. A negative age means a timestamp
                    // in the future, which also counts as stale. Example: maxAge 86,400,000 ms (24
                    // h) and a file written 25 h ago gives an age of 90,000,000 ms, so the status
                    // is STALE and null is returned.
                    if (maxAge > 0L && (age < 0L || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public Audio365647_PlaylistManager() {
        super("Audio365647_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast
     * carrying the filename, which may be null. A successful save broadcasts PLAYLIST_SAVED with
     * the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in loader so a CANCEL can reach it, although onDestroy leaves the loader
            // alone while status is SAVING.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(sendIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The preferences file is named after the action prefix without its trailing dot.
        // getStatus uses the same name, so both must change together. commit writes synchronously,
        // which is acceptable here because this runs on the worker thread.
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the error status first. The
     * filename and playlist ID extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String oldId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldId != null) {
            sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", oldId);
        }
        broadcastManager.sendBroadcast(sendIntent);
    }

    /**
     * These static checks read the persisted status, so they work from any component without a
     * reference to the running service. When no status has been stored they see UNKNOWN and return
     * false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string must be the name of a PlaylistStatus constant, because valueOf
            // accepts nothing else.
            result = PlaylistStatus.valueOf(statusString);
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because onCreate runs before any intent is handled and every broadcast
        // path needs it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save the loader is not marked cancelled. Otherwise it is cancelled only while
        // it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        // Unlike the loader, the expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time, in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
                // Example: an intent from createLoadIntent carries 0, which disables the age
                // check, while one built without the extra gets 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // default 24 hours
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked before the result, so a cancel wins even when a
                    // playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
                        sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(sendIntent);

                    } else if (playlist != null) {
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;
                        sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
                        sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(sendIntent);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                Playlist oldPlaylist = currentPlaylist;
                // EXPAND needs a playlist already in currentPlaylist. Without one it reports
                // ERROR_EXPANDING with neither a filename nor an ID.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String oldId = oldPlaylist.id;
                    // Each resource ID defaults to 0 when absent. All four must name string arrays
                    // for getStringArray to return them.
                    int filesId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
                    // Saving after expanding needs both the flag and a filename that is not empty.
                    // A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING after the expanded broadcast has gone out.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    String[] filenames = null;
                    String[] titles = null;
                    String[] descriptions = null;
                    String[] trackTypes = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder keeps the old ID and folder and starts from the old
                                // playlist's four lists. addTracks then takes the four resource
                                // arrays before build produces the new playlist.
                                expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.folder);
                                if (expander != null) {
                                    filenames = resources.getStringArray(filesId);
                                    titles = resources.getStringArray(titlesId);
                                    descriptions = resources.getStringArray(descriptionsId);
                                    trackTypes = resources.getStringArray(trackTypesId);
                                    expander.files = oldPlaylist.files;
                                    expander.descriptions = oldPlaylist.descriptions;
                                    expander.titles = oldPlaylist.titles;
                                    expander.trackTypes = oldPlaylist.trackTypes;
                                    playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A builder cancelled by onStartCommand or onDestroy is reported as
                    // CANCELLED_EXPANDING with the old ID, and this takes priority over any
                    // result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before currentPlaylist is
                        // replaced and PLAYLIST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            sendIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(sendIntent);
                        }
                        if (saveAfter) {
                            // Runs after the expanded broadcast and moves status from EXPANDED to
                            // SAVING, then to SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldId);
                    }
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * CANCEL takes effect while an earlier request is still running.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy and its own
                // cancellation of pending work.
                stopSelf();
            }
        }
        // CANCEL intents also go to super, which queues them for onHandleIntent, where that action
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
