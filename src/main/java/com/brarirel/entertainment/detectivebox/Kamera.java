/*
 * Opens the device camera when built and turns its next preview frame into a saved JPEG without
 * firing the shutter. takePreviewPicture registers a one-shot preview callback. When the frame
 * arrives, toBitmap converts the NV21 bytes to ARGB pixels, savePicture writes them to a file
 * named after the current time, and an optional toast reports it. The context handed in is kept in
 * mContext for that later toast, and release must be called once the camera is no longer needed.
 */
package com.brarirel.entertainment.detectivebox;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds the opened camera for one camera screen and saves its pictures as JPEG files in the
 * external storage's Pictures folder.
 */
public class Kamera {
    protected final String TAG = getClass().getSimpleName();
    protected Camera mCamera;
    protected Context mContext;

    /**
     * Only logs a debug line when the shutter fires.
     */
    protected Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {
            Log.d(TAG, "shutter");
        }
    };

    protected Kamera() {
        // Camera.open takes the first back-facing camera and throws a RuntimeException if it
        // cannot connect, so construction fails when the camera is in use.
        mCamera = Camera.open();
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void release() {
        mCamera.release();
    }

    public void takePreviewPicture(Context context) {
        takePreviewPicture(context, true);
    }

    /**
     * Saves the next preview frame without the shutter; p_notify tells the user when it is saved.
     */
    public void takePreviewPicture(Context context, final boolean p_notify) {
        mContext = context;
        // The callback is one-shot: it fires for the next frame only, and only while the preview
        // is running.
        mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                // The frame's dimensions come from the camera's current preview size, which must
                // match the byte layout of data.
                Camera.Size size = camera.getParameters().getPreviewSize();
                savePicture(toBitmap(data, size.width, size.height));
                if (p_notify) {
                    Toast.makeText(mContext, R.string.save_complete, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Turns an NV21 frame (a full Y plane, then V and U interleaved for each 2x2 block) into
     * pixels, with the full-range YCbCr to RGB conversion.
     */
    private static Bitmap toBitmap(byte[] p_nv21, int p_width, int p_height) {
        int[] pixels = new int[p_width * p_height];
        for (int row = 0; row < p_height; row++) {
            // Chroma starts after the width*height Y bytes, and each chroma row of width bytes
            // serves two pixel rows. For a 4 by 4 frame, rows 2 and 3 both read from byte 16 + 1*4
            // = 20.
            int uvStart = p_width * p_height + (row / 2) * p_width;
            for (int col = 0; col < p_width; col++) {
                int y = p_nv21[row * p_width + col] & 0xff;
                // col & ~1 rounds down to the even byte of each pair, so columns 4 and 5 share V
                // at offset 4 and U at offset 5. Subtracting 128 centres both values around zero.
                int v = (p_nv21[uvStart + (col & ~1)] & 0xff) - 128;
                int u = (p_nv21[uvStart + (col & ~1) + 1] & 0xff) - 128;
                // The factors are the usual full-range coefficients scaled by 1024, for example
                // 1436/1024 ≈ 1.402. With u = v = 0, a Y of 90 gives r = g = b = 90.
                int r = clamp(y + ((1436 * v) >> 10));
                int g = clamp(y - ((352 * u + 731 * v) >> 10));
                int b = clamp(y + ((1815 * u) >> 10));
                // Alpha is forced opaque and the clamped channels are packed as 0xAARRGGBB, the
                // order ARGB_8888 expects from an int array.
                pixels[row * p_width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, p_width, p_height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int p_value) {
        return Math.max(0, Math.min(255, p_value));
    }

    protected void savePicture(Bitmap picture) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Milliseconds in the name keep shots taken a few milliseconds apart from sharing one
        // file.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name + ".jpg"));
            try {
                // Quality 100 is the highest JPEG setting. The finally block closes the stream
                // even if compress throws.
                picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot save " + name, e);
        }
    }
}
