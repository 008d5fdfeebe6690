/*
 * Shows the main menu and starts one tool screen per button. BUTTON_IDS and SCREENS are parallel
 * arrays: the button at index i opens the activity class at the same index, so both must keep the
 * same order and length.
 */
package com.brarirel.entertainment.detectivebox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brarirel.entertainment.detectivebox.alarm.AlarmActivity;
import com.brarirel.entertainment.detectivebox.camera.CameraActivity;
import com.brarirel.entertainment.detectivebox.led.LedFlashlightActivity;
import com.brarirel.entertainment.detectivebox.nightvision.NightCamActivity;
import com.brarirel.entertainment.detectivebox.recorder.RecorderActivity;
import com.brarirel.entertainment.detectivebox.timer.TimerMainActivity;

/**
 * Main menu: each button opens one tool.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int[] BUTTON_IDS = { R.id.btn_recorder, R.id.btn_burglarAlarm,
            R.id.btn_led, R.id.btn_timer, R.id.btn_nightCam, R.id.btn_silentCam };
    private static final Class<?>[] SCREENS = { RecorderActivity.class, AlarmActivity.class,
            LedFlashlightActivity.class, TimerMainActivity.class, NightCamActivity.class,
            CameraActivity.class };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Every menu button shares this activity as its listener, and onClick tells them apart by
        // view id.
        for (int id : BUTTON_IDS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The press sound plays on every click, before the matching screen is looked up.
        playButtonPress1();
        for (int i = 0; i < BUTTON_IDS.length; i++) {
            // An id missing from BUTTON_IDS starts nothing. For example, the fourth id, btn_timer,
            // matches at index 3 and opens TimerMainActivity.
            if (BUTTON_IDS[i] == v.getId()) {
                startActivity(new Intent(this, SCREENS[i]));
            }
        }
    }
}
