/*
 * Drives the Audio365624 screen under Robolectric against a local HttpServer. The server serves a
 * stub podcast feed and a /7.html status page, and each test controls that page's body and counts
 * its hits. setUp starts the server and a fresh AppHost before every test, and tearDown stops the
 * server so the fixed port is free again. The helpers build the screen, read row text, open a
 * row's context menu and poll for the track-info dialog. Each helper runs host.run() or idles the
 * looper, so service and looper work finish before any assertion.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio365624Test {
    /**
     * The values follow TrackMetadata's seven-argument constructor order: 3 current, online 1,
     * peak 10, max 100, 5 unique, bitrate 128 and the song "Song X". The track-info test expects 3
     * and 5 in its listener line and "Song X" in its title.
     */
    private static final String STATUS = "<html><body>3,1,10,100,5,128,Song X</body></html>";

    private HttpServer station;
    // The live station's /7.html status page; null answers 404.
    private volatile String statusPage;
    /**
     * The counter is atomic because it is incremented on the server's thread and read on the test
     * thread. It lets a test prove whether the app asked the station again.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private AppHost host;

    // The station the screen's list names (127.0.0.1:8765): its podcast feed, and the status page
    // beside the live stream.
    @Before
    public void setUp() throws Exception {
        // A backlog of 0 lets the system choose the default. Binding fails if the port is still
        // held, which is why tearDown stops the server.
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        station.createContext("/", exchange -> {
            byte[] body = null;
            if (exchange.getRequestURI().getPath().equals("/podcast.xml")) {
                // The path is relative, so the feed is read from the process's working directory
                // on every request.
                body = Files.readAllBytes(Paths.get("stubs/station/podcast.xml"));
            } else if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusRequests.incrementAndGet();
                // The page is read once per request. Because the field is volatile, a test can
                // switch it between lookups and the server thread sees the change.
                body = statusPage != null ? statusPage.getBytes("UTF-8") : null;
            }
            // A length of -1 sends a response with no body, which the 404 branch needs. Paths
            // other than the two handled ones also get a 404.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        station.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        station.stop(0);
    }

    private Audio365624 start(Intent intent) throws Exception {
        // setup() runs the screen's create, start, post-create and resume steps before host.run()
        // delivers its service starts and lets the list load.
        Audio365624 screen = Robolectric.buildActivity(Audio365624.class, intent).setup().get();
        host.run();
        return screen;
    }

    private static View row(Audio365624 screen, int position) {
        // getChildAt indexes laid-out children, not adapter positions, so this only matches a
        // position while the list sits at its top.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Long-presses a row and picks the context menu entry with the given title.
    private void contextMenu(Audio365624 screen, int position, int title) throws Exception {
        row(screen, position).performLongClick();
        // The context menu is a framework AlertDialog, unlike the support-library dialogs that
        // trackInfo and clickOk handle.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every entry whose text matches is clicked. If none matches, nothing is clicked and the
        // later assertions fail instead.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (menu.getListView().getItemAtPosition(i).toString().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.run();
    }

    // Runs the main looper until the track-info dialog shows (its fetch runs on a worker thread).
    private static View trackInfo() throws Exception {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // the worker's posted result can show the dialog.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void clickOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithTheExpandedListAndPlaysATappedRow() throws Exception {
        Audio365624 screen = start(null);
        // The count is checked only after start's host.run(), because the started services' work
        // fills the list.
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Morning bells", text(row(screen, 0), R.id.title));
        assertEquals("Episode two", text(row(screen, 4), R.id.title));

        row(screen, 1).performClick();
        host.run();
        // The tap reaches the service through the binder AppHost registered, and host.run()
        // delivers the starts that make it play.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening chimes", host.audioService.getNowPlayingText());
        assertEquals("Evening chimes", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // After shuffling, each row must show the playlist's item at the same index, so the list
        // follows the service's new order.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        Playlist list = host.audioService.getPlaylist();
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.getItem(i).title, text(row(screen, i), R.id.title));
        }
    }

    @Test
    public void aListLoadedWhileTheScreenWasAwayShowsOnItsReturn() throws Exception {
        // The screen is paused and stopped before host.run() lets the load finish. The count
        // checked after restart and resume shows the result still reaches the list when the screen
        // returns.
        ActivityController<Audio365624> controller = Robolectric.buildActivity(Audio365624.class).setup();
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertEquals(5, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void autoPlayTrackStartsOnlyWhenTheServiceIsStopped() throws Exception {
        // The extra is a zero-based position, so 1 picks the second row, "Evening chimes".
        ActivityController<Audio365624> first = Robolectric.buildActivity(Audio365624.class,
                new Intent().putExtra("AutoPlayTrack", 1)).setup();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening chimes", host.audioService.getNowPlayingText());
        first.pause().stop().destroy();
        host.run();

        // The service plays this list: a start asking for another track leaves it playing.
        start(new Intent().putExtra("AutoPlayTrack", 0));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening chimes", host.audioService.getNowPlayingText());
    }

    @Test
    public void trackInfoShowsTheStationStatusAndRemembersAFailedStation() throws Exception {
        // The page is set before the screen starts, so the third row's info lookup receives the
        // STATUS line.
        statusPage = STATUS;
        Audio365624 screen = start(null);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        View info = trackInfo();
        // The title joins the row's title and the stream's current song with a blank line.
        assertEquals("Live station\n\nSong X", text(info, R.id.title_text));
        // The listener line is formatted from current and unique listeners, 3 and 5 from STATUS.
        assertTrue(text(info, R.id.shoutcast_text).contains(screen.getString(R.string.metadata_current_listeners, 3, 5)));
        assertEquals("The station's live stream", text(info, R.id.description_text));
        clickOk();
        // The first lookup made exactly one request.
        assertEquals(1, statusRequests.get());

        // A station without a status page shows the plain title, and is not asked again.
        statusPage = null;
        // A new screen asks again even after the earlier success, since the count reaches 2 below.
        screen = start(null);
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        info = trackInfo();
        assertEquals("Live station", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        clickOk();
        statusPage = STATUS;
        contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        trackInfo();
        // The count is still 2: the first success plus the request that got the 404. The lookup
        // after the page came back made no request, so the failure is remembered past the closed
        // dialog.
        assertEquals(2, statusRequests.get());
    }

    @Test
    public void anAssetsTrackInfoStillBeingReadSurvivesARotation() throws Exception {
        List<Runnable> reads = new ArrayList<>();
        // Queues AsyncTask work instead of running it, so the asset read is still pending while
        // the screen is recreated. The test then runs the queued work by hand.
        ShadowPausedAsyncTask.overrideExecutor(reads::add);
        ActivityController<Audio365624> controller = Robolectric.buildActivity(Audio365624.class).setup();
        host.run();
        contextMenu(controller.get(), 0, R.string.audio_context_menu_track_info);
        // Only showing dialogs with ids 2 or 3 are shown again on the new screen.
        host.recreate(controller, 2, 3);
        // Iterates a copy, so work queued while a read runs does not disturb the loop; that extra
        // work is left unrun.
        for (Runnable read : new ArrayList<>(reads)) {
            read.run();
        }
        // The row title appearing in the recreated screen's dialog shows the read queued before
        // rotation reported to the new screen.
        assertEquals("Morning bells", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void settingAnAlarmSoundAsksForTheSettingsPermissionFirst() throws Exception {
        Audio365624 screen = start(null);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies the settings op for this uid and package, so choosing the alarm
        // sound must ask first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(screen, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        clickOk();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.mivorio.dev720744.app832398", settings.intent.getDataString());

        // The user allows it (and the storage permission): the alarm sound is set.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With both permissions now granted, the result alone starts SetRingtoneService. Its
        // intent is read straight from the queue, without host.run().
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(4, set.getIntExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", 0));
        // The item is the long-pressed second row.
        assertEquals("Evening chimes", ((AudioItem) set.getParcelableExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM")).title);
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpandedAgain() throws Exception {
        Audio365624 screen = start(null);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // While the reload runs, the refresh item carries an action view as its spinner. It is
        // removed once host.run() has finished the reload.
        assertTrue(screen.onOptionsItemSelected(refresh));
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }
}
