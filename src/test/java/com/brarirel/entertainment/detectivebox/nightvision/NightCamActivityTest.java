/*
 * Drives the night-vision camera screen. The filter button switches a mono colour effect, a green
 * text colour, a tint overlay and a sound, and vertical swipes move between scope views. Autofocus
 * and the instructions respond to their buttons, and the shutter saves a tinted photo. The zoom
 * bar follows camera support, and the accelerometer readout and music volume follow the screen's
 * life cycle. The camera comes from the shared NightKamera, so parameters set on it before launch
 * are what the screen sees. Native graphics mode makes the saved photo hold real pixels for the
 * colour checks.
 */
package com.brarirel.entertainment.detectivebox.nightvision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.brarirel.entertainment.detectivebox.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NightCamActivityTest {

    /** Stands for the device's camera: the picture it takes is a grey JPEG. */
    @Implements(Camera.class)
    public static class GreyPictureCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The picture is 64 by 48 plain grey, encoded at quality 100, so any colour in the
            // saved photo comes from what the screen adds.
            Bitmap grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            grey.eraseColor(Color.GRAY);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            grey.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // The shutter callback runs first, then the JPEG callback gets the bytes. The raw
            // callback is never called and the camera argument is null, and a null shutter
            // callback would throw here.
            shutter.onShutter();
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    private static NightCamActivity open() {
        // Storage is mounted before building, because the screen checks it at start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(NightCamActivity.class).setup().get();
    }

    private static void swipe(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // The swipe is only a down and an up event, 50 ms apart at the same x, with no move events
        // between them.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, toY, 0));
    }

    @Test
    public void filterSwipeAndInstructionsWork() {
        NightCamActivity activity = open();
        // The scope hint appears as a toast as soon as the screen opens.
        assertEquals(activity.getString(R.string.change_scope), ShadowToast.getTextOfLatestToast());
        Camera camera = NightKamera.getInstance().getCamera();
        TextView coords = activity.findViewById(R.id.tvCoords);

        activity.findViewById(R.id.btn_Filter).performClick();
        // The first filter tap sets the mono effect, turns the coordinates green, shows the tint
        // overlay and plays the filter sound.
        assertEquals(Camera.Parameters.EFFECT_MONO, camera.getParameters().getColorEffect());
        assertEquals(Color.GREEN, coords.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.filterColor).getVisibility());
        SoundPool sounds = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mSoundManager"), "mSoundPool");
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.filter));

        // A second tap undoes each of those.
        activity.findViewById(R.id.btn_Filter).performClick();
        assertEquals(Camera.Parameters.EFFECT_NONE, camera.getParameters().getColorEffect());
        assertEquals(Color.WHITE, coords.getCurrentTextColor());
        assertEquals(View.GONE, activity.findViewById(R.id.filterColor).getVisibility());

        ViewAnimator goggles = activity.findViewById(R.id.goggle_scroller);
        // Swipe distances are measured in eighths of the display height. On an 800-pixel display,
        // half an eighth is 50 pixels and one eighth plus 10 is 110.
        float eighth = activity.getResources().getDisplayMetrics().heightPixels / 8f;
        swipe(goggles, 300, 300 - eighth / 2);
        // Half an eighth is too short to change the view.
        assertEquals(0, goggles.getDisplayedChild());
        swipe(goggles, 300, 300 - eighth - 10);
        // Moving up by more than an eighth shows the next scope, and moving down by the same
        // amount brings back the first.
        assertEquals(1, goggles.getDisplayedChild());
        swipe(goggles, 100, 100 + eighth + 10);
        assertEquals(0, goggles.getDisplayedChild());

        activity.findViewById(R.id.btn_AF).performClick();
        // The shadow records that autofocus was requested.
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        activity.findViewById(R.id.btn_Instruction).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The help dialog carries the spy_about_note text.
        assertEquals(activity.getString(R.string.spy_about_note), shadowOf(dialog).getMessage());
    }

    @Test
    @Config(shadows = GreyPictureCamera.class)
    public void shutterSavesThePhotoUnderTheNightVisionTint() throws Exception {
        // The shared camera is opened again, now with this test's device camera.
        NightKamera.getInstance().release();
        NightCamActivity activity = open();
        activity.findViewById(R.id.btn_Filter).performClick();
        // With the filter on, the GreyPictureCamera shadow delivers its grey JPEG at once, so the
        // file already exists when the next line runs.
        activity.findViewById(R.id.btn_Shutter).performClick();

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles();
        assertEquals(1, saved.length);
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int centre = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        // The centre must come out clearly green, with green above red by more than 30, which
        // shows the tint was drawn onto the grey photo.
        assertTrue(Color.green(centre) > Color.red(centre) + 30);
        // The scope darkens the corners.
        int corner = photo.getPixel(0, 0);
        assertTrue(Color.green(corner) < 40);
    }

    @Test
    public void zoomBarDrivesTheCameraZoomWhenSupported() {
        Camera camera = NightKamera.getInstance().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        // "zoom-supported" and "max-zoom" are the parameter keys read by isZoomSupported and
        // getMaxZoom. They are set on the shared camera before launch, so the screen sees them
        // when it sets up the bar.
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "10");
        camera.setParameters(parameters);

        NightCamActivity activity = open();
        SeekBar zoom = activity.findViewById(R.id.bar_zoom);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        // The bar's maximum follows the camera's maximum zoom.
        assertEquals(10, zoom.getMax());
        zoom.setProgress(4);
        // The bar writes its progress straight into the camera's zoom parameter.
        assertEquals(4, NightKamera.getInstance().getCamera().getParameters().getZoom());
    }

    @Test
    public void sensorShowsAndVolumeIsRaisedOnlyWhileInFront() {
        SensorManager sensors = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer must exist before launch, because the screen registers for it while
        // starting.
        shadowOf(sensors).addSensor(accelerometer);
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // Volume 3 is the value the screen must give back on pause.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<NightCamActivity> controller =
                Robolectric.buildActivity(NightCamActivity.class).setup();
        // While the screen is in front, the music stream is at its maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] { 1f, 2f, 3f }).build());
        // Each axis is printed on its own line in the form "X = value".
        assertEquals("X = 1.0\nY = 2.0\nZ = 3.0",
                ((TextView) controller.get().findViewById(R.id.tvCoords)).getText().toString());

        controller.pause();
        // Pausing puts the volume back to the 3 set before launch.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
