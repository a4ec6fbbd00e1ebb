/*
 * Looks up the app's native library directory through the package manager and stores it in a
 * static field that MediaPlayer's static block reads. If the package is not found, the stack trace
 * is printed and the field keeps its previous value, null before any successful call.
 */
package com.galratix.MemoPlayer.galratixMediaPlayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class NativeLibLoader {
    public static String nativeLibDir;
    static public void init(Context context) {
        try {
            ApplicationInfo appInfo = context.getApplicationContext().getPackageManager()
                    .getApplicationInfo("com.galratix.MemoPlayer", PackageManager.GET_SHARED_LIBRARY_FILES);
            nativeLibDir = appInfo.nativeLibraryDir;

            Log.i("hogehoge", "native library dir "+ appInfo.nativeLibraryDir);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
