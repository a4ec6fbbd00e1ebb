package com.galratix.MemoPlayer;

import android.app.Activity;

/*
 * Temporary. The play screen starts SettingPrefActivity (settings issue) and
 * playActivity_listLookUpSrt (word lookup issue), whose files are still on the pom's exclude list.
 * These two empty screens only let playActivity compile and run until then: delete this file when
 * SettingPrefActivity.java and playActivity_listLookUpSrt.java enter the build.
 */
class SettingPrefActivity extends Activity {
}

class playActivity_listLookUpSrt extends Activity {
}
