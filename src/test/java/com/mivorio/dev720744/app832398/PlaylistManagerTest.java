/*
 * Drives each PlaylistManager IntentService the way a screen does and records what it broadcasts
 * back. run builds the action and broadcast names from the manager's class name, registers a local
 * receiver for the five result broadcasts, and handles one intent. It then returns each
 * broadcast's name plus any STATUS extra. Saved files and each manager's static current playlist
 * persist from one run to the next, so a SAVE must come before the LOAD of the same file.
 * serveFeed's local server supplies the RSS feed that EXPAND fetches, and cancelFirst turns every
 * run in a test into cancel-then-handle.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix for extra keys, which is the same for every manager, unlike the action and broadcast
     * prefix that run derives per class.
     */
    private static final String EXTRA = "com.mivorio.dev720744.app832398.PlaylistManager.extra.";
    /**
     * Three items: the middle one has no enclosure and is expected to be left out, so only a.wav
     * and b.wav become tracks. The entity-escaped description is expected back as "<b>A</b>".
     */
    private static final String FEED = "<rss version=\"2.0\"><channel><title>T</title>"
            + "<item><title>Episode A</title><description>&lt;b&gt;A&lt;/b&gt;</description>"
            + "<enclosure url=\"http://127.0.0.1:8765/a.wav\" type=\"audio/wav\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>Episode B</title><enclosure url=\"http://127.0.0.1:8765/b.wav\"/></item>"
            + "</channel></rss>";

    /**
     * The list is typed only as IntentService, so the loops reach each manager's static
     * setCurrentPlaylist and getCurrentPlaylist by reflection.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = Arrays.asList(Audio365602_PlaylistManager.class,
            Audio365624_PlaylistManager.class, Audio365626_PlaylistManager.class, Audio365631_PlaylistManager.class,
            Audio365640_PlaylistManager.class, Audio365642_PlaylistManager.class, Audio365644_PlaylistManager.class,
            Audio365647_PlaylistManager.class);

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by run's receiver and cleared at the start of each run, so it holds only that
     * request's broadcasts.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    // Set when a CANCEL reaches each manager (through onStartCommand) before the request runs.
    private boolean cancelFirst;

    @After
    public void stopServer() {
        // server stays null in tests that never call serveFeed.
        if (server != null) {
            server.stop(0);
        }
    }

    // Serves the screens' feed address (127.0.0.1:8765/podcast.xml) with the given answer.
    private void serveFeed(final int code, final String body) throws Exception {
        // The port is fixed, so only one server can be bound at a time, and stopServer after each
        // test frees it for the next.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/podcast.xml", exchange -> {
            // Status and body are fixed per server, so every request to /podcast.xml gets the same
            // answer.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    // Runs one request through a manager as a screen sends it and returns the broadcasts it made.
    private List<String> run(Class<? extends IntentService> manager, String action, Intent extras) {
        // For Audio365647_PlaylistManager this gives
        // "com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.", so a LOAD is sent as
        // that prefix plus "action.LOAD".
        String prefix = "com.mivorio.dev720744.app832398." + manager.getSimpleName().replace("_", ".") + ".";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(prefix + "broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // Registered before the service is created, so no broadcast made during creation or
        // handling is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        broadcasts.clear();
        // The copied extras travel with an action and component chosen for this manager.
        Intent intent = new Intent(extras).setAction(prefix + "action." + action).setClass(context, manager);
        IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(manager, intent).create();
        // onStartCommand is called directly with CANCEL before handleIntent runs the request,
        // matching a cancel that arrives while the request still waits.
        if (cancelFirst) {
            service.get().onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        }
        // handleIntent runs the request synchronously and destroy ends the service.
        // LocalBroadcastManager delivers through the main looper, so idling it is what fills
        // broadcasts.
        service.handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering keeps this receiver from collecting the next run's broadcasts.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            String status = b.getStringExtra(EXTRA + "STATUS");
            // Removing the prefix and "broadcast." leaves, for example, "PLAYLIST_NOT_LOADED
            // NOT_FOUND" when STATUS is set, or just "PLAYLIST_SAVED" when it is not.
            names.add(b.getAction().substring(prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private Intent file(String name) {
        return new Intent().putExtra(EXTRA + "FILENAME", name);
    }

    /**
     * Builds a playlist from the screen's four track arrays, stored under screen/playlist and
     * owned by the screen's class. Two calls for one screen give separate playlists that
     * isSamePlaylist treats as the same.
     */
    private Playlist screenList(String screen) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.storagePath = screen + "/playlist";
        builder.fromResources(context, array(screen, "files"), array(screen, "titles"), array(screen, "descriptions"), array(screen, "types"));
        builder.ownerClassName = "com.mivorio.dev720744.app832398." + screen;
        return builder.build();
    }

    private int array(String screen, String name) {
        // Finds arrays by name, for example Audio365647_track_files, and yields 0 when no such
        // array exists.
        return context.getResources().getIdentifier(screen + "_track_" + name, "array", context.getPackageName());
    }

    private Intent expandArrays(String screen) {
        // The EXPAND request names the screen's json file and the four array ids. It also asks for
        // a save afterwards, which is why PLAYLIST_SAVED is expected to follow PLAYLIST_EXPANDED.
        Intent intent = file(screen + "_playlist.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        String[] names = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            intent.putExtra(EXTRA + names[i] + "_RES_ID", array(screen, arrays[i]));
        }
        return intent;
    }

    /**
     * Track urls in playlist order, used to compare playlists by content and order.
     */
    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            urls.add(playlist.getUrl(i));
        }
        return urls;
    }

    @Test
    public void saveThenLoadGivesTheSameTracksAndTheServiceTakesThemUp() {
        Playlist saved = screenList("Audio365626");
        saved.setCurrentIndex(3);
        Audio365647_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(Audio365647_PlaylistManager.class, "SAVE", file("list.json")));

        // The service holds its own matching playlist at index 1. After the load, the service is
        // expected to hold the loaded playlist, which keeps the service's index 1 rather than the
        // saved index 3.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.playlist = screenList("Audio365626");
        service.playlist.setCurrentIndex(1);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(Audio365647_PlaylistManager.class, "LOAD", file("list.json")));
        Playlist loaded = Audio365647_PlaylistManager.getCurrentPlaylist();
        // The load builds a new object from the file, yet keeps the id, urls, titles and live
        // sources.
        assertNotSame(saved, loaded);
        assertEquals(saved.id, loaded.id);
        assertEquals(urls(saved), urls(loaded));
        assertEquals("Remote melody", loaded.getItem(3).title);
        assertTrue(loaded.getItem(4).source.isLive());
        assertSame(loaded, service.playlist);
        assertEquals(1, loaded.getCurrentIndex());
    }

    @Test
    public void loadReportsAMissingOrOldFile() {
        // A file that was never saved gives NOT_FOUND.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(Audio365647_PlaylistManager.class, "LOAD", file("none.json")));

        Playlist old = screenList("Audio365626");
        // builtTime is set 25 hours back (25*60*60*1000 ms), so loading it is expected to report
        // STALE.
        old.builtTime = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
        Audio365647_PlaylistManager.setCurrentPlaylist(old);
        run(Audio365647_PlaylistManager.class, "SAVE", file("old.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(Audio365647_PlaylistManager.class, "LOAD", file("old.json")));
        // A later save keeps the age of the tracks.
        run(Audio365647_PlaylistManager.class, "SAVE", file("old.json"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(Audio365647_PlaylistManager.class, "LOAD", file("old.json")));
    }

    @Test
    public void expandTurnsTheFeedIntoTracksAndSavesThem() throws Exception {
        serveFeed(200, FEED);
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Each manager starts from an empty shell that has only a storage path and an owner,
            // so every track must come from the arrays and the feed.
            Playlist.Builder shell = new Playlist.Builder(context);
            shell.storagePath = "Audio365647/playlist_832398_720744_365647";
            shell.ownerClassName = "Audio365647";
            service.playlist = shell.build();
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, service.playlist);

            assertEquals(manager.getSimpleName(), Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(manager, "EXPAND", expandArrays("Audio365647")));
            Playlist expanded = (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            // Expanding fills the same object the service holds instead of replacing it.
            assertSame(manager.getSimpleName(), expanded, service.playlist);
            // The first four urls come from Audio365647's arrays and the last two from the feed's
            // enclosures, in feed order.
            assertEquals(Arrays.asList("hello.wav", "alarm.wav", "http://127.0.0.1:8765/remote.wav", "http://127.0.0.1:8765/stream",
                    "http://127.0.0.1:8765/a.wav", "http://127.0.0.1:8765/b.wav"), urls(expanded));
            assertEquals("<b>A</b>", expanded.getItem(4).description);
            // Item 5 is b.wav, whose enclosure has no type attribute, and it is still expected to
            // be cacheable.
            assertTrue(expanded.getItem(5).isCacheable());
            assertEquals("Audio365647/playlist_832398_720744_365647", expanded.folder);
            // The expand's save wrote Audio365647_playlist.json, so loading that name succeeds.
            assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(manager, "LOAD", file("Audio365647_playlist.json")));
        }
    }

    @Test
    public void anExpandThatACancelReachesFirstReportsOnlyTheCancel() throws Exception {
        // No feed server runs here, and each expand is expected to broadcast only the
        // cancellation, with no expand or save result.
        cancelFirst = true;
        for (Class<? extends IntentService> manager : MANAGERS) {
            manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.Builder(context).build());
            assertEquals(manager.getSimpleName(), Arrays.asList("ERROR CANCELLED_EXPANDING"), run(manager, "EXPAND", expandArrays("Audio365647")));
        }
    }

    @Test
    public void expandReportsAFailedFetch() throws Exception {
        // A 500 answer ends the expand with ERROR_EXPANDING alone, so nothing is saved.
        serveFeed(500, "down");
        Audio365647_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(context).build());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(Audio365647_PlaylistManager.class, "EXPAND", expandArrays("Audio365647")));
    }

    @Test
    public void playlistRules() {
        Playlist playlist = screenList("Audio365631");
        Playlist other = screenList("Audio365631");
        // Two builds of one screen count as the same playlist, while matches is expected to be
        // false for them.
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.isSamePlaylist(screenList("Audio365626")));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.matches(other));
        // Audio365647's arrays count as expandable and Audio365631's do not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio365647_track_types, R.array.Audio365647_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio365631_track_types, R.array.Audio365631_track_files));

        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling keeps the current item current and the same set of urls, but the order is
        // expected to change, so hasSameContent is false.
        playlist.shuffle();
        assertSame(current, playlist.getCurrentItem());
        assertEquals(new HashSet<>(urls(other)), new HashSet<>(urls(playlist)));
        assertFalse(playlist.hasSameContent(other));

        playlist.setCurrentIndex(4);
        // Index 4 is the last track. A manual advance fails there with repeat off, and also with
        // ONE_TRACK, while ALL_TRACKS wraps it to 0 and previous wraps 0 back to 4.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(4, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat off, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
    }
}
