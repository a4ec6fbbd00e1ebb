package com.galratix.MemoPlayer.state;

import android.app.Activity;
import android.os.Bundle;

/**
 * Saves and restores the fields of an Activity that are marked for saving across re-creation.
 * No field of the app is marked, so there is nothing to write into or read from the Bundle.
 */
public class InstanceStateStore {

    public static void save(Activity activity, Bundle outState) {
    }

    /**
     * savedState is never read, so the null Bundle of a first creation is accepted.
     */
    public static void restore(Activity activity, Bundle savedState) {
    }
}
