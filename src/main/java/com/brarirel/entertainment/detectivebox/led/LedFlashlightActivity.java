/*
 * Works as a flashlight toggled by one button. Turning it on sets the window to full brightness,
 * and, when the device has a flash and a camera is open, puts the flash in torch mode. Turning it
 * off restores the saved brightness and flash mode. onResume opens the camera and onPause releases
 * it after restoring the flash mode. onResume lights the torch again if m_isOn is still set.
 */
package com.brarirel.entertainment.detectivebox.led;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

public class LedFlashlightActivity extends BaseActivity {
    
    /**
     * Kept across pause and resume, so onResume can light the torch again.
     */
    private boolean m_isOn;
    /**
     * Flash mode read just before torch is set; null until the first turn-on with a camera open.
     */
    private String m_flashMode;
    private boolean m_flashSupported;
    private Camera m_camera;
    /**
     * Window brightness saved at turn-on and written back at turn-off. A negative value means no
     * override, so restoring it hands brightness back to the system setting.
     */
    private float m_screenBrightness;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.led_layout);
        System.gc();
        
        /** See if device supports flash. If not show a toast message **/
        m_flashSupported = this.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
        if (!m_flashSupported) {
            Toast.makeText(getApplicationContext(), "Cannot access LED",
                    Toast.LENGTH_LONG).show();
        }
        
        m_isOn = false;
        Button btn = (Button)findViewById(R.id.btn_led_switch);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                playButtonPress1();
                
                m_isOn = !m_isOn;
                if (m_isOn) {
                    v.setBackgroundResource(R.drawable.led_on);
                    
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    m_screenBrightness = lp.screenBrightness;
                    // 1.0f is the full-brightness override.
                    lp.screenBrightness = 1.0f;
                    getWindow().setAttributes(lp);
                    
                    // Without an opened camera only the screen lights up.
                    if (m_flashSupported && null != m_camera) {
                        m_camera.stopPreview();
                        Camera.Parameters p = m_camera.getParameters();
                        // Read before switching to torch so that turn-off and onPause can put back
                        // the earlier mode.
                        m_flashMode = p.getFlashMode(); 
                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        m_camera.setParameters(p);
                        m_camera.startPreview();
                    }
                } else {
                    v.setBackgroundResource(R.drawable.led_off);
                    
                    WindowManager.LayoutParams lp = getWindow().getAttributes();
                    // Writes back the value saved at the last turn-on.
                    lp.screenBrightness = m_screenBrightness;
                    getWindow().setAttributes(lp);
                    
                    if (m_flashSupported && null != m_camera) {
                        m_camera.stopPreview();
                        Camera.Parameters p = m_camera.getParameters();
                        p.setFlashMode(m_flashMode);
                        m_camera.setParameters(p);
                        m_camera.startPreview();
                    }
                }
                
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The camera is opened on every resume and released in onPause, and a torch that was on
            // is lit again. If open throws, m_camera stays as onPause left it (null) and the user
            // is told. The finally block still adds keep-screen-on.
            m_camera = Camera.open();
            if (m_isOn && m_flashSupported) {
                Camera.Parameters p = m_camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                m_camera.setParameters(p);
                // A freshly opened camera has no preview running, so one is started here.
                m_camera.startPreview();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Cannot access LED",
                    Toast.LENGTH_LONG).show();
            return;
        } finally {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    
    @Override
    protected void onPause() {
        if (m_camera != null) {
            try {
                // Puts back the pre-torch flash mode before release; any failure is ignored so the
                // release below still happens.
                m_camera.stopPreview();
                Camera.Parameters p = m_camera.getParameters();
                p.setFlashMode(m_flashMode);
                m_camera.setParameters(p);
                m_camera.startPreview();
            } catch (Exception e) {}
            
            m_camera.release();
            // Cleared so the button's null checks skip the camera until the next resume opens one.
            m_camera = null;
        }
        super.onPause();
    }
    
    public void onHelpClick(View v) {
        showHelpMessage(R.string.help_led);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
