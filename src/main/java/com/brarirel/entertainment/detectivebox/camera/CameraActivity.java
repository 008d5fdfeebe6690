/*
 * Takes pictures through the shared SilentKamera. A shutter button takes one picture. A toggle
 * runs AutoShootTask, which takes a picture about once a second on a background thread and shows a
 * running count. Both paths first check that external storage is mounted. The shutter is disabled
 * while auto shoot runs, and onCancelled re-enables it after the toggle or onPause cancels the
 * task.
 */
package com.brarirel.entertainment.detectivebox.camera;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

public class CameraActivity extends BaseActivity {
    
    private final String TAG = getClass().getSimpleName();
    
    /**
     * Holds the last started task. A new one is made each time the toggle turns on, since an
     * AsyncTask can run only once.
     */
    private AsyncTask<Object, Integer, Object> mAutoShootTask;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.silent_main);
        System.gc();
        
        // Called here only for its warning; the result is ignored.
        checkSdCard();
        
        Button shoot = (Button) findViewById(R.id.shoot);
        shoot.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if (checkSdCard()) {
                    SilentKamera.getInstance().takePreviewPicture(getApplicationContext());
                }
            }
        });
        
        ToggleButton autoShoot = (ToggleButton) findViewById(R.id.autoShoot);
        autoShoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkSdCard()) {
                        mAutoShootTask = new AutoShootTask();
                        mAutoShootTask.execute();
                    } else {
                        // Unchecking runs this listener again with false, and that call can only
                        // cancel a task that is still running.
                        buttonView.setChecked(false);
                    }
                } else {
                    if (null != mAutoShootTask && !mAutoShootTask.isCancelled()) {
                        // cancel(false) does not interrupt the thread; the doInBackground loop
                        // exits at its next isCancelled check.
                        mAutoShootTask.cancel(false);
                    }
                }
            }
        });
    }
    
    @Override
    protected void onPause() {
        if (null != mAutoShootTask) {
            mAutoShootTask.cancel(false);
        }
        // The toggle shows auto shoot off, as the cancel has left it.
        ((ToggleButton) findViewById(R.id.autoShoot)).setChecked(false);
        super.onPause();
    }
    
    /**
     * Returns true only when the external storage state is MEDIA_MOUNTED. Otherwise it shows a
     * long toast and returns false, so callers need no message of their own.
     */
    private boolean checkSdCard() {
        boolean result = true;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, R.string.err_sdcard, Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }
    
    // ////////////////////////////////////////////////////////////////////////////////
    // Misc. click callbacks
    // ////////////////////////////////////////////////////////////////////////////////

    public void onHelpClick(View v) {
        showHelpMessage(R.string.help_silent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    
    /** Inner classes **/
    private class AutoShootTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Least number of milliseconds between two auto pictures.
         */
        private static final long INTERVAL = 1000;
        /**
         * Time of the last picture; 0 means none yet, so the first pass shoots at once.
         */
        private long mPassedTime = 0;
        private int mAutoShootCounter = 0;
        
        @Override
        protected void onPreExecute() {
            Button shutterButton = (Button) findViewById(R.id.shoot);
            shutterButton.setEnabled(false);
            
            // Each run starts its count and label at 0.
            mAutoShootCounter = 0;
            ((TextView) findViewById(R.id.autoShootCounter)).setText(String
                    .valueOf(mAutoShootCounter));
        }
        
        @Override
        protected Object doInBackground(Object... params) {
            while (!isCancelled()) {
                // The loop polls the clock without sleeping. For example, after a picture at t =
                // 5000, each pass before 6000 continues, and the next picture is taken at 6000 or
                // later.
                if (0L != mPassedTime && INTERVAL > (System.currentTimeMillis() - mPassedTime)) {
                    continue;
                }
                mPassedTime = System.currentTimeMillis();
                SilentKamera.getInstance().takePreviewPicture(getApplicationContext(), false);
                // Pre-increment makes the first published value 1; onProgressUpdate shows it on
                // the UI thread.
                publishProgress(++mAutoShootCounter);
            }
            return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.d(TAG, "auto shoot counter: " + values[0]);
            ((TextView) findViewById(R.id.autoShootCounter)).setText(values[0].toString());
        }
        
        @Override
        protected void onCancelled() {
            Button shutterButton = (Button) findViewById(R.id.shoot);
            shutterButton.setEnabled(true);
        }
    }

}
