/*
 * Runs playlist load, expand and save requests one at a time on a worker thread, chosen by the
 * intent action, and reports each outcome as a local broadcast. A load reads a playlist file and
 * checks its age, then stores the result in the static current playlist. Expand and save both work
 * on that current playlist; expand builds a new one from it plus four string-array resources and
 * can save it straight away. Each step writes its status to a volatile field and to private shared
 * preferences, and the static isLoading, isExpanding and isSaving queries read the preferences
 * copy. A cancel request is caught on the main thread in onStartCommand, which flags the file or
 * builder that the worker is using.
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

public class Audio365644_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names use this prefix, while extra keys use the shorter EXTRA_PREFIX,
	 * so the two kinds of string differ in their middle segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev720744.app832398.Audio365644.PlaylistManager.";
	}	
	public static final String EXTRA_PREFIX = "com.mivorio.dev720744.app832398.PlaylistManager.";
	
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent. CANCEL is acted on in onStartCommand,
	 * and when it later reaches onHandleIntent no branch matches it.
	 */
	public static final String   ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String   ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Zero or less accepts a file of any age. When the extra is absent, onHandleIntent defaults it
	 * to 86400000 ms (24 hours).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS              = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * Ids of the four string-array resources that ACTION_EXPAND reads through
	 * Resources.getStringArray. A missing extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID                 = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID                = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	public static final String EXTRA_FILENAME                 = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS                   = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID                   = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must register
	 * with the local manager to get them.
	 */
	public static final String   BROADCAST_ERROR              = getActionPrefix() + "broadcast.ERROR";
	public static final String   BROADCAST_PLAYLIST_NOT_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String   BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String   BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Written on the worker thread in onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Holds the last value given to setStatus. The static queries read the persisted copy instead
	 * of this field.
	 */
	private volatile                                     PlaylistStatus       status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared. Every later load or expand handled by this
	 * instance therefore reports cancellation.
	 */
	private volatile                                     boolean                 cancelled;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist and
	 * outlives any single service instance.
	 */
	private static Playlist currentPlaylist;
	
	public Audio365644_PlaylistManager() {
		// The name becomes the name of the IntentService worker thread.
		super(Audio365644_PlaylistManager.class.getSimpleName());
	}
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * Runs on the main thread, so a cancel can be flagged while onHandleIntent is still busy on
	 * the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// Every intent, cancel included, still goes to the superclass, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {		
		Intent startIntent = new Intent(ACTION_LOAD,null,context,Audio365644_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME,filename);
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
		return startIntent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * Reads the persisted status, so no service instance is needed. EXPANDING counts as both
	 * loading and saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		PlaylistStatus savedStatus = getStatus(context);
		return ((savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper context) {
		
		PlaylistStatus savedStatus = getStatus(context);
		return (savedStatus == PlaylistStatus.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		
		PlaylistStatus savedStatus = getStatus(context);
		return ((savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING));
	}
	/**
	 * If the preferences are absent or have no STATUS key, the result is UNKNOWN. A stored string
	 * that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus savedStatus         = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev720744.app832398.Audio365644.PlaylistManager",Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",PlaylistStatus.UNKNOWN.name()));		
		}
		return savedStatus;
	}
	// The status is also persisted so that other components can query it
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev720744.app832398.Audio365644.PlaylistManager",Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("STATUS",status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to its next step.
				sharedPreferencesEditor.commit();
			}
		}
	}
	@Override public void onDestroy() {
		
		// The PlaylistFile or PlaylistBuilder could still be working
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			// A file being saved is left to finish. Otherwise a pending or running read is marked
			// cancelled.
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if ((playlistBuilder != null) && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	/**
	 * Returns a playlist only when the file opens, is neither cancelled nor failed, and is young
	 * enough; every other path returns null and leaves the reason in status. For example, with a
	 * max age of 86400000 and a timestamp 90000000 ms old, the age exceeds the limit, so the
	 * status becomes STALE. A timestamp in the future gives a negative age, which is rejected
	 * unless the max age is 0 or less.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillisecs) {
		
		Playlist playlist = null;
		if ((playlistFile = new Playlist.PlaylistFile()) != null) {
			
	     try {
		      // The clock is read before open, so the time spent opening is not counted in the
		      // age.
		      long now_millisecs = System.currentTimeMillis();
		      playlistFile.open(this,filename);
		      // A cancelled file that has not failed leaves the status at LOADING. onHandleIntent
		      // then sees the cancel and sets CANCELLED_LOADING.
		      if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
		        long ageMillisecs = now_millisecs - playlistFile.timestamp;
		       	if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
		       		playlist = playlistFile.read(this);
		       		setStatus(PlaylistStatus.FRESH);
		       		// AudioService hears only about fresh playlists, and before onHandleIntent
		       		// broadcasts the playlist and makes it current.
		       		AudioService.onPlaylistLoaded(playlist);		       	
		       	} else {
		       		setStatus(PlaylistStatus.STALE);          	
		       	}
		      } else if (playlistFile.hasFailed()) {
		       	setStatus(PlaylistStatus.ERROR_LOADING);
		      }
	     } catch (FileNotFoundException e) {
	       	// This catch comes before the IOException one because FileNotFoundException is a
	       	// subclass; a missing file gets NOT_FOUND instead of ERROR_LOADING.
	       	setStatus(PlaylistStatus.NOT_FOUND);          	
	     } catch (IOException e) {
	    	   e.printStackTrace();
	       	setStatus(PlaylistStatus.ERROR_LOADING);          
	     }
		 }
		return playlist;
	}
	/**
	 * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING and an error broadcast carrying the
	 * filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist,String filename) {

		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced, so onDestroy sees this file while the status is SAVING and
			// does not cancel it.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null) {
				try {
					playlistFile.save(this,filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();		        	
			   	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		            	
					broadcastIntent.putExtra(EXTRA_FILENAME,filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	/**
	 * EXTRA_STATUS carries the status set just before the call, so receivers can tell kinds of
	 * error apart. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename,String currentPlaylistId) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
  	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	
		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME,filename);
		}
		if (currentPlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,currentPlaylistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);    
	}
	/**
	 * Runs on the single worker thread, so requests are handled one after another in arrival
	 * order. Each branch returns once its action is done.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		
    if (intent != null) {
    	
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	
        	// The status is set before the filename is checked, so callers see LOADING for the
        	// whole request.
        	setStatus(PlaylistStatus.LOADING);
        	String       filename     = intent.getStringExtra(EXTRA_FILENAME);
        	// createLoadIntent always sets 0; other senders that omit the extra get the 24-hour
        	// default.
        	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,86400000L);
        	if ((filename != null) && !"".equals(filename)) {
        		
        		Playlist playlist = loadPlaylist(filename,maxAgeMillisecs);
        		// Cancellation is checked before the result, so a playlist read just before a
        		// cancel is neither made current nor broadcast as loaded.
        		if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
        			setStatus(PlaylistStatus.CANCELLED_LOADING);
        			broadcastError(filename,null);
        		} else if (playlist != null) {
      				if (playlist != null) {
        			  Intent broadcastIntent = new Intent();		        	
        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	      	  
        	    	// The current playlist is replaced only after a successful load that was not
        	    	// cancelled; any other outcome keeps the previous one.
        	    	currentPlaylist = playlist;
        	    	broadcastIntent.putExtra(EXTRA_FILENAME,filename);        	    	
         	    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);         	    	
        			  broadcastManager.sendBroadcast(broadcastIntent);        				
        			}
        		 } else {
         		// EXTRA_STATUS tells receivers why nothing loaded, such as STALE or NOT_FOUND from
         		// loadPlaylist.
         		Intent broadcastIntent = new Intent();		        	
        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		            	
        		broadcastIntent.putExtra(EXTRA_STATUS,status.name());
        		broadcastIntent.putExtra(EXTRA_FILENAME,filename);
     			  broadcastManager.sendBroadcast(broadcastIntent);  
        		}
        	} else {
        		// Reached when the filename extra is null or empty.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename,null);
        	}
        	return;
        }      
        if (ACTION_EXPAND.equals(action)) {
        	
        	setStatus(PlaylistStatus.EXPANDING);
        	// A local copy, so the rest of this branch keeps working on the same playlist even if
        	// setCurrentPlaylist is called meanwhile.
        	Playlist currentPlaylist = Audio365644_PlaylistManager.currentPlaylist;
        	if (currentPlaylist != null) {
        		
        		String  currentPlaylistId = currentPlaylist.id;
        		int      filesResId               = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
        		int      titlesResId            = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
        		int      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
        		int      trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
        		String              filename                = intent.getStringExtra(EXTRA_FILENAME);
        		// Saving needs the flag and a filename that is not empty. A null filename passes
        		// this test, and savePlaylist then ends in ERROR_SAVING.
        		boolean             saveAfterExpanding      = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
        		Playlist            expandedPlaylist        = null;
        		// A cancel that arrived earlier reports CANCELLED_EXPANDING without building
        		// anything.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null,currentPlaylist.id);
        			return;
                } else if ((currentPlaylist != null) && (getResources() != null)) {
                	Resources resources = getResources();
                	// The builder starts from the current playlist's id and folder, and the header
                	// fields are copied below, so only the tracks come from the resource arrays.
                	playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id,currentPlaylist.folder);
        				if (playlistBuilder != null) {
        		    // Each id must name a string-array resource. The default 0 makes
        		    // getStringArray throw Resources.NotFoundException.
        		    String[] files 		            = resources.getStringArray(filesResId); 
        		    String[] titles 		          = resources.getStringArray(titlesResId);
        		    String[] descriptions 	      = resources.getStringArray(descriptionsResId);
        		    String[] trackTypes 	        = resources.getStringArray(trackTypesResId);        		       		  
        		    playlistBuilder.creator	= currentPlaylist.creator;
        		    playlistBuilder.info		= currentPlaylist.info;
        		    playlistBuilder.annotation	= currentPlaylist.annotation;
        		    playlistBuilder.image	= currentPlaylist.image;
        		    expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
        				} else {
        		  expandedPlaylist = null;
        		  }
        		}
        		// A cancel during building is checked first, so a playlist finished while
        		// cancelling is dropped.
        		if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null,currentPlaylistId);
        		} else if (expandedPlaylist != null) {
        		  	setStatus(PlaylistStatus.EXPANDED);
        		  	// Receives the expanded playlist. The shared playlist is replaced just
        		  	// below.
        		  	AudioService.onPlaylistExpanded(expandedPlaylist);
          			if (expandedPlaylist != null) {
        			  Intent broadcastIntent = new Intent();		        	
        	    	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);      	    	
        	    	// Later SAVE and EXPAND requests now act on the expanded playlist.
        	    	Audio365644_PlaylistManager.currentPlaylist = expandedPlaylist;
         	    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);         	    	
        		  broadcastManager.sendBroadcast(broadcastIntent);        				
        			}
        		  // The save runs after the EXPANDED broadcast, so receivers get EXPANDED first
        		  // and then PLAYLIST_SAVED or ERROR, while the status moves to SAVING and then to
        		  // SAVED or ERROR_SAVING.
        		  if (saveAfterExpanding == true) {
        		  	savePlaylist(expandedPlaylist,filename);
        		    }
           
        		} else {
          		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null,currentPlaylistId);
        		}
        	} else {
        		// There is no current playlist, so the error broadcast carries neither a filename
        		// nor an id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null,null);
        	}
            return;
        }
        if (ACTION_SAVE.equals(action)) {
        	
        	setStatus(PlaylistStatus.SAVING);
        	// Saves whatever is current at this moment. A null playlist or filename is rejected
        	// inside savePlaylist.
        	Playlist currentPlaylist = Audio365644_PlaylistManager.currentPlaylist;
        	String filename                = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(currentPlaylist,filename);
            return;
        }
    }	
	} 
}
