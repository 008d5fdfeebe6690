/*
 * Runs a night-vision camera screen on the shared NightKamera. The user swipes vertically on the
 * goggle scroller to switch scopes, toggles a night-vision filter that sets the camera to a mono
 * color effect, zooms with a seek bar and takes pictures. onCreate sets the scope and filter state
 * and wires the views. onResume raises the music volume to its maximum and registers an
 * accelerometer listener whose readings appear in tvCoords, and onPause undoes both. m_scopeResId
 * and m_filterResId are the overlay ids handed to takePicture, which draws them onto the saved
 * photo.
 */
package com.brarirel.entertainment.detectivebox.nightvision;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;
import com.brarirel.entertainment.detectivebox.SoundManager;

public class NightCamActivity extends BaseActivity {
    /**
     * Filter types (NORMAL, NV) and scope types (NO_SCOPE, SCOPE1) share the values 0 and 1, so
     * each pair is compared only against fields of its own kind.
     */
    private static final int NORMAL = 0;
    private static final int NO_SCOPE = 0;
    private static final int NV = 1;
    private static final int SCOPE1 = 1;
    /**
     * Key under which initSound registers the filter click sound and under which onButtonClick
     * plays it.
     */
    private final int FILTER_SOUND_ID = 1010;
    private AudioManager mAudioManager;
    private int mMaxVolume;
    /**
     * Music stream volume captured in onResume before it is raised to mMaxVolume, and restored in
     * onPause.
     */
    private int mOriginalVolume;
    private SensorManager mSensorManager;
    private SoundManager mSoundManager;
    private float m_DisplayHeight;
    private ViewAnimator m_GoggleScroller;
    /**
     * Vertical swipe threshold in pixels, one eighth of the display height, recomputed on each
     * onResume.
     */
    private float m_MinDragDistY;
    private Animation m_SlideInDown;
    private Animation m_SlideInUp;
    private Animation m_SlideOutDown;
    private Animation m_SlideOutUp;
    /**
     * Y of the last ACTION_DOWN, compared with the ACTION_UP position to decide the swipe
     * direction.
     */
    private float m_StartY;
    private int m_filterResId;
    private int m_filterType;
    private int m_maxZoom;
    /**
     * Drawable id of the current scope overlay, or -1 when no scope is chosen, which preparePhoto
     * reads as "draw no scope".
     */
    private int m_scopeResId;
    private int m_scopeType;
    private int m_minZoom = 0;

    private SeekBar.OnSeekBarChangeListener m_zoomListener;

