/*
 * Gives every screen of the app shared behaviour: two button-press sounds loaded once in onCreate,
 * a one-button help dialog, back and return-to-menu navigation, and an overlay banner that can be
 * shown or hidden. Subclasses must call super.onCreate before any playButtonPress call, because
 * the sound manager only exists from then on.
 */
package com.brarirel.entertainment.detectivebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Base of every screen: button sounds, the help dialog, the way back and the ad banner's place.
 */
public class BaseActivity extends Activity {
    private static final int BUTTON_PRESS_1 = 1;
    private static final int BUTTON_PRESS_2 = 2;

    private SoundManager mSoundManager;
    private View mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Two streams let both press sounds overlap. Keys 1 and 2 map to the two raw resources
        // below.
        mSoundManager = new SoundManager(this, 2);
        mSoundManager.addSound(BUTTON_PRESS_1, R.raw.button1);
        mSoundManager.addSound(BUTTON_PRESS_2, R.raw.button2);
    }

    protected void showHelpMessage(int resId) {
        new AlertDialog.Builder(this).setMessage(resId)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected void playButtonPress1() {
        mSoundManager.playSound(BUTTON_PRESS_1);
    }

    protected void playButtonPress2() {
        mSoundManager.playSound(BUTTON_PRESS_2);
    }

    /**
     * It is public and takes a single View so that layouts can bind it through android:onClick. It
     * plays the second press sound before closing this screen.
     */
    public void onClickBack(View v) {
        playButtonPress2();
        finish();
    }

    protected void returnToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if a main menu already exists in the task, every activity above it is
        // finished instead of a second menu being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Stand-in for the ad banner: no ad network is built in, so a plain placeholder view is laid
     * over the content at the given gravity.
     */
    protected void setAds(int gravity) {
        TextView banner = new TextView(this);
        banner.setText(R.string.temp_adplacement);
        banner.setGravity(Gravity.CENTER);
        banner.setBackgroundColor(Color.DKGRAY);
        banner.setTextColor(Color.WHITE);
        // The banner is added over the existing content, so it covers whatever lies at that edge.
        // Its height comes from the adSpace dimension, and gravity picks the edge, for example
        // Gravity.BOTTOM.
        addContentView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.adSpace), gravity));
        // Only the latest banner is kept, and displayAds and undisplayAds toggle that one.
        mAdView = banner;
    }

    protected void displayAds() {
        // Before setAds has run, this does nothing.
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    protected void undisplayAds() {
        if (mAdView != null) {
            // GONE rather than INVISIBLE, so the banner takes no layout space while hidden.
            mAdView.setVisibility(View.GONE);
        }
    }
}
