/*
 * Drives the recording screen under Robolectric with mounted storage reporting 1.5 GB free. The
 * tests cover file naming and recorder settings, the timer and labels during and after recording,
 * the black filter overlay, and opening the list or leaving while recording. They also cover
 * missing storage and recorder failures. `DeviceRecorder`, installed in one test only, makes the
 * shadowed MediaRecorder fail as a device would. The tests then check that every failure path
 * leaves the screen ready to record again.
 */
package com.brarirel.entertainment.detectivebox.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.ScreenTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecorderActivityTest {
    /**
     * Kept so that a test can pause and resume the same activity.
     */
    private ActivityController<RecorderActivity> controller;
    private RecorderActivity activity;

    /**
     * Stands for the device's recorder: prepare opens the output file, start needs a prepared
     * recorder, and stop fails while nothing has been written.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        /**
         * Bound to `prepare` by name. Creating the output file first makes prepare throw an
         * IOException when the folder is missing, before the shadow marks the recorder prepared.
         */
        @Implementation(methodName = "prepare")
        protected void openOutputFile() throws IOException {
            new RandomAccessFile(getOutputPath(), "rw").close();
            super.prepare();
        }

        @Implementation
        protected void start() {
            // A failed prepare leaves the state unprepared, so start then throws as well.
            if (getState() != STATE_PREPARED) {
                throw new IllegalStateException();
            }
            super.start();
        }

        @Implementation
        protected void stop() {
            // Nothing under Robolectric writes audio, so the file opened by prepare stays empty
            // and stop always throws here.
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    @Before
    public void mountStorageWithOneAndAHalfGigabytesFree() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1536 MiB is 1610612736 bytes, which fits in an int, so the block count fits for any
        // block size. The same count is registered as total, free and available, which the screen
        // shows as "FREE SPACE : 1.5GB".
        int blocks = (int) (1536L * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
        controller = Robolectric.buildActivity(RecorderActivity.class).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm(AlertDialog dialog) {
        // These dialogs put OK on the negative button.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordsTheMicrophoneIntoATimestampedFile() throws Exception {
        // Building the activity creates the recordings folder.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "detective_recorder").isDirectory());
        assertEquals("FREE SPACE : 1.5GB", text(R.id.sd_free_size));

        activity.findViewById(R.id.btn_rec).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "s_recorder");
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadowOf(recorder).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadowOf(recorder).getAudioEncoder());
        String name = text(R.id.file_name);
        // The shown name is the timestamp alone, and the output path adds the folder and ".3gp".
        assertTrue(name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "detective_recorder/" + name
                + ".3gp").getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.label_record).getVisibility());
        assertFalse(activity.findViewById(R.id.btn_rec).isEnabled());
        ScreenTests.idleUntil(() -> "01".equals(text(R.id.timer_play_s)));
        assertEquals("0", text(R.id.timer_play_h));
        assertEquals("00", text(R.id.timer_play_m));

        activity.findViewById(R.id.btn_stop).performClick();
        assertEquals("", text(R.id.file_name));
        assertEquals(View.GONE, activity.findViewById(R.id.label_record).getVisibility());
        assertEquals("00", text(R.id.timer_play_s));
        // The recorder writes nothing, so the size label ends at zero.
        assertEquals("0KB", text(R.id.file_size));
        assertTrue(activity.findViewById(R.id.btn_rec).isEnabled());
    }

    @Test
    public void blackFilterSwallowsClicksUntilALongPress() {
        activity.findViewById(R.id.btn_filter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_filter_msg), shadowOf(dialog).getMessage());
        // OK sits on the negative button, so `confirm` presses that one.
        confirm(dialog);
        View filter = activity.findViewById(R.id.filterLayout);
        assertEquals(View.VISIBLE, filter.getVisibility());

        // With the overlay shown, the list button starts nothing.
        activity.findViewById(R.id.btn_list).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        long now = SystemClock.uptimeMillis();
        // Only a down event is sent. Holding past the long-press timeout is what hides the
        // overlay.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        assertEquals(View.GONE, filter.getVisibility());
    }

    @Test
    public void listOpensThePlayerOnlyWhenNotRecording() {
        activity.findViewById(R.id.btn_list).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), next.getComponent().getClassName());

        activity.findViewById(R.id.btn_rec).performClick();
        activity.findViewById(R.id.btn_list).performClick();
        // While recording, the list is refused with a toast.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.msg_now_recording), ShadowToast.getTextOfLatestToast());

        // Back while recording asks first.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_finish_msg), shadowOf(dialog).getMessage());
        confirm(dialog);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutStorageItWarnsAndRecordsNothing() {
        // Set before building a second activity, so only this new instance sees no storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        assertEquals(activity.getString(R.string.err_sdcard), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_rec).performClick();
        assertNull(ReflectionHelpers.getField(activity, "s_recorder"));
    }

    private void assertReadyToRecord() {
        // A static flag, shared by every instance, so a recording left running in one test would
        // show here.
        assertFalse(RecorderActivity.s_isRecording);
        assertEquals(View.GONE, activity.findViewById(R.id.label_record).getVisibility());
        assertTrue(activity.findViewById(R.id.btn_rec).isEnabled());
    }

    @Test
    public void leavingTheScreenEndsTheRecording() {
        activity.findViewById(R.id.btn_rec).performClick();
        // Pausing the screen stops the recording, and the resumed screen is ready again.
        controller.pause().resume();
        assertReadyToRecord();
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void failedStopOrStartLeavesTheScreenReadyToRecord() {
        activity.findViewById(R.id.btn_rec).performClick();
        activity.findViewById(R.id.btn_stop).performClick();
        assertReadyToRecord();

        // The folder is gone, so the recorder cannot open its file.
        File folder = new File(Environment.getExternalStorageDirectory(), "detective_recorder");
        // The files go first because a non-empty directory cannot be deleted.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        folder.delete();
        // Prepare now throws, then start is refused, and the screen must still be ready.
        activity.findViewById(R.id.btn_rec).performClick();
        assertReadyToRecord();
    }
}
