/*
 * Reports whether WRITE_EXTERNAL_STORAGE is granted as a three-way int that also tells callers
 * whether Android wants a rationale shown before asking again.
 */
package com.galratix.MemoPlayer.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class StoragePermissions
{
    public static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // 0:待機、1:OK、-1:NG
    public static int checkWriteStoragePermission(Activity activity)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                return 0;
            }
            else
            {
                // -1 also covers a permission that has never been requested, because
                // shouldShowRequestPermissionRationale returns false in that case too.
                return -1;
            }
        }
        else
        {
            return 1;
        }
    }
}
