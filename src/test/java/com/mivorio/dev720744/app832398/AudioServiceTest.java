/*
 * Tests AudioService bound in-process and loaded with the Audio365626 playlist from resources.
 * Every media source is made to play as a one-second track. A local broadcast receiver records
 * state names, or the ringtone service's action suffixes, in received, and states() drains that
 * list so each assertion sees only what arrived since the last call. Commands go through
 * onStartCommand with a track index and are followed by a main-looper idle so posted state changes
 * and broadcasts arrive. The file also holds MediaProvider, the fake audio table Audio365647Test
 * uses too.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the ringtone service's extras and actions; its length is cut off received
     * actions.
     */
    private static final String RINGTONE = "com.mivorio.dev720744.app832398.SetRingtoneService.";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every data source plays as a one-second track, as a device would play the shipped files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One receiver listens for both player state changes and the ringtone results. The default
        // category lets broadcasts that carry it still match.
        IntentFilter filter = new IntentFilter("com.mivorio.dev720744.app832398.broadcast.STATE_CHANGED");
        filter.addAction(RINGTONE + "RINGTONE_SET");
        filter.addAction(RINGTONE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.mivorio.dev720744.app832398.extra.STATE");
                // A state extra wins. Otherwise the action minus the prefix is kept, so
                // ...SetRingtoneService.ERROR is recorded as ERROR.
                received.add(state != null ? state : intent.getAction().substring(RINGTONE.length()));
            }
        }, filter);
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // Binding with the play action yields a ServiceBinder whose serviceRef holds the service
        // instance the tests call directly.
        service = (AudioService) ((ServiceBinder) created.onBind(new Intent(created.getPlayAction()))).serviceRef.get();
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.storagePath = "Audio365626/playlist_832398_720744_365626";
        builder.ownerClassName = "com.mivorio.dev720744.app832398.Audio365626";
        // The four arrays give each track's file, title, description and type, entry by entry.
        service.setPlaylist(builder.fromResources(context, R.array.Audio365626_track_files, R.array.Audio365626_track_titles,
                R.array.Audio365626_track_descriptions, R.array.Audio365626_track_types).build());
    }

    private void command(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", index), 0, 1);
        // Idling after each command delivers the state broadcasts it posted before states() is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> states() {
        List<String> states = new ArrayList<>(received);
        received.clear();
        return states;
    }

    @Test
    public void playPauseResumeAndStop() {
        // Starting index 0 reports Preparing then Playing, and the duration is the 1000 ms from
        // the info provider.
        command(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("First melody", service.getNowPlayingText());
        assertSame(AudioService.PlaybackState.Playing, service.getPlaylist().playbackState);
        assertEquals(1000, service.getDuration());

        command(service.getPauseAction(), 0);
        command(service.getPlayAction(), 0);
        // Pause then play gives Paused and Playing, and the index stays at 0.
        assertEquals(Arrays.asList("Paused", "Playing"), states());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        command(service.getPlayAction(), 9);
        assertTrue(service.isPlaying());
        command(service.getStopAction(), 0);
        // Only Stopped arrives after stop, since the previous states() call drained everything
        // before it.
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
    }

    @Test
    public void trackEndAndNextFollowTheRepeatMode() {
        command(service.getPlayAction(), 1);
        // Track 1 lasts 1000 ms, so 1100 ms of looper time passes its end and playback moves on to
        // index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals("Third melody", service.getNowPlayingText());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With ONE_TRACK the end of track 2 replays index 2 instead of moving on.
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        command(service.getPlayAction(), 4);
        assertTrue(service.isStreaming());
        // Index 4 streams, so its duration is -1.
        assertEquals(-1, service.getDuration());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getNextAction(), 0);
        // Next on the last entry with repeat OFF stops the player.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getPlayAction(), 4);
        command(service.getNextAction(), 0);
        // With ALL_TRACKS the same next wraps to index 0, First melody.
        assertEquals("First melody", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aRemoteTrackPlaysFromTheCacheOnceDownloaded() throws Exception {
        command(service.getPlayAction(), 3);
        // Index 3 is the remote entry and streams while nothing is cached.
        assertTrue(service.isStreaming());

        File file = File.createTempFile("remote", ".wav");
        AudioCacheMap cache = new AudioCacheMap(null);
        // The cache map gets the remote URL's path with its file marked present, so the next play
        // of index 3 uses the local file and does not stream.
        cache.putPath("http://127.0.0.1:8765/remote.wav", file.getPath());
        cache.setFileExists("http://127.0.0.1:8765/remote.wav", true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        command(service.getPlayAction(), 3);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Cleared so later tests find no cache map.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void aDeferredPlayPlaysTheAskedTrackOnceItsListIsLoaded() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.storagePath = "Audio365631/playlist_832398_720744_365631";
        builder.ownerClassName = "com.mivorio.dev720744.app832398.Audio365631";
        Playlist saved = builder.fromResources(context, R.array.Audio365631_track_files, R.array.Audio365631_track_titles,
                R.array.Audio365631_track_descriptions, R.array.Audio365631_track_types).build();
        // A second playlist is saved to deferred.json for the service to ask for.
        new Playlist.PlaylistFile(saved).save(context, "deferred.json");
        PendingIntent load = PendingIntent.getService(context, 0, Audio365640_PlaylistManager.createLoadIntent(context, "deferred.json"), 0);
        // The play names a playlist id the service does not hold, track 2, and the PendingIntent
        // that loads it.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_ID", saved.id)
                .putExtra("com.mivorio.dev720744.app832398.extra.TRACK_INDEX", 2)
                .putExtra("com.mivorio.dev720744.app832398.extra.PLAYLIST_LOAD_INTENT", load), 0, 1);
        // The service fires the load intent; running the manager's handleIntent by hand loads the
        // list, and the idle lets the service then play Waves, track 2.
        Robolectric.buildIntentService(Audio365640_PlaylistManager.class, shadowOf(context).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("Waves", service.getNowPlayingText());
    }

    @Test
    public void focusLossPausesAndGainResumes() {
        command(service.getPlayAction(), 0);
        AudioManager.OnAudioFocusChangeListener listener =
                shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Drains the play states so only the focus reactions are compared.
        states();
        // A duck does not change the state; the transient loss pauses and the gain resumes, giving
        // Paused then Playing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Paused", "Playing"), states());
    }

    // The MediaStore's audio table, as far as the ringtone service uses it.
    public static class MediaProvider extends ContentProvider {
        /**
         * Every inserted row, in order, for tests to read back.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1, so the first insert's URI ends in 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private void setRingtone(AudioItem item) {
        Intent intent = new Intent(context, SetRingtoneService.class).putExtra(RINGTONE + "AUDIO_ITEM", item)
                .putExtra(RINGTONE + "AUDIO_FOLDER", service.getPlaylist().folder)
                .putExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // handleIntent runs the service's work on the test thread; the idle then delivers its
        // result broadcast.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setRingtoneCopiesAnAssetAndRefusesALiveStream() {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Item 1 is a shipped file, so it is copied and reported as RINGTONE_SET.
        setRingtone(service.getPlaylist().getItem(1));
        assertEquals(Arrays.asList("RINGTONE_SET"), states());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "two.wav");
        // The copy, named two.wav in the public ringtones folder, must be 9600 bytes, the size of
        // the shipped file.
        assertEquals(9600, copy.length());
        assertEquals(copy.getPath(), media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The default ringtone now points at the first inserted row, id 1.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));

        // Item 4 is the live stream, which cannot be copied, so the service reports ERROR.
        setRingtone(service.getPlaylist().getItem(4));
        assertEquals(Arrays.asList("ERROR"), states());
    }
}
