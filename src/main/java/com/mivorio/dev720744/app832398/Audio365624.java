/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a separately running playback
 * service that it binds to in onStart and unbinds from in onStop. Local broadcasts from that
 * service, from a playlist manager service and from a ringtone service come in through inner
 * receivers, which move the seek bar, play and pause buttons, title text and list rows. The
 * playlist is either built at once from resource arrays or loaded and expanded by the playlist
 * manager, which passes it back through a static getter. Each new list is then handed to the
 * playback service with setPlaylist. Shuffle and repeat modes live in shared preferences and are
 * read back on every use. A row's context menu can set a track as a sound after two permission
 * steps, share it, or fetch its details through progress dialog 3, which then gives way to info
 * dialog 2.
 */
package com.mivorio.dev720744.app832398;

import android.Manifest;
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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. It passes itself to the adapter in
 * refreshList.
 */
public class Audio365624 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnContextMenuListener {
    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions, and
     * unregistered in onStop. It matches the action of each broadcast it gets.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Turns playback service broadcasts into seek bar, button, title and row updates. It is
     * registered in onStart and unregistered in onStop, so it gets nothing while the activity is
     * stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about some other playlist are dropped, so another list's progress or
            // state never overwrites this screen's controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.STATE");
                intent.getIntExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant, because
                // Enum.valueOf throws on a null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // While a track prepares, its title is taken from the service and the buttons
                    // are drawn as playing, so pause is shown. Any blinking stops, and the elapsed
                    // time goes back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared unless it already shows the no_track placeholder,
                        // which then stays in place on stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing makes updatePlaybackUi read the duration, position and title
                        // again. That call also restarts the once-a-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // On pause the blinker starts flipping the elapsed time view, and the next
                        // Preparing, Stopped or Playing state stops it again.
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows draw per-track playback state, so the whole list is rebound after every
                // state change. recyclerView is set in onCreate and is not checked here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the seek bar maximum, which
                    // updatePlaybackUi sets from the service's getDuration. A missing extra reads
                    // as 0.
                    int playPosition = intent.getIntExtra("com.mivorio.dev720744.app832398.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(playPosition);
                    setCurrentTime(TimeFormatter.format(playPosition));
                }
            } else if ("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Real text that arrives
                // after the service has stopped blanks the title, unless the title already shows
                // the placeholder.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev720744.app832398.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place. A broadcast without a message leaves
                // the title unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles results from the playlist manager service. Unlike the other receivers it stays
     * registered until onDestroy, so a list that finishes loading while the activity is stopped is
     * still taken in.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced. It is true when the service
                // has no list yet or holds the same list as the old one, and only then is the
                // service's list swapped below.
                boolean serviceWasPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        serviceWasPlaying = true;
                    }
                }

                // The modes come from preferences, so the user's current shuffle and repeat
                // settings overwrite whatever modes the loaded list was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager passes the result through its static current-playlist slot, not in
                // the broadcast. A null result leaves the screen as it was.
                Playlist loadedPlaylist = Audio365624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // This must run after playlist is reassigned. syncServicePlaylist compares the
                    // service's list with the field and carries the service's current track over
                    // to the loaded list.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list, now carrying the current modes, is written back through the
                    // manager straight away.
                    savePlaylist();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    // A paused service with this list needs its elapsed time blinking again,
                    // because updatePlaybackUi just stopped the blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the manager is asked to build one from the
                // resource arrays. Its answer comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // This mirrors the loaded path, except that it does not save here, because
                // expandPlaylist asks the manager to save after expanding, and it does not refresh
                // the playback controls.
                boolean serviceWasPlaying = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        serviceWasPlaying = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio365624_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh spinner is hidden even when the manager returned no list, so a
                // failed expansion never leaves it spinning.
                hideRefreshProgress();

            } else if ("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //    Nothing to do
            } else if ("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra key uses the plain PlaylistManager prefix, not the per-screen
                // broadcast prefix. Its value must be an exact PlaylistStatus name, or valueOf
                // throws.
                String statusString = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion errors need UI work, because only expansion showed
                            // the refresh spinner. Save and load errors leave the screen as it is.
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Walks the playlist on a background thread and brings the cache service's entries in line
     * with the files on disk and with what the playback service is doing. It returns a Boolean
     * saying whether anything changed, and the rows are rebound only then.
     */
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist, cacheService
         * and audioService through it without a null check.
         */
        Audio365624 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no list or no bound cache service there is nothing to reconcile, so false is
            // returned and onPostExecute leaves the rows alone.
            if (activity.playlist == null || (activity.cacheService == null)) {
                return new Boolean(changed);
            }
            // Both cache settings are read once per run, so a setting changed mid-pass applies
            // only to the next run.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                AudioItem currentItem;
                // The service's current item is used only when the service is playing this same
                // list. Otherwise AudioItem.empty() is what each row is compared with.
                boolean isPlayingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                if (isPlayingCurrentList) {
                    currentItem = activity.audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt; i++) {
                    // onStop cancels the task, and the check on each item lets a long list stop
                    // part way. The return value is then ignored because onPostExecute checks
                    // isCancelled.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        boolean match;
                        String url = item.url;
                        if (item.matches(currentItem)) {
                            match = true;
                        } else {
                            match = false;
                        }
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned entry whose file is gone, or any pinned entry while caching
                            // is off, is flagged as missing. For example, with caching disabled
                            // every pinned entry gets setFileExists(url, false) and changed
                            // becomes true.
                            if (cacheItem.pinned) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.filePathFor(cacheItem.path)).exists()) {
                                    exists = true;
                                }
                                if (!exists) {
                                    activity.cacheService.setFileExists(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.filePathFor(cacheItem.path)).exists()) {
                                    exists = true;
                                }
                                if (exists) {
                                    activity.cacheService.setFileExists(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading only when auto-download is on and
                            // the item is cacheable and not live. A PLAYING or STREAMING mark left
                            // on any row other than the service's current track of this list
                            // becomes STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.source.isLive()) {
                                    activity.cacheService.startDownload(item.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentList || !match)) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status follows the service: STREAMING or PLAYING
                        // while it plays, depending on isStreaming, and PAUSED while it is paused.
                        // This runs whether or not the url is already in the cache, and a stopped
                        // service changes nothing here.
                        if (isPlayingCurrentList && match) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no playback service, only the file-existence checks run, and no status is
                // set from playback.
                int cnt = activity.playlist.size();
                for (int i = 0; i < cnt; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.url;
                        if (activity.cacheService.contains(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.filePathFor(cacheItem.path)).exists()) {
                                    exists = true;
                                }
                                if (!exists) {
                                    activity.cacheService.setFileExists(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (cacheEnabled && activity.cacheService != null && cacheItem.path != null && cacheItem.path.length() > 0 && new File(activity.cacheService.filePathFor(cacheItem.path)).exists()) {
                                    exists = true;
                                }
                                if (exists) {
                                    activity.cacheService.setFileExists(url, true);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // This runs on the UI thread after doInBackground. It skips the rebind when the task
            // was cancelled, when nothing changed, or when there is no list view.
            if (!isCancelled() && changed && activity.recyclerView != null) {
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

    /**
     * Inflated in onCreateDialog(2) and kept so that onPrepareDialog can fill its views and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is saved under TrackInfoScrollY and applied again
     * after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info text fields, filled by showTrackInfo and written into dialog 2 by
     * onPrepareDialog. All of them are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose details are being fetched. It is set before showDialog(3) and saved as
     * GettingTrackInfo, so that after recreation onPrepareDialog(3) starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Holds the url of the last live stream whose metadata fetch failed, and a fetch that succeeds
     * overwrites it. hasNewHtml compares against it so that reopening info for the same stream
     * skips the network.
     */
    volatile String lastBadHtml;

    /**
     * This fills the fields that dialog 2 displays: a live stream's station details, or a file's
     * artist, album and year tags.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        String linebreak = System.getProperty("line.separator");
        // With null metadata the artist, album and year are empty strings, and onPrepareDialog
        // then hides those sections.
        this.trackInfoArtist = metadata != null ? metadata.artist : "";
        this.trackInfoAlbum = metadata != null ? metadata.album : "";
        this.trackInfoYear = metadata != null ? metadata.year : "";
        // Null or empty metadata, or a file's, gives the plain title and no listener section.
        if (metadata != null && metadata != TrackMetadata.empty() && item.source.isLive()) {
            String title = metadata.getTitle();
            // For example, an item titled Radio whose metadata title is Song gives Radio, a blank
            // line, then Song. An empty metadata title leaves just Radio.
            if (title.length() > 0) {
                title = item.title + linebreak + linebreak + title;
            } else {
                title = item.title;
            }
            this.trackInfoTitle = title;
            // The listener block is built from five string resources, each on its own line: online
            // or offline status, current and unique listeners, peak listeners, maximum listeners
            // and bitrate.
            shoutcastText = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                    linebreak + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                    linebreak + getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                    linebreak + getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                    linebreak + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        // The description always comes from the playlist item, whatever the fetch returned.
        this.trackInfoDescription = item.description;
    }

    /**
     * Called by each fetch callback. The task state is cleared at once so that a save taken now
     * does not restart the fetch, and the dialog swap is posted to the handler so it runs on the
     * main thread.
     */
    void showTrackInfoOnUi(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog so it is built fresh next time.
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the view only while that flag is true.
                    Audio365624.this.removeDialog(3);
                    showTrackInfo(item, metadata);
                    Audio365624.this.trackInfoScrollY = 0;
                    Audio365624.this.showingTrackInfo = true;
                    Audio365624.this.showDialog(2);
                    Audio365624.this.hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the fetch: no task and no pending item are left for a later save to restore.
     */
    void resetTrackInfoState() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * Brings dialog 2 up to date with the fields while it is up: showing it again runs
     * onPrepareDialog, which writes them into its views.
     */
    static void updateTrackInfo(Audio365624 activity) {
        if (activity.showingTrackInfo) {
            activity.showDialog(2);
        }
    }

    /**
     * The info dialog opens scrolled to the top.
     */
    static void resetTrackInfoDialog(Audio365624 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * The toolbar's vibrant color, stored in onToolbarSwatchReady and used as the background of
     * the music control bar.
     */
    private int toolbarColor;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing. Several
     * places compare it with the no_track string to decide whether to replace it, and it is saved
     * under StatusText.
     */
    private String statusText;

    /**
     * Set when the playback service connects and cleared in onDestroy. Nearly every use checks it
     * for null, because it is still null until the connection arrives.
     */
    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    private boolean cacheBound;
    /**
     * Set when the cache service connects. Download, cancel and delete actions use it directly
     * when it is set, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and cleared in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * True while dialog 2 should be on screen. onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * True when the playlist is built and saved by the playlist manager and not built directly
     * from resources. onStop saves the list only in that case, and onRestart refreshes the ad only
     * in that case.
     */
    private boolean playlistExpandable;
    /**
     * A request to play track 0 once both the service and the list are ready. onServiceConnected
     * and refreshList clear it after it is used.
     */
    private boolean autoStartPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, whose action view is swapped to a spinner while the playlist
     * expands. It is null when onCreateOptionsMenu removed the item.
     */
    private MenuItem refreshItem;

    /**
     * Set when a spinner was asked for before the menu existed. onCreateOptionsMenu shows it
     * later, and it is saved across recreation.
     */
    private boolean progressPending;

    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. Manager broadcasts replace it, and onServiceConnected replaces
     * it with the service's own instance when both hold the same list, so the current index is
     * shared with playback.
     */
    private Playlist playlist;
    private AudioCacheHelper bindingHelper;
    private static boolean ready = true;
    /**
     * Used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentLookup = new MivorioActivity.ParentChecker();
    /**
     * A cached seek bar. onStop sets it to null, and updatePlaybackUi looks it up again every time
     * it runs.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the app label resource. That label is used in share text when a
     * track gives no description.
     */
    int appLabelRes = -1;

    /**
     * -1 means no sound request is pending. The request code is 1 for ringtone, 2 for notification
     * or 3 for alarm. The position field holds the list position of the chosen track, taken from
     * the menu item id.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Read from podcast preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the last one and does not
     * queue behind it.
     */
    private Toast toast = null;

    /**
     * The tint for the play, pause, skip, title and time views, and for a shuffle or repeat
     * indicator that is on. applyThemeColors replaces it.
     */
    private int iconColor = -536870913;
    /**
     * The tint for a shuffle or repeat indicator that is off. applyThemeColors derives it from
     * iconColor.
     */
    private int indicatorColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested covers the gap before the connection arrives, so a second onStart does not
     * bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and the share action. Nothing in this class changes
     * them from true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blinker gives the elapsed time view on its next run. Each run flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is being built, so it posts to the main thread. Dialog swaps from
     * the fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * The track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is read
     * only on a fresh launch and is used once, by onServiceConnected or refreshList, which then
     * set it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it takes the service instance, refreshes the
     * controls, brings the two playlists in line and starts any auto-play that is waiting.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and get() can return null. That is why
            // the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist list = audioService.getPlaylist();

                    // A service with no tracks is given this list, with auto-start off so that it
                    // does not begin playing by itself.
                    if (list == null || list.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.isSamePlaylist(list)) {
                        playlist = list;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(list);
                        }
                    }

                    // A track requested by the launch intent wins over autoStartPending. Both are
                    // cleared, so at most one of them plays.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                    } else if (autoStartPending) {
                        playTrack(0);
                        autoStartPending = false;
                    }
                }
            }

            // The indicators are redrawn from preferences, because the service may have been given
            // different modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            // audioService is kept after a disconnect. Only serviceBound drops, so playTrack binds
            // again.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect the service switches to the shared cache
     * file and then merges in this screen's file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeCache("Audio365624_cache.dat");
        }

        @Override
        public final void onServiceDisconnected( ComponentName className ) {
            cacheBound = false;
            // The binding helper is dropped together with the binding.
            bindingHelper = null;
        }
    };

    /**
     * Each run flips the elapsed time view between visible and invisible, which makes the time
     * blink while playback is paused. stopBlinking stops it and forces the view visible.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service's position into the seek bar and elapsed time. It posts itself again after
     * 1000 ms only while the service reports playing, so polling ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position. The seek bar then gets -1, which
                    // ProgressBar clamps to its minimum of 0, and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text from an item's title, tags and url. For example, title Song with no
     * artist, album Live, year 1999 and url track.mp3 gives Song (Live, 1999) track.mp3, which is
     * then wrapped in listening_to.
     */
    private String describeTrack(AudioItem item) {
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the tags that are present go inside the parentheses, joined by commas, so a
                // missing tag leaves no empty comma. With no tags at all the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    description = title + " (";
                    if (hasArtist) {
                        description += artist;

                        if (hasAlbum) {
                            description += ", " + album;
                        }

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;

                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // The url follows after a space when the item reports one.
                if (item.hasUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }

                    description += item.url;
                }
            } else {
                // An item without a title is described by its url alone. An item with neither
                // gives an empty result.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }

        // A non-empty result is wrapped in the listening_to string; an empty one stays empty, so
        // the caller falls back to the app label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * This is the second step of setting a sound, after the write-settings check, and it needs
     * storage write permission. The request code (1, 2 or 3) comes back in
     * onRequestPermissionsResult. position is the list position of the chosen track.
     */
    private void checkPermissionAndSetSound(final int permissionCode, final int position) {
        // The code and position are stored first, so that the dialog callbacks and
        // onRequestPermissionsResult know which track and sound type to set.
        pendingRequestCode = permissionCode;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears when the system says one is due, usually after an
            // earlier denial. OK asks for the permission again, and Cancel, a back press or
            // dismissal clears the pending request.
            if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE )) {

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field at click time, not the parameter. It equals
                                // permissionCode unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions( Audio365624.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        //    Should cancel pending request
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult, with permissionCode used as
                // the request code.
                ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionCode);
            }
        } else {
            // The permission is already held, so the sound is set at once. Request codes 1, 2 and
            // 3 become sound types 1 (ringtone), 2 (notification) and 4 (alarm), as
            // getSoundTypeName reads them.
            switch (permissionCode) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    setAsSound(position, 4);
                    break;
            }

            // The request is finished, so the pending pair is reset to -1 and a later permission
            // or settings result does nothing.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        // The base class handles the delayed load first, then AdManager is asked for an ad.
        super.onDelayedAdLoad();
        findViewById( R.id.contentAdLayout );
        AdManager.loadAd();
    }

    @Override
    protected void setContentView() {
        // The layout hook the base class calls. audio_main must contain the recycler, the
        // music_controls stub and contentAdLayout.
        setContentView( R.layout.audio_main );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio365624_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource and are not
        // hard-coded.
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent can be reached is delegated to the shared static checker with the
        // material key.
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means the swatch gave no vibrant color. The control bar then keeps its layout
        // background, but the icon colors are still applied.
        if (vibrantColor != -1) {
            this.toolbarColor = vibrantColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the tints for the control bar. A textColor of -1 means no color was supplied, so the
     * primary color of the toolbar theme is used. If that theme attribute does not resolve,
     * iconColor keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimary(ThemeUtils.getThemedContext(this, theme));
                iconColor = textColor;
            }
        } else {
            iconColor = textColor;
        }

        // indicatorColor starts equal to iconColor and becomes the theme's secondary color for
        // iconColor when the toolbar theme resolves. That keeps an indicator that is off visibly
        // different from one that is on.
        indicatorColor = iconColor;

        int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            indicatorColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext( this, theme ), iconColor);
        }

        // Icons are tinted with SRC_IN, so each drawable's own color is replaced by iconColor and
        // only its shape is kept.
        ImageView playView = (ImageView) findViewById( R.id.play );
        if (playView != null) {
            playView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById( R.id.track_title );
        if (trackTitle != null) {
            trackTitle.setTextColor( iconColor );
        }
        TextView timeView = (TextView) findViewById( R.id.time_current );
        if (timeView != null) {
            timeView.setTextColor( iconColor );
        }
        ImageView previousButton = (ImageView) findViewById( R.id.prev );
        if (previousButton != null) {
            previousButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById( R.id.next );
        if (nextButton != null) {
            nextButton.setColorFilter( iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById( R.id.time_total );
        if (totalTimeView != null) {
            totalTimeView.setTextColor( iconColor );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must be set before onStart, which registers all receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365624_activity_title);

        // The controls are inflated from a stub. After inflation the stub is gone, and later
        // lookups of R.id.music_controls find the inflated LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached and routed to onClick, which tells them apart by view id. Any
        // button the layout lacks is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler. It is used without a null check here and in many
        // later methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // restoring is true when the saved state had the info dialog open or a fetch in progress.
        // The load below then asks for a max age of 0.
        boolean restoring = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoring = showingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState. A missing key reads
            // as false, null or the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoring = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title text is shown again at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so recreating the activity does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;

        // While the manager is still loading or expanding, no second request is sent, and the
        // result arrives through PlaylistManagerReceiver.
        if (!Audio365624_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list is expandable is worked out from the track types and files resource
            // arrays. An expandable list also shows the refresh action.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio365624_track_types, R.array.Audio365624_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                //  Load the playlist, checking cache
                long maxAgeMillis = 1000 * 60 * 60 * 24;
                if (showingTrackInfo || restoring) {
                    maxAgeMillis = 0;
                }

                Intent loadIntent = new Intent("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.action.LOAD", null, this, Audio365624_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365624_playlist.json");
                loadIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                //  Not expandable
                Playlist.Builder builder = new Playlist.Builder(this);
                // The same storage path expandPlaylist uses, so lists built either way share a
                // folder.
                builder.storagePath = "Audio365624/playlist_832398_720744_365624";
                builder.fromResources(this, R.array.Audio365624_track_files, R.array.Audio365624_track_titles, R.array.Audio365624_track_descriptions, R.array.Audio365624_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // The list is ready at once here, so the adapter is created without waiting for
                // any broadcast.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh launch during a manager operation the flags are worked out again. On
                // recreation they come from the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio365624_track_types, R.array.Audio365624_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio365624_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // The hardware volume keys change the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no swatch color yet, so the toolbar theme colors are used. onToolbarSwatchReady
        // may apply them again later.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );

        // The share item, when enabled, is always shown as a toolbar action. Otherwise it is
        // removed from the menu.
        if( shareMenuEnabled ) {
            MenuItem item = menu.findItem( R.id.share );
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
            }
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon( R.drawable.ic_share_black_24dp );
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable lists. A spinner asked for before the menu
        // existed is shown now that refreshItem is set.
        if( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );
            if( progressPending ) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // Calls the base class's three-argument overload with the inflater, the menu and false.
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu opens. It checks the shuffle and repeat submenu entries that
        // match the modes stored in preferences, not the list's own fields.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            MenuItem subitem;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                subitem = submenu.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            MenuItem subitem;
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                subitem = submenu.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a player type changed in settings takes effect when the user
        // comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding exists and none is in progress. BIND_AUTO_CREATE starts the
        // service if it is not running, and audioConnection receives it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start. onStop unregisters it and sets it to
        // null; the playlist manager's waits for onDestroy, so a list loaded while stopped arrives.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev720744.app832398.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date right away. Until the connection arrives audioService may
        // be null, and the controls then show no track.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved when the activity stops, unless the manager is already
        // saving or expanding it.
        if (playlistExpandable && !Audio365624_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache pass is cancelled so that it does not touch the views after stop.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || bindRequested) {
            // bindRequested is reset too, so the next onStart binds again. A bind still in flight
            // is undone as well.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // The cached views are dropped and looked up again when next needed. hideRefreshProgress
        // also clears progressPending.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and then asks it to play the list's current
            // index, or 0 when there is no list. Nothing happens until the service is connected.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this list it moves the track. Otherwise only the
                // list's current index moves, and the rows are redrawn to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
                // again, with a toast at each step.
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
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so that its callback does not post dialogs for a
        // destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;

        this.audioService = null;

        // The playlist receiver is unregistered only here, the counterpart of its registration in
        // onStart that outlives onStop.
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position and playback state are saved on every pause, so refreshList can
        // scroll back to the same row.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An ad refresh is asked for on restart only for expandable lists.
        if (playlistExpandable) {
            AdManager.refreshAd();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only while a fetch is in progress. Restoring it makes
        // onCreate skip the cached list age and lets dialog 3 fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while dialog 2 is showing.
        // Otherwise the key is left out and restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending); //  Boolean
        outState.putBoolean("NeedRefreshAction", needRefreshAction); //  Boolean
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable); //  Boolean

        // Restored in onCreate and shown again through setTrackTitle.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int returnCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code requestWriteSettingsPermission uses for the system
            // write-settings screen. With the permission now granted, the stored request moves on
            // to the storage permission step.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1) {
                        checkPermissionAndSetSound(pendingRequestCode, pendingPosition);
                    }
                } else {
                    //    Cancel the requested action since the result is denied
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(requestCode, returnCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 become sound types 1, 2 and 4. If the permission was denied
        // nothing is set, and codes this class does not use go to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every permission result, whether it was granted,
        // denied or not one of this class's codes.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being kept across a configuration change, and onPause
        // clears the flag again.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 shows the fields filled by showTrackInfo. A null or empty field hides its
        // heading, divider and text.
        if (id == 2) {
            // The view exists only after onCreateDialog(2) has run. Filling it only while
            // showingTrackInfo is set keeps a stale dialog from showing old text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // A null or empty title shows the track_has_no_title string and is never
                    // hidden, unlike the other fields.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied after layout through post. This
                        // happens only on this path, where a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Preparing the progress dialog is what starts the fetch. The task and its callbacks
            // are chosen by item type: live stream, asset or other.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    // A live stream's metadata page is fetched unless its url is the one that
                    // failed last. Failure records the url and success overwrites it, and both end
                    // in showTrackInfoOnUi.
                    if (hasNewHtml(item.url)) {
                        this.pendingItem = item;
                        TrackInfoTask.Callback htmlCallback = new TrackInfoTask.Callback() {
                            @Override
                            public final void onError(String page, int code) {
                                lastBadHtml = item.url;
                                showTrackInfoOnUi(item, TrackMetadata.empty());
                            }

                            @Override
                            public final void onTrackInfoLoaded(TrackMetadata metadata) {
                                lastBadHtml = "";
                                showTrackInfoOnUi(item, metadata);
                            }
                        };
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(htmlCallback);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.url});
                        return;
                    }
                    // The last fetch for this stream failed, so the info opens at once with empty
                    // metadata and no network call is made.
                    showTrackInfoOnUi(item, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = item;
                TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                    @Override
                    public final void onError(String page, int code) {
                        showTrackInfoOnUi(item, TrackMetadata.empty());
                    }

                    @Override
                    public final void onTrackInfoLoaded(TrackMetadata metadata) {
                        showTrackInfoOnUi(item, metadata);
                    }
                };
                // An asset is opened through the AssetManager, and the descriptor is handed to the
                // task. If opening fails, the state is cleared and the info is shown with empty
                // metadata through the handler.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String url = item.url;
                        // After a recreation the list may still be loading; its folder is the
                        // one expandPlaylist gives it.
                        String folder = this.playlist != null ? this.playlist.folder : "Audio365624/playlist_832398_720744_365624";
                        // Assets inside a playlist folder are addressed relative to it
                        String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfoOnUi(item, TrackMetadata.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are neither live nor assets have their metadata read from their url
                // by MetadataTask.
                MetadataTask metadataTask = new MetadataTask(callback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{item.url});
                return;
            }

            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next pass of the main loop.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field for onPrepareDialog and
                // onSaveInstanceState. Both OK and cancel clear showingTrackInfo, so the dialog is
                // not brought back after recreation.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // An indeterminate spinner that can be cancelled. Cancelling stops a running task
                // and removes the dialog, but once the task has finished there is nothing left to
                // cancel.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return progress;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        String message;
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Going to the current track only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                // The repeat choices need a playlist. Without one the item goes to the base class,
                // and the preference is not changed.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    isHandled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices apply the mode and then also pass the item on to the base
                // class, because isHandled is false.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                isHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                isHandled = false;
                break;
            case R.id.refresh:
                // Refresh saves the scroll position first and then asks the manager to expand the
                // list again, which shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                message = "";
                // The share text is built from the service's track title and url first, then from
                // this list's current item, and finally from the app label alone. A title equal to
                // the no_track placeholder is skipped.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }

                        message = message + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                }
                // A plain text ACTION_SEND started directly, so the system shows its own target
                // picker when several apps can take it.
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                isHandled = false;
                break;
        }

        if (isHandled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Item ids are list positions, and group ids pick the action, as set in onCreateContextMenu.
        // Group 6 is track info. Any group handled below consumes the selection, even when nothing
        // was done.
        int selected = item.getItemId();
        if (selected != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Setting a sound needs two grants in turn: write-settings, which
                            // canWriteSettings checks on API 23 and later, and then external
                            // storage. The stored code and position carry the request through both
                            // steps.
                            if (canWriteSettings()) {
                                checkPermissionAndSetSound(1, selected);
                            } else {
                                requestWriteSettingsPermission(1, selected);
                            }
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if( canWriteSettings() ) {
                                checkPermissionAndSetSound(2, selected);
                            } else {
                                requestWriteSettingsPermission(2, selected);
                            }
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if( canWriteSettings() ) {
                                checkPermissionAndSetSound(3, selected);
                            } else {
                                requestWriteSettingsPermission(3, selected);
                            }
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            // The shared text describes the chosen row and falls back to the app
                            // label when the row gives no description. A missing list or item
                            // shows an error toast.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selected);
                                if (audioItem != null) {
                                    String text = describeTrack(audioItem);

                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                                    }

                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                //    There is no current playlist
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Two separate codes from RequestCodes.next() are used, because
                                // PendingIntents that differ only in extras would otherwise match
                                // and reuse each other.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", selected);
                                playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_MANAGER_PREFIX", Audio365624_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TITLE", title);
                                }
                                // The play intent carries a PendingIntent that reloads the saved
                                // list, so the service can rebuild the playlist when it plays the
                                // downloaded track.
                                Intent loadIntent = Audio365624_PlaylistManager.createLoadIntent(this, "Audio365624_playlist.json");
                                playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with autoplay set starts the cache service,
                                    // carrying the same autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.url, false, true, autoplayIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                                // Download without autoplay goes through the bound service when
                                // there is one, and otherwise through a DOWNLOAD intent with
                                // AUTOPLAY set to false.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.url);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        // Cancelling a download needs a bound cache service. Otherwise the item
                        // falls through and is still reported as handled.
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if(audioItem != null) {
                                cacheService.cancelDownload(audioItem.url);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(selected);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop act only when the chosen row is the service's current
                        // track of this same list. Otherwise nothing is sent.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                        break;
                    case 18:
                        if( audioService != null && playlist != null ) {
                            boolean eventFired = false;
                            // Restarting the service's current track seeks to 0 and resets the
                            // stored progress. For any other row only the stored progress is
                            // reset, and that needs the cache service.
                            boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected);
                            if( sameList ) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo( 0 );

                                if( cacheService != null ) {
                                    cacheService.setProgress(playlist.getUrl(selected), 0);
                                }

                                eventFired = true;
                            } else if( cacheService != null ) {
                                //   Reset the state regardless
                                cacheService.setProgress(playlist.getUrl(selected), 0);

                                eventFired = true;
                            }

                            if( eventFired ) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selected);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.delete(audioItem.url);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selected);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each entry uses the row position as its item id and the action as its group.
        // onContextItemSelected reads them back that way.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio. setAsSound checks
            // this again.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
            }
            if (notificationEnabled) {
                menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
            }
            if (alarmEnabled) {
                menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
            }
            if (shareEnabled) {
                menu.add( 4, position, 0, R.string.audio_context_menu_share );
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String indicateString) {
        Playlist serviceList;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders this list at once and redraws the rows. Turning it off
            // only changes the mode, so the current order stays.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service's list takes the mode too. It is shuffled only when it does not have the
            // same content as this list, so a list with matching content keeps the order shuffled
            // above.
            if (mode != Playlist.ShuffleMode.SHUFFLE) {
            } else if (playlist == null || !serviceList.hasSameContent(playlist)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor editor = null;
        if (prefs != null) {
            editor = prefs.edit();
        }

        if (editor != null) {
            // Stored under PLAYLIST_MODE, which getShuffleMode reads back. commit writes the value
            // before returning.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        // A toast appears only when a message is given. The indicator clicks pass one and the menu
        // choices pass null.
        if (indicateString != null && indicateString.length() > 0) {
            showToast(indicateString);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String indicateString) {
        SharedPreferences prefs;
        if (audioService != null) {
            // The new mode goes to the service, to this list, to the indicator and then to
            // preferences under REPEAT_MODE.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        prefs = getPrefs();
        SharedPreferences.Editor editor = null;

        if (prefs != null) {
            editor = prefs.edit();
        }
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (indicateString != null && indicateString.length() > 0) {
            showToast(indicateString);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if (shuffleButton != null) {
            // Off draws the plain shuffle icon in indicatorColor. On keeps the current drawable
            // and tints it with iconColor.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int tintColor;
        ImageView repeatButton = (ImageView) findViewById( R.id.indicator_repeat );
        if (repeatButton != null) {
            // OFF uses indicatorColor, while ONE_TRACK and ALL_TRACKS use iconColor. ONE_TRACK
            // switches to the repeat-one icon, and the filter set after the switch is the one that
            // stays.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter( ThemeUtils.resolveColor(this, R.attr.colorPrimary) );
                    tintColor = iconColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setCurrentTime(String time) {
        // Looked up lazily and cached. A layout without the view makes this do nothing.
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if( currentTimeView != null ) {
            currentTimeView.setText( time );
        }
    }

    private void setTotalTime(String time) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if( totalTimeView != null ) {
            totalTimeView.setText( time );
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the title view is missing, so the text is still saved
        // and restored.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The list's current index moves even when nothing can be played, so the selection
            // stays visible in the rows.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            // The item is taken from the adapter. When there is no adapter or no item at that
            // index, nothing is sent to the service.
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            // This list is handed to the service before the PLAY intent, so TRACK_INDEX refers to
            // this list's positions.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", index);
            startService(intent);

            // The cached title view is dropped so that the next title update looks it up again.
            trackTitleView = null;
            // When the service is not bound, the same play intent is used to bind, and
            // onServiceConnected updates the controls. Otherwise they are updated now.
            if (!this.serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and holds the same list as this screen. Most
        // playback-driven UI changes depend on it.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean hasNewHtml(String path) {
        // False for a null url and for the url of the last failed fetch. For example, after stream
        // A fails, A gives false and any other url gives true.
        return (path != null && !path.equals(this.lastBadHtml));
    }

    private void requestWriteSettingsPermission(final int permissionCode, final int position) {
        // The request is stored before the dialog, because the settings screen's result arrives
        // later in onActivityResult with code 50.
        pendingRequestCode = permissionCode;
        pendingPosition = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system page where this app can be allowed to modify
                        // settings. Its result comes back under request code 50.
                        Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                        intent.setData( Uri.parse( "package:com.mivorio.dev720744.app832398" ));
                        startActivityForResult( intent, 50 );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                //    Should cancel pending request
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by which. Dismissing with back
        // goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before API 23 the write-settings permission is granted at install, so the check is
        // skipped and true is returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        //    Assume we have telephony if we can't get the Telephony Manager
        if (telephonyManager == null) {
            return true;
        }
        // PHONE_TYPE_NONE means the device has no phone radio, which is true of many tablets.
        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int position, final int type) {
        String soundName;

        // External storage must be mounted. If it is not, a toast names the sound type that could
        // not be set.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    // Live streams cannot become a sound, and a ringtone needs a phone radio. Each
                    // case ends with a toast and no service call.
                    if (item.source.isLive()) {
                        soundName = getSoundTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound type
                    // (1, 2 or 4), and reports back through the broadcasts that
                    // SetRingtoneReceiver listens for.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            soundName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
        }
    }

    private static String getEventName() {
        // Always returns audio_event.
        return ("Audio" + "_event").toLowerCase();
    }

    private String getSoundTypeName(int type) {
        int descriptionId;

        // Only types 1, 2 and 4 are valid. Any other value throws, and every caller in this class
        // passes one of those three.
        switch (type) {
            case 1:
                descriptionId = R.string.ringtone;
                break;
            case 2:
                descriptionId = R.string.notification_sound;
                break;
            case 4:
                descriptionId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(descriptionId);
    }

    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            // The single Toast is created on first use and then only gets new text, so quick taps
            // replace the message and do not stack.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio365624_PlaylistManager.class);

        // A new list with the shared storage path and the current modes is placed in the manager's
        // static slot before EXPAND is sent. The manager fills it from the four resource arrays.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Audio365624/playlist_832398_720744_365624";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio365624_PlaylistManager.setCurrentPlaylist(newPlaylist);

        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID", R.array.Audio365624_track_files);
        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio365624_track_titles);
        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio365624_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio365624_track_types);
        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365624_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); //    Boolean
        startService(expandIntent);

        // Shows the refresh spinner now, or once the menu exists. It is hidden when
        // PLAYLIST_EXPANDED or an expansion error arrives.
        showRefreshProgress();
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.ensureLoaded();
                // A service list that matches the old playlist skips the search. A service list
                // that is neither the old list nor the same as the loaded one belongs to another
                // screen, so it is left alone and the method returns early.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only when the item at that index is its
                    // current item. Otherwise the loaded list is searched for the current item,
                    // then for its url. For example, if the current item B sits at index 5 of the
                    // loaded list, index 5 is selected.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the loaded list leaves its current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded list takes on the service's playback state so that rows and saved
                // state agree with playback.
                loadedPlaylist.playbackState = audioService.getState();
            }

            // The service also receives the list when it had none, so both always hold the same
            // instance after a load.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and then pointed at each new list. It takes this activity as
        // its click and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio365624));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by savePlaybackState in this
        // activity's own preferences. The default is row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            boolean sameList;
            // A requested track plays when the service is stopped, or when it is paused on a
            // different list. autoPlayTrack is used up either way.
            if (autoPlayTrack >= 0) {
                sameList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    sameList = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoStartPending) {
                return;
            } else {
                sameList = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    sameList = true;
                }
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoStartPending = false;
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name must match a ShuffleMode constant, or valueOf throws. The fallbacks to
        // the list, the service and SEQUENTIAL apply only when no preferences object is returned.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, or valueOf throws. The list, the
            // service and OFF are used only when preferences are unavailable.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        // The named preference file that holds the two modes. It is separate from getPreferences,
        // which holds this activity's scroll row and playback state.
        return getSharedPreferences("com.mivorio.dev720744.app832398.AudioActivity", Context.MODE_PRIVATE);
    }

    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // The first fully visible row, or 0 when none is fully visible and the call returns -1.
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == -1) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    // The list's playback state is written by name, together with its current
                    // index, which is -1 when no track is selected.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev720744.app832398.Audio365624.PlaylistManager.action.SAVE", null, this, Audio365624_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365624_playlist.json");

        // The list is placed in the manager's static slot before SAVE, because the intent carries
        // only the file name.
        Audio365624_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showRefreshProgress() {
        // When the menu is not built yet, only the request is remembered, and onCreateOptionsMenu
        // shows the spinner later. Either way progressPending ends up saying whether the spinner
        // still needs to be shown.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Looked up again on every call, so it also recovers after onStop has set it to null.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            boolean active = (this.audioService != null && isPlayingCurrentPlaylist());

            // Without a service playing this list, every control is reset: the seek bar is
            // disabled and zeroed, the times show 0:00, the title shows no_track and the play
            // button is shown.
            if (!active) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            this.seekBar.setEnabled(true);

            if (this.audioService.hasTrack()) {
                // The seek bar maximum is the track duration, so the positions from the service
                // and from broadcasts map straight onto it.
                this.seekBar.setMax(audioService.getDuration());

                // The service's title replaces the current one only when nothing meaningful is
                // shown, so an error message or custom text already on screen is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = "0:00";
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    this.seekBar.setProgress(0);
                }
                setCurrentTime(time);

                int duration = audioService.getDuration();
                time = "0:00";
                // A duration of -1 means it is not known yet, so the total shows 0:00.
                if( duration != -1 ) {
                    time = TimeFormatter.format(duration);
                }
                setTotalTime(time);

                // Polling starts only while playing. progressUpdater stops itself once the service
                // stops playing.
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }

            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                    // Only the user's drags seek. The calls to setProgress from polling and from
                    // broadcasts have fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime( TimeFormatter.format(position));
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void stopBlinking() {
        // The time view is forced visible again, because the blinker may have stopped while it was
        // hidden.
        if( titleBlinker != null && currentTimeView != null ) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons( boolean isPlaying ) {
        // Pause is shown only while playing and while the service holds this list. Otherwise play
        // is shown. Exactly one of the two is visible whenever both views exist.
        boolean active = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
