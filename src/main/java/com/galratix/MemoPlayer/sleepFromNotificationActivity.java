package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Opened by a tap on sleepService's notification (extra "from" = "notification"): it ends the
 * background playback, brings sleepActivity back in the mode it was opened with, and closes.
 */
public class sleepFromNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The service's onDestroy cancels the notification and frees its player.
		stopService(new Intent(this, sleepService.class));

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = new Intent(this, sleepActivity.class);
		intent.putExtra("flagAudio", sp.getBoolean("flagAudio", false));
		intent.putExtra("iFlagStream", sp.getInt("iFlagStream", 0));
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
