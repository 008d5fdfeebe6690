/*
 * Shared helpers for the Robolectric screen tests: making every media source playable, finding a
 * view by its text, and running the main looper until work from other threads has arrived.
 */
package com.brarirel.entertainment.detectivebox;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

/**
 * Helpers shared by the screen tests.
 */
public final class ScreenTests {
    private ScreenTests() {
    }

    /** Stands for the device's decoder: every data source plays for the given length. */
    public static void decodableMedia(final int durationMs) {
        // Every data source gets the same info, so any resource a screen plays can be prepared.
        // The second argument is a preparation delay of zero.
        ShadowMediaPlayer.setMediaInfoProvider(
                dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** The button that a layout binds by android:onClick, found by its word. */
    public static View withText(Activity activity, String text) {
        // The search starts from the decor view, so views added with addContentView are found too.
        View found = find(activity.getWindow().getDecorView(), text);
        if (found == null) {
            // fail throws, so a null is never returned.
            fail("no view reads " + text);
        }
        return found;
    }

    private static View find(View view, String text) {
        // contentEquals compares characters only, so styled text still matches. The first match in
        // depth-first child order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until work handed over by another thread has arrived. */
    public static void idleUntil(Callable<Boolean> arrived) throws Exception {
        // 200 passes with 20 ms sleeps give other threads about four seconds.
        for (int i = 0; i < 200; i++) {
            // Runs everything posted to the main looper so far, including what other threads
            // handed over.
            shadowOf(Looper.getMainLooper()).idle();
            if (arrived.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
