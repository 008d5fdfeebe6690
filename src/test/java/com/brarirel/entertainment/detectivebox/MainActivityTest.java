/*
 * Checks the menu end to end. The launch intent resolved by the package manager must point to
 * MainActivity, each of the six buttons must start its own tool screen, and the button press sound
 * must have been played. Private fields are read through reflection, so renaming mSoundManager or
 * mSoundPool breaks this test.
 */
package com.brarirel.entertainment.detectivebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;

import com.brarirel.entertainment.detectivebox.alarm.AlarmActivity;
import com.brarirel.entertainment.detectivebox.camera.CameraActivity;
import com.brarirel.entertainment.detectivebox.led.LedFlashlightActivity;
import com.brarirel.entertainment.detectivebox.nightvision.NightCamActivity;
import com.brarirel.entertainment.detectivebox.recorder.RecorderActivity;
import com.brarirel.entertainment.detectivebox.timer.TimerMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does and opens each tool from the main menu, with its press sound.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensEveryToolFromItsButton() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup runs the whole create, start and resume sequence, so the layout and the click
        // listeners exist.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This proves the manifest marks MainActivity as the launcher entry.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The order matches MainActivity's arrays, pairing each button with the screen it should
        // open.
        int[] buttons = { R.id.btn_recorder, R.id.btn_burglarAlarm, R.id.btn_led, R.id.btn_timer,
                R.id.btn_nightCam, R.id.btn_silentCam };
        Class<?>[] screens = { RecorderActivity.class, AlarmActivity.class,
                LedFlashlightActivity.class, TimerMainActivity.class, NightCamActivity.class,
                CameraActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            // performClick returns true only when a click listener ran.
            assertTrue(main.findViewById(buttons[i]).performClick());
            // Each call removes the oldest started intent, so every pass sees the intent its own
            // click produced.
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        SoundPool sounds = ReflectionHelpers.getField(
                ReflectionHelpers.getField(main, "mSoundManager"), "mSoundPool");
        // button1 is the sound behind playButtonPress1, which MainActivity.onClick plays.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.button1));
    }
}
