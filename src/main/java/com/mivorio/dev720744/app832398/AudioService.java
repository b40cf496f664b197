package com.mivorio.dev720744.app832398;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist. The playlist managers tell it of every playlist they load or expand.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    // The running service, if any: the managers' hooks reach it through this.
    private static AudioService instance;

    Playlist playlist;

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

    // The running service swaps in the new list when it holds the same playlist, keeping its
    // current track and state.
    private static void takeUp(final Playlist newList) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || service.playlist == null || newList == null
                        || service.playlist == newList || !service.playlist.isSamePlaylist(newList)) {
                    return;
                }
                AudioItem current = service.playlist.getCurrentItem();
                newList.setCurrentIndex(current != null ? newList.indexOfUri(current.url) : -1);
                newList.playbackState = service.playlist.playbackState;
                service.playlist = newList;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
