/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback by binding to AudioService and sending it action intents. onCreate builds the
 * playlist from resource arrays or asks Audio365626_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver turns the manager's broadcasts into the shared playlist field. onStart
 * binds the service and registers the receivers; onStop unbinds and drops them.
 * AudioServiceReceiver and progressRunnable keep the seek bar, times and title in step with the
 * service, but only while isPlayingCurrent finds this activity's list in the service. Context menu
 * groups set a track as a ringtone, notification or alarm sound through a chain of permission
 * checks, share it, manage cache downloads or fetch metadata into an info dialog, while shuffle
 * and repeat modes are stored in shared preferences and pushed to both the local and the service
 * playlist.
 */
package com.mivorio.dev720744.app832398;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the adapter's item clicks and
 * context menus, so rows and buttons all lead back into playTrack, onClick and onCreateContextMenu
 * in this class.
 */
public class Audio365626 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {

    /** Internal class for handling messages from the audio service */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles the service's playback broadcasts and maps each one onto the seek bar, the time
         * labels, the title and the play and pause buttons.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service currently holds this activity's
            // playlist, so a service busy with another list never changes this screen.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.STATE");
                intent.getIntExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException if the extra names no
                // PlaybackState, and NullPointerException if the extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // A new track is about to start: its title comes from the service, the pause
                // button shows, any pause blink ends, and the seek bar and current time go back to
                // zero.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                // The title is blanked only when it holds something other than the no_track text,
                // so that placeholder stays visible after a stop.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlink();
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                // refreshPlaybackUi reloads the duration and position and, because the service is
                // now playing, starts the one-second progress poll.
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                // A blinking current time is the only pause marker; the Preparing, Stopped and
                // Playing cases each stop it again.
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlink();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state broadcast, whatever the state, so the list
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null between onStop and the next refreshPlaybackUi, and position
                // updates are dropped during that time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev720744.app832398.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to no_track. While the service is stopped, a
                // new text is replaced by an empty one whenever the title shows a real text, which
                // matches the blanking done in the Stopped case.
                if (text == null || text.length() == 0) {
                    text = Audio365626.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (Audio365626.this.statusText != null
                            && !Audio365626.this.statusText.equals(
                                    Audio365626.this.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED".equals(action)) {
                // Handled by NOW_PLAYING_TEXT_CHANGED
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                        "com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE");
                // A broadcast error without a message leaves the title as it is.
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

	/** Internal class for handling messages from the audio cache service */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /** Internal class for handling messages from SetRingtoneService */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev720744.app832398.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Internal class for handling messages from the playlist manager */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Applies the manager's results to the activity: a loaded or expanded list replaces the
         * playlist field, a missing one triggers an expand, and errors only end the refresh
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is true when a service is bound and it holds either no list or one
                // that isSamePlaylist calls equal to the old list; it is worked out before the
                // field is replaced, so it compares against the previous list.
                boolean wasPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the swap and stamped onto the loaded list, so a list
                // read from disk does not change them; getRepeatMode and getShuffleMode read the
                // preferences first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is passed through the manager's static slot rather than the
                // intent; a null slot leaves everything unchanged.
                Playlist loadedList = Audio365626_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index over to the
                    // new list before handing it over, so the playing item keeps its place.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the SAVE action right away.
                    savePlaylist();
                    // When the service was idle or already on this list, it is pointed at the new
                    // list again with startIndex reset.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // The pause blink is restarted because refreshPlaybackUi alone does not start
                    // it.
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is built afresh through expandPlaylist,
                // which also turns on the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same steps as for a loaded list, except that no save is sent here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean wasPlaying = !(audioService == null
                        || (audioService.getPlaylist() != null
                                && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio365626_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager left no list in its slot.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status extra names no PlaylistStatus. Only an expand
                    // failure has to end the spinner that expandPlaylist started; load and save
                    // failures leave the screen as it is.
                    switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        // Ignore
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Internal class for handling syncing between the playlist and the cache
     * @see AsyncTask
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read; the task reaches its fields directly.
         */
        Audio365626 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            // Any successful return value triggers onPostExecute, so report if anything was found
            boolean foundItem = false;
            // Without a list or a bound cache service nothing is checked and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                // Both cache settings are read once per run, so a change during the walk applies
                // only to the next run.
                boolean keepCached = CacheSettings.isCacheEnabled();
                boolean automaticDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The current item counts only when the service plays this very list;
                    // otherwise AudioItem.empty() is used as the current item.
                    boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancel(true) from onStop ends
                    // the walk between items.
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem != null) {
                            String fromUri = playlistItem.url;
                            boolean playingCurrentItem = playlistItem.matches(currentItem);
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem item = activity.audioCacheService.getItem(fromUri);
                                // A pinned item keeps its state while caching is on and its file
                                // exists; otherwise it is flagged as having no file and a redraw
                                // is requested.
                                if (item.pinned) {
                                    if (!(keepCached && activity.cacheFileExists(item.path))) {
                                        activity.audioCacheService.setFileExists(fromUri, false);
                                        foundItem = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.cacheFileExists(item.path)) {
                                        activity.audioCacheService.setFileExists(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    foundItem = true;
                                }
                                // A queued item starts downloading only with auto download on and
                                // only if it is cacheable and not live. A PLAYING or STREAMING
                                // mark on any item but the service's current track of this list is
                                // turned into STOPPED.
                                CacheItem.CacheState state = item.state;
                                if (automaticDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(playlistItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrent || !playingCurrentItem)) {
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    foundItem = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. If the player is
                            // neither, the item is skipped and does not count as found.
                            if (playingCurrent && playingCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(fromUri, activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                foundItem = true;
                            }
                        }
                    }
                }
                else {
                    // Player isn't active -> check downloaded and kept items only
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.url;
                            if (activity.audioCacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // A pinned item with its file present is skipped; otherwise it is
                                // flagged as having no file and counts as found.
                                if (cacheItem.pinned) {
                                    if (keepCached && activity.cacheFileExists(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileExists(fromUri, false);
                                }
                                else {
                                    // Unpinned items count only when DOWNLOADED; their file check
                                    // is the same as in the branch above.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.cacheFileExists(cacheItem.path)) {
                                        activity.audioCacheService.setFileExists(fromUri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                foundItem = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes results as Object; onPostExecute unboxes it,
            // and since every path returns a Boolean the cast there cannot meet null.
            return new Boolean(foundItem);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean foundItem = (Boolean)result;
            // Redraws only when the task was not cancelled, something was found, and the list view
            // still exists.
            if (!isCancelled() && foundItem && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // -------------------
    // PRIVATE MEMBERS
    // -------------------

    int appLabelRes = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    /**
     * Set once the cache service connects; while it is null, cache actions start AudioCacheService
     * with DOWNLOAD or DELETE intents instead of calling it.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheHelper cacheObserver;

    /**
     * serviceBinding marks a bindService call that has been made; it stays true until onStop
     * clears both flags. Together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * When true, the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it then.
     */
    private boolean progressActive;
    
    /**
     * These views are looked up lazily; seekBar and titleView are reset to null in onStop and
     * looked up again on the next use.
     */
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * One Toast is reused so that a new tip replaces the text on screen instead of queuing behind
     * the previous one.
     */
    private Toast toast = null;

    /**
     * Looked up on first use in onCreate and updatePlayPauseButtons and kept for the life of the
     * activity.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The refresh item of the options menu, or null when the menu has none; the spinner methods
     * tint it with a progress action view.
     */
    private MenuItem refreshMenuItem;

    /** The playlist shown by this activity */
    private Playlist playlist;
    /** If true, start playing the first track of the playlist */
    private boolean resumePending;
    /** True if the playlist is loaded through the playlist manager */
    private boolean playlistExpandable;

    /** Primary color in effect for the activity */
    private int primaryColor = -536870913;
    /** Secondary color in effect for the activity */
    private int secondaryColor = -536870913;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Track started from Home screen */
    private int autoPlayTrack = -1;

    /** Context menu group of a pending permission request, or -1 */
    private int pendingRequestType = -1;
    /** Playlist index of a pending permission request, or -1 */
    private int pendingItemIndex = -1;

    /**
     * Each flag gates one entry of the context or options menu, and the handlers check them again
     * before acting; ringtoneEnabled also needs telephony to show its entry.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Cancelled and cleared in onStop, so a walk never outlives the visible activity.
     */
    private CacheSyncTask syncTask;

    /**
     * Created in onCreate; savePlaybackState reads its first fully visible row and
     * refreshPlaylistAdapter scrolls it back.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private ServiceConnection audioConnection = new ServiceConnection() {
        /**
         * Callback from Android
         * @see	ServiceConnection#onServiceConnected(ComponentName, IBinder)
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference from which the service is taken; the null checks that
            // follow cover the case where it yields nothing.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            // An empty service is given this list without auto start. If the service already holds
            // the same list, the service's instance replaces the local one, so both then share one
            // object with its current index and modes, and the adapter is switched to it.
            if (playlist != null && audioService != null) {
                Playlist loadedPlaylist = audioService.getPlaylist();
                if (loadedPlaylist == null || loadedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(loadedPlaylist)) {
                    playlist = loadedPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(loadedPlaylist);
                    }
                }
                // A track requested by the launching intent wins over a pending resume; both are
                // cleared afterwards, so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            updateModeIndicators();
        }

        /**
         * Callback from Android
         * @see	ServiceConnection#onServiceDisconnected(ComponentName)
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Callback from Android
         * @see	ServiceConnection#onServiceConnected(ComponentName, IBinder)
         */
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Switches the service to the shared cache file and then merges this activity's own
            // cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio365626_cache.dat");
        }

        /**
         * Callback from Android
         * @see	ServiceConnection#onServiceDisconnected(ComponentName)
         */
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The flag and the observer are cleared, but audioCacheService keeps its last value.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Lower-cases the prefix and appends _event, giving audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Each run flips the current-time view between visible and invisible; stopBlink sets the view
	 * visible again, so a stop in the middle of a blink does not leave the time hidden.
	 */
	private Blinker blinker = new Blinker(
		new Runnable() {
		
			/** Runnable interface
			 * @see	Runnable#run()
			 */
			@Override
			public final void run() {
				if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                    blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	/**
	 * The visibility the next blinker run applies; it flips on every run.
	 */
	private boolean blinkVisible = false;

	/**
	 * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to choose
	 * between a live metadata fetch and empty metadata shown at once.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	// RecyclerView item context menu groups
    private static final int GotoTrackInfoItem = 6;

    /**
     * Groups 1 to 3 are also passed as the type to setAsTypeWithPermission and as the permission
     * request code; that method and onRequestPermissionsResult switch on these names.
     */
    private static final int SetRingtoneItem = 1;
    private static final int SetNotificationSoundItem = 2;
    private static final int SetAlarmSoundItem = 3;
    private static final int ShareItem = 4;
    /**
     * onCreateContextMenu here adds only groups 1 to 4 and 6; groups 11 to 19 are handled in the
     * nested switch of onContextItemSelected.
     */
    private static final int ButtonAction = 11;
    private static final int ButtonDownload = 12;
    private static final int ButtonCancel = 13;
    private static final int PlayItem = 14;
    private static final int ResumeItem = 15;
    private static final int PauseItem = 16;
    private static final int StopItem = 17;
    private static final int RestartItem = 18;
    private static final int ButtonDelete = 19;

    /**
     * The list travels through the manager's static current-playlist slot, not through the intent,
     * so only the file name goes in the extras; the slot is filled before the service is started.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.action.SAVE", null, this,
            Audio365626_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365626_playlist.json");
        Audio365626_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Brings every playback control in line with the service. The seek bar is looked up afresh
     * because onStop nulls it; without one the method does nothing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean isPlayingCurrent = audioService != null && isPlayingCurrent();
        // With no service, or a service on another list, every control is reset to the idle look
        // with the no_track title, the blink is stopped and the rows are redrawn.
        if (!isPlayingCurrent) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // getPosition and getDuration return -1 when the value is unknown, and both are then shown
        // as 0:00 with the bar at zero.
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when no real title is showing; titleView is nulled by
            // playTrack and onStop, which therefore also forces the service's text to be taken.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int seekPosition = audioService.getPosition();
            String current;
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                current = TimeFormatter.format(seekPosition);
            }
            else {
                seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTime(current);

            int duration = audioService.getDuration();
            String total;
            if (duration != -1) {
                total = TimeFormatter.format(duration);
            }
            else {
                total = "0:00";
            }
            setTotalTime(total);
            // Polling starts only while playing; progressRunnable reposts itself every 1000 ms for
            // as long as isPlaying stays true.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // The listener is set again on each refresh. A drag seeks the service only while it holds
        // this list, but the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(
    		new SeekBar.OnSeekBarChangeListener() {
    			/**
    			 *  Seeks the service when the user moves the seek bar.
    			 *  @see	SeekBar.OnSeekBarChangeListener#onProgressChanged(SeekBar, int, boolean)
    			 */
    			@Override
    			public final void onProgressChanged(SeekBar seekBar, int progress,
    				boolean fromUser) {
            		if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
    			}
    
    			@Override
    			public final void onStartTrackingTouch(SeekBar seekBar) {
    			}
    
    			@Override
    			public final void onStopTrackingTouch(SeekBar seekBar) {
    			}
    		}
        );

        // audioService is not null here, because the idle branch above returned when it was.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows pause only when the caller reports playing and the service holds this list, and play
     * otherwise, so exactly one of the two buttons is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingCurrent = isPlaying && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingCurrent) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
   }

    /**
     * Moves the list's current index even when no service is bound. Playback starts only if the
     * adapter has an item at that index and the service exists: the service gets this list without
     * auto start and a play action naming the index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackIndex): null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        Intent selectIntent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        selectIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", trackIndex);
        startService(selectIntent);

        // Nulling titleView makes the next refreshPlaybackUi take the new track's title from the
        // service.
        titleView = null;
        // Binds when no connection is up yet; onServiceConnected then refreshes the controls,
        // otherwise they are refreshed right away.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(selectIntent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackUi();
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its list, then scrolls back
     * to the row stored by savePlaybackState and handles a pending auto play or resume.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365626));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // listIndex is the first fully visible row saved in onPause or before a refresh, and 0
        // when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track starts only when the service is stopped, or paused on another list, so
        // running playback is not cut off; the request is cleared either way.
        if (autoPlayTrack >= 0) {
            boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()
                    && !playingCurrent)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (resumePending) {
            // A pending resume starts track 0 under the same rule and is then cleared at the end;
            // with neither request pending the method returns early.
            boolean playingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused()
                    && !playingCurrent)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        resumePending = false;
    }

	/**
	 * Called when the activity is first created.
	 * @see	MivorioActivity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365626_activity_title);

        // The music controls are inflated into the stub here; after that the stub is gone from the
        // view tree, so later lookups of its id find the inflated layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ibutton = (ImageButton)findViewById(R.id.prev);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.next);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }
        ibutton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (ibutton != null) {
            ibutton.setOnClickListener(this);
        }

        // The list view is required: setHasFixedSize is called without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		// -1 marks an app label resource that was never set.
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}

        boolean restoringTrackInfo;
        // Restores the track info dialog state, the title, the spinner request and the playlist
        // flags saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the state was saved counts as restoring track
            // info as well.
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfo_Title = savedInstanceState.getString("TrackInfoTitle");
            trackInfo_Album = savedInstanceState.getString("TrackInfoAlbum");
            trackInfo_Artist = savedInstanceState.getString("TrackInfoArtist");
            trackInfo_Year = savedInstanceState.getString("TrackInfoYear");
            trackInfo_Shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfo_Description = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
		Intent myIntent = getIntent();
		if (myIntent != null && savedInstanceState == null) {
		    // The auto play track is read only on first creation, so a recreated activity does not
		    // start the same track again.
		    autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
		}
        resumePending = false;
        // When the manager is already loading, no new request is sent and the answer arrives
        // through PlaylistManagerReceiver. A fresh start still works out whether the list is
        // expandable, and the spinner is shown if an expand is running.
        if (Audio365626_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio365626_track_types,
                        R.array.Audio365626_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio365626_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        else {
            // An expandable list is requested from the manager with the LOAD action and arrives
            // later by broadcast; a plain list is built synchronously from the four resource
            // arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio365626_track_types,
                    R.array.Audio365626_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a cached playlist for up to 24 hours unless track info is being shown
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent intent = new Intent("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.action.LOAD",
                        null, this, Audio365626_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME",
                        "Audio365626_playlist.json");
                intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(intent);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Audio365626/playlist_832398_720744_365626";
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio365626_track_files,
                        R.array.Audio365626_track_titles,
                        R.array.Audio365626_track_descriptions,
                        R.array.Audio365626_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the preferences through the getters, so the built list
                // starts with the user's stored choices.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        }
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        // The display rotation is stored in the rotation field.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the primary color from the toolbar theme and tint the
        // controls with it.
        applyToolbarColors(-1);
    }

    int rotation = -1;

	/**
	 * The last text passed to setTrackTitle; several handlers compare it with no_track, and it is
	 * saved and restored across recreation.
	 */
	String statusText;

	/**
	 * Filled by setTrackInfo, written into the info dialog by onPrepareDialog, and saved across
	 * recreation.
	 */
	String trackInfo_Title;
	String trackInfo_Artist;
	String trackInfo_Album;
	String trackInfo_Year;
	String trackInfo_Shoutcast;
	String trackInfo_Description;
	
	/**
	 * Scroll offset of the info dialog, captured on save and reapplied when the dialog is
	 * prepared; showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Inflated by onCreateDialog for TITLE_DIALOG; onPrepareDialog and onSaveInstanceState read
	 * it.
	 */
	View trackInfoView;
	/**
	 * True while the info dialog should be up; both ways of closing the dialog clear it, and it is
	 * saved across recreation.
	 */
	boolean showingTrackInfo;
	
	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int TITLE_DIALOG = 2;
	static final int PROGRESS_DIALOG = 3;

	/**
	 * The item whose metadata is being fetched. It must be set before showDialog(PROGRESS_DIALOG)
	 * and is cleared when a result arrives, the fetch fails or the dialog is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running metadata task, cancelled when the progress dialog is cancelled or in onDestroy.
	 */
	TrackInfoTask pendingTask;
	
	/**
	 * A live item whose uri equals this value gets empty metadata without a fetch; the value is
	 * restored from and saved to the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * Periodic playback updates
	 * @see	Runnable
	 */
	private Runnable progressRunnable = new Runnable() {
	
		/** Runnable interface
		 * @see	Runnable#run()
		 */
		@Override
		public final void run() {
		    // Each tick copies the service position to the bar and the label, where an unknown
		    // position of -1 is shown as 0:00.
		    if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The next tick is posted only while the service plays, so a pause or stop ends
                // the polling by itself.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
		}
	};

	/**
	 * Set the duration (in the specified format)
	 * @param	text	String to set
	 */
	private void setTotalTime(String text) {
		// The view is looked up once and kept; when the layout has none, the text is dropped.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Set the current position (in the specified format)
	 * @param	text	String to set
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
	    statusText = text;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

    /**
     * Used for the Stopped broadcast: the bar and the current time go back to zero while the total
     * time is left as it was.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only acts once the current-time view has been looked up, and then forces it visible so a
     * stop during the hidden phase of a blink does not leave it hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks in turn that external storage is mounted, that the list exists, that the index is
     * valid, that the item is not live, and that a ringtone is wanted only on a device with
     * telephony. Each failure shows a toast; only when all pass does SetRingtoneService get the
     * item, the folder and the type.
     */
    private void setAsRingtone(int position, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist == null) {
                Toast.makeText(Audio365626.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem itemClicked = playlist.isValidIndex(position) ? playlist.getItem(position): null;
            if (itemClicked == null) {
                Toast.makeText(Audio365626.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (itemClicked.source.isLive()) {
                Toast.makeText(Audio365626.this,
                    getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
                return;
            }

            // Only the ringtone type needs a phone; notification and alarm sounds are allowed on
            // any device.
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio365626.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(Audio365626.this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM", itemClicked);
            intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
		}
		else {
			Toast.makeText(Audio365626.this, getString(R.string.unable_to_set_no_external_storage,
							getTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
    }

    /**
     * Maps the three RingtoneManager types to their labels for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String getTypeName(int audioType) {
		int resourceId;
		switch (audioType) {
    		case RingtoneManager.TYPE_RINGTONE:
			    resourceId = R.string.ringtone;
				break;
    		case RingtoneManager.TYPE_NOTIFICATION:
    			resourceId = R.string.notification_sound;
    			break;
    		case RingtoneManager.TYPE_ALARM:
    			resourceId = R.string.alarm_sound;
    			break;
    		default:
    			throw new IllegalArgumentException("Invalid type: " + audioType);
		}
		return getString(resourceId);
	}

    /**
     * Sets the item as ringtone, notification or alarm sound once storage permission is granted
     * @param type context menu group (1 ringtone, 2 notification, 3 alarm)
     * @param index playlist index
     */
    private void setAsTypeWithPermission(int type, int index) {
        // The pending fields carry the request across the asynchronous permission answer, which
        // onRequestPermissionsResult or the rationale dialog reads back.
        pendingRequestType = type;
        pendingItemIndex = index;
        // Without storage permission, the request code is the type, so onRequestPermissionsResult
        // can map it back.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal a rationale is shown first, and the request is sent only
            // from its OK button, with pendingRequestType as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(Audio365626.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                        }
                        else {
                            pendingRequestType = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // Permission is already granted, so the action runs now and the pending fields are cleared
        // straight away.
        switch (type) {
            case SetRingtoneItem:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case SetNotificationSoundItem:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case SetAlarmSoundItem:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Opens the system screen for granting this package the right to change system settings. The
     * request code 50 is matched in onActivityResult, which goes on to the storage permission step
     * using the pending fields.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestType = type;
        pendingItemIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev720744.app832398"));
                    startActivityForResult(intent, 50);
                }
                else {
                    pendingRequestType = -1;
                    pendingItemIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart through the which argument; a
     * cancel by back or outside touch goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

	// Context menu item IDs are item indexes in the playlist; group IDs are the actions

    @Override
	public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all, so every entry added below carries a valid
        // playlist index as its item id.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem itemClicked = playlist.getItem(position);
        // A null item still gets a menu with a generic header, but without the track info entry.
        if (itemClicked == null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
            menu.setHeaderTitle(itemClicked.title);
            menu.add(GotoTrackInfoItem, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
		// The ringtone entry needs telephony as well as its flag, matching the check in
		// setAsRingtone.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(SetRingtoneItem, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(SetNotificationSoundItem, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(SetAlarmSoundItem, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(ShareItem, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

    /** Called when a context menu item is selected
	 *  @see	android.app.Activity#onContextItemSelected(MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 cannot be a playlist position, so such items go to the base class.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// gettingTrackInfo must be set before showDialog, because onPrepareDialog for
		// PROGRESS_DIALOG starts the fetch from it.
		if (groupId == GotoTrackInfoItem) {
			if (playlist != null) {
				AudioItem itemClicked = playlist.getItem(index);
				if (itemClicked != null) {
					itemClicked.source.isLive();
					gettingTrackInfo = itemClicked;
					showDialog(PROGRESS_DIALOG);
				}
			}
			return true;
		}
		menuGroups:
		switch (groupId) {
			case SetRingtoneItem:
				if (ringtoneEnabled) {
					// Writing system settings must be allowed first; the storage permission check
					// follows inside setAsTypeWithPermission.
					if (canWriteSettings()) {
						setAsTypeWithPermission(SetRingtoneItem, index);
					}
					else {
						requestWriteSettingsPermission(SetRingtoneItem, index);
					}
					return true;
				}
				break;
			case SetNotificationSoundItem:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(SetNotificationSoundItem, index);
					}
					else {
						requestWriteSettingsPermission(SetNotificationSoundItem, index);
					}
					return true;
				}
				break;
			case SetAlarmSoundItem:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsTypeWithPermission(SetAlarmSoundItem, index);
					}
					else {
						requestWriteSettingsPermission(SetAlarmSoundItem, index);
					}
					return true;
				}
				break;
			case ShareItem:
			{
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem itemClicked = playlist.getItem(index);
						if (itemClicked != null) {
							// buildNowPlayingText returns an empty string when the item has
							// neither title nor url, and the share text then names the app
							// instead.
							String message = buildNowPlayingText(itemClicked);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			}
			default:
				switch (groupId) {
					// Downloads the item and has it played once the download completes: a
					// PendingIntent for the play action carries the index, playlist id, manager
					// prefix, title and a PendingIntent for the manager's load action.
					case ButtonAction:
					{
						if (playlist != null) {
							AudioItem itemClicked = playlist.getItem(index);
							if (itemClicked != null && itemClicked.isCacheable() && !itemClicked.source.isLive()) {
								// Each PendingIntent gets its own request code from
								// RequestCodes.next, so PendingIntents from earlier requests are
								// not matched and overwritten by these.
								int requestCode = RequestCodes.next();
								String title = itemClicked.title;
								Intent playIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_ID",
											playlist.id);
								}
								playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_MANAGER_PREFIX",
										Audio365626_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TITLE", title);
								}
								Intent loadIntent = Audio365626_PlaylistManager.createLoadIntent(this,
										"Audio365626_playlist.json");
								playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (pendingPlay != null) {
									if (audioCacheService != null) {
										// A bound cache service takes the download directly;
										// otherwise AudioCacheService is started with the same uri
										// and the play PendingIntent as extras.
										audioCacheService.download(itemClicked.url, false, true, pendingPlay);
										break;
									}
									// Start the service
									Intent intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", itemClicked.url);
									intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
									break;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
						// Labelled breaks leave both switches and skip the analytics calls after
						// the inner switch, but the method still returns true at its end.
						break menuGroups;
					}
					case ButtonDownload:
					{
						if (playlist != null) {
							AudioItem itemClicked = playlist.getItem(index);
							if (itemClicked != null && itemClicked.isCacheable() && !itemClicked.source.isLive()) {
								// A bound cache service starts the download directly; otherwise
								// the service is started with a DOWNLOAD intent that asks for no
								// auto play.
								if (audioCacheService != null) {
									audioCacheService.startDownload(itemClicked.url);
									return true;
								}
								// Start the service
								Intent intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", itemClicked.url);
								intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}
					case ButtonCancel:
					{
						// Cancelling needs a bound cache service; without one nothing is sent.
						if (playlist != null && audioCacheService != null) {
							AudioItem itemClicked = playlist.getItem(index);
							if (itemClicked != null) {
								audioCacheService.cancelDownload(itemClicked.url);
								return true;
							}
						}
						break menuGroups;
					}
					// Play and resume both go through playTrack, which restarts the chosen index
					// on the service.
					case PlayItem:
					case ResumeItem:
						playTrack(index);
						break;
					case PauseItem:
					{
						// Pause and stop act only on the current item of the list the service is
						// playing; for any other row they do nothing.
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
							return true;
						}
						break menuGroups;
					}
					case StopItem:
					{
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
							return true;
						}
						break menuGroups;
					}
					case RestartItem:
					{
						if (audioService != null && playlist != null) {
							boolean restarted = false;
							// For the current track the service seeks to 0 and the cached progress
							// is reset; for another row only the cached progress is reset, which
							// needs the cache service.
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUrl(index), 0);
								}
								restarted = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUrl(index), 0);
								restarted = true;
							}
							if (restarted) {
								// true is returned here only when the adapter exists; otherwise
								// the labelled break reaches the final return true anyway.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break menuGroups;
					}
					case ButtonDelete:
					{
						if (playlist != null) {
							AudioItem itemClicked = playlist.getItem(index);
							if (itemClicked != null) {
								if (audioCacheService != null) {
									// A bound cache service deletes the item directly; otherwise
									// the service is started with a DELETE intent for its uri.
									audioCacheService.delete(itemClicked.url);
									return true;
								}
								Intent intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", itemClicked.url);
								startService(intent);
								return true;
							}
						}
						break menuGroups;
					}
					default:
						return super.onContextItemSelected(item);
				}
				getEventName();
				getActivityTitleForAnalytics();
				return true;
		}
		return true;
	}

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this list to the service and starts its current index, or 0 when there is
            // no list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                startIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex(): 0);
                startIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this list, previous and next are sent to it; otherwise only
            // the local current index moves and the rows are redrawn.
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a tip naming the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * Without a TelephonyManager the device is taken to have telephony; with one, PHONE_TYPE_NONE
     * alone means it has none.
     */
    private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
			else {
				return false;
			}
		}
		return true;
	}

    /**
     * Before Android M there is no runtime grant for system settings to check, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Shuffle and repeat modes live in this named file, not in the activity's own preferences used
     * for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev720744.app832398.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * The stored preference wins and defaults to OFF, so the fallbacks to the playlist and the
     * service are reached only when getPrefs returns null; valueOf throws if the stored string
     * names no RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString(
                "REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
        if (mode != null) {
            return mode;
        }
        return playlist != null ? playlist.repeatMode:
            audioService != null ? audioService.getRepeatMode():
            Playlist.RepeatMode.OFF;
    }

    /**
     * Same rule as getRepeatMode: the stored value, defaulting to SEQUENTIAL, decides unless the
     * preferences are unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString(
                "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())): null;
        if (mode != null) {
            return mode;
        }
        return playlist != null ? playlist.shuffleMode:
            audioService != null ? audioService.getShuffleMode():
            Playlist.ShuffleMode.SEQUENTIAL;
    }

	private void savePlaybackState() {
	    if (layoutManager != null) {
    	    // The first fully visible row is saved, and -1 from the layout manager, meaning no row
    	    // is fully visible, is stored as 0.
    	    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // completes.
                    editor.commit();
                }
            }
	    }
	}

    /**
     * True only when a service is bound, a list exists and isSamePlaylist finds the service's list
     * equal to it; most playback UI updates depend on this.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track if the
     * service is already playing the same tracks
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service already holding another list keeps it unchanged and the method returns without
        // handing over the new one. If the old copy's current index still holds the service's
        // current item, that index, say 3, is carried over as it is. Otherwise the item is looked
        // up in the new list, first as an object and then by url, and it might be found at 5
        // instead.
        if (audioService != null && newPlaylist != null) {
            Playlist loadedPlaylist = audioService.getPlaylist();
            if (loadedPlaylist != null) {
                Playlist.ensureLoaded();
                if (!loadedPlaylist.matches(playlist)) {
                    if (!loadedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = loadedPlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(loadedPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state whenever the service held a
                // list, and only then is it handed to the service.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service gives for that name.
     */
    private boolean cacheFileExists(String cacheFile) {
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0
                && new File(audioCacheService.filePathFor(cacheFile)).exists();
    }

    @Override
	protected void onStart() {
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a connection is up or a bind is under way; the
        // controls are filled in once onServiceConnected runs.
        if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.START", null, this,
                AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
		// Receivers are registered only if not already registered and are dropped in onStop, so
		// each broadcast reaches one handler per visible activity. The playlist manager's is
		// dropped in onDestroy, so a list loaded while stopped still arrives.
		if (audioReceiver == null) {
			// Register with an intent filter for every command we want to handle.
			// Then check whether it's one of ours in the handler.
			IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev720744.app832398.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called here as well because the seek bar and title were nulled in onStop; it shows the
        // idle look until the service connects.
        refreshPlaybackUi();
	}

	/** The activity is no longer visible
	 * 
	 * @see	MivorioActivity#onStop()
	 */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written back on every stop, unless the manager is already saving.
        if (playlistExpandable && !Audio365626_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when connected or while a bind is still pending, so that connection is ended as
        // well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // These views are nulled so that refreshPlaybackUi and setTrackTitle look them up again
        // after a restart.
        titleView = null;
        seekBar = null;

        // This also clears progressActive, so a spinner is not brought back by a later menu build.
        hideRefreshProgress();
    }

    /**
     * Shows the spinner on the refresh item when it exists; otherwise it is only remembered, and
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else {
            // Started again once the refresh menu item exists
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActive = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon when sharing is enabled, and
        // removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (shareItem != null) {
                        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        shareItem.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the list can be refreshed, and a spinner requested
        // earlier is shown on it now; otherwise it is removed and the field is nulled.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current modes, which the getters read from the
        // preferences; repeat falls back to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off: R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
        switch (item.getItemId()) {
        	case R.id.goto_current_track:
            	Toast.makeText(Audio365626.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        		handled = true;
        		break;
        	case R.id.refresh:
        	    // The scroll position is saved before the list is rebuilt through expandPlaylist.
        	    savePlaybackState();
                expandPlaylist();
        	    getEventName();
        	    getActivityTitleForAnalytics();
        		handled = true;
        		break;
            case R.id.repeat_mode_all:
                // The repeat entries act only with a list present; otherwise they go on to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else {
                    handled = false;
                }
                break;
        	case R.id.share:
        	{
        		String message = "";
        		// Prefers the service's now-playing text plus the current uri. Without a current
        		// track it uses this list's current item. The last fallback formats listening_to
        		// with the app's label.
        		if (audioService != null && audioService.hasTrack()) {
        			String title = audioService.getNowPlayingText();
        			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
        			}
        			AudioItem currentItem = audioService.getCurrentItem();
        			if (currentItem != null && currentItem.hasUrl()) {
        				if (message.length() > 0) {
        					message += " ";
        				}
        				message += currentItem.url;
        			}
        		}
        		else if (playlist != null && playlist.getCurrentIndex() != -1) {
        		    message = buildNowPlayingText(playlist.getCurrentItem());
        		}
        		if (message.length() == 0) {
        			message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
        		}
            	Intent intent = new Intent(Intent.ACTION_SEND);
            	intent.setType("text/plain");
            	intent.putExtra(Intent.EXTRA_TEXT, message);
            	startActivity(intent);
        		handled = true;
        		break;
        	}
        	// The shuffle entries are applied but reported as unhandled, so the base class's
        	// onOptionsItemSelected sees them too.
        	case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
	            break;
        	case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        	case R.id.stop:
        	    // Stop is reported as handled even when no service is bound.
        	    if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,  Audio365626.this, audioService.getClass());
                    startService(intent);
        		}
        		handled = true;
        		break;
        	default:
        		handled = false;
        		break;
        }
        if (handled) {
        	return true;
        }
        else if (super.onOptionsItemSelected(item)) {
        	return true;
        }
        return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio365626_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabledByDefault = true;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	private Handler handler = new Handler();

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The list position and playback state are saved on every pause, so a new instance scrolls
	 * back to the same row.
	 */
	@Override
	protected void onPause() {
        super.onPause();
        savePlaybackState();
		retained = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	private boolean retained;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. If the grant was given, the
        // stored action goes on to the storage permission step, which may ask again; if not, the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    setAsTypeWithPermission(pendingRequestType, pendingItemIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context menu groups 1 to 3 set by setAsTypeWithPermission, and
        // the item comes from pendingItemIndex. Other codes go to the base class, and the pending
        // fields are cleared in every case.
        switch (requestCode) {
            case SetRingtoneItem:
                // The item comes from pendingItemIndex, which was set before the request was made.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SetNotificationSoundItem:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SetAlarmSoundItem:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }
	
	/**
	 * Builds a list with the same storage path, source, modes and owner as onCreate's resource
	 * list but without the resource arrays, places it in the manager's static slot, and sends the
	 * four array ids in the intent with a request to save after expanding. The answer arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	protected void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev720744.app832398.Audio365626.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio365626_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Audio365626/playlist_832398_720744_365626";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio365626_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio365626_track_files);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio365626_track_titles);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio365626_track_descriptions);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio365626_track_types);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365626_playlist.json");
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Create internal dialogs (called once)
     * @see	android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are created once per id and reused; onPrepareDialog fills them in each time they
        // are shown.
        switch (id) {
        case TITLE_DIALOG:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so that onPrepareDialog and
            // onSaveInstanceState can reach its fields.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok,
        		new DialogInterface.OnClickListener() {
        			@Override
        			public final void onClick(DialogInterface dialog, int whichButton) {
        				// Both OK and cancel clear showingTrackInfo, so a later save does not
        				// record the dialog as open.
        				showingTrackInfo = false;
        			}
        		}
            ).setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
        				showingTrackInfo = false;
                    }
                }
            ).create();
        case PROGRESS_DIALOG:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(
        		new DialogInterface.OnCancelListener() {
        			@Override
        			public final void onCancel(DialogInterface dialog) {
        			    // Cancelling stops the fetch and removes the dialog only while a task is
        			    // pending; removeDialog also discards the instance, so the next showDialog
        			    // creates a new one.
        			    if (pendingTask != null) {
                            pendingTask.cancel(true);
        		    	    pendingTask = null;
        		    	    gettingTrackInfo = null;
        		    	    removeDialog(PROGRESS_DIALOG);
                        }
        			}
        		}
            );
            return dialog;
		default:
			return super.onCreateDialog(id);
		}
    }

	/**
	 *  Called before a dialog is displayed
	 *  @see	android.app.Activity#onPrepareDialog(int, Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case TITLE_DIALOG:
		    // The fields are filled only while showingTrackInfo is set, so preparing the dialog
		    // for any other reason leaves its views as they are.
		    if (this.showingTrackInfo && trackInfoView != null) {
    		    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
    		    if (titleView != null) {
    		        // An empty or missing title shows the track_has_no_title text.
    		        CharSequence title = trackInfo_Title != null && trackInfo_Title.length() > 0 ? trackInfo_Title: getString(R.string.track_has_no_title);
                    titleView.setText(title);
    		    }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, divider and text together when it is
                // non-empty, and hides all three otherwise; artist, album, year, stream info and
                // description follow the same rule.
                if (trackInfo_Artist != null && trackInfo_Artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfo_Artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfo_Album != null && trackInfo_Album.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfo_Album);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfo_Year != null && trackInfo_Year.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfo_Year);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfo_Shoutcast != null && trackInfo_Shoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfo_Shoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfo_Description != null && trackInfo_Description.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfo_Description);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so that it runs after the dialog's views have
                            // been laid out, restoring the saved offset trackInfoScrollY.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio365626.this.trackInfoScrollY);
                                    }
                                }
                            );
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
    	    }
		    break;
        case PROGRESS_DIALOG:
            // The fetch starts here from gettingTrackInfo, which must be set before
            // showDialog(PROGRESS_DIALOG). Live streams use ShoutcastMetadataTask unless their uri equals
            // lastBadHtml; then empty metadata is shown at once. Assets use AssetInfoTask, and
            // everything else uses MetadataTask.
            final AudioItem requestedItem = gettingTrackInfo;
            if (requestedItem != null) {
                if (requestedItem.source.isLive()) {
                    if (isNewHtml(requestedItem.url)) {
                        gettingTrackInfo = requestedItem;
                        TrackInfoCallback metadataCallback = new TrackInfoCallback() {
                            @Override
                            public void metadataReceived(TrackMetadata metadata) {
                                showTrackInfo(requestedItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(metadataCallback);
                        pendingTask = metadataTask;
                        // The fetched metadata comes back through metadataReceived, which calls
                        // showTrackInfo with the item captured at request time.
                        metadataTask.execute(new String[]{ requestedItem.url });
                    }
                    else {
                        // A live item whose uri matches lastBadHtml gets empty metadata at once.
                        showTrackInfo(requestedItem, TrackMetadata.empty());
                    }
                }
                else {
                    gettingTrackInfo = requestedItem;
                    TrackInfoCallback infoCallback = new TrackInfoCallback() {
                        @Override
                        public void metadataReceived(TrackMetadata metadata) {
                            showTrackInfo(requestedItem, metadata);
                        }
                    };
                    if (requestedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        pendingTask = assetTask;
                        try {
                            String uri = requestedItem.url;
                            // After a recreation the list may still be loading; its folder is
                            // the one expandPlaylist gives it.
                            String folder = playlist != null ? playlist.folder : "Audio365626/playlist_832398_720744_365626";
                            // For example folder Audio365626/playlist_832398_720744_365626 and uri
                            // a.mp3 give Audio365626/playlist_832398_720744_365626/a.mp3; a null
                            // or empty folder leaves the uri on its own.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (handler != null) {
                                handler.post(
                                    new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(requestedItem, TrackMetadata.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else {
                        MetadataTask infoTask = new MetadataTask(infoCallback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[]{ requestedItem.url });
                    }
                }
            }
            else if (handler != null) {
                handler.post(
		            new Runnable() {
			            @Override
			            public final void run() {
				            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                );
            }
            break;
        default:
            break;
	}
}

	/**
	 * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
	 * stores the fields, resets the scroll, and shows the info dialog, whose onPrepareDialog
	 * writes the fields into its views.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackMetadata) {
	    pendingTask = null;
	    gettingTrackInfo = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						removeDialog(PROGRESS_DIALOG);
						setTrackInfo(audioItem, trackMetadata);
                        trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TITLE_DIALOG);
						isNewHtml(audioItem.url);
					}
				}
			);
		}
	}

	// Ends the fetch: no task and no pending item are left for a later save to restore.
	void resetTrackInfoState() {
		pendingTask = null;
		gettingTrackInfo = null;
	}

	// Brings the info dialog up to date with the fields while it is up: showing it again runs
	// onPrepareDialog, which writes them into its views.
	static void updateTrackInfo(Audio365626 activity) {
		if (activity.showingTrackInfo) {
			activity.showDialog(TITLE_DIALOG);
		}
	}

	// The info dialog opens scrolled to the top.
	static void resetTrackInfoDialog(Audio365626 activity) {
		activity.trackInfoScrollY = 0;
	}

	private void setTrackInfo(AudioItem audioItem, TrackMetadata trackMetadata) {
		String text;
		// Missing or empty metadata, or a non-live item, gives the item's title alone and an empty
		// stream block; artist, album and year are still taken from metadata that is present.
		if (trackMetadata == null || trackMetadata == TrackMetadata.empty() || !audioItem.source.isLive()) {
			trackInfo_Title = audioItem.title;
			text = "";
		}
		else {
			// A live stream title is appended after two line separators, for example Radio and
			// Song give Radio, a blank line, then Song; an empty stream title leaves just Radio.
			String nl = System.getProperty("line.separator");
			if (trackMetadata.getTitle().length() > 0) {
				trackInfo_Title = audioItem.title + nl + nl + trackMetadata.getTitle();
			}
			else {
				trackInfo_Title = audioItem.title;
			}
			StringBuilder builder = new StringBuilder();
			// The stream block lists the online status, current and unique listeners, peak
			// listeners, maximum listeners and bitrate, one per line.
			if (trackMetadata.online != 0) {
				builder.append(getString(R.string.metadata_status_online));
			}
			else {
				builder.append(getString(R.string.metadata_status_offline));
			}
			builder.append(nl);
			builder.append(getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners));
			builder.append(nl);
			builder.append(getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners));
			builder.append(nl);
			builder.append(getString(R.string.metadata_max_listeners, trackMetadata.maxListeners));
			builder.append(nl);
			builder.append(getString(R.string.metadata_bitrate, trackMetadata.bitrate));

			text = builder.toString();
		}
		trackInfo_Shoutcast = text;
		
		// A file's artist, album and year tags; a stream has none.
		trackInfo_Artist = trackMetadata != null ? trackMetadata.artist : "";
		trackInfo_Album = trackMetadata != null ? trackMetadata.album : "";
		trackInfo_Year = trackMetadata != null ? trackMetadata.year : "";
		
		// The description always comes from the playlist item, never from the metadata.
		trackInfo_Description = audioItem.description;
	}

    /**
     * Store in persistent preferences
     * @param  	outState   output Bundle
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is saved so that onCreate treats the new instance as restoring track
        // info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the view only while the dialog is up; otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfo_Title);
        outState.putString("TrackInfoAlbum", trackInfo_Album);
        outState.putString("TrackInfoArtist", trackInfo_Artist);
        outState.putString("TrackInfoYear", trackInfo_Year);
        outState.putString("TrackInfoShoutcast", trackInfo_Shoutcast);
        outState.putString("TrackInfoDescription", trackInfo_Description);

        // The spinner request, the refresh item flag and the expandable flag let onCreate rebuild
        // the menu and the loading state without asking the manager again.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The title gets artist, album and year in brackets, joined by ", ", then the uri. Example:
     * title "Song", artist "Ann", album "Blue" and uri "u" give "Song (Ann, Blue) u". Without a
     * title only the uri is used. A non-empty result is wrapped in listening_to; an empty one stays
     * empty, so the caller falls back to the app label.
     */
    private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
		    if (item.title != null && item.title.length() > 0) {
		        String artist = item.artist;
		        String album = item.album;
		        String year = item.year;
		        boolean hasArtist = artist != null && artist.length() > 0;
		        boolean hasAlbum = album != null && album.length() > 0;
		        boolean hasYear = year != null && year.length() > 0;
		        // For example, title Song with only year 1999 gives Song (1999); with none of
		        // artist, album and year the title stands alone.
		        if (hasArtist || hasAlbum || hasYear) {
		            message = item.title + " (";
		            if (hasArtist) {
		                message += artist;
		                if (hasAlbum) {
		                    message += ", " + album;
		                }
		                if (hasYear) {
		                    message += ", " + year;
		                }
		            }
		            else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
		            }
                    else if (hasYear) {
                        message += year;
		            }
		            message += ")";
		        }
		        else {
		            message = item.title;
		        }
		        // The url is appended only when hasUrl is true, while the branch without a title
		        // checks the url string directly.
		        if (item.hasUrl()) {
		            if (message.length() > 0) {
		                message += " ";
		            }
		            message += item.url;
		        }
		    }
		    else {
		        if (item.url != null && item.url.length() > 0) {
		            message = item.url;
                }
		    }
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : "";
	}

    @Override
	protected void onToolbarSwatchReady(int bgColor, int accentColor) {
		// A background of -1 leaves toolbarColor and the controls' background unchanged; an accent
		// of -1 makes applyToolbarColors use the theme's primary color.
		if (bgColor != -1) {
            toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
		}

        applyToolbarColors(accentColor);
	}

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback cannot show a dialog on a destroyed
        // activity, and the service reference is dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    /**
     * Last background color from onToolbarSwatchReady, also used for the music controls.
     */
    private int toolbarColor;

    /**
     * Change the playlist's shuffle mode
     * @param shuffleMode new mode
     * @param tip toast text
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String tip) {
        if (playlist != null) {
            // Shuffling reorders the local list and redraws the rows; switching back to SEQUENTIAL
            // only changes the mode.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The service's list gets the same mode, and it is shuffled on its own only when
        // hasSameContent says its content differs from the local list's.
        Playlist loadedPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (loadedPlaylist != null) {
            loadedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !loadedPlaylist.hasSameContent(playlist)) {
                    loadedPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored, and getShuffleMode reads it back in preference to the
                // playlist's own field.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * SHUFFLE only tints the current icon with the primary color; every other mode restores the
     * shuffle icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton)findViewById(
                R.id.indicator_shuffle);

        if  (indicator != null) {
            switch (shuffleMode) {
            case SHUFFLE:
                indicator.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Change the playlist's repeat mode
     * @param repeatMode new mode
     * @param tip toast text
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String tip) {
        // The service, the local list, the indicator and the stored preference all take the new
        // mode, and a tip is shown only when one is given.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (tip != null && tip.length() > 0) {
            showToast(tip);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted primary; OFF
     * and any other value show the repeat icon tinted secondary.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(
                R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case ALL_TRACKS:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                indicator.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reads both modes through the getters, so the stored preferences decide what the indicators
     * show.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Apply the toolbar colors to the music controls.
     * @param  	color  -1 to derive the color from the toolbar theme
     */
	private void applyToolbarColors(int color) {
        // With -1 the primary color comes from the toolbar theme; a theme attribute that resolves
        // to 0 leaves the previous primary color in place.
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                primaryColor = ThemeUtils.getPrimary(
                        ThemeUtils.getThemedContext(this, themeRes));
            }
        }
        else {
            primaryColor = color;
        }
        // The secondary color starts equal to the primary and is derived from the toolbar theme
        // when one resolves.
        this.secondaryColor = this.primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(
                            this, themeRes), primaryColor);
        }

        // Playback buttons and time and title texts take the primary color, and the two mode
        // indicators take the secondary one.
        ImageView btn = (ImageView)findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView)findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView)findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        btn = (ImageView)findViewById(R.id.prev);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.next);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        txt = (TextView)findViewById(R.id.time_total);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
    }

    /**
     * Empty tips are ignored; the single Toast is created on first use and then only has its text
     * replaced.
     */
    private void showToast(String tip) {
        if (tip != null && tip.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio365626.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(tip);
                toast.show();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refreshAd();
        }
    }
}
