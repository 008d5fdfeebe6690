/*
 * Drives the alarm screen. The duration bar sets how many seconds an alarm lasts, and each named
 * button starts a looping sound with a flashing full view. The alarm ends on timeout, on a tap, or
 * after a pause. Media info from ScreenTests lets the shadow player prepare each sound, and native
 * graphics mode makes drawing produce real pixels for the colour check. The private fields
 * m_player, m_flashHandler and m_fpsTask are read through reflection, so the tests depend on their
 * names.
 */
package com.brarirel.entertainment.detectivebox.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.ScreenTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmActivityTest {

    @Test
    public void alarmFlashesAndLoopsItsSoundForTheBarsSeconds() {
        // The sound lasts one second, so it has to loop to fill a three-second alarm.
        ScreenTests.decodableMedia(1000);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        SeekBar bar = activity.findViewById(R.id.seekbar_alarmDuration);
        // Progress 3 means three seconds, and the label beside the bar shows the text_duration
        // string followed by ": 3".
        bar.setProgress(3);
        assertEquals(activity.getString(R.string.text_duration) + ": 3",
                ((TextView) activity.findViewById(R.id.text_alarmDuration)).getText().toString());

        // The button is found by its label, because the layout binds it through android:onClick.
        ScreenTests.withText(activity, "Car alarm").performClick();
        View alarm = activity.findViewById(R.id.alarmView);
        MediaPlayer player = ReflectionHelpers.getField(activity, "m_player");
        assertEquals(View.VISIBLE, alarm.getVisibility());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // The player is fed the car-alarm raw resource through an android.resource URI built from
        // the package name.
        assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/"
                + R.raw.pb_alarm_car), shadowOf(player).getDataSource());

        // At 2.9 s the alarm must still be running, just under the 3 s set above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.VISIBLE, alarm.getVisibility());
        // The flashing view shows the car picture in its centre.
        Bitmap frame = Bitmap.createBitmap(alarm.getWidth(), alarm.getHeight(), Bitmap.Config.ARGB_8888);
        alarm.draw(new Canvas(frame));
        int centre = frame.getPixel(alarm.getWidth() / 2, alarm.getHeight() / 2);
        // The thresholds accept only a bright pixel with strong red, fairly strong green and
        // little blue.
        assertTrue(Color.red(centre) > 0xE0 && Color.green(centre) > 0xA0 && Color.blue(centre) < 0x60);

        // 200 ms more reaches 3.1 s, past the set duration, so the view is hidden and the player
        // is released, which is the END state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.GONE, alarm.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void tapOnTheFlashingViewEndsTheAlarmAtOnce() {
        ScreenTests.decodableMedia(1000);
        AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        ((SeekBar) activity.findViewById(R.id.seekbar_alarmDuration)).setProgress(30);

        ScreenTests.withText(activity, "Fire siren").performClick();
        MediaPlayer player = ReflectionHelpers.getField(activity, "m_player");
        View alarm = activity.findViewById(R.id.alarmView);
        alarm.performClick();
        // The 150 ms idle lets the work posted by the tap run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, alarm.getVisibility());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pauseEndsTheAlarmAndOnlyAShownViewKeepsFlashing() {
        ScreenTests.decodableMedia(1000);
        ActivityController<AlarmActivity> controller =
                Robolectric.buildActivity(AlarmActivity.class).setup();
        AlarmActivity activity = controller.get();
        ((SeekBar) activity.findViewById(R.id.seekbar_alarmDuration)).setProgress(30);
        ScreenTests.withText(activity, "Police siren").performClick();
        View alarm = activity.findViewById(R.id.alarmView);
        MediaPlayer player = ReflectionHelpers.getField(activity, "m_player");
        // As on a device, a released player refuses stop().
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // m_fpsTask is the redraw task the view posts to m_flashHandler while it flashes, and
        // hasCallbacks tells whether that task is still queued.
        Handler flash = ReflectionHelpers.getField(alarm, "m_flashHandler");
        Runnable redraw = ReflectionHelpers.getField(alarm, "m_fpsTask");
        assertTrue(flash.hasCallbacks(redraw));

        // Paused mid-alarm, the player is released; a tap after resuming must not stop it again.
        controller.pause().resume();
        alarm.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, alarm.getVisibility());
        // After the tap the redraw task is no longer queued, so a hidden view stops redrawing.
        assertFalse(flash.hasCallbacks(redraw));

        ScreenTests.withText(activity, "Car alarm").performClick();
        // Starting another alarm posts the redraw task again on the same handler.
        assertTrue(flash.hasCallbacks(redraw));
    }
}
