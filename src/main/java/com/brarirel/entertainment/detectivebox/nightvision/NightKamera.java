/*
 * Keeps one camera wrapper for the night-vision screen, starting with no color effect, and turns
 * each captured JPEG into a composited photo. getInstance returns the lazily created instance and
 * builds a new one after release() has cleared it. takePicture stores the context and sends the
 * JPEG to preparePhoto. preparePhoto decodes the image at half size and tints it for the
 * night-vision filter. It then stretches the filter frame, and the scope when one is set, over the
 * image before calling savePicture.
 */
package com.brarirel.entertainment.detectivebox.nightvision;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import com.brarirel.entertainment.detectivebox.Kamera;
import com.brarirel.entertainment.detectivebox.R;

public class NightKamera extends Kamera {
    protected NightKamera() {
        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setColorEffect(Camera.Parameters.EFFECT_NONE);
        mCamera.setParameters(parameters);
    }

    private static class LazyHolder {
        /**
         * Created when LazyHolder is first loaded. It is volatile because release() sets it to
         * null and getInstance may recreate it from another thread.
         */
        private static volatile NightKamera instance = new NightKamera();
    }

    public static final NightKamera getInstance() {
        NightKamera result = LazyHolder.instance;
        // The field is null only after release(). The second check inside the lock stops two
        // racing callers from each building a new instance.
        if (result == null) {
            synchronized (LazyHolder.class) {
                result = LazyHolder.instance;
                if (result == null)
                    LazyHolder.instance = result = new NightKamera();
            }
        }
        return result;
    }

    public void release() {
        super.release();
        // Clearing the reference makes the next getInstance build a fresh NightKamera instead of
        // returning the released one.
        LazyHolder.instance = null;
    }

    public void takePicture(Context context, final int p_scope, final int p_filter) {
        // Stored because preparePhoto, which runs later from the callback, reads drawables and
        // colors through this context.
        mContext = context;

        mCamera.takePicture(shutterCallback, null, new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Log.d(TAG, "Jpg callback called!!");

                preparePhoto(data, p_scope, p_filter);
            }
        });
    }

    private void preparePhoto(byte[] p_data, int p_scopeResId, int p_filterResId) {
        if (p_data != null) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decodes at half width and height, so a 2048x1536 JPEG becomes 1024x768, stored
                // at 2 bytes per pixel. The same options are reused for the overlay drawables.
                opt.inSampleSize = 2;
                opt.inDither = true;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;

                // create mutable bitmap
                Bitmap immutablePic = BitmapFactory.decodeByteArray(p_data, 0, p_data.length, opt);
                // Canvas needs a mutable bitmap, so the decoded bitmap is copied as mutable and
                // the original is recycled.
                Bitmap picture = immutablePic.copy(immutablePic.getConfig(), true);
                immutablePic.recycle();

                int imgWidth = picture.getWidth();
                int imgHeight = picture.getHeight();

                Rect workRect = new Rect(0, 0, imgWidth, imgHeight);
                Canvas canvas = new Canvas(picture);

                // The tint is drawn first, so the filter frame and scope are layered on top of it.
                if (p_filterResId == R.drawable.sc_nightvisionfilter)
                    canvas.drawColor(mContext.getResources().getColor(R.color.nightvision));

                // The filter frame is drawn for either filter type and stretched to the photo
                // size, with the scope drawn over it afterwards.
                Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), p_filterResId, opt);
                Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);
                canvas.drawBitmap(scaleBitmap, null, workRect, null);
                scaleBitmap.recycle();

                if (p_scopeResId != -1) {
                    bitmap = BitmapFactory.decodeResource(mContext.getResources(), p_scopeResId, opt);
                    scaleBitmap = Bitmap.createScaledBitmap(bitmap, imgWidth, imgHeight, false);
                    canvas.drawBitmap(scaleBitmap, null, workRect, null);
                    scaleBitmap.recycle();
                }

                savePicture(picture);
                picture.recycle();

            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Out of Memory!!!");
                e.printStackTrace();
                System.gc();
            }
        }
    }
}
