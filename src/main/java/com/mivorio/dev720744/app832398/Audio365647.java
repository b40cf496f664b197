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
 * The activity is its own click listener for the control buttons, and its own item-click and
 * context-menu listener for the rows of the PlaylistAdapter it creates in refreshList.
 */
public class Audio365647 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnContextMenuListener
{
    private static boolean retainEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the last toolbar color from onToolbarSwatchReady; it is only written when that color
     * is not -1 and is used as the background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether a new title may replace it, and
     * it is saved as "StatusText" so the title survives recreation.
     */
    private String statusText;
    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; onServiceDisconnected
     * only clears serviceBound. Callers null-check it because a stopped or fresh screen may not be
     * connected yet.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set only when cacheServiceConnection connects. While it is null, the context-menu cache
     * actions fall back to starting AudioCacheService with DOWNLOAD or DELETE intents, and
     * isFileAvailable reports false.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is first created; onPrepareDialog fills its views and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    // track info shown in the track info dialog
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * The item whose info is being fetched; non-null means progress dialog 3 has a fetch
     * outstanding. It is saved as a parcelable so a recreated screen knows a fetch was under way,
     * and showTrackInfo, the dialog's cancel listener, fetch failures and onDestroy clear it.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, if any. The progress dialog's cancel listener and onDestroy cancel it
     * with interruption; showTrackInfo drops it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewHtml compares a live item's URL with this value; when they match, onPrepareDialog skips
     * the network fetch and shows empty metadata. It is volatile so a write made on another thread
     * is seen by the UI thread, and it is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true the list comes
     * from the playlist manager, onStop saves it back, and onRestart refreshes the ad.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the list and the service are ready; refreshList or
     * onServiceConnected consumes it, and onCreate starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the refresh item was removed;
     * the refresh animation swaps its action view.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh animation is requested before refreshItem exists, so onCreateOptionsMenu
     * can start it once the menu is built; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. True for expandable lists, set in onCreate
     * and restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while info dialog 2 should be visible. Set in showTrackInfo, cleared by the dialog's OK
     * button or cancel, saved across recreation, and checked before onPrepareDialog fills the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list shown in the RecyclerView. It is replaced by a freshly loaded or expanded list, or
     * by the service's own copy when both refer to the same playlist, so its shuffle order matches
     * what the service plays.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheHelper pendingCacheRef;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    /**
     * The play and pause buttons share one spot; updatePlayPauseButtons keeps exactly one of them
     * visible.
     */
    private ImageButton pauseButton;
    /**
     * -1 means unresolved. onCreate replaces it with AppInfo.getLabelRes.
     */
    int appLabelRes = -1;

