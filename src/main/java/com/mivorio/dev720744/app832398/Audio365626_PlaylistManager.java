/*
 * Loads, saves and expands a Playlist on an IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step's status is also written to private SharedPreferences, so
 * other components can query it through the static helpers without holding the service. A load
 * goes through loadPlaylist, which rejects files older than a maximum age. An expand builds on the
 * static currentPlaylist plus four resource string arrays and can save the result afterwards.
 * Cancel intents are handled in onStartCommand, which flags the shared loader and expander; the
 * worker checks those flags after each step finishes.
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

public class Audio365626_PlaylistManager extends IntentService {
    static final String ACTION_PREFIX = "com.mivorio.dev720744.app832398.Audio365626.PlaylistManager";
    static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + ".action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + ".action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + ".action.EXPAND";
    static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + ".action.CANCEL";

    private static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms; used only when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // 24 hours
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX+".ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+".PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+".PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+".PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+".PLAYLIST_EXPANDED";
    
	/**
	 * The preferences file name reuses ACTION_PREFIX, and the status is stored under STATUS as the
	 * enum constant's name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX;
    private static final String PREFS_STATUS_KEY = "STATUS";
    
    private volatile boolean cancelled; // true if user has cancelled load/expansion in progress
    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
     * this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile loader; // shared, so we can cancel loading/saving in progress
	private volatile Playlist.PlaylistBuilder expander; // shared, so we can cancel playlist expansion
    /**
     * Static, so it outlives a single service instance and is shared with callers of
     * get/setCurrentPlaylist; replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate, so every broadcast path depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcaster;

    public Audio365626_PlaylistManager() {
        super("Audio365626_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(Audio365626_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Audio365626_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MS, 0L);
    	return intent;
    }

    /**
     * Returns the playlist only if the file opens, is not cancelled or failed, and passes the age
     * check; every other path returns null with a status that explains why. The time is captured
     * before open, so time spent opening does not count toward the file's age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	loader = new Playlist.PlaylistFile();
    	Playlist result = null;
    	if (loader != null) {
    		try {
        		long now = System.currentTimeMillis();
    			loader.open(this, filename);
    			// Returns null; a failure sets ERROR_LOADING, a cancel leaves the status LOADING.
    			if (loader.hasFailed())
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			if (loader.isCancelled() || loader.hasFailed())
    				return result;
    			// Example: maxAge 86,400,000 and a timestamp 25 hours old gives age 90,000,000,
    			// which is over the limit, so the status becomes STALE. A timestamp in the future
    			// gives a negative age and is treated as stale too.
    			long age = now - loader.timestamp;
    			if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
    				setStatus(PlaylistStatus.STALE);
    				return null;
    			} else {
        			// The file is read only after it passes the freshness check, and AudioService
        			// is told before onHandleIntent broadcasts the result.
        			result = loader.read(this);
        			setStatus(PlaylistStatus.FRESH);
        			AudioService.onPlaylistLoaded(result);
        		}
    		} catch (FileNotFoundException x) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException x) {
				x.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
		return result;
	}

    /**
     * The trailing dot lets callers append a suffix, e.g. getActionPrefix() + "action.LOAD" equals
     * ACTION_LOAD_PLAYLIST.
     */
    public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast. The shared loader is replaced so onDestroy can see it,
	 * and onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
        	setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistFile(playlist);
	        if (loader == null) {
	        	return;
	        }
	        try {
	        	loader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
	        	Intent intent = new Intent();
	        	intent.setAction(BROADCAST_PLAYLIST_SAVED);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	intent.putExtra(EXTRA_FILENAME, filename);
	        	broadcaster.sendBroadcast(intent);
	        	return;
	        } catch (IOException x) {
	        	x.printStackTrace();
	        }
        }
        setStatus(PlaylistStatus.ERROR_SAVING); // must be an error if we didn't return above
        broadcastError(filename, null);
	}

    /**
     * commit writes synchronously, so a readStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences storage = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (storage != null) {
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				editor.commit();
			}
        }
	}

    /**
     * The STATUS extra is taken from the current field, so callers set the error status before
     * calling this. Filename and id are added only when they are non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Reads the persisted status because these static checks run in callers that have no service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper caller) {
    	return readStatus(caller) == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
    	// EXPANDING counts as loading here and as saving in isSaving.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper caller) {
		PlaylistStatus status = readStatus(caller);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A missing key yields UNKNOWN. A stored name that matches no enum constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper caller) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences storage = caller.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((storage != null) && storage.contains(PREFS_STATUS_KEY)) {
			String statusName = storage.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
    	return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread while the worker may still be busy; the volatile fields let the
	 * worker see these cancellations.
	 */
	@Override
	public void onDestroy() {
		// a save in progress is not cancelled
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		// An expansion that is pending or running is cancelled when the service goes away.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Each branch first records an in-progress status so the static is* checks reflect the running
	 * work, then ends with exactly one success, not-loaded or error outcome.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents not built by createLoadIntent fall back to the 24-hour default.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_AGE);
            	if ((filename != null) && !"".equals(filename)) {
            		Playlist playlist = loadPlaylist(filename, max_age);
                	// These checks run after loadPlaylist returns, so a cancel that arrives during
                	// the read discards the playlist and reports CANCELLED_LOADING.
                	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                		if (playlist != null) {
							if (playlist != null) {
					            Intent intentSuccess = new Intent();
					            intentSuccess.setAction(BROADCAST_PLAYLIST_LOADED);
					            intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
					            // Assigned before the broadcast so receivers calling
					            // getCurrentPlaylist get the new playlist.
					            currentPlaylist = playlist;
					            intentSuccess.putExtra(EXTRA_FILENAME, filename);
					            intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intentSuccess);
							}
		                	return;
                		} else {
	                        Intent noPlaylistIntent = new Intent();
	                        noPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	                        noPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
	                        noPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
	                        noPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
	                        broadcaster.sendBroadcast(noPlaylistIntent);
		            		return;
                		}
            		} else {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    	return;
            		}
            	} else {
            		// Reached when the filename extra is null or empty.
            		setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            		return;
            	}
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// A local snapshot keeps the build on one playlist even if setCurrentPlaylist runs
            	// meanwhile.
            	Playlist current = currentPlaylist;
            	if (current != null) {
            		String id = current.id;
	                // A missing extra gives 0, which is never a valid resource id, so
	                // getStringArray would throw; expand intents need all four ids.
	                int files_resid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titles_resid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptions_resid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int track_types_resid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename passes the empty-string test; if the save extra is true,
	                // savePlaylist then rejects the null and reports ERROR_SAVING.
	                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist playlist = null;
	            	// A cancel that arrived before the build starts skips the work entirely.
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, current.id);
	                	return;
	            	} else if (current != null) {
	            		Resources res = getResources();
	            		if (res != null) {
			               	expander = new Playlist.PlaylistBuilder(current.id, current.folder);
				        	if (expander != null) {
								String[] files = res.getStringArray(files_resid);
								String[] titles = res.getStringArray(titles_resid);
								String[] descriptions = res.getStringArray(descriptions_resid);
								String[] track_types = res.getStringArray(track_types_resid);
								// The builder starts from the current playlist's lists before the
								// resource arrays are passed to addTracks.
								expander.files = current.files;
								expander.descriptions = current.descriptions;
								expander.titles = current.titles;
								expander.trackTypes = current.trackTypes;
			            		playlist = expander.addTracks(files, titles, descriptions, track_types).build();
				        	}
		            	}
	            	}
	            	// Catches a cancel issued while addTracks or build was running.
	            	if ((expander != null) && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, id);
	                	return;
	            	}
	            	if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService is notified before currentPlaylist is replaced and the
	                    // expanded broadcast is sent.
	                    AudioService.onPlaylistExpanded(playlist);
	                    if (playlist != null) {
	                        Intent intentSuccess = new Intent();
	                        intentSuccess.setAction(BROADCAST_PLAYLIST_EXPANDED);
	                        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
	                        currentPlaylist = playlist;
	                        intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        broadcaster.sendBroadcast(intentSuccess);
	                    }
	                    // Saving replaces the EXPANDED status with SAVING and then SAVED or
	                    // ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                    	savePlaylist(playlist, filename);
	                    }
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, id);
	            	}
	        		return;
            	}
            	// Reached only when there was no current playlist to expand.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // If no playlist is loaded, currentPlaylist is null and the save ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // cancelling is handled in onStartCommand
		    }
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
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
		// The superclass call queues the intent for onHandleIntent and returns the service's
		// restart mode.
		return super.onStartCommand(intent, flags, startId);
	}
}
