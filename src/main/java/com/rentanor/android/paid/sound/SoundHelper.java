/*
 * Keeps one SoundPool for the whole process in a static field and loads the game's five sounds
 * into it. The first SoundHelper built does the loading, and later ones return at once. Because of
 * this, only the first constructor's Context is ever used. resume() takes the same class lock as
 * the constructor's block, so it never runs while the sounds are being loaded.
 */
package com.rentanor.android.paid.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.rentanor.android.paid.R;

/**
 * The paid edition's shared sound pool. The first instance loads the game's sounds; later ones
 * find them loaded.
 */
public class SoundHelper {

    /**
     * Null until the first constructor runs, and never reset in this class after that, so it is
     * created once per process.
     */
    private static SoundPool soundPool;

    public SoundHelper(Context context) {
        // The check and the creation share one lock on the class, so two constructors running at
        // once can't both see null and build two pools.
        synchronized (SoundHelper.class) {
            if (soundPool != null) {
                return;
            }
            // The pool plays at most 10 streams at once on the music stream; the load calls give
            // each sound priority 1 and throw away the sound IDs they return.
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
            soundPool.load(context, R.raw.fill, 1);
            soundPool.load(context, R.raw.pop1, 1);
            soundPool.load(context, R.raw.pop2, 1);
            soundPool.load(context, R.raw.pop3, 1);
            soundPool.load(context, R.raw.pop_red, 1);
        }
    }

    /** Resumes the streams the pool paused. */
    public static synchronized void resume() {
        if (soundPool != null) {
            soundPool.autoResume();
        }
    }
}
