/*
 * Every test builds the screen through start(), whose host.run() lets the AudioService bound via
 * AppHost receive the screen's start commands before any assertion. Rows are found by adapter
 * position through their view holders. Row actions arrive in one of two ways. Either a row is
 * long-pressed and its menu entry clicked by title, or onContextItemSelected is handed a fake item
 * whose group picks the action and whose id is the row position. Playback state is always read
 * from the service, not the screen.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Audio365626 screen as the app starts it, with AppHost doing the system's part: its list is
 * built at once from its arrays.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365626Test {
    /**
     * JUnit makes a new test instance for each test, so every test gets a fresh AppHost,
     * AudioService and media-info provider.
     */
    private final AppHost host = new AppHost();
    private Audio365626 screen;

    private void start(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(Audio365626.class, intent).setup().get();
        host.run();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The row must be laid out, because a position with no view holder yields null here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Hands the screen a row's context-menu action by its group: pause 16, stop 17 and restart 18,
    // which the row's menu itself does not list.
    private void rowMenu(int group, int position) throws Exception {
        // The item id is the row position the screen acts on.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    // Long-presses a row and picks the entry of its context menu with the given title.
    private void pick(int position, int title) throws Exception {
        row(position).performLongClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The menu's title must equal the row's title, which ties the menu to the pressed row.
        assertEquals(text(row(position), R.id.title), menu.getTitle().toString());
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (screen.getString(title).equals(((MenuItem) menu.getAdapter().getItem(i)).getTitle())) {
                menu.clickOnItem(i);
                host.run();
                return;
            }
        }
        // Reached only when no entry matches, so a missing entry fails the test at once.
        throw new AssertionError("no menu entry " + screen.getString(title));
    }

    @Test
    public void startsWithItsListAndPlaysATappedRow() throws Exception {
        start(null);
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First melody", text(row(0), R.id.title));
        assertEquals("The first of three", text(row(0), R.id.description));
        // Before any tap, the now-playing line shows the no-track text.
        assertEquals(screen.getString(R.string.no_track), text(screen.getWindow().getDecorView(), R.id.track_title));

        row(1).performClick();
        host.run();
        assertSame(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Second melody", host.audioService.getCurrentItem().title);
        assertEquals("Second melody", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.play_marker).getVisibility());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        Playlist list = host.audioService.getPlaylist();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Compares only laid-out children. A child's index equals its playlist index while the
        // list is at its top.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals(list.getItem(i).title, text(rows.getChildAt(i), R.id.title));
        }
    }

    @Test
    public void pausesStopsAndRestartsOnlyTheCurrentRow() throws Exception {
        start(null);
        row(1).performClick();
        host.run();
        // Advancing the looper clock 500 ms moves the two-second track on, so the pause below
        // keeps a position of at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Row 0 is not the current track, so this action leaves the state unchanged.
        rowMenu(16, 0);
        assertSame(AudioService.PlaybackState.Playing, host.audioService.getState());
        rowMenu(16, 1);
        assertSame(AudioService.PlaybackState.Paused, host.audioService.getState());
        int position = host.audioService.getPosition();
        assertTrue(position >= 500);
        // Restarting a row that is not current keeps the paused position. Restarting the current
        // row resets it to 0.
        rowMenu(18, 0);
        assertEquals(position, host.audioService.getPosition());
        rowMenu(18, 1);
        assertEquals(0, host.audioService.getPosition());
        // Stopping row 2 leaves the player paused. Only stopping the current row 1 stops it.
        rowMenu(17, 2);
        assertSame(AudioService.PlaybackState.Paused, host.audioService.getState());
        rowMenu(17, 1);
        assertSame(AudioService.PlaybackState.Stopped, host.audioService.getState());
    }

    @Test
    public void playsTheTrackItsLaunchAsksFor() throws Exception {
        // The extra is a zero-based position, so 2 picks the third row.
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertSame(AudioService.PlaybackState.Playing, host.audioService.getState());
        assertEquals("Third melody", host.audioService.getCurrentItem().title);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.play_marker).getVisibility());
    }

    @Test
    public void showsTheTrackInfoOfARowFromItsMenu() throws Exception {
        start(null);
        pick(0, R.string.audio_context_menu_track_info);
        // The asset's tags are read off the main thread, then the info dialog replaces the progress one.
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("First melody", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("The first of three", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    // Whether the user lets the app change system settings.
    private void writeSettings(int mode) {
        // Sets the op for this process's uid and the app's package, the pair the screen's
        // permission check looks up.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void setsARowAsAlarmSoundOnceTheAppMayWriteSettings() throws Exception {
        // Storage is mounted and its write permission granted before start, so the settings op is
        // the only permission missing when the alarm entry is picked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start(null);
        pick(2, R.string.audio_context_menu_alarm_sound);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed, returning RESULT_OK lets the screen start SetRingtoneService
        // with the alarm type and the third row's item.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev720744.app832398.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Third melody", ((AudioItem) set.getParcelableExtra("com.mivorio.dev720744.app832398.SetRingtoneService.AUDIO_ITEM")).title);
    }
}
