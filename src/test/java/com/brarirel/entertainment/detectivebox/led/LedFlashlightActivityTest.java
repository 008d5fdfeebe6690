/*
 * Checks the LED screen's switch in three set-ups. With a flash, it toggles the torch, full screen
 * brightness and the button picture, and the second tap restores all three. Without the flash
 * feature, or when the camera cannot be opened, a warning toast appears and the switch only
 * brightens the screen. Pausing must release the camera and clear the m_camera field, which is
 * read through reflection.
 */
package com.brarirel.entertainment.detectivebox.led;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.View;

import com.brarirel.entertainment.detectivebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LedFlashlightActivityTest {

    /** Stands for a camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    public void switchTurnsTheFlashIntoATorchAndBack() {
        // The flash feature must be declared before the activity is built, because the screen
        // decides at start whether it can use the LED.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ActivityController<LedFlashlightActivity> controller =
                Robolectric.buildActivity(LedFlashlightActivity.class).setup();
        LedFlashlightActivity activity = controller.get();
        Camera camera = ReflectionHelpers.getField(activity, "m_camera");
        // The flash mode before any tap, which the second tap must bring back.
        String before = camera.getParameters().getFlashMode();
        // Likewise the window brightness from before, which the second tap must restore.
        float brightness = activity.getWindow().getAttributes().screenBrightness;
        View led = activity.findViewById(R.id.btn_led_switch);

        led.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // 1.0 is the window's highest brightness.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The shadow remembers which drawable resource built the background, so the led_on picture
        // can be told apart from led_off.
        assertEquals(R.drawable.led_on, shadowOf(led.getBackground()).getCreatedFromResId());

        led.performClick();
        assertEquals(before, camera.getParameters().getFlashMode());
        assertEquals(brightness, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(R.drawable.led_off, shadowOf(led.getBackground()).getCreatedFromResId());

        controller.pause();
        assertEquals(true, shadowOf(camera).isReleased());
        // A null field after pause shows the screen dropped its camera rather than keeping a
        // released one.
        assertNull(ReflectionHelpers.getField(activity, "m_camera"));
    }

    @Test
    public void withoutAFlashOnlyTheBrightnessChanges() {
        LedFlashlightActivity activity =
                Robolectric.buildActivity(LedFlashlightActivity.class).setup().get();
        // Without the flash feature the same toast appears, compared here as literal English text,
        // yet the camera is still opened, since m_camera is read below.
        assertEquals("Cannot access LED", ShadowToast.getTextOfLatestToast());
        Camera camera = ReflectionHelpers.getField(activity, "m_camera");
        String before = camera.getParameters().getFlashMode();

        activity.findViewById(R.id.btn_led_switch).performClick();
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        // The flash mode stays as it was.
        assertEquals(before, camera.getParameters().getFlashMode());
    }

    /**
     * The BusyCamera shadow applies to this test only, so here Camera.open fails even though the
     * flash feature is declared.
     */
    @Test
    @Config(shadows = BusyCamera.class)
    public void busyCameraIsReportedAndTheSwitchStillLightsTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        LedFlashlightActivity activity =
                Robolectric.buildActivity(LedFlashlightActivity.class).setup().get();
        assertEquals("Cannot access LED", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_led_switch).performClick();
        // The screen still lights up although no camera was opened.
        assertEquals(1.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
    }
}
