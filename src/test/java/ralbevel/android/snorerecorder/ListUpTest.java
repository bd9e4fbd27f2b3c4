/*
 * Checks the recordings screen as reached through the main screen's Recordings button. record
 * writes a header-only .wav into the SnoreRecorder folder and tells the media player shadow how
 * long it lasts. open builds the main screen, then builds ListUp from the intent it started, and
 * the tests tap rows, long-press rows and read them. Every MediaPlayer created is collected in
 * players so a test can reach the one the screen made, and close tears down every screen that was
 * opened.
 */
package ralbevel.android.snorerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListUpTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    /**
     * Both screens of each open go here, main first, so close can destroy them all.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<MediaPlayer> players = new ArrayList<>();
    private File folder;

    @Before
    public void setUp() {
        // The main screen built by open reads the microphone, so a quiet source is needed.
        Microphone.hear((short) 100);
        folder = new File(Environment.getExternalStorageDirectory().getPath() + "/SnoreRecorder/");
        // Called for each MediaPlayer made, so the newest player is always the last in the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void close() {
        for (ActivityController<? extends Activity> controller : opened) controller.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    /** Opens the list the way the main screen's Recordings button does. */
    private ListUp open() {
        ActivityController<SnoreRecorder> main = Robolectric.buildActivity(SnoreRecorder.class).setup();
        opened.add(main);
        // Button05 only starts an intent; that intent is then used to build ListUp as the system
        // would.
        main.get().findViewById(R.id.Button05).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        ActivityController<ListUp> list = Robolectric.buildActivity(ListUp.class, intent).setup();
        opened.add(list);
        return list.get();
    }

    private void record(String name, int durationMs) throws IOException {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            // A 44-byte header with no samples is enough for the file to exist and be listed; the
            // playback length comes from the media info below.
            out.write(AlarmActivity.createHeader(8000, 0));
        }
        String path = folder + "/" + name; // the path as ListUp builds it
        // For example, night.wav is registered at 65000 ms, which the screen shows as 1:05.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    private static ListView list(ListUp a) {
        return (ListView) a.findViewById(R.id.ListView01);
    }

    /** The row that shows the file, found by what it shows. */
    private static int row(ListUp a, String name) {
        ListView list = list(a);
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView makes ListItemAdapter inflate a fresh row, so the text can be
            // read without the ListView laying out any rows.
            TextView shown = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name);
            if (shown.getText().toString().equals(name)) return i;
        }
        // -1 means no row shows that name, as after a delete.
        return -1;
    }

    private static String label(ListUp a) {
        return ((Button) a.findViewById(R.id.stop)).getText().toString();
    }

    @Test
    public void listsEachRecordingByNameOrSaysThereAreNone() throws Exception {
        open();
        assertEquals("No recordings yet", ShadowToast.getTextOfLatestToast());
        folder.mkdirs();
        // Clears the first toast so the next assertion sees only the toast the empty folder
        // produces.
        ShadowToast.reset();
        open();
        assertEquals("an empty folder", "No recordings yet", ShadowToast.getTextOfLatestToast());

        record("2026_12_1_2_3_4.wav", 1000);
        record("2026_12_1_2_9_4.wav", 1000);
        ListUp a = open();
        assertEquals(2, list(a).getCount());
        assertTrue(row(a, "2026_12_1_2_3_4.wav") >= 0);
        assertTrue(row(a, "2026_12_1_2_9_4.wav") >= 0);
    }

    @Test
    public void tappingARowPlaysItAndTheStopButtonPausesAndResumes() throws Exception {
        record("night.wav", 65000);
        ListUp a = open();
        int row = row(a, "night.wav");
        // Clicks through the ListView's item listener with no view, passing the position as the id
        // too.
        list(a).performItemClick(null, row, row);
        // Runs any work the click posted to the main thread.
        looper.idle();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(new File(folder, "night.wav").getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        // 65000 ms is 65 seconds, shown as minutes and seconds: 1:05.
        assertEquals("1:05", ((TextView) a.findViewById(R.id.time)).getText().toString());
        assertEquals("Pause", label(a));
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.SeekBar01);
        // One seek bar step per 100 ms of duration: 65000 / 100 = 650.
        assertEquals(650, seekBar.getMax());
        // The bar moves during playback; 2 steps is about 200 ms.
        Microphone.waitUntil(() -> seekBar.getProgress() >= 2, 2000);

        a.findViewById(R.id.stop).performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", label(a));
        // The first sleep lets an update already under way land before the paused position is
        // read.
        Thread.sleep(150);
        int paused = seekBar.getProgress();
        Thread.sleep(300);
        assertEquals("the seek bar waits while paused", paused, seekBar.getProgress());

        a.findViewById(R.id.stop).performClick();
        assertTrue(player.isPlaying());
        assertEquals("Pause", label(a));
        Microphone.waitUntil(() -> seekBar.getProgress() > paused, 2000);

        // Playing again must release the earlier player, whose shadow state becomes END, and start
        // a new one.
        list(a).performItemClick(null, row, row);
        assertEquals("the earlier player is let go", ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(players.get(players.size() - 1).isPlaying());
    }

    @Test
    public void longPressAsksAndYesDeletesTheFileWhileCancelKeepsIt() throws Exception {
        record("keep.wav", 1000);
        record("gone.wav", 1000);
        ListUp a = open();
        ListView list = list(a);

        // Cancel comes first: the file and both rows must stay.
        AlertDialog dialog = longPress(a, "keep.wav");
        assertEquals("Delete", shadowOf(dialog).getTitle().toString());
        assertEquals("Delete this recording?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        looper.idle();
        assertTrue(new File(folder, "keep.wav").exists());
        assertEquals(2, list.getCount());

        // Then Yes on the other file removes it from disk and from the list.
        longPress(a, "gone.wav").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        looper.idle();
        assertFalse(new File(folder, "gone.wav").exists());
        assertEquals(1, list.getCount());
        assertEquals(-1, row(a, "gone.wav"));
        assertTrue(new File(folder, "keep.wav").exists());
    }

    private AlertDialog longPress(ListUp a, String name) {
        ListView list = list(a);
        int row = row(a, name);
        // Calls the long-click listener directly, with no row view and the position passed as the
        // id too.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
