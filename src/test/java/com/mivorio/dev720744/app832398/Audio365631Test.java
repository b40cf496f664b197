/*
 * Every test calls start(), which makes a new AppHost before the screen so that its AudioService
 * is the one the screen binds to, then runs host.run(). row() scrolls the screen's recyclerView to
 * a position and idles, so even the remote and stream rows get a view holder. rowMenu feeds row
 * actions the menu does not offer, by group and position. trackInfo clicks a row's first menu
 * entry and polls until the support-library info dialog replaces the progress dialog.
 */
package com.mivorio.dev720744.app832398;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio365631 as the app starts it, with AppHost doing the system's part: its list is built at
 * once from its arrays (three assets, a remote file and a live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio365631Test {
    private AppHost host;
    private Audio365631 screen;

    private void start(Intent intent) throws Exception {
        // A new host per start gives each test its own AudioService. start must run before row,
        // rowMenu or trackInfo, which use host and screen.
        host = new AppHost();
        screen = Robolectric.buildActivity(Audio365631.class, intent).setup().get();
        host.run();
    }

    private View row(int position) {
        // Scrolling and then idling lays the row out. Without this, a row off screen has no view
        // holder.
        screen.recyclerView.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    // An entry of the row menu that the screen handles without offering it (groups 11-19).
    private void rowMenu(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    // Long-presses a row, picks "Track info" from its menu and waits for the info dialog.
    private View trackInfo(int position) throws Exception {
        assertTrue(row(position).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Track info must be the first entry, because it is clicked by index 0.
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        menu.performItemClick(null, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 500 && !(dialog instanceof android.support.v7.app.AlertDialog); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        // Returns the dialog's scroll view, which holds the title, description and status text
        // views.
        return dialog.findViewById(R.id.scrollview);
    }

    @Test
    public void startsShowsItsListAndPlaysATappedRow() throws Exception {
        start(null);
        assertEquals(5, screen.recyclerView.getAdapter().getItemCount());
        assertEquals("Rain", text(row(0), R.id.title));
        assertEquals("Waves on a beach", text(row(2), R.id.description));
        assertEquals(screen.getString(R.string.no_track), text(screen.findViewById(android.R.id.content), R.id.track_title));

        row(1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Wind", host.audioService.getCurrentItem().title);
        assertEquals("Wind", text(screen.findViewById(android.R.id.content), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.run();
        Playlist list = host.audioService.getPlaylist();
        for (int i = 0; i < list.size(); i++) {
            assertEquals(list.getItem(i).title, text(row(i), R.id.title));
        }
    }

    @Test
    public void playsTheTrackTheLaunchAsksFor() throws Exception {
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Waves", host.audioService.getCurrentItem().title);
    }

    @Test
    public void rowMenuPausesRestartsAndStopsOnlyTheCurrentTrack() throws Exception {
        start(null);
        row(0).performClick();
        host.run();
        // One second into the two-second track, so a restart shows as the position dropping below
        // 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        // Each group is tried first on row 1, which is not current and stays unaffected, then on
        // the current row 0.
        rowMenu(18, 1);
        assertTrue(host.audioService.getPosition() >= 1000);
        rowMenu(18, 0);
        assertTrue(host.audioService.getPosition() < 1000);

        rowMenu(16, 1);
        assertTrue(host.audioService.isPlaying());
        rowMenu(16, 0);
        assertTrue(host.audioService.isPaused());

        rowMenu(17, 1);
        assertTrue(host.audioService.isPaused());
        rowMenu(17, 0);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void trackInfoShowsTheRowsTitleAndDescription() throws Exception {
        start(null);
        View info = trackInfo(0);
        assertEquals("Rain", text(info, R.id.title_text));
        assertEquals("Rain on a roof", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileWithNothingFoundShowsNoStationStatus() throws Exception {
        // Makes the metadata read of the remote row's URL throw, so the tag lookup yields nothing
        // for that row.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:8765/remote.wav",
                new HashMap<String, String>()), new IllegalArgumentException("unreadable"));
        start(null);
        View info = trackInfo(3);
        assertEquals("Remote sound", text(info, R.id.title_text));
        // Row 3 is the remote file, and with nothing found its status line stays hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
