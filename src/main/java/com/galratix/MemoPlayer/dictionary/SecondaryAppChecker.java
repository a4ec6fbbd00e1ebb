/*
 * Checks the second stored app entry, kept under "dictionary2" as "package\nactivity". The entry
 * is reset to an empty pair when it is missing, has an empty half, or names a package the
 * PackageManager cannot find. It mirrors DictionaryAppChecker, with a different preference key.
 */
package com.galratix.MemoPlayer.dictionary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class SecondaryAppChecker
{
    public static void verify(Activity activity)
    {
        String[] dictionarySetting = readStoredPair(activity);
        // A stored value without a newline, or with nothing after it, splits to one element and
        // is reset below like an empty one.
        if(dictionarySetting != null && dictionarySetting.length > 1)
        {
            if(!dictionarySetting[0].equals("") && !dictionarySetting[1].equals(""))
            {
                String packageName = dictionarySetting[0];

                PackageManager pm = activity.getPackageManager();
                try
                {
                    // Only the package is looked up and the returned info is discarded; the
                    // activity name after the newline is not checked.
                    pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    storePair("", "", activity);
                }
            }
            else
                storePair("", "", activity);
        }
        else
            storePair("", "", activity);
    }

    /**
     * An unset key yields {"",""}, which passes the length check in verify but fails the emptiness
     * check, so it is reset too.
     */
    private static String[] readStoredPair(Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        String dictionarySetting = prefs.getString("dictionary2", "");
        if (!dictionarySetting.equals(""))
            return dictionarySetting.split("\n");
        else
            return new String[]{"",""};
    }

    private static void storePair(String packageName, String activityName, Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // Example: a reset writes "\n"; on the next read, split("\n") drops the trailing empty
        // strings and returns an empty array, so verify resets it again. commit writes
        // synchronously.
        editor.putString("dictionary2", packageName + "\n" + activityName);
        editor.commit();
    }
}
