/*
 * Runs one of three actions chosen by the string extra "action": a license dialog, a share
 * chooser, or a version and thanks tip. The activity finishes when the action ends. For the
 * license dialog that happens through the LicenseListener callback, for sharing right after the
 * chooser starts, and for the tip when the guide is dismissed. An unrecognised action leaves the
 * activity open on its layout.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;

import com.galratix.MemoPlayer.dialog.LicenseDialog;
import com.galratix.MemoPlayer.dialog.LicenseListener;

public class TraActivity extends FragmentActivity implements LicenseListener {
	private Activity activity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tra);

		this.activity = this;

		Intent intent = getIntent();
		String action = intent.getStringExtra("action");

		// The caller must supply the action extra, since equals is called on it directly.
		if(action.equals("actionUseful")) {
			showUsefulDialog();
		}else if(action.equals("actionShare")) {
			shareApp();
		}else if(action.equals("actionInfo")) {
			showInfoDialog();
		}
	}

	@Override
	public void onLicenseDismissed() {
		this.finish();
	}

	private void showUsefulDialog() {
		LicenseDialog dialog = new LicenseDialog();
		// The fragment is tagged with DialogFragment's simple class name.
		dialog.show(getSupportFragmentManager(), DialogFragment.class.getSimpleName());
	}

	private void shareApp() {
		String title = "[Android]" + getString(R.string.app_name);
		String body = title + " https://play.google.com/store/apps/details?id=com.galratix.MemoPlayer";
		android.support.v4.app.ShareCompat.IntentBuilder builder = android.support.v4.app.ShareCompat.IntentBuilder.from(this);
		builder.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));
		builder.setSubject(title);
		builder.setText(body);
		builder.setType("text/plain");
		// Finishing right after starting the chooser keeps this activity from staying behind it.
		builder.startChooser();
		finish();
	}

	private void showInfoDialog(){
		// Calls super.onDismiss first, then finishes the host activity once the tip is closed.
		new ExplainGuide(activity){
			@Override
			public void onDismiss() {
				super.onDismiss();
				TraActivity.this.finish();
			}
		}.showTextTip("4m", "left",
				"(" + getString(R.string.setting_info_version) + ":"+ getAppVersion(this) + ")\n\n" +
				getString(R.string.setting_thanks)
				, R.id.rlRoot, R.id.rlRoot, 20, true, 100);
	}

	/**
	 * Returns the installed versionName, or an empty string if the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;
		String version = "";
		try {
			packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
