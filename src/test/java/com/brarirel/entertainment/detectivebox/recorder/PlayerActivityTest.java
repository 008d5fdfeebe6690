/*
 * Drives the recordings list screen under Robolectric over a folder seeded with three audio files
 * and one text file, checking row order and labels, play/pause/stop, skipping, a broken file,
 * rename and delete. The setup empties the recorder folder, writes files of chosen length and
 * modification time, builds the activity and waits until its list shows three rows. The tests then
 * act through clicks and the long-press menu. They read results from text views, toasts, the files
 * on disk and the activity's player, reached by reflection.
 */
package com.brarirel.entertainment.detectivebox.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.ScreenTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Fixed timestamp in milliseconds. The seeded files sit 100 s and 200 s before it, and the
     * text file sits 1 s after it, so it would head the list if it were listed.
     */
    private static final long NEWEST = 1700000000000L;
    private File dir;
    private PlayerActivity activity;
    private ListView list;

    /**
     * Creates a file whose length is exactly `bytes` by sizing it, not writing it. The
     * modification time is set after close so that the resize cannot overwrite it, and the list's
     * order and date label read that time.
     */
    private void record(String name, long bytes, long modified) throws Exception {
        File file = new File(dir, name);
        RandomAccessFile data = new RandomAccessFile(file, "rw");
        data.setLength(bytes);
        data.close();
        file.setLastModified(modified);
    }

    @Before
    public void openTheListOverThreeRecordings() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The folder is fixed when recorder.C loads, so earlier tests' files are removed.
        dir = new File(C.DIRECTORY_PATH);
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        // The sizes exercise each label unit: 10 bytes shows "10 Byte", 2000 bytes shows "1KB"
        // (2000 / 1024 truncated to 1), and 3 * 1024 * 1024 shows "3MB".
        record("older.3gp", 2000, NEWEST - 200000);
        record("newest.mp4", 10, NEWEST);
        record("middle.3gp", 3 * 1024 * 1024, NEWEST - 100000);
        // Newer than every audio file, yet the list must hold only three rows with "newest" first,
        // which shows the text file is left out.
        record("notes.txt", 5, NEWEST + 1000);
        ScreenTests.decodableMedia(30000);
        activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        list = activity.findViewById(R.id.listview_img);
        // The adapter is attached after a background load, so the tests below wait for it. Reading
        // the list before that point would see no adapter.
        ScreenTests.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    }

    /**
     * A null row reads the view from the activity itself, for the play timer and status labels
     * outside the list.
     */
    private String text(View row, int id) {
        return ((TextView) (row == null ? activity.findViewById(id) : row.findViewById(id)))
                .getText().toString();
    }

    private String rowName(int position) {
        return text(list.getAdapter().getView(position, null, list), R.id.name);
    }

    /**
     * Goes through the `mMedia` field to its `mMediaPlayer`. Callers look it up again after each
     * action instead of keeping the reference.
     */
    private MediaPlayer player() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMedia"), "mMediaPlayer");
    }

    /**
     * Calls the long-press listener directly, with no row view and an id equal to the position. It
     * checks that the menu lists `menuArray`, picks `item` (1 opens rename, 2 opens delete in
     * these tests) and returns the dialog that the item opened.
     */
    private AlertDialog longPressMenu(int position, int item) {
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(activity.getResources().getStringArray(R.array.menuArray),
                shadowOf(menu).getItems());
        shadowOf(menu).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(AlertDialog dialog) {
        // These dialogs put OK on the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs work posted by the click, such as a toast or a file change, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsRecordingsNewestFirstWithDateAndSize() {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("newest", text(row, R.id.name));
        // The date label must match this pattern in the JVM's default zone, or the test fails.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(NEWEST)),
                text(row, R.id.date));
        assertEquals("10 Byte", text(row, R.id.filesize));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("middle", text(row, R.id.name));
        assertEquals("3MB", text(row, R.id.filesize));
        assertEquals("older", rowName(2));
        assertEquals("1KB", text(list.getAdapter().getView(2, null, list), R.id.filesize));

        activity.findViewById(R.id.bt_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsPausesResumesAndStops() throws Exception {
        // Selects "middle" before anything plays.
        shadowOf(list).performItemClick(1);
        assertEquals("31", text(null, R.id.timer_play_s));

        activity.findViewById(R.id.bt_play_pause).performClick();
        MediaPlayer first = player();
        assertTrue(first.isPlaying());
        ScreenTests.idleUntil(() -> "PLAYBACK".equals(text(null, R.id.play_status)));
        assertEquals("01", text(null, R.id.timer_play_s));

        // Selecting another row while one plays is refused with a toast.
        shadowOf(list).performItemClick(2);
        assertEquals(activity.getString(R.string.err_now_playing), ShadowToast.getTextOfLatestToast());

        // Advancing 4 s of looper time makes the pause position greater than zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        activity.findViewById(R.id.bt_play_pause).performClick();
        assertEquals("PAUSE", text(null, R.id.play_status));
        assertFalse(first.isPlaying());
        int pausedAt = first.getCurrentPosition();
        assertTrue(pausedAt > 0);

        // Resuming must continue from the paused position, not from the start.
        activity.findViewById(R.id.bt_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertEquals(pausedAt, player().getCurrentPosition());

        activity.findViewById(R.id.bt_stop).performClick();
        assertEquals("STOP", text(null, R.id.play_status));
        // Stop releases the player, so its shadow reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player()).getState());
    }

    @Test
    public void fastForwardAndRewindSkipTenSecondsWithinTheRecording() {
        shadowOf(list).performItemClick(1);
        activity.findViewById(R.id.bt_play_pause).performClick();
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.bt_ff).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(20000, player().getCurrentPosition());
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.bt_rew).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(10000, player().getCurrentPosition());
    }

    @Test
    public void unplayableFileIsReportedAndSkipsDoNothing() throws Exception {
        // A provider that returns null leaves every data source without media info, so opening any
        // recording fails.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> null);
        shadowOf(list).performItemClick(0);
        assertEquals(activity.getString(R.string.err_broken_file), ShadowToast.getTextOfLatestToast());

        // Reset so that the next assertion proves the play button raised the toast again.
        ShadowToast.reset();
        activity.findViewById(R.id.bt_play_pause).performClick();
        assertEquals(activity.getString(R.string.err_broken_file), ShadowToast.getTextOfLatestToast());
        // With nothing playable, skipping must not throw, and the status settles on STOP.
        activity.findViewById(R.id.bt_ff).performClick();
        activity.findViewById(R.id.bt_rew).performClick();
        ScreenTests.idleUntil(() -> "STOP".equals(text(null, R.id.play_status)));
    }

    @Test
    public void renameKeepsTheExtensionAndRefusesATakenName() {
        // Row 2 is "older". The input starts as the name without ".3gp", and "middle" is refused
        // because "middle.3gp" exists.
        AlertDialog rename = longPressMenu(2, 1);
        EditText input = (EditText) shadowOf(rename).getView();
        assertEquals("older", input.getText().toString());
        input.setText("middle");
        confirm(rename);
        assertEquals(activity.getString(R.string.err_rename), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(dir, "older.3gp").exists());

        rename = longPressMenu(2, 1);
        ((EditText) shadowOf(rename).getView()).setText("renamed");
        confirm(rename);
        // The new name keeps the old extension, and the activity restarts itself to reload the
        // list.
        assertTrue(new File(dir, "renamed.3gp").exists());
        assertFalse(new File(dir, "older.3gp").exists());
        Intent reload = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), reload.getComponent().getClassName());
    }

    @Test
    public void deleteAsksThenRemovesTheFileAndReloads() throws Exception {
        AlertDialog remove = longPressMenu(0, 2);
        // The message is the remove text, a newline and the name without extension.
        assertEquals(activity.getString(R.string.remove) + "\nnewest", shadowOf(remove).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs only the first posted task, so the check below sees the list midway through its
        // reload.
        shadowOf(Looper.getMainLooper()).runOneTask();
        // While the list reloads in the background it shows no row that its data no longer holds,
        // or its next layout would throw.
        assertTrue(list.getAdapter() == null || list.getCount() == list.getAdapter().getCount());
        assertFalse(new File(dir, "newest.mp4").exists());
        ScreenTests.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // With "newest" gone, "middle" moves to the top.
        assertEquals("middle", rowName(0));
    }
}
