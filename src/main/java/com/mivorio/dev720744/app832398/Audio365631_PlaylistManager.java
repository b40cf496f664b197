/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. LOAD and EXPAND replace the static current
 * playlist, which SAVE writes out and EXPAND builds on, so EXPAND needs a playlist loaded earlier
 * in the same process. Every status change is also committed to SharedPreferences so other
 * components can query it through the static isLoading, isSaving and isExpanding checks. CANCEL is
 * acted on in onStartCommand on the main thread by flagging the volatile loader and builder, which
 * the worker checks after its blocking steps.
 */
package com.mivorio.dev720744.app832398;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev720744.app832398.Playlist.PlaylistBuilder;
import com.mivorio.dev720744.app832398.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio365631_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances in the process; replaced only after a successful load or expand, and
	 * read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Last status set; broadcastError and the NOT_LOADED broadcast report it, so it must be set
	 * before they run. Volatile because onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by CANCEL on the main thread and read by the worker before it reports a load result or
	 * starts an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * File helper for the current load or save; savePlaylist and loadPlaylist replace it, so a
	 * CANCEL or onDestroy reaches whichever one ran last.
	 */
	private volatile PlaylistFile loader;
	private volatile PlaylistBuilder expander;
	
	public Audio365631_PlaylistManager() {
		super("Audio365631_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev720744.app832398.Audio365631" + ".PlaylistManager.";
	}

	/**
	 * Sets the max age to 0, so loadPlaylist skips the staleness check; a LOAD intent built
	 * without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio365631_PlaylistManager.class);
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A null filename leaves the FILENAME extra off the error broadcast, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null on any failure; on success AudioService has already been told about
				// the playlist before the cancel check below.
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Only broadcast a "loaded" or "not loaded" message if nothing
				// has been cancelled.
				if ((!cancelled)
						&& (loader == null || !loader.isCancelled())
						&& (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast is sent, so a receiver that calls
						// getCurrentPlaylist gets this playlist.
						setCurrentPlaylist(playlist);
						
						broadcastIntent.putExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						// The status comes from loadPlaylist(): NOT_FOUND, STALE or ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A cancel discards even a playlist that was read: currentPlaylist keeps its
					// old value and an ERROR broadcast with CANCELLED_LOADING replaces the LOADED
					// or NOT_LOADED one.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND builds on the playlist from an earlier LOAD or EXPAND; without one it
				// ends with ERROR_EXPANDING and no filename or id.
				final Playlist oldPlaylist = currentPlaylist;
				String oldId = null;
				if (oldPlaylist != null) {
					oldId = oldPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// All four IDs must name string-array resources; the default 0 names no resource.
				final int filesResId = intent.getIntExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filename = intent.getStringExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename))
						&& intent.getBooleanExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				// A CANCEL that arrived before the expansion started ends here, and the old
				// playlist stays current.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else {
					if (oldPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the old id and folder, so the expanded playlist
							// keeps them.
							expander = new PlaylistBuilder(
									oldPlaylist.id, oldPlaylist.folder);
							if (expander != null) {
								String[] fileRefs = resources
										.getStringArray(filesResId);
								String[] titleRefs = resources
										.getStringArray(titlesResId);
								String[] descriptionRefs = resources
										.getStringArray(descriptionsResId);
								String[] trackTypeRefs = resources
										.getStringArray(trackTypesResId);

								// Start the new playlist from the values of
								// the old one.
								expander.renderTime = oldPlaylist.renderTime;
								expander.detailsUrl = oldPlaylist.detailsUrl;
								expander.infoUrl = oldPlaylist.infoUrl;
								expander.imageUrl = oldPlaylist.imageUrl;
								expandedPlaylist = expander.addTracks(fileRefs,
										titleRefs, descriptionRefs, trackTypeRefs)
										.build();
							}
						}
					}
				}

				// Catches a cancel that lands while addTracks or build is running; the built
				// playlist is dropped and the old one stays current.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				}

				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist before the current one
					// is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						
						setCurrentPlaylist(expandedPlaylist);
						
						broadcastIntent.putExtra(
								"com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs after the EXPANDED broadcast, so a SAVED or ERROR broadcast
					// follows it and the status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldId);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(
						"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME");

				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a CANCEL takes effect while an earlier intent is still
		// being handled on the worker. The CANCEL intent is still passed to super and later
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// After the flags are set, stopping the service also runs onDestroy, which cancels
				// any loader or builder that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The service is no longer used and is being destroyed
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistFile.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();

	}

	/**
	 * Wraps the playlist in a new PlaylistFile and writes it under the filename. A null playlist,
	 * a null or empty filename or an IOException all end in ERROR_SAVING, with the filename
	 * attached when it is not null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent
							.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(
							"com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
					// Fall through to error-handling code
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * maxAgeMillis is the maximum age. Example: a max of 86400000 with a render 25 h ago
	 * gives a delta of 90000000, which is STALE. A render time in the future also counts as stale.
	 * A value of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Stored in the field before opening, so a CANCEL or onDestroy during open can mark this
		// loader cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before open, so the time spent opening does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();

				loader.open(this, filename);
				// If the load was cancelled or stopped, bail out immediately.
				if (loader.isCancelled() || loader.hasFailed()) {
					// A cancel alone leaves the status at LOADING; the caller then sees the
					// cancelled loader and reports CANCELLED_LOADING.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				// If the playlist was rendered more than the specified number
				// of milliseconds ago (or in the future), it is stale.
				// Otherwise, continue.
				long timeDelta = now - loader.timestamp;
				if (maxAgeMillis > 0
						&& (timeDelta < 0 || timeDelta > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					// The playlist is read only after the age check passes, so a stale file is
					// opened but never read.
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);

					AudioService.onPlaylistLoaded(result);
					return result;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Uses commit, which writes synchronously on the worker, so getStatus in another component
	 * sees the new value once this returns. The prefs name is the action prefix without its
	 * trailing dot, the same name getStatus reads.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist the current status for later reference
		SharedPreferences prefs = getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Always carries the current status, so callers set the status first; filename and playlist id
	 * are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet, for example before the service has
	 * handled any request.
	 */
	private static PlaylistStatus getStatus(ContextWrapper callerContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = callerContext.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isLoading(ContextWrapper callerContext) {
		final PlaylistStatus status = getStatus(callerContext);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper callerContext) {
		final PlaylistStatus status = getStatus(callerContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper callerContext) {
		return (getStatus(callerContext) == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio365631_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
