/*
 * Drives one MediaPlayer through Stopped, Preparing, Playing and Paused, mirroring every state
 * change into the current playlist and a STATE_CHANGED broadcast. Commands arrive as start
 * intents, while bound screens call the getters and seekTo directly. Playlists arrive from the
 * managers' worker threads through the static hooks, which post to the main thread and use the
 * static instance to start a deferred PLAY or to swap in a newer copy of the playlist being
 * played. Focus changes pause, duck or resume the player. stop always ends with stopSelf, so the
 * service lives only while it has work.
 */
package com.mivorio.dev720744.app832398;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: started with the play, pause, stop, next and previous
 * actions, bound by the screens for its state, and reporting by local broadcast. It runs in the
 * foreground while it plays. The playlist managers tell it of every playlist they load or expand.
 */
public class AudioService extends Service implements AudioFocusCallback, Stoppable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * setState copies each state into playlist.playbackState, so a playlist swapped in keeps
     * showing where playback is.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.mivorio.dev720744.app832398.audio.action.";
    private static final String BROADCAST = "com.mivorio.dev720744.app832398.broadcast.";
    private static final String EXTRA = "com.mivorio.dev720744.app832398.extra.";
    private static final String CHANNEL = "audio";
    private static final int NOTIFICATION_ID = 1;

    // The running service, if any: the managers' hooks reach it through this.
    private static AudioService instance;

    Playlist playlist;
    // The track that a deferred PLAY starts once its playlist is loaded.
    public int startIndex;
    /**
     * Set only by loadAndPlay, together with pendingPlaylistId and startIndex; setAutoStart clears
     * it and resets startIndex to 0.
     */
    private boolean autoStart;
    private String pendingPlaylistId;

    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True when the data source is the remote url itself rather than a downloaded file.
     */
    private boolean streaming;
    /**
     * Lets a focus gain resume only a pause that a focus loss caused, never one the user chose.
     */
    private boolean pausedByFocusLoss;
    private AudioFocusManager audioFocus;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a playlist manager's worker thread with a playlist it has read.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        takeUp(loaded);
    }

    /**
     * Called on a playlist manager's worker thread with a playlist it has expanded.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        takeUp(expanded);
    }

    // The running service starts a deferred PLAY with the playlist it waits for, or swaps in the
    // new list when it holds the same playlist, keeping its current track and state.
    private static void takeUp(final Playlist newList) {
        // The hooks run on worker threads; posting to the main looper keeps every read and write
        // of the service's fields on one thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || newList == null) {
                    return;
                }
                // The deferred start wins only for the awaited playlist id; startIndex is read
                // first because setPlaylist resets it to 0.
                if (service.autoStart && newList.id != null && newList.id.equals(service.pendingPlaylistId)) {
                    int index = service.startIndex;
                    service.setPlaylist(newList);
                    service.play(index);
                    return;
                }
                // Nothing changes without a current playlist, for the very same object, or for a
                // different playlist.
                if (service.playlist == null || service.playlist == newList || !service.playlist.isSamePlaylist(newList)) {
                    return;
                }
                AudioItem current = service.playlist.getCurrentItem();
                // The current track is found in the new list by url, or -1 when it is gone; a
                // track at index 3 that moved to index 5 stays current at 5.
                newList.setCurrentIndex(current != null ? newList.indexOfUri(current.url) : -1);
                newList.playbackState = service.playlist.playbackState;
                service.playlist = newList;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static hooks reach the service through this field from here until onDestroy clears
        // it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioFocus = new AudioFocusManager(this, this);
        // Notification channels exist only from Android O on; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        // Stop runs before the instance is cleared, so hooks posted meanwhile still find a
        // consistent service.
        stop();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The intent only names the service: a screen may bind with its PLAY intent, which
        // startService has already delivered.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no command, so nothing is done.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A playlist id differing from the held list's id, or any id while no list is held,
            // always goes through a load first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                loadAndPlay(playlistId, index, intent);
            } else if (playlist != null && state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                    && currentItem != null && currentItem.matches(playlist.getItem(index))) {
                // Resume only when the paused track is the one asked for, both by index and by
                // url; otherwise the track starts over.
                resume();
            } else if (playlist != null) {
                // The play button sends -1 when its list has no current track: play the first.
                play(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            advance(Playlist.AdvanceReason.MANUAL);
        } else if (getPreviousAction().equals(action)) {
            // When previous() returns false the current track keeps playing untouched.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; a stopped player needs a fresh
        // PLAY.
        return START_NOT_STICKY;
    }

    // A deferred PLAY for a playlist the service does not hold: it asks the playlist's manager
    // to load it and plays the track once onPlaylistLoaded brings it.
    private void loadAndPlay(String playlistId, int index, Intent intent) {
        pendingPlaylistId = playlistId;
        startIndex = index;
        autoStart = true;
        String title = intent.getStringExtra(EXTRA + "TITLE");
        if (title != null) {
            broadcastNowPlayingText(title);
        }
        // A missing extra leaves loadIntent null, so send throws and the catch below cancels the
        // deferred start.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException | NullPointerException e) {
            autoStart = false;
            // The error broadcast carries the exception text; pendingPlaylistId stays set but no
            // longer starts anything.
            broadcastError(e.toString());
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist or no item at that index nothing changes: the old player keeps running.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so two players never run at
        // once.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        pausedByFocusLoss = false;
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
        broadcastNowPlayingText(getNowPlayingText());
        setState(PlaybackState.Preparing);
        audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is looked up under the playlist's folder when there is one: folder
                // "songs" and url "a.mp3" open "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference to the file, so the descriptor can be closed
                // once the source is set.
                fd.close();
                streaming = false;
            } else {
                String cached = cachedFile(item.url);
                // A downloaded copy is preferred over the network; only without one does the track
                // count as streaming.
                player.setDataSource(cached != null ? cached : item.url);
                streaming = cached == null;
            }
            // Preparation finishes off the main thread; onPrepared then starts playback and goes
            // foreground.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure here is handled like a player error: stop, then an ERROR broadcast
            // naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // The downloaded file that AudioCacheService's current cache holds for url, or null.
    static String cachedFile(String url) {
        // Only the map that AudioCacheService holds under this name is consulted; when none is
        // held, the track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        String path = cache != null && cache.isDownloaded(url) ? cache.getPath(url) : null;
        // Both the downloaded flag and a file on disk are needed; a flagged entry whose file was
        // removed gives null.
        return path != null && new File(path).exists() ? path : null;
    }

    private void advance(Playlist.AdvanceReason reason) {
        // When the playlist cannot advance, because its end was reached with repeat off, playback
        // stops entirely.
        if (playlist != null && playlist.advance(reason)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    private void resume() {
        // Only a prepared, paused player can resume; from any other state this does nothing.
        if (player != null && state == PlaybackState.Paused) {
            audioFocus.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            pausedByFocusLoss = false;
            player.start();
            setState(PlaybackState.Playing);
            goForeground();
        }
    }

    private void pause() {
        if (player != null && state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
            broadcastPosition();
            // Passing false leaves the notification up while paused; only stop removes it.
            stopForeground(false);
        }
    }

    @Override
    public void stop() {
        // Release, then drop focus, then leave the foreground; the state broadcast follows only if
        // the state actually changes.
        releasePlayer();
        audioFocus.abandonFocus();
        stopForeground(true);
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcastPosition();
        }
        // Reached on every stop, so the service ends once no client is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // PLAYER_TYPE is always the STREAM ordinal, whatever source the track comes from.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", PlayerType.STREAM.ordinal()));
    }

    private void broadcastNowPlayingText(String text) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void broadcastPosition() {
        // getPosition returns -1 when no track is prepared; the broadcast sends 0 instead.
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "POSITION_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "SEEK_POSITION", Math.max(getPosition(), 0)));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    // The notification shows the track and opens the screen whose playlist plays.
    private void goForeground() {
        // playlist.id is used as the class name of the screen to open, so a playlist must be held
        // before this runs.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build());
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        goForeground();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The completion reason lets the playlist apply its repeat and shuffle rules for the next
        // track.
        advance(Playlist.AdvanceReason.COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stopped first: a screen blanks its title on Stopped, and then shows the error there.
        stop();
        broadcastError(getString(R.string.error_playing_track, getNowPlayingText()));
        // Returning true marks the error handled, so the player does not also call onCompletion
        // and skip to the next track.
        return true;
    }

    @Override
    public void onAudioFocusGain() {
        if (player != null) {
            // Full volume comes back after a duck even when playback was never paused.
            player.setVolume(1.0f, 1.0f);
        }
        if (pausedByFocusLoss) {
            // Only a pause caused by focus loss is undone; a pause the user chose stays.
            resume();
        }
    }

    @Override
    public void onAudioFocusLoss(boolean allowDuck) {
        if (allowDuck) {
            if (player != null) {
                // Ducking lowers the volume to a fifth and keeps the track playing.
                player.setVolume(0.2f, 0.2f);
            }
        } else if (state == PlaybackState.Playing) {
            pause();
            // The flag is set after pause, since resume clears it and only a later focus gain
            // reads it.
            pausedByFocusLoss = true;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; playback goes on when it is the same playlist. A pending
     * deferred start is given up.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        setAutoStart(false);
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        // Every change to autoStart also resets the deferred start index to the first track.
        startIndex = 0;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An empty or null title falls back to the url.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    // In ms; -1 while unknown, and for a live stream.
    public int getDuration() {
        boolean prepared = state == PlaybackState.Playing || state == PlaybackState.Paused;
        // In Playing and Paused a player and currentItem always exist; live streams report -1, as
        // their length is not fixed.
        return prepared && !currentItem.source.isLive() ? player.getDuration() : -1;
    }

    public int getPosition() {
        boolean prepared = state == PlaybackState.Playing || state == PlaybackState.Paused;
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Seeking is refused while nothing is prepared and for live streams, both of which report
        // a duration of -1.
        if (getDuration() >= 0) {
            player.seekTo(position);
            broadcastPosition();
        }
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    @Override
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the current track comes over the network rather than from a file.
    public boolean isStreaming() {
        // A streaming flag left over from the last track is ignored once playback has stopped.
        return streaming && state != PlaybackState.Stopped;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads as OFF and shuffle as SEQUENTIAL, and setting them does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
