/*
 * Tests the audio cache by sending AudioCacheService the same action intents the screens send,
 * then running each service it starts through a ServiceController until that service calls
 * stopSelf with its start id. The local server has three paths: a full 300000-byte song, a 500
 * error, and a slow song that stops after 1000 bytes until restMaySend opens, which leaves time to
 * cancel a download mid-transfer. The index lives in a static map keyed by "audio_cache.dat".
 * tearDown clears it, and the restart test clears it to force a reload from its file.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The cache through the intents the screens send, with the services it starts run as the system
 * would run them, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Action and extra names are this package name plus a suffix, e.g. AudioCache.action.DOWNLOAD.
     */
    private static final String PREFIX = "com.mivorio.dev720744.app832398.";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled with (byte) (i * 31), which wraps modulo 256, so a truncated or shifted copy fails
     * assertArrayEquals.
     */
    private final byte[] audio = new byte[300000];
    /**
     * Opened by the slow handler once its first 1000 bytes are flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back the rest of the slow body until the test has sent its cancel.
     */
    private final CountDownLatch restMaySend = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31);
        }
        // Port 0 takes any free loopback port; url() reads the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.createContext("/broken.mp3", exchange -> {
            // A length of -1 sends the 500 with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            OutputStream body = exchange.getResponseBody();
            body.write(audio, 0, 1000);
            // The flush pushes the first 1000 bytes to the client before the handler blocks.
            body.flush();
            firstPartSent.countDown();
            try {
                // After 10 seconds the wait gives up and the rest is sent anyway, so a test that
                // never counts down still ends.
                restMaySend.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            body.write(audio, 1000, audio.length - 1000);
            exchange.close();
        });
        server.start();
        // The cache writes to external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        startCache();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers must go
        cache.destroy();
        server.stop(0);
        // Clears the static index so the next test starts without this test's entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadIsCachedPlayedAndStillIndexedAfterARestart() throws Exception {
        String uri = url("/song.mp3");
        // The broadcast PendingIntent is the autoplay target; the cache fires it when the download
        // completes.
        send("DOWNLOAD", uri, PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), 0));
        runStartedServices();

        String path = cache.get().getPath(uri);
        // The file at the indexed path holds exactly the served bytes.
        assertArrayEquals(audio, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(uri).state);
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));

        // a new process: nothing registered, the index comes from its file
        cache.destroy();
        // Without clearing the static map, startCache would reuse the in-memory index and the file
        // would never be read.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        startCache();
        CacheItem item = cache.get().getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The entry reloaded from the file is still downloaded, pinned and at the same path.
        assertTrue(item.pinned);
        assertEquals(path, item.path);
    }

    @Test
    public void downloadOfACachedFileLeavesTheForeground() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri, null);
        runStartedServices();

        // A second download of a file already cached takes the service out of the foreground
        // without another transfer.
        send("DOWNLOAD", uri, null);
        assertTrue(shadowOf(cache.get()).isForegroundStopped());
    }

    @Test
    public void serverErrorLeavesAnErrorEntryAndNoFile() throws Exception {
        String uri = url("/broken.mp3");
        send("DOWNLOAD", uri, null);
        runStartedServices();

        assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(uri).state);
        // A server error marks the entry as ERROR and leaves no file at its path.
        assertFalse(new File(cache.get().getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        String uri = url("/song.mp3");
        send("DOWNLOAD", uri, null);
        runStartedServices();
        File file = new File(cache.get().getPath(uri));
        assertTrue(file.exists());

        send("DELETE", uri, null);
        // Deletion finishes asynchronously, so the test polls until the entry no longer counts as
        // downloaded.
        await(() -> !cache.get().isDownloaded(uri));
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheState.READY, cache.get().getItem(uri).state);
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = url("/slow.mp3");
        send("DOWNLOAD", uri, null);
        // Starts the downloader without waiting for it to stop, since the slow body keeps it busy.
        ServiceController<? extends Service> downloader = start(nextStartedService());
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        await(() -> cache.get().getItem(uri).state == CacheItem.CacheState.DOWNLOADING);

        cache.get().cancelDownload(uri);
        // The cancel goes to the downloader as start id 2. stopSelf with id 2 then shows that it
        // handled the cancel after the running transfer ended.
        downloader.get().onStartCommand(nextStartedService(), 0, 2);
        restMaySend.countDown();
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 2);

        String path = cache.get().getPath(uri);
        assertFalse(new File(path).exists());
        // Neither the final file nor its .part file is left behind.
        assertFalse(new File(path + ".part").exists());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(uri).state);
    }

    @Test
    public void cancellingTheRunningDownloadKeepsTheQueuedOne() throws Exception {
        String slow = url("/slow.mp3");
        String song = url("/song.mp3");
        send("DOWNLOAD", slow, null);
        ServiceController<? extends Service> downloader = start(nextStartedService());
        send("DOWNLOAD", song, null);
        // The second download arrives as start id 2 while the slow one is still running.
        downloader.get().onStartCommand(nextStartedService(), 0, 2);
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));

        cache.get().cancelDownload(slow);
        downloader.get().onStartCommand(nextStartedService(), 0, 3);
        // After the cancel, id 3, the downloader keeps running because the queued song still has
        // to download.
        assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
        restMaySend.countDown();
        // It stops with id 3 only after the song is fetched, so the cancel removed the slow
        // download alone.
        await(() -> shadowOf(downloader.get()).getStopSelfId() == 3);

        assertEquals(CacheItem.CacheState.CANCELLED, cache.get().getItem(slow).state);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.get().getItem(song).state);
    }

    @Test
    public void cancelWithNoExtrasIsTaken() throws Exception {
        // A CANCEL naming no URI still stops the service with its start id.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL", null, context, FileDownloader.class), 0, 1);
        await(() -> shadowOf(downloader).getStopSelfId() == 1);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Created and bound to the shared index, as the screens do once connected. */
    private void startCache() throws Exception {
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // switchCache may start services of its own, which run to completion before the test
        // begins.
        cache.get().switchCache("audio_cache.dat");
        runStartedServices();
    }

    private void send(String action, String uri, PendingIntent autoplayIntent) {
        // The intent names AudioCacheService explicitly; start id 1 is always used, as every test
        // sends through this helper.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, context, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        if (autoplayIntent != null) {
            intent.putExtra(PREFIX + "extra.AUTOPLAY", true);
            intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        cache.get().onStartCommand(intent, 0, 1);
    }

    private Intent nextStartedService() {
        // Idling first lets startService calls posted to the main looper be recorded before the
        // queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(context).getNextStartedService();
    }

    private ServiceController<? extends Service> start(Intent intent) throws Exception {
        // The class comes from the intent's component, so whatever service the cache starts gets
        // built.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    /** Runs each service started by the code under test to its end, until none is left. */
    private void runStartedServices() throws Exception {
        // Loops until no started intent remains; each service must stopSelf(1) within the await
        // deadline.
        for (Intent intent; (intent = nextStartedService()) != null; ) {
            ServiceController<? extends Service> service = start(intent);
            await(() -> shadowOf(service.get()).getStopSelfId() == 1);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each call gets 10 seconds, and the main looper is idled before each check so posted work
        // can satisfy the condition.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                // what was posted before the condition held
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
