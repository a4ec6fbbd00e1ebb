package com.galratix.MemoPlayer;

import android.app.Activity;

/*
 * Temporary. The play screen starts playActivity_listLookUpSrt (word lookup issue), whose file is
 * still on the pom's exclude list. This empty screen only lets playActivity compile and run until
 * then: delete this file when playActivity_listLookUpSrt.java enters the build.
 */
class playActivity_listLookUpSrt extends Activity {
}
