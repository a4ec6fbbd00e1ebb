package com.galratix.MemoPlayer.dictionary;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Keeps the stored dictionary app entry ("package\nactivity" under "dictionary") pointing at an
 * installed package; anything else is reset to an empty pair.
 */
public class DictionaryAppChecker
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
                    // Only used as an existence probe; NameNotFoundException means the package was
                    // uninstalled, so the setting is cleared.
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

    private static String[] readStoredPair(Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // An empty string is mapped to {"",""} so verify always gets at least two elements for the
        // unset case.
        String dictionarySetting = prefs.getString("dictionary", "");
        if (!dictionarySetting.equals(""))
            return dictionarySetting.split("\n");
        else
            return new String[]{"",""};
    }

    private static void storePair(String packageName, String activityName, Activity activity)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing stores "\n", which is non-empty and splits to an empty array, so the next
        // verify resets it again.
        editor.putString("dictionary", packageName + "\n" + activityName);
        editor.commit();
    }
}
