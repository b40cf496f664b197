/*
 * Runs ShoutcastMetadataTask and AssetInfoTask against a local HTTP server and Robolectric's
 * metadata shadow, and checks what they deliver. Both callback kinds append to one calls list, so
 * the order of entries is the order of results. finish pumps the main looper until a task reports
 * FINISHED, because results are delivered there.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Holds TrackMetadata for results and "code page" strings for errors, in delivery order.
     */
    private final List<Object> calls = new ArrayList<>();

    private final TrackInfoCallback metadataCallback = new TrackInfoCallback() {
        @Override
        public void metadataReceived(TrackMetadata metadata) {
            calls.add(metadata);
        }
    };

    /**
     * This callback also receives errors, whereas the plain TrackInfoCallback is expected to get
     * TrackMetadata.empty() for a bad page.
     */
    private final TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
        @Override
        public void onTrackInfoLoaded(TrackMetadata metadata) {
            calls.add(metadata);
        }

        @Override
        public void onError(String page, int code) {
            calls.add(code + " " + page);
        }
    };

    // A server whose /7.html answers with the given status and page; returns its stream's url.
    private String station(final int status, String page) throws Exception {
        final byte[] body = page.getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, so the url is built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Only /7.html is served, so the task is expected to derive that page's address from this
        // stream url.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    @After
    public void stopStation() {
        if (server != null) {
            server.stop(0);
        }
    }

    // Runs the main looper until the task has delivered (or dropped) its result.
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // Up to 1000 rounds of 10 ms, about 10 s. Sleeping lets the background work end, and
        // idling runs the main-thread delivery.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void liveTaskReadsTheStatusLine() throws Exception {
        // From this line, 12 is expected as current listeners, 1 as online, 9 as unique listeners
        // and 128 as bitrate. Everything after the sixth comma, commas included, becomes the
        // title, with &amp; unescaped.
        String stream = station(200, "<html><body>12,1,40,100,9,128,Artist - Song, Part 2 &amp; more</body></html>");
        finish(new ShoutcastMetadataTask(metadataCallback).execute(stream));
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals(1, metadata.online);
        assertEquals(12, metadata.currentListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Part 2 & more", metadata.getTitle());
    }

    @Test
    public void liveTaskReportsAPageThatIsNoStatusLine() throws Exception {
        String page = "<html><body>Icecast, not SHOUTcast</body></html>";
        String stream = station(200, page);
        finish(new ShoutcastMetadataTask(callback).execute(stream));
        // The same page given to the plain callback yields empty metadata instead of an error.
        finish(new ShoutcastMetadataTask(metadataCallback).execute(stream));
        // The first server is stopped before a new one is made, and the @After method stops the
        // second.
        stopStation();
        finish(new ShoutcastMetadataTask(callback).execute(station(404, "no such page")));
        assertEquals(TrackInfoTask.NOT_STATUS_LINE + " " + page, calls.get(0));
        assertSame(TrackMetadata.empty(), calls.get(1));
        assertEquals(TrackInfoTask.NO_STATUS_PAGE + " no such page", calls.get(2));
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        AsyncTask<?, ?, ?> task = new ShoutcastMetadataTask(callback).execute(station(200, "<html><body>1,1,1,32,1,128,Song</body></html>"));
        // Cancelling right after execute is expected to suppress both the result and the error.
        task.cancel(true);
        finish(task);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTaskReadsTheTags() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio365624/playlist_832398_720744_365624/morning.wav");
        // The tags are registered under the same descriptor, offset and length as the
        // AssetFileDescriptor handed to the task.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        finish(new AssetInfoTask(metadataCallback).execute(file));
        TrackMetadata metadata = (TrackMetadata) calls.get(0);
        assertEquals("The Band", metadata.artist);
        assertEquals("Mornings", metadata.album);
        assertEquals("2001", metadata.year);
    }
}