    // permission request support
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this remembers which action (1 ringtone, 2
     * notification, 3 alarm) and which row wait for a permission answer; both return to -1 once
     * the request is finished, refused or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused, so showToast replaces the text of the toast instead
     * of creating a new one for each message.
     */
    private Toast toast = null;
    /**
     * Starting tint for the controls; applyThemeColors replaces it with the toolbar theme's
     * primary or the swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Tint for shuffle and repeat when a mode is off; applyThemeColors derives it from
     * accentColor.
     */
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true on connection; serviceBinding is set when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true and clears
     * both, so at most one binding is outstanding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu and share action; onCreateContextMenu checks them when
     * building rows and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Whether the next blink tick shows the current time; flipped on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so its Runnables run on the thread that built the activity; the
     * info-dialog steps are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display when the screen was created; -1 until onCreate reads it.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once, by refreshList or onServiceConnected, whichever has both
     * list and service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrackAt completes. It refreshes the controls,
        // reconciles the service's list with the local one, then carries out a pending auto-play,
        // which can only happen here if the list already existed before the service connected.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // serviceRef.get() can yield null, so the following steps check audioService before
            // using it.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons from the now-connected service before
            // the list is reconciled.
            updatePlaybackUi();
            // A service paused on this very list gets the blinking time display, as if a Paused
            // broadcast had arrived.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes the local list without autostart, from position 0; a
                // service playing a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // For the same playlist the local copy is replaced by the service's copy, and
                    // the adapter is pointed at it so the rows show the service's order.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the playlist read from the service in case the playlist has been updated
                        // (e.g., shuffle)
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack wins over pendingAutoPlay; both are cleared after the first use so
                // a later reconnect does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // Retints shuffle and repeat from the stored modes after the service is known.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    // AudioCache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // On connection the cache is switched to "audio_cache.dat" first and
        // "Audio365647_cache.dat" is then merged into it; the order decides which file the merge
        // targets.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio365647_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Dropping pendingCacheRef together with the flag keeps no reference into a
            // disconnected cache.
            cacheBound = false;
            pendingCacheRef = null;
        }
    };

    // toggles the current time display while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        // Each tick applies the current flag and then flips it. Starting from false, the first
        // tick hides the time, the second shows it, and so on until stopBlinking forces it
        // visible.
        @Override
        public void run() {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service once a second. It re-posts
     * itself on the seek bar only while the service reports playing, so the loop ends by itself on
     * pause or stop and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00"; any other value is formatted by
                    // TimeFormatter.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Scheduled on the seek bar rather than the handler, so the next tick runs
                        // through that view.
                        seekBar.postDelayed(Audio365647.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year
     * "1999", with a URL gives "Song (A, 1999) <url>". With no title, the URL alone is used if
     * non-empty, and otherwise an empty string. A non-empty result passes through the listening_to
     * format string; an empty one stays empty, so the caller falls back to the app label.
     */
    private String describeItem(AudioItem item)
    {
        String itemInfo = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                if (item.url != null && item.url.length() > 0) {
                    itemInfo = item.url;
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of artist, album or year is
                // present. Tracing the branches: artist "A", album "B", year "1999" gives "Song
                // (A, B, 1999)"; no artist with album "B" and year "2001" gives "Song (B, 2001)";
                // year alone gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title += album;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            title += year;
                        }
                    }
                    title += ")";
                }
                itemInfo = title;
                // With a title, the URL is appended after a space only when item.hasUrl() is true,
                // unlike the no-title case above that checks url directly.
                if (item.hasUrl())
                {
                    if (itemInfo.length() > 0)
                    {
                        itemInfo += " ";
                    }
                    itemInfo += item.url;
                }
            }
        }
        // Example: itemInfo "Song (A)" becomes listening_to formatted with "Song (A)".
        return itemInfo.length() > 0 ? getString(R.string.listening_to, itemInfo) : "";
    }

    /**
     * Second step of setting a sound, after write-settings access is known. It stores the request
     * type and row first, because every later path (rationale dialog, onRequestPermissionsResult,
     * or onActivityResult) reads them back. Without storage permission it asks and returns; with
     * it, it sets the sound at once.
     */
    private void setSoundWithPermission(final int typeRequested, final int trackIndex) {
        pendingPermissionRequest = typeRequested;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog explains first; OK
            // issues the request with the stored type as request code, while Cancel, any other
            // button and dismissing all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio365647.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code is the request type itself (1, 2 or 3), which
                // onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        typeRequested);
            }
            return;
        }

        // request type 3 (alarm) maps to sound type 4
        switch (typeRequested)
        {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }

        // Cleared after an immediate set so a stale pair cannot be picked up by a later result
        // callback.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Fills the fields that onPrepareDialog shows for dialog 2: a live stream's station details,
     * or a file's artist, album and year tags.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metaData)
    {
        String shoutcastText;
        // The else branch covers null metadata, the shared TrackMetadata.empty() instance
        // (compared by identity) and any item that is not a live stream.
        if (metaData != null && metaData != TrackMetadata.empty() && item.source.isLive())
        {
            String separator = System.getProperty("line.separator");
            if (metaData.getTitle().length() > 0) {
                // With a stream title, the dialog title becomes the item title, a blank line, then
                // the stream title; with an empty stream title only the item title is shown.
                trackTitle = item.title + separator + separator + metaData.getTitle();
            }
            else {
                trackTitle = item.title;
            }
            // Five lines are built: online or offline status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate, joined by the platform line separator
            // with none after the last.
            shoutcastText = new StringBuilder()
                    .append(getString(metaData.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metaData.currentListeners, metaData.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metaData.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metaData.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metaData.bitrate)).toString();
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackShoutcast = shoutcastText;
        // Artist, album and year come from the metadata whenever it is non-null, for live and
        // non-live items alike; the description always comes from the item itself.
        trackArtist = metaData != null ? metaData.artist : "";
        trackAlbum = metaData != null ? metaData.album : "";
        trackYear = metaData != null ? metaData.year : "";
        trackDescription = item.description;
    }

    /**
     * Called by the fetch callbacks and by onPrepareDialog's error and live-stream paths. Task and
     * item are cleared at once so a save right now restores no fetch; the UI work is posted to the
     * handler so it runs on the handler's thread after the caller returns. Removing dialog 3
     * discards it, so the next fetch builds a new progress dialog and goes through onPrepareDialog
     * again.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metaData)
    {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, metaData);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the fetch: no task and no pending item are left for a later save to restore.
     */
    void resetTrackInfoState()
    {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /**
     * Brings dialog 2 up to date with the fields while it is up: showing it again runs
     * onPrepareDialog, which writes them into its views.
     */
    static void updateTrackInfo(Audio365647 activity)
    {
        if (activity.showingTrackInfo) {
            activity.showDialog(2);
        }
    }

    /**
     * Dialog 2 opens scrolled to the top.
     */
    static void resetTrackInfoDialog(Audio365647 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE only retints the existing icon with the accent color; SEQUENTIAL and any other mode
     * reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list first, shuffling it and redrawing the rows when turning
     * shuffle on, then to the service's list. The service's list is shuffled separately only when
     * there is no local list or its content differs; otherwise only its mode field is set. The
     * mode is stored by name under PLAYLIST_MODE, where getShuffleMode reads it, and a toast shows
     * only for a non-empty message, so the menu paths that pass null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameContent(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right after
                // this call.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint; ONE_TRACK switches
     * to the repeat-one icon and ALL_TRACKS to the plain icon, both in the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This filter replaces the primary-color filter set just above, so ALL_TRACKS
                    // is shown in the accent color.
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so playback follows the new mode, then the local list, the
     * indicator and the stored REPEAT_MODE value that getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by the `which` argument;
     * the cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service plays this list; a service playing
        // another screen's list leaves the play button here.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                // Returning after showing pause skips the hide below.
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cached path goes through the cache service's filePathFor before the existence check. A
     * missing cache service, a null path or an empty path all count as unavailable.
     */
    private boolean isFileAvailable(String localPath)
    {
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.filePathFor(localPath)).exists();
    }

    /**
     * Any non-null URL other than lastBadHtml counts as new; a null URL is never new, so such a
     * live item shows empty metadata without a fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings. It stores the
     * request, and on OK opens the system write-settings screen for this package with request code
     * 50; onActivityResult then checks access again and continues into setSoundWithPermission.
     * Cancel or dismissing clears the pending pair.
     */
    private void requestWriteSettingsPermission(int typeRequested, int trackIndex)
    {
        pendingPermissionRequest = typeRequested;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev720744.app832398"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // hands the loaded playlist to the service, keeping the service's current track
    private void syncPlaylist(Playlist loadedPlaylist)
    {
        // Without a service or a loaded list nothing happens. A service with no list simply takes
        // the loaded one; otherwise the service's current track is located in the loaded list
        // before the hand-over.
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // When the service's list matches the current local list, the index search is
                // skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist))
                {
                    // A service playing an unrelated list keeps it: the method returns without
                    // handing the loaded list over.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service list's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the loaded list, first as
                    // an item and then by URL. Example: the playing item sat at index 3 and the
                    // loaded list has a new track inserted before it, so indexOf returns 4 and the
                    // loaded list's current index becomes 4.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = loadedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentItem.url);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The loaded list inherits the service's state so savePlaybackState and the rows
                // see the live state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are dropped, so callers can pass optional text straight through.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A themeColor of -1 means none was supplied, and the accent is taken from the primary color
     * of the toolbar theme; if that theme attribute is missing the accent keeps its previous
     * value. The inactive tint is derived from the accent under the same theme, or equals the
     * accent when there is no theme. Buttons, title and times get the accent; shuffle and repeat
     * both get the inactive tint here, and updateModeIndicators retints them from the stored modes
     * later.
     */
    private void applyThemeColors(int themeColor)
    {
        if (themeColor == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                themeColor = ThemeUtils.getPrimary(ThemeUtils.getThemedContext(this, resId));
                accentColor = themeColor;
            }
        }
        else
        {
            accentColor = themeColor;
        }
        inactiveColor = accentColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        ImageView image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Hands the track at index to SetRingtoneService together with the list's folder and the sound
     * type (1 ringtone, 2 notification, 4 alarm); the service replies through broadcasts that
     * SetRingtoneReceiver receives. Failures only show a toast: no mounted external storage, no
     * list, no valid item, a live stream, or a ringtone on a device without a phone.
     */
    private void setAsSound(int index, int sourceType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null)
                {
                    // Live streams are refused before anything is started, with a message naming
                    // the requested sound type.
                    if (track.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone (type 1) depends on the phone check; notification and
                    // alarm sounds are allowed on any device.
                    if (!hasPhone() && sourceType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", sourceType);
                    startService(intent);

                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(sourceType)), Toast.LENGTH_LONG).show();
    }

    /**
     * The label is looked up lazily and cached; onStop does not clear it, unlike the seek bar and
     * title view.
     */
    private void setTotalTimeText(String timeValue) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeValue);
        }
    }

    /**
     * Moves the local list's current index first, even when no service is connected. Playback
     * starts only when the adapter has an item at that position and a service reference exists:
     * the list goes to the service without autostart from index 0, then a play intent carries the
     * track index. When not yet bound, the same intent is used to bind and the UI refresh is left
     * to onServiceConnected.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem)adapter.getItem(position) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next setTrackTitle looks the title view up again, and
            // updatePlaybackUi treats the title as not yet shown and takes the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Lazy lookup like setTotalTimeText; the blinker and stopBlinking work on the same cached
     * view.
     */
    private void setCurrentTimeText(String timeValue) {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeValue);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts the sound types used by setAsSound (1, 2 and 4), not the context-menu request types;
     * request type 3 is mapped to 4 before it gets here. Any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int typeRequested)
    {
        int id;

        switch (typeRequested)
        {
            case 4:
                id = R.string.alarm_sound;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 1:
                id = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeRequested);
        }

        return getString(id);
    }

    /**
     * statusText is updated even when the title view cannot be found, so saved state and the
     * no_track comparisons still see the latest text.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Publishes a freshly built list (storage path, AUTOMATIC source, stored shuffle and repeat
     * modes, owner class) to the manager's static slot before starting the EXPAND action, so the
     * manager finds it when the intent arrives. The intent names the four resource arrays and the
     * JSON file name and asks for a save afterwards; the outcome comes back as PLAYLIST_EXPANDED
     * or an ERROR broadcast, both of which end the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio365647_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.storagePath = "Audio365647/playlist_832398_720744_365647";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio365647_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio365647_track_files);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio365647_track_titles);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio365647_track_descriptions);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio365647_track_types);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365647_playlist.json");
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as item and context-menu listener,
     * and afterwards only swaps the list into it. The scroll position saved by savePlaybackState
     * under "listIndex" is restored on every call. Auto-play is then attempted only when both a
     * list and a service are present; otherwise the request stays for onServiceConnected.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio365647));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // Uses the per-activity preferences from getPreferences, a different store from
            // getAudioPreferences where shuffle and repeat are kept.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts a track only if the service is stopped, or paused on another
                // list. A paused service on this same list is left paused. Either way the request
                // is consumed.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay) {
                    // Nothing pending: returning here leaves both auto-play fields unchanged.
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as the autoPlayTrack branch, starting from track 0.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file, reachable from any context that uses the same name, unlike the
     * per-activity store used for list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev720744.app832398.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException for
            // a stored name that is not a RepeatMode constant and never returns null, so the
            // fallback below runs only when no preferences object is returned.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (repeatMode == null)
        {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();

        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            // Defaults to SEQUENTIAL; the same valueOf and fallback rules apply as in
            // getRepeatMode.
            String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), for refreshList
     * to scroll back to. With a list it also stores the playback state by name and the current
     * index. Called from onPause and before a manual refresh.
     */
    private void savePlaybackState()
    {
        if (layoutManager == null) return;

        // save the current index
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True only when a service reference exists and its list is the same playlist as the local
        // one; the controls, broadcasts and auto-play all use it to decide whether playback
        // belongs to this screen.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        boolean result = true;
        // Before API 23 (M) apps need no runtime grant to write system settings, so the result
        // stays true; from M on, Settings.System.canWrite answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean hasPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation()
    {
        // With a menu item, its action view becomes the progress layout; without one, the request
        // is remembered so onCreateOptionsMenu can start it.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void resetProgress()
    {
        // Lazy lookup of the seek bar, which onStop clears.
        if (seekBar == null)
        {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        // The flag is cleared even without a menu item, so a remembered request is not replayed
        // when the menu is next built.
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar every call and does nothing if it is missing. When the service plays
     * this list, it shows the service's duration, position, times and (when needed) title,
     * schedules the one-second updater while playing, and wires user seeking. Otherwise it
     * disables and zeroes the bar, shows play, resets both times, shows no_track, stops blinking
     * and redraws the rows.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // is not cached yet or the current status is empty or no_track, so an error
                    // message set from a broadcast stays on screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String currentTime;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00". Example: a duration value formatted by
                    // TimeFormatter, such as 185000 if it counts milliseconds, would read as three
                    // minutes and five seconds.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // fromUser filters out setProgress calls made by the updater and by
                        // broadcasts, so only drags by the user seek the service; the label
                        // follows the drag even when the service plays another list.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The list is published to the manager's static slot before the SAVE intent is started, so the
     * manager finds it when the intent arrives; completion is reported as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.action.SAVE", null,
                this, Audio365647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME", "Audio365647_playlist.json");
        Audio365647_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking()
    {
        // Does nothing until the current-time view has been looked up, and forces that view
        // visible so a stop never leaves it hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both values come from the stored preferences, not from the list or the service.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        // The row position becomes each item's id and the group id encodes the action, which
        // onContextItemSelected reads back: 6 info, 1 ringtone (only with a phone), 2
        // notification, 3 alarm, 4 share. A position the list does not hold gives no menu.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
        {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio365647_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go to the service as actions;
     * previous and next go to the service only when it plays this list, otherwise they just move
     * the local cursor and redraw rows without starting anything. Shuffle toggles between the two
     * modes and repeat cycles through three.
     */
    @Override
    public void onClick(View view)
    {
        Intent serviceIntent = null;
        if (view == null) return;
        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands the local list to the service first, then starts at the list's
                // current index (0 without a list) with player type 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startPosition = playlist != null ? playlist.getCurrentIndex() : 0;
                serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", startPosition);
                serviceIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio365647.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                serviceIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio365647.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null) {
                    // Moves only the local cursor; the highlighted row changes but no audio
                    // starts.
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
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                serviceIntent = new Intent(audioService.getNextAction(), null,
                    Audio365647.this, audioService.getClass());
                startService(serviceIntent);
            }
            else
            {
                if (playlist != null) {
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
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The current mode is read from preferences, so the toggle follows what was last
            // stored, not the list's field.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // cycle modes off -> single -> all
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Called when items in the context menu are selected
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the row position set in onCreateContextMenu; -1 means an item
        // without a position and goes to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // track info
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual fetch.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.source.isLive();
                        gettingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            // ringtone
            case 1:
                if (ringtoneEnabled) {
                    // Two steps: write-settings access first (or ask for it via the system
                    // screen), then the storage permission inside setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;

            // notification sound
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;

            // alarm sound
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;

            // share
            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Empty descriptions fall back to listening_to with the app label
                            // resolved from appLabelRes.
                            String shareMessage = describeItem(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // download to cache and play
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only cacheable, non-live items are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // A fresh request code per PendingIntent keeps this one from matching an
                        // earlier PendingIntent for the same service, which would otherwise be
                        // reused with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent is built now but sent later, by the cache once the
                        // download ends. It carries the row index, player type 0, the list id, the
                        // manager's action prefix, the title when known, and a PendingIntent that
                        // reloads this screen's playlist file so the service can recover the list.
                        Intent playIntent = new Intent("com.mivorio.dev720744.app832398.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_MANAGER_PREFIX",
                             Audio365647_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev720744.app832398.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio365647_PlaylistManager.createLoadIntent(this, "Audio365647_playlist.json");
                        playIntent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Reported as handled even when the service cannot be wrapped, so the base
                        // class does not see the item.
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache bound the download is requested directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent and autoplay set.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url, false, true, pendingIntent);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // download to cache
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive())
                    {
                        // Same fallback as above but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev720744.app832398.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // stop download
            case 13:
            {
                // Cancelling needs a bound cache; there is no intent fallback.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }

            // play
            case 14:
            case 15:
            {
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // pause
            case 16:
                // Pause and stop act only when the row is the service's current track on this same
                // list.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // stop
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;

            // play from start
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    // For the row that is playing, the service seeks to 0 and the stored cache
                    // progress is reset; for any other row only the stored progress is reset, and
                    // only with a bound cache. Rows are redrawn only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // delete from cache
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // With the cache bound the file is deleted directly; otherwise
                        // AudioCacheService is started with a DELETE intent for the URL.
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev720744.app832398.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev720744.app832398.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks meant nothing was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio365647_activity_title);

        // The controls stub is filled with the music_controls layout; if inflation returns no view
        // the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so setHasFixedSize lets it skip
        // relayout on content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // restoringTrackInfo becomes true when the info dialog was showing or a fetch was pending
        // when the state was saved; it later forces a fresh playlist load.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
            {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once; updatePlaybackUi may replace it once the
            // service is known.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The launch intent's auto-play index is read only on a fresh start, so rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // While the manager is still loading or expanding, no new request is made: only the flags
        // are set on a fresh start, and the refresh animation resumes if an expansion is running.
        // The result arrives through PlaylistManagerReceiver.
        if (Audio365647_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio365647_track_types, R.array.Audio365647_track_files);
                playlistIsExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            if (Audio365647_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // attempt to read the last saved playlist
            boolean isExpandable = Playlist.isExpandable(
                    this, R.array.Audio365647_track_types, R.array.Audio365647_track_files);
            playlistIsExpandable = isExpandable;
            if (isExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; a screen restoring track info
                // passes 0 instead.
                long cacheTimeoutMillis = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.action.LOAD", null,
                        this, Audio365647_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.FILENAME",
                        "Audio365647_playlist.json");
                loadIntent.putExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        cacheTimeoutMillis);
                startService(loadIntent);
            }
            else
            {
                // A non-expandable list is built straight from the four resource arrays and shown
                // at once, with modes from preferences.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.storagePath = "Audio365647/playlist_832398_720744_365647";
                builder = builder.fromResources(this, R.array.Audio365647_track_files,
                        R.array.Audio365647_track_titles, R.array.Audio365647_track_descriptions,
                        R.array.Audio365647_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Applied last, after the controls exist, using the toolbar theme since no swatch color is
        // known yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog; its OK button and
     * cancel both clear showingTrackInfo so it is not shown again after recreation. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running fetch, clears the pending item
     * and removes the dialog, so the next request builds a new one; with no task, cancelling only
     * dismisses it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // track info
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            // getting track info
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is pinned to the bar with its icon or removed. The refresh item is kept and remembered
     * only for expandable lists, and a refresh animation requested before the menu existed starts
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when the UI is ready for content ads to be displayed
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAd();
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled with interruption and the pending item dropped before the base
        // class runs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;

        // This receiver stays registered across onStop, so it is unregistered only here.
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always answered with the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat menu items act only with a list; without one they fall through to the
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
                String shareMessage = "";
                // The service's track is preferred: listening_to with its now-playing text (unless
                // empty or no_track), then its URL after a space. Example: text "Song" and URL u
                // give listening_to("Song") followed by " u". Without a service track, the local
                // current item is described; an empty result falls back to the app label.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl())
                    {
                        if (shareMessage.length() > 0) {
                            shareMessage = shareMessage + " ";
                        }
                        shareMessage = shareMessage + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareMessage = describeItem(playlist.getCurrentItem());
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppInfo.getLabel(this, appLabelRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items change the mode but report unhandled, so the base class also
                // receives them.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Runs on every pause, so the list position is stored before the screen can be destroyed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // track info
            case 2:
                // Filled only while showingTrackInfo is true and the view exists. Title falls back
                // to track_has_no_title; artist, album, year, the trackShoutcast text and
                // description each show heading, divider line and text together, or hide all three
                // when their value is null or empty.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                                trackTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0)
                    {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout has measured the new
                            // text; it is restored only in this branch, when a description exists.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // getting track info
            case 3:
            {
                // Prepares the progress dialog by starting the fetch for gettingTrackItem. Live
                // streams use a ShoutcastMetadataTask unless isNewHtml rejects the URL, which
                // shows empty metadata at once; assets use an AssetInfoTask on a file descriptor;
                // other items use a MetadataTask on the URL. Each path returns, and callbacks end
                // in showTrackInfo, which removes this dialog.
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null)
                {
                    if (audioItem.source.isLive())
                    {
                        if (isNewHtml(audioItem.url))
                        {
                            gettingTrackItem = audioItem;
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(new TrackInfoCallback() {
                                @Override
                                public void metadataReceived(TrackMetadata metaData)
                                {
                                    showTrackInfo(audioItem, metaData);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(audioItem.url);
                            return;
                        }
                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }

                    gettingTrackItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void metadataReceived(TrackMetadata metaData)
                        {
                            showTrackInfo(audioItem, metaData);
                        }
                    };
                    if (audioItem.isAsset())
                    {
                        // read the asset's metadata in the background
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = audioItem.url;
                            // The asset path is folder/url, or url alone when the folder is null
                            // or empty. A dialog restored while the list still loads has no
                            // playlist yet, so this screen's asset folder is used.
                            String folder = playlist != null ? playlist.folder : "Audio365647/playlist_832398_720744_365647";
                            // Example: folder "f" and url "a.mp3" give "f/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            task.execute(getAssets().openFd(path));
                            return;
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state and posts empty metadata, so
                            // the progress dialog still gives way to the info dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Regular file
                    MetadataTask task = new MetadataTask(callback);
                    trackInfoTask = task;
                    task.execute(audioItem.url);
                    return;
                }

                // With no pending item the progress dialog is removed in a posted step, after this
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu, checking the submenu entry that matches the stored
        // mode; other modes fall back to the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes equal the request types from setSoundWithPermission; type 3 is the alarm
        // and maps to sound type 4. An empty result array, which a cancelled request gives, counts
        // as refused.
        switch (requestCode)
        {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only screens with an expandable list refresh the ad on restart.
        if (playlistIsExpandable) {
            AdManager.refreshAd();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Keys match those read in onCreate. The pending fetch item is saved only when present;
        // the scroll offset is read from the live dialog only while it is showing, otherwise the
        // key is left out and onCreate's default 0 applies.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        // save refresh action state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is already pending or established. Each receiver
     * is registered once through LocalBroadcastManager, so only broadcasts from this process
     * arrive. onStop unregisters and nulls them so the next start registers again; the playlist
     * manager's stays until onDestroy, so a list loaded while the screen is stopped still arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference takes effect when the screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // bind the audio service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev720744.app832398.audio.action.START", null,
                    this, AudioService.class);
            // The START action binds with player type 0, the same value the play paths send.
            intent.putExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // register for audio service broadcasts
            IntentFilter serviceFilter = new IntentFilter(
                    "com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.mivorio.dev720744.app832398.broadcast.ERROR");
            // LocalBroadcastManager filters on action and category like the system does, so
            // senders must match CATEGORY_DEFAULT as added here.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev720744.app832398.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // register for playlist manager broadcasts
            IntentFilter managerFilter = new IntentFilter(
                    "com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
            }
        }

        // Refreshes the controls from whatever service reference is held; onServiceConnected
        // refreshes again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The list is written back only for expandable lists, and only when the manager is not
        // already saving or expanding, so two writes do not overlap.
        if (playlistIsExpandable && !Audio365647_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked because a bind still in progress must be undone too; both are
        // then cleared so onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a stopped screen does not resume the animation when
        // its menu is rebuilt.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor)
    {
        // A toolbar color of -1 leaves the controls bar background unchanged; the theme color is
        // passed on as is, -1 included.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev720744.app832398.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results, and stays registered while the screen is stopped.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Intercepts broadcasts sent from playlist manager
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean syncPlaylistToService;
            String action = intent.getAction();

            if ("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before `playlist` is replaced: the service should adopt the new list
                // only if it has none or already plays the old local list.
                syncPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio365647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // The loaded list takes the modes stored in preferences, not the ones saved
                    // with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    // A loaded list is written back at once; an expanded list is saved by the
                    // manager itself, through the SAVE_AFTER_EXPANDING extra sent by
                    // expandPlaylist.
                    savePlaylist();

                    if (syncPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt through expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                syncPlaylistToService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio365647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (syncPlaylistToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a list was produced.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do once the playlist has been saved
            }
            else if ("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusValue = intent.getStringExtra("com.mivorio.dev720744.app832398.PlaylistManager.extra.STATUS");
                if (statusValue != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only a failed expansion needs a UI change here, ending the refresh
                        // animation; loading and saving errors change nothing on screen.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Intercepts broadcasts sent from the audio service and updates
         * the UI.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts while the service plays another list are dropped, so another screen's
            // playback never moves these controls.
            if (!isPlayingThisPlaylist())
            {
                // this activity is not playing, so ignore
                return;
            }

            if ("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackStateName = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.STATE");
                intent.getIntExtra("com.mivorio.dev720744.app832398.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause and zeroes the progress, before the
                        // service reports Playing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks a real title but keeps no_track on screen.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes everything, which also restarts the one-second
                        // updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev720744.app832398.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String playbackText = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is already shown, so a late title broadcast does not
                // bring back a stopped track's name.
                if (playbackText == null || playbackText.length() == 0)
                {
                    playbackText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        playbackText = "";
                    }
                }
                setTrackTitle(playbackText);
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do when the track changes
            }
            else if ("com.mivorio.dev720744.app832398.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // An error message replaces the title; statusText keeps it, so
                    // updatePlaybackUi will not overwrite it with the now-playing text.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache state of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        Audio365647 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingThisPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.matches(currentItem);

                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    if (!(cacheEnabled && activity.isFileAvailable(cacheItem.path)))
                                    {
                                        activity.audioCacheService.setFileExists(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.isFileAvailable(cacheItem.path))
                                    {
                                        activity.audioCacheService.setFileExists(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from cacheItem as fetched above, before any setStatus call
                                // made in this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED cacheable non-live items are
                                // started here.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.startDownload(audioItem.url);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isPlayingThisPlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (isPlayingThisPlaylist && isCurrent)
                            {
                                CacheItem.CacheState state;
                                // The current item is marked STREAMING or PLAYING while playing,
                                // PAUSED while paused; when neither, the item keeps its state and
                                // the loop moves on.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String url = audioItem.url;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // Pinned items with their file in place are skipped; the rest
                                    // are marked missing.
                                    if (cacheEnabled && activity.isFileAvailable(cacheItem.path)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFileExists(url, false);
                                }
                                else
                                {
                                    // Unpinned items in any state other than DOWNLOADED are left
                                    // as they are.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isFileAvailable(cacheItem.path)) {
                                        activity.audioCacheService.setFileExists(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updated = (Boolean)result;
            // Redraws only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
