/*
 * Plays a short feedback cue. create() fills the two flags and the context, then play() beeps,
 * vibrates, or does both. The beep and the vibration start back to back without waiting for each
 * other, and a failure to set up the tone only skips the beep.
 */
package app.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

// 提示音和/或震动
public class FeedbackPlayer {
    public boolean beep;
    public boolean vibrate;
    public Context context;

    public static FeedbackPlayer create(boolean beep, boolean vibrate, Context context) {
        FeedbackPlayer player = new FeedbackPlayer();
        player.beep = beep;
        player.vibrate = vibrate;
        player.context = context;
        return player;
    }

    public void play() {
        if (beep) {
            try {
                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                // Release waits 300 ms, twice the 150 ms tone, so the generator is not freed while
                // the beep still sounds. The main-looper Handler makes this work even when play()
                // is called off the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tone.release();
                    }
                }, 300);
            } catch (RuntimeException e) {
                Log.e("FeedbackPlayer", "播放提示音失败", e);
            }
        }
        if (vibrate) {
            // context is only read on this branch, so a player built with a null context works as
            // long as vibrate is false.
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(200);
                }
            }
        }
    }
}
