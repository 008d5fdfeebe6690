/*
 * Drives the countdown timer screen under Robolectric, building the time from add buttons and
 * reading the result from the main timer text. Starting locks the add buttons, and the plus button
 * unlocks a single extra add while the timer runs. Reaching zero vibrates, plays the finish sound
 * and unlocks the buttons again. Start and stop ignore presses for one real second, which is why
 * one test sleeps between them. Back asks before returning to the main menu.
 */
package com.brarirel.entertainment.detectivebox.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.MainActivity;
import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.ScreenTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerMainActivityTest {

    private TimerMainActivity open() {
        // Called before the activity is built, so the finish sound can be set up under
        // Robolectric.
        ScreenTests.decodableMedia(500);
        return Robolectric.buildActivity(TimerMainActivity.class).setup().get();
    }

    private static String shown(TimerMainActivity activity) {
        return ((TextView) activity.findViewById(R.id.MainTimer)).getText().toString();
    }

    private static void press(TimerMainActivity activity, int id, int times) {
        for (int i = 0; i < times; i++) {
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void countsDownToZeroThenVibratesAndRings() throws Exception {
        TimerMainActivity activity = open();
        press(activity, R.id.TimerSet_10_S, 1);
        press(activity, R.id.TimerSet_1_M, 1);
        // 10 s plus 1 min gives 00:01:10.
        assertEquals("00:01:10", shown(activity));

        press(activity, R.id.TimerButton, 1);
        Button oneMinute = activity.findViewById(R.id.TimerSet_1_M);
        // Starting locks the add buttons.
        assertFalse(oneMinute.isEnabled());
        ScreenTests.idleUntil(() -> "00:01:09".equals(shown(activity)));

        // While it runs, the plus button unlocks one more add.
        press(activity, R.id.TimerSet_ADD, 1);
        assertTrue(oneMinute.isEnabled());
        press(activity, R.id.TimerSet_1_M, 1);
        assertEquals("00:02:09", shown(activity));
        // The unlock lasts for one add only: 00:01:09 plus 1 min is 00:02:09, and the button locks
        // again.
        assertFalse(oneMinute.isEnabled());

        // 129 s of looper time counts 00:02:09 down to zero, and the next second fires the alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(129));
        assertEquals("00:00:00", shown(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(5000, shadowOf(vibrator).getMilliseconds());
        MediaPlayer finish = ReflectionHelpers.getField(activity, "mMediaPlayer");
        assertTrue(finish.isPlaying());
        // The finish sound is the raw `timer` resource, addressed by package name and resource id.
        assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                + R.raw.timer), shadowOf(finish).getDataSource());
        // The add buttons unlock once the countdown ends.
        assertTrue(oneMinute.isEnabled());
    }

    @Test
    public void stopKeepsTheTimeAndStartResumesIt() throws Exception {
        TimerMainActivity activity = open();
        press(activity, R.id.TimerSet_10_S, 1);
        press(activity, R.id.TimerButton, 1);
        ScreenTests.idleUntil(() -> "00:00:09".equals(shown(activity)));
        // Start and stop ignore presses for one real second.
        Thread.sleep(1100);
        press(activity, R.id.TimerButton, 1);
        // Three seconds pass while stopped, yet the display stays at 00:00:09.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:00:09", shown(activity));

        Thread.sleep(1100);
        press(activity, R.id.TimerButton, 1);
        ScreenTests.idleUntil(() -> "00:00:08".equals(shown(activity)));

        press(activity, R.id.TimerSet_RESET, 1);
        assertEquals(activity.getString(R.string.timer_initialize), shown(activity));
    }

    @Test
    public void addsCarryAndStopAt99Hours() {
        TimerMainActivity activity = open();
        // Six 10 s adds carry into one minute. Then 60 + 5 + 3 minutes make 01:09:00.
        press(activity, R.id.TimerSet_10_S, 6);
        assertEquals("00:01:00", shown(activity));
        press(activity, R.id.TimerSet_10_M, 6);
        press(activity, R.id.TimerSet_5_M, 1);
        press(activity, R.id.TimerSet_3_M, 1);
        assertEquals("01:09:00", shown(activity));
        // Hours stop at 99, so 100 presses give 99.
        press(activity, R.id.TimerSet_1_H, 100);
        assertEquals("99:09:00", shown(activity));
        // Minutes stop at 59: 9 plus 60 shows 59, not a carry into hours. The next 1 min add
        // changes nothing, and 70 s stops the seconds at 59.
        press(activity, R.id.TimerSet_10_M, 6);
        assertEquals("99:59:00", shown(activity));
        press(activity, R.id.TimerSet_1_M, 1);
        press(activity, R.id.TimerSet_10_S, 7);
        assertEquals("99:59:59", shown(activity));
    }

    @Test
    public void emptyStartWarnsAndBackAsksBeforeReturningToTheMenu() {
        TimerMainActivity activity = open();
        // Starting with no time set only shows a warning toast.
        press(activity, R.id.TimerButton, 1);
        assertEquals(activity.getString(R.string.err_noset_timer), ShadowToast.getTextOfLatestToast());

        press(activity, R.id.bt_back, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_message), shadowOf(dialog).getMessage());
        // In this dialog OK is the positive button, and it opens the main menu and finishes the
        // timer.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
