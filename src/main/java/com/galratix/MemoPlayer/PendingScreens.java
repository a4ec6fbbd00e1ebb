package com.galratix.MemoPlayer;

import android.app.Activity;

/*
 * Temporary. The play screen starts SettingPrefActivity (settings issue), whose file is still on
 * the pom's exclude list. This empty screen only lets playActivity compile and run until then:
 * delete this file when SettingPrefActivity.java enters the build.
 */
class SettingPrefActivity extends Activity {
}
