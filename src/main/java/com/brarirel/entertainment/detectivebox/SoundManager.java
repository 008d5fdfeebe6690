/*
 * Loads short sound resources into one SoundPool and plays them by ids the caller picks, mapping
 * each of those ids to the pool's own sample id.
 */
package com.brarirel.entertainment.detectivebox;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds loaded into a SoundPool and played by the caller's own id.
 */
public class SoundManager {
    private Context mContext;
    private SoundPool mSoundPool;
    private SparseIntArray mSoundIds = new SparseIntArray();

    public SoundManager(Context context, int maxStreams) {
        mContext = context;
        // STREAM_MUSIC ties playback to the media volume. The last argument is the sample-rate
        // quality, for which 0 is the default.
        mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    public void addSound(int id, int resId) {
        // load runs asynchronously, so a sound played right after adding may not be ready yet.
        // Reusing an id points it at the new sample.
        mSoundIds.put(id, mSoundPool.load(mContext, resId, 1));
    }

    public void playSound(int id) {
        // An id that was never added reads as 0 from the SparseIntArray. The other arguments set
        // full volume on both sides, priority 1, no looping and normal speed.
        mSoundPool.play(mSoundIds.get(id), 1.0f, 1.0f, 1, 0, 1.0f);
    }
}
