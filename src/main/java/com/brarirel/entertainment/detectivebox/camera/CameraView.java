/*
 * Shows the shared silent camera's live picture in a SurfaceView by following the surface's life
 * cycle. surfaceCreated attaches the camera to the holder, surfaceChanged starts the preview, and
 * surfaceDestroyed stops it and releases the camera. getCamera and release are protected, so a
 * subclass can route the same callbacks to another camera.
 */
package com.brarirel.entertainment.detectivebox.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Camera preview of the silent camera; NightCamView serves the night-vision camera's instead.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering as the holder's callback is what drives the three methods below.
        getHolder().addCallback(this);
        // This is needed for camera previews on old Android versions; later versions ignore it.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    protected Camera getCamera() {
        return SilentKamera.getInstance().getCamera();
    }

    protected void release() {
        SilentKamera.getInstance().release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            getCamera().setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.e("CameraView", "Cannot show the preview", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Runs on every size or format change, after surfaceCreated has attached the display.
        getCamera().startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        getCamera().stopPreview();
        // The preview is stopped before release, because the camera cannot be used once released.
        release();
    }
}
