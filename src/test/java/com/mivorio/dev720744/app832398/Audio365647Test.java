package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio365647Test {
    /**
     * Answers every request; its life matches one test, from start() to stop().
     */
    private HttpServer station;
    private AppHost host;
    /**
     * Replaced by the tests that rebuild or recreate the activity, so that stop() always destroys
     * the current instance.
     */
    private ActivityController<Audio365647> controller;
    private Audio365647 screen;

    // Serves the station the screen's arrays name (its feed and its live status line), then
    // starts the screen and lets it load.
    @Before
    public void start() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        station.createContext("/", exchange -> {
            // Only /7.html is answered inline, with one comma-separated status line whose last
            // field, Morning show, becomes the live entry's song title. Any other path is read
            // from stubs/station under the working directory, so the feed and the remote file must
            // exist there.
            byte[] body = exchange.getRequestURI().getPath().equals("/7.html")
                    ? "<html><body>3,1,5,32,4,128,Morning show</body></html>".getBytes(StandardCharsets.UTF_8)
                    : Files.readAllBytes(Paths.get("stubs/station" + exchange.getRequestURI().getPath()));
            // The exact body length is sent as Content-Length, so the client reads a fixed-size
            // body and the connection ends at close().
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        host = new AppHost();
        // setup() takes the activity through create, start, resume and visible, so its first load
        // has begun before host.run().
        controller = Robolectric.buildActivity(Audio365647.class).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void stop() {
        // The lifecycle steps run in order so the screen's pause and stop handling runs before
        // destroy; the server is stopped with no grace period afterwards.
        controller.pause().stop().destroy();
        station.stop(0);
    }

    private <T extends View> T view(int id) {
        return screen.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // throws for such a row. The h800dp qualifier gives the list a screen tall enough to bind
        // the rows the tests use.
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) throws Exception {
        view(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        // The shadow dispatches the item to the activity's options-menu handling, the same path a
        // toolbar tap takes.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    // Long-presses a row and picks the entry of the given group from its context menu.
    private void rowMenu(int position, int group) throws Exception {
        // The long press opens the row's context menu, which Robolectric shows as an AlertDialog
        // whose adapter items are MenuItems.
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        Adapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Entries are matched by group id, not by position. Groups used here: 1 ringtone, 2
            // notification, 3 alarm, 4 share, 6 track info, as the tests using them show. The
            // first entry with the group wins.
            if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
                menu.clickOnItem(i);
                host.run();
                return;
            }
        }
        // Reached only when the menu lacks the group, so a missing entry fails the test and is not
        // skipped.
        throw new AssertionError("no entry of group " + group);
    }

    // Waits for the track-info dialog that a background lookup opens.
    private Dialog trackInfo(int position) throws Exception {
        // Group 6 starts the lookup; the dialog appears only after the background work posts its
        // result.
        rowMenu(position, 6);
        return shownTrackInfo();
    }

    private Dialog shownTrackInfo() throws Exception {
        // Polls up to 1000 times at 10 ms, about 10 seconds. Checking for title_text tells the
        // track-info dialog apart from the context-menu dialog that is also the latest dialog
        // right after rowMenu. On a timeout it returns whatever dialog is latest, and the caller's
        // assertions fail.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null); i++) {
            Thread.sleep(10);
            // Each pass idles the main looper so a result posted from the background thread can
            // show the dialog.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    private void ok(Dialog dialog) throws Exception {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
    }

    // Closes the track-info dialog. A device prepares a managed dialog on every showDialog;
    // Robolectric only when it creates one, so the next lookup must create it afresh.
    private void close(Dialog trackInfo) throws Exception {
        ok(trackInfo);
        // Dialog id 2 is the one close() pairs with track info.
        screen.removeDialog(2);
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A field the dialog hides reads as null, so assertNull checks it is not shown, as
        // shoutcast_text is for non-live entries.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void theListShowsTheEntriesWithTheFeedExpanded() {
        RecyclerView list = view(R.id.recycler);
        // Six rows: four fixed entries followed by the two feed episodes, which shows the feed was
        // fetched and expanded during start().
        assertEquals(6, list.getAdapter().getItemCount());
        String[] titles = {"Hello tone", "Wake up", "Remote file", "Live station", "Episode one", "Episode two"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        assertEquals("A greeting", ((TextView) row(0).findViewById(R.id.description)).getText().toString());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
        assertEquals("Wake up", screen.getSupportActionBar().getTitle().toString());
        // Before anything plays, the player bar shows the placeholder title and a zero total time.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void aTappedRowPlays() throws Exception {
        // A row click goes straight to the player service; host.run() lets the service start and
        // the screen catch its state.
        row(1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Wake up", host.audioService.getCurrentItem().title);
        assertEquals("Wake up", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        // The play marker moves with the current track: shown on the tapped row and hidden, not
        // removed, on the others.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void playPauseStopPreviousAndNext() throws Exception {
        // Play with nothing chosen starts the first entry, Hello tone.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Hello tone", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // Next and prev step through list order, Hello tone, Wake up, Remote file, because shuffle
        // is off by default.
        click(R.id.next);
        assertEquals("Wake up", text(R.id.track_title));
        click(R.id.next);
        assertEquals("Remote file", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Wake up", text(R.id.track_title));
        assertTrue(host.audioService.isPlaying());
        // Stop is reached from the options menu, not from a button, and leaves play shown and
        // pause gone.
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
    }

    @Test
    public void theSeekBarAndTheTimesFollowAndSeek() throws Exception {
        row(0).performClick();
        host.run();
        SeekBar bar = view(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // Entry 0 lasts 2000 ms, so the bar's max is 2000 and the total reads 0:02.
        assertEquals(2000, bar.getMax());
        assertEquals("0:02", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // Advancing looper time by 1000 ms runs the screen's progress updates, so the current time
        // moves to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));
        // Pausing first keeps the player from moving past 300 ms between the seek and the position
        // check.
        click(R.id.pause);
        // A user change to 300 updates the label at once: 300 ms shows as 0:00. The seek itself
        // reaches the service only after the looper idles, which is why position is checked after
        // idle().
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 300, true);
        assertEquals("0:00", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, host.audioService.getPosition());
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() throws Exception {
        row(0).performClick();
        host.run();
        Playlist playing = host.audioService.getPlaylist();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        // Once shuffle is on, the rows follow the playlist's shuffled order, checked entry by
        // entry.
        for (int i = 0; i < playing.size(); i++) {
            assertEquals(playing.getItem(i).title, ((TextView) row(i).findViewById(R.id.title)).getText().toString());
        }
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);

        // The repeat indicator steps ONE_TRACK then ALL_TRACKS. The menu sets a mode directly, and
        // the indicator then steps on from whatever mode is set.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playing.repeatMode);

        // The menu is rebuilt and the looper idled so the checked items reflect the current modes,
        // not those when the menu was first made.
        screen.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = view(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void theTitleAndControlsFollowThePlayer() throws Exception {
        row(0).performClick();
        host.run();
        // 2100 ms passes the 2000 ms end of Hello tone, so the player moves on to Wake up and the
        // marker follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("Wake up", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.play_marker).getVisibility());

        host.audioService.onAudioFocusLoss(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // 600 ms after the focus loss, the current-time label is hidden while playback is not
        // running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        host.audioService.stop();
        shadowOf(Looper.getMainLooper()).idle();
        // A stop from the service clears the title to an empty string and resets the current time
        // to a visible 0:00.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        assertEquals("0:00", text(R.id.time_current));

        // The shadow player fails with an IOException when given the remote URL, so tapping Remote
        // file shows the failure title and leaves play visible.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav"), new IOException());
        row(2).performClick();
        host.run();
        assertEquals("Unable to play Remote file", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoForAnAssetARemoteFileAndTheLiveEntry() throws Exception {
        // Registered for the remote URL with null headers, the form in which the lookup passes
        // that source to the retriever.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav", null),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Station Band");
        Dialog dialog = trackInfo(0);
        assertEquals("Hello tone", text(dialog, R.id.title_text));
        assertEquals("A greeting", text(dialog, R.id.description_text));
        // The asset entry shows title and description and hides the station field.
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);

        dialog = trackInfo(2);
        assertEquals("Remote file", text(dialog, R.id.title_text));
        assertEquals("The Station Band", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        close(dialog);

        dialog = trackInfo(3);
        String nl = System.getProperty("line.separator");
        // The live entry joins the station title and the song title from /7.html with a blank line
        // between them.
        assertEquals("Live station" + nl + nl + "Morning show", text(dialog, R.id.title_text));
        // The status begins with the listener counts taken from the served status line: 3
        // listeners, 4 unique.
        assertTrue(text(dialog, R.id.shoutcast_text).startsWith("Station online" + nl + "Listeners: 3 (4 unique)"));
        assertEquals("The station's live stream", text(dialog, R.id.description_text));
    }

    @Test
    public void share() throws Exception {
        // Share on the remote row (group 4) includes its URL. Sharing the playing asset through
        // the options menu gives the title alone.
        rowMenu(2, 4);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote file http://127.0.0.1:8765/remote.wav", shared.getStringExtra(Intent.EXTRA_TEXT));
        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals("Listening to Hello tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListWithTheSpinnerWhileItRuns() throws Exception {
        MenuItem refresh = ((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Called directly, not through menu(), so the spinner state can be checked before
        // host.run() lets the expand finish.
        screen.onOptionsItemSelected(refresh);
        // Refresh hands the work to the playlist manager service with its EXPAND action.
        assertEquals("com.mivorio.dev720744.app832398.Audio365647.PlaylistManager.action.EXPAND",
                shadowOf(screen.getApplication()).peekNextStartedService().getAction());
        // While the expand runs the item carries an action view, the spinner; it is removed once
        // the work ends.
        assertNotNull(refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(6, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void aListLoadedWhileTheScreenWasAwayShowsOnItsReturn() throws Exception {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio365647.class).setup();
        screen = controller.get();
        // The fresh screen is stopped before host.run(), so the load completes while it is away;
        // on resume it must show the already-loaded list.
        controller.pause().stop();
        host.run();
        controller.start().resume();
        assertEquals(6, ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void theDialogAndTheTitleStayAcrossARotation() throws Exception {
        row(1).performClick();
        host.run();
        // Wake up plays first so the title's survival across the rotation can be checked too.
        Dialog before = trackInfo(3);
        screen = host.recreate(controller, 2, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Recreation shows a new dialog instance with the same title and station text as before.
        assertTrue(dialog != before && dialog.isShowing());
        assertEquals(text(before, R.id.title_text), text(dialog, R.id.title_text));
        assertEquals(text(before, R.id.shoutcast_text), text(dialog, R.id.shoutcast_text));
        assertEquals("Wake up", text(R.id.track_title));
    }

    @Test
    public void aLookupPendingAtARotationShowsItsTrackInfo() throws Exception {
        // A no-op executor drops the lookup that rowMenu starts, so it never runs before the
        // rotation. Resetting to null restores the default executor for the recreated screen.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        rowMenu(0, 6);
        ShadowPausedAsyncTask.overrideExecutor(null);
        screen = host.recreate(controller, 3);
        // The dialog shown after recreation can only come from work started by the recreated
        // screen, since the first lookup never ran.
        assertEquals("Hello tone", text(shownTrackInfo(), R.id.title_text));
    }

    @Test
    public void theLaunchTrackPlaysOnceNotAgainAfterARotation() throws Exception {
        controller.pause().stop().destroy();
        // The AutoPlayTrack extra with index 1 starts Wake up at launch.
        controller = Robolectric.buildActivity(Audio365647.class,
                new Intent(host.app, Audio365647.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        host.run();
        assertEquals("Wake up", host.audioService.getCurrentItem().title);
        menu(R.id.stop);
        screen = host.recreate(controller);
        // After stop and recreation the player is still stopped, so the launch extra is acted on
        // only once.
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void ringtoneNotificationAndAlarmFromTheRowMenu() throws Exception {
        // The fake MediaStore from AudioServiceTest records each insert under the "media"
        // authority.
        AudioServiceTest.MediaProvider media = Robolectric.setupContentProvider(AudioServiceTest.MediaProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // With WRITE_SETTINGS errored, canWrite is false, so the ringtone entry first asks for
        // that access.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        rowMenu(0, 1);
        // Confirming the prompt launches the system write-settings screen for a result.
        ok(ShadowDialog.getLatestDialog());
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed and the result delivered, the screen asks for storage permission
        // with request code 1.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Granting the permission lets the pending ringtone job run. The later notification and
        // alarm entries need no prompts.
        host.run();
        rowMenu(1, 2);
        rowMenu(1, 3);
        // One insert per entry in the order chosen: ringtone, notification, alarm. The alarm
        // default then points at the new row.
        assertEquals(3, media.rows.size());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertTrue(media.rows.get(1).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertTrue(media.rows.get(2).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }
}
