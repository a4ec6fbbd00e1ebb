package com.galratix.MemoPlayer.preference;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Boolean flags shared between screens, kept in the default SharedPreferences like every other
 * setting of the app. An unset flag reads as false.
 */
public class PreferenceHelper {

    public static void putBoolean(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
