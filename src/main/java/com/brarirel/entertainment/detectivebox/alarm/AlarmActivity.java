/*
 * Runs a timed alarm screen. Each launch button sets the AlarmView's picture, shows the view and
 * plays a looping sound. The same launch posts a stop task on m_alarmHandler, which hides the view
 * and stops and releases the player after the seekbar's value in seconds. A tap on the shown alarm
 * moves that stop to 100 ms later. The seekbar listener keeps the duration label current. The
 * launch methods call setAlarmType before prepareView shows the view, so the view already has the
 * bitmap it draws.
 */
package com.brarirel.entertainment.detectivebox.alarm;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

public class AlarmActivity extends BaseActivity {
    
    /**
     * Shown only while an alarm plays; the stop task or onPause hides it again.
     */
    private AlarmView m_alarmer;
    private Handler m_alarmHandler;
    /**
     * Null until the first launch; each launch replaces it with a new player in prepareView.
     */
    private MediaPlayer m_player;
    
    private SeekBar m_durationBar;
    private TextView m_durationText;
    
    /**
     * Ends one alarm run on the UI thread. prepareView posts it after the chosen duration, and a
     * tap posts it again 100 ms ahead.
     */
    private Runnable m_stopTask = new Runnable() {
        @Override
        public void run() {
            m_alarmer.setOnClickListener(null);
            m_alarmer.setVisibility(View.GONE);
            m_player.stop();
            m_player.release();
        }
        
    };
    
    /**
     * A tap does not stop the alarm at once. It cancels the pending stop and reposts it C.MS_F
     * (100 ms) ahead, so each new tap within that window pushes the stop back again.
     */
    private View.OnClickListener m_touchStopper = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            m_alarmHandler.removeCallbacks(m_stopTask);
            m_alarmHandler.postDelayed(m_stopTask, C.MS_F);
        }
    };
    
    private SeekBar.OnSeekBarChangeListener m_durationChanger = new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            
        }
        
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            
        }
        
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // fromUser is not checked, so changes made in code refresh the label as well.
            updateDurationText(progress);
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_main);
        System.gc();
        
        m_alarmer = (AlarmView)findViewById(R.id.alarmView);
        m_durationBar = (SeekBar)findViewById(R.id.seekbar_alarmDuration);
        m_durationText = (TextView)findViewById(R.id.text_alarmDuration);
        m_durationBar.setOnSeekBarChangeListener(m_durationChanger);
        // Fills the label once at start, since the listener runs only when the progress changes.
        updateDurationText(m_durationBar.getProgress());
        
        // Made in onCreate, so it is tied to the UI thread and the stop task can touch views.
        m_alarmHandler = new Handler();
        
        /** Ad **/
        setAds(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }
    
    @Override
    protected void onPause() {
        // Drops any pending stop so the stop task cannot run against the player released here, and
        // hides the alarm with its tap listener, as the stop task does, so no tap can stop it again.
        m_alarmHandler.removeCallbacks(m_stopTask);
        if (null != m_player) {
            m_alarmer.setOnClickListener(null);
            m_alarmer.setVisibility(View.GONE);
            m_player.release();
        }
        super.onPause();
    }
    
    /******************* Click listeners ************************/
    
    public void onHelpClick(View v) {
        showHelpMessage(R.string.alarm_help_msg);
    }
    
    public void launchCarAlarm(View target) {
        m_alarmer.setAlarmType(C.ALARMTYPE_CAR);
        prepareView(C.ALARMTYPE_CAR, R.raw.pb_alarm_car);
    }
    
    public void launchPoliceAlarm(View target) {
        m_alarmer.setAlarmType(C.ALARMTYPE_POLICE);
        prepareView(C.ALARMTYPE_POLICE, R.raw.pb_alarm_police);
    }
    
    public void launchFireAlarm(View target) {
        m_alarmer.setAlarmType(C.ALARMTYPE_FIRE);
        prepareView(C.ALARMTYPE_FIRE, R.raw.pb_alarm_firetruck);
    }
    
    private void prepareView(int p_alarmType, int p_resId) {
        // Removing the earlier stop first means only the latest launch's duration counts. For
        // example, a progress of 5 posts the stop 5 * 1000 = 5000 ms ahead.
        m_alarmHandler.removeCallbacks(m_stopTask);
        m_alarmHandler.postDelayed(m_stopTask, m_durationBar.getProgress() * C.KILO);
        m_alarmer.setVisibility(View.VISIBLE);
        m_alarmer.setOnClickListener(m_touchStopper);
        
        // create returns a prepared player, so start can follow directly; looping keeps the sound
        // playing until the stop task runs.
        m_player = MediaPlayer.create(this, p_resId);
        m_player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        m_player.setLooping(true);
        m_player.seekTo(0);
        m_player.start();
    }
    
    private void updateDurationText(int p_duration) {
        String preText = this.getResources().getString(R.string.text_duration);
        // The label is the text_duration string, then ": ", then the raw seconds value.
        m_durationText.setText(preText + ": " + p_duration);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
