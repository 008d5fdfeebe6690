/*
 * Connects the generic CameraView to the NightKamera singleton, supplying its camera and releasing
 * that singleton when the view releases the camera.
 */
package com.brarirel.entertainment.detectivebox.nightvision;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;

import com.brarirel.entertainment.detectivebox.camera.CameraView;

public class NightCamView extends CameraView {

    public NightCamView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected Camera getCamera() {
        return NightKamera.getInstance().getCamera();
    }

    protected void release() {
        NightKamera.getInstance().release();
    }
}
