/*
 * Provides one shared SilentKamera, built when the holder is first used. release clears the
 * volatile field, so the next getInstance builds a fresh one inside a lock with a second null
 * check.
 */
package com.brarirel.entertainment.detectivebox.camera;

import com.brarirel.entertainment.detectivebox.Kamera;

public class SilentKamera extends Kamera {
    private static class LazyHolder {
        private static volatile SilentKamera instance = new SilentKamera();
    }
    
    public static final SilentKamera getInstance() {
        SilentKamera result = LazyHolder.instance;
        if (null == result) {
            synchronized (LazyHolder.class) {
                result = LazyHolder.instance;
                if (null == result) {
                    result = new SilentKamera();
                    LazyHolder.instance = result;
                }
            }
        }
        return result;
    }
    
    @Override
    public void release() {
        super.release();
        // Clearing the field is what makes getInstance build a new instance after release.
        LazyHolder.instance = null;
    }
    
}
