/*
 * Drives the silent camera screen using Robolectric's camera and surface shadows. The shutter must
 * save the next preview frame as a JPEG without sound, and auto-shoot must count shots while
 * keeping the manual shutter disabled. With no mounted storage, nothing may be taken. The storage
 * state is set before each activity is built, because the screen checks it at start.
 */
package com.brarirel.entertainment.detectivebox.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.ScreenTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /**
     * listFiles returns null when the folder does not exist yet, which counts here as no pictures.
     */
    private static File[] pictures() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                .listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void shutterSavesThePreviewFrameSilently() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        CameraView preview = activity.findViewById(R.id.preview);
        Camera camera = SilentKamera.getInstance().getCamera();
        // Robolectric creates no real surface, so the test calls each registered callback itself
        // with the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview))
                .getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // 320 by 240 is only a size for surfaceChanged to carry; the preview size used below
            // comes from the camera parameters.
            callback.surfaceChanged(holder, 0, 320, 240);
        }
        // This proves the view attached the camera to this holder and started the preview.
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // The click only arms a one-shot preview callback, so no picture exists until a frame is
        // delivered below.
        activity.findViewById(R.id.shoot).performClick();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame needs width*height Y bytes plus half as many chroma bytes, hence the
        // factor 3/2.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 90);
        // Chroma 128 means u = v = 0 after centring, so the conversion yields grey with r = g = b
        // = 90.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(frame);

        File[] saved = pictures();
        // Expecting exactly one file requires the Pictures folder to start empty and the shot to
        // be saved once.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(size.width, picture.getWidth());
        int pixel = picture.getPixel(size.width / 2, size.height / 2);
        // A tolerance of 2 absorbs JPEG rounding.
        assertEquals(90, Color.red(pixel), 2);
        assertEquals(90, Color.green(pixel), 2);
        assertEquals(90, Color.blue(pixel), 2);
        // The toast shows that the shutter asked for the saved notice.
        assertEquals(activity.getString(R.string.save_complete), ShadowToast.getTextOfLatestToast());

        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // Destroying the surface stops the preview and releases the shared camera.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void autoShootCountsShotsAndLocksTheShutterUntilTurnedOff() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        Button shutter = activity.findViewById(R.id.shoot);
        TextView counter = activity.findViewById(R.id.autoShootCounter);

        ((ToggleButton) activity.findViewById(R.id.autoShoot)).setChecked(true);
        // Shots are handed over from another thread, so the looper is run until the counter reads
        // 2.
        ScreenTests.idleUntil(() -> "2".equals(counter.getText().toString()));
        assertFalse(shutter.isEnabled());

        ((ToggleButton) activity.findViewById(R.id.autoShoot)).setChecked(false);
        // Turning auto-shoot off re-enables the shutter, again only after looper work handed over
        // from elsewhere.
        ScreenTests.idleUntil(shutter::isEnabled);
    }

    @Test
    public void withoutStorageNothingIsTaken() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        // The storage warning already appears at start.
        assertEquals(activity.getString(R.string.err_sdcard), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts means the next assertion can only pass if the click showed the
        // warning again.
        ShadowToast.reset();

        activity.findViewById(R.id.shoot).performClick();
        assertEquals(activity.getString(R.string.err_sdcard), ShadowToast.getTextOfLatestToast());
        ToggleButton auto = activity.findViewById(R.id.autoShoot);
        auto.setChecked(true);
        // The toggle refuses to stay on without storage.
        assertFalse(auto.isChecked());
        assertEquals(0, pictures().length);
    }
}
