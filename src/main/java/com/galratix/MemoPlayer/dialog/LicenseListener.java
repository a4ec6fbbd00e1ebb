/*
 * Callback the activity implements to learn that the license dialog has closed.
 */
package com.galratix.MemoPlayer.dialog;

public interface LicenseListener {
    void onLicenseDismissed();
}
