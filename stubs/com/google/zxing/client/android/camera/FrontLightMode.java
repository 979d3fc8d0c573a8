/*
 * Stand-in for the zxing Android client's FrontLightMode (the client app is not published as a
 * library). Written from the callers in com.zalnerio.xscanpet.CaptureActivity: the torch setting
 * of the capture screen, kept in the default SharedPreferences.
 */
package com.google.zxing.client.android.camera;

import android.content.SharedPreferences;

public enum FrontLightMode {

    /** Torch always on. */
    ON,
    /** Torch on in the dark, as the light sensor tells (AmbientLightManager). */
    AUTO,
    /** Torch always off. */
    OFF;

    public static final String KEY_FRONT_LIGHT_MODE = "ZXing30_preferences_front_light_mode";

    public static FrontLightMode readPref(SharedPreferences sharedPrefs) {
        try {
            return valueOf(sharedPrefs.getString(KEY_FRONT_LIGHT_MODE, OFF.toString()));
        } catch (IllegalArgumentException e) {
            return OFF;
        }
    }

    public static void setOn(SharedPreferences sharedPrefs) {
        write(sharedPrefs, ON);
    }

    public static void setOff(SharedPreferences sharedPrefs) {
        write(sharedPrefs, OFF);
    }

    public static void setAuto(SharedPreferences sharedPrefs) {
        write(sharedPrefs, AUTO);
    }

    private static void write(SharedPreferences sharedPrefs, FrontLightMode mode) {
        sharedPrefs.edit().putString(KEY_FRONT_LIGHT_MODE, mode.toString()).apply();
    }
}