    {
        m_zoomListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs from 0 to the max zoom set on the bar in onCreate, so it is used
                // directly as the zoom index. This fires for programmatic changes as well as user
                // drags.
                Camera.Parameters parameters = NightKamera.getInstance().getCamera().getParameters();
                parameters.setZoom(progress);
                NightKamera.getInstance().getCamera().setParameters(parameters);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
        };
    }

    private SensorEventListener mSensorListener;

    {
        mSensorListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }

            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    float[] values = event.values;
                    // The view is looked up again on every accelerometer reading.
                    TextView textCoords = (TextView) findViewById(R.id.tvCoords);
                    textCoords.setText("X = " + values[0] + "\nY = " + values[1] + "\nZ = " + values[2]);
                }
            }
        };
    }

    private View.OnTouchListener m_goggleTouchListener;

    {
        m_goggleTouchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        m_StartY = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        float currY = event.getY();
                        // Positive when the finger moved up. With a 240 px threshold, a drag from
                        // y=900 to y=600 gives 300 and shows the next goggle, while 900 to 800
                        // gives 100 and does nothing.
                        float deltaY = m_StartY - currY;

                        if (deltaY < -m_MinDragDistY) {
                            showPrevGoggle();
                        } else if (deltaY > m_MinDragDistY) {
                            showNextGoggle();
                        }
                        break;
                }

                // Consuming every event, ACTION_DOWN included, keeps the gesture on this view, so
                // the later ACTION_UP reaches it.
                return true;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.spynocular_main);

        System.gc();

        // Must follow setContentView, because changeFilter looks up views and also reads and
        // writes the camera parameters.
        initBinocular();
        initSound();
        initAnimations();

        System.gc();

        checkSdCard();

        m_GoggleScroller = (ViewAnimator) findViewById(R.id.goggle_scroller);
        m_GoggleScroller.setOnTouchListener(m_goggleTouchListener);
        ((RelativeLayout) findViewById(R.id.RlButtons)).setBackgroundResource(m_filterResId);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        Camera.Parameters parameters = NightKamera.getInstance().getCamera().getParameters();
        SeekBar zoomBar = (SeekBar) findViewById(R.id.bar_zoom);
        // The bar is made visible only when zoom is supported and the max zoom is above 0.
        // Otherwise it keeps the visibility the layout gives it.
        if (parameters.isZoomSupported()) {
            m_maxZoom = parameters.getMaxZoom();
            if (m_maxZoom > m_minZoom) {
                zoomBar.setVisibility(View.VISIBLE);
                zoomBar.setMax(m_maxZoom);
                zoomBar.setOnSeekBarChangeListener(m_zoomListener);
            }
        }

        String msg = getString(R.string.change_scope);
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns whether external storage is mounted and shows an error toast when it is not. The
     * shutter takes a picture only on true.
     */
    private boolean checkSdCard() {
        boolean ret = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (ret == false) {
            Toast.makeText(this, R.string.err_sdcard, Toast.LENGTH_LONG).show();
        }
        return ret;
    }

    public void onButtonClick(View v) {
        Camera.Parameters parameters = NightKamera.getInstance().getCamera().getParameters();
        m_maxZoom = parameters.getMaxZoom();

        switch (v.getId()) {
            case R.id.btn_Shutter: // calls onPictureTaken
                // Passes the current overlay ids so the saved photo gets the same scope and filter
                // frames as the preview.
                if (checkSdCard())
                    NightKamera.getInstance().takePicture(getApplicationContext(), m_scopeResId, m_filterResId);
                break;
            case R.id.btn_AF:
                NightKamera.getInstance().getCamera().autoFocus(null);
                break;
            case R.id.btn_Filter:
                mSoundManager.playSound(FILTER_SOUND_ID);
                // Alternates between the two filter types on each press.
                if (m_filterType == NORMAL) {
                    //filter on
                    changeFilter(NV);
                } else {
                    //filter off
                    changeFilter(NORMAL);
                }
                break;
            case R.id.btn_Instruction:
                showHelpMessage(R.string.spy_about_note);
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in onResume, so the accelerometer is read only while the
        // screen is in the foreground.
        mSensorManager.unregisterListener(mSensorListener);

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                mOriginalVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before setStreamVolume, since it assigns mAudioManager and records the original
        // volume that onPause restores.
        initMaxOriginalSound();

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mMaxVolume,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        mSensorManager.registerListener(mSensorListener, mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        m_DisplayHeight = dm.heightPixels;
        // For example, a 1920 px tall display gives a 240 px swipe threshold.
        m_MinDragDistY = m_DisplayHeight / 8;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the hardware camera key so the default key handling does not act on it.
        if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initAnimations() {
        m_SlideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        m_SlideInDown = AnimationUtils.loadAnimation(this, R.anim.slide_in_down);
        m_SlideOutUp = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
        m_SlideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
    }

    private void initBinocular() {
        changeScope(SCOPE1);
        changeFilter(NORMAL);
    }

    private void initSound() {
        mSoundManager = new SoundManager(this, 1);
        mSoundManager.addSound(FILTER_SOUND_ID, R.raw.filter);
    }

    private void initMaxOriginalSound() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mMaxVolume = mAudioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mOriginalVolume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * With only two scope types, previous and next both alternate between them. From NO_SCOPE
     * either one gives SCOPE1, and from SCOPE1 either one gives NO_SCOPE (1-1 or the explicit
     * branch).
     */
    private void showPrevGoggle() {
        m_GoggleScroller.setInAnimation(m_SlideInUp);
        m_GoggleScroller.setOutAnimation(m_SlideOutDown);
        m_GoggleScroller.showPrevious();
        if (m_scopeType == NO_SCOPE)
            changeScope(SCOPE1);
        else
            changeScope(m_scopeType - 1);
    }

    private void showNextGoggle() {
        m_GoggleScroller.setInAnimation(m_SlideInDown);
        m_GoggleScroller.setOutAnimation(m_SlideOutUp);
        m_GoggleScroller.showNext();
        if (m_scopeType == SCOPE1)
            changeScope(NO_SCOPE);
        else
            changeScope(m_scopeType + 1);
    }

    private void changeScope(int p_scopeType) {
        // Any type other than SCOPE1 leaves the id at -1, meaning no scope overlay.
        m_scopeResId = -1;

        switch (p_scopeType) {
            case SCOPE1:
                m_scopeResId = R.drawable.sc_normalscope;
                break;
        }

        m_scopeType = p_scopeType;
    }

    /**
     * Sets the color effect, overlay frame, text color and filterColor visibility together. NV
     * gives EFFECT_MONO, the night-vision frame, green text and a visible filterColor. Any other
     * value falls back to EFFECT_NONE, the normal frame, white text and a hidden filterColor.
     */
    private void changeFilter(int p_filterType) {
        int textColor = Color.WHITE;
        String colorEffect = Camera.Parameters.EFFECT_NONE;
        m_filterResId = R.drawable.sc_normalfilter;

        switch (p_filterType) {
            case NV:
                m_filterResId = R.drawable.sc_nightvisionfilter;
                textColor = Color.GREEN;
                colorEffect = Camera.Parameters.EFFECT_MONO;
                findViewById(R.id.filterColor).setVisibility(View.VISIBLE);
                break;
            default:
                findViewById(R.id.filterColor).setVisibility(View.GONE);
                break;
        }

        m_filterType = p_filterType;

        // The chosen effect is pushed into the live camera right away, so the preview matches the
        // selected filter.
        Camera.Parameters parameters = NightKamera.getInstance().getCamera().getParameters();
        parameters.setColorEffect(colorEffect);
        NightKamera.getInstance().getCamera().setParameters(parameters);

        ((TextView) findViewById(R.id.tvCoords)).setTextColor(textColor);

        findViewById(R.id.RlButtons).setBackgroundResource(m_filterResId);
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
