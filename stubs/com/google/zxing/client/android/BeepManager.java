/*
 * Stand-in for the zxing Android client's BeepManager (the client app is not published as a
 * library). Takes any Activity where the client takes its own CaptureActivity. The beep is a
 * system tone (no sound file needed); beep and vibration follow the capture settings.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class BeepManager {

    public static final String KEY_PLAY_BEEP = "ZXing30_preferences_play_beep";
    public static final String KEY_VIBRATE = "ZXing30_preferences_vibrate";

    private static final int BEEP_VOLUME = 80;
    private static final long VIBRATE_DURATION = 200L;

    private final Activity activity;
    private final int tone;
    private final int toneMs;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Activity activity) {
        this(activity, ToneGenerator.TONE_PROP_BEEP, 150);
    }

    protected BeepManager(Activity activity, int tone, int toneMs) {
        this.activity = activity;
        this.tone = tone;
        this.toneMs = toneMs;
        updatePrefs();
    }

    public synchronized void updatePrefs() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        vibrate = prefs.getBoolean(KEY_VIBRATE, false);
        // Silent and vibrate-only ringer modes mute the beep, as on the phone itself.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        playBeep = prefs.getBoolean(KEY_PLAY_BEEP, true)
                && (audio == null || audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
        if (playBeep && toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, BEEP_VOLUME);
            } catch (RuntimeException e) {
                toneGenerator = null;
            }
        }
    }

    public synchronized void playBeepSoundAndVibrate() {
        if (playBeep && toneGenerator != null) {
            toneGenerator.startTone(tone, toneMs);
        }
        if (vibrate) {
            try {
                Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(VIBRATE_DURATION);
                }
            } catch (SecurityException e) {
                // No VIBRATE permission: beep only.
            }
        }
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
