/*
 * Copies seven app data folders into a new folder, backup/<stamp> under the app directory, using a
 * progress task that shows a spinner dialog. backupData builds the task and calls execute(). The
 * task's computeResult does the copying, and its dismissProgress closes the dialog and then calls
 * onBackupFinished, which subclasses can override. Each folder is copied inside its own try block,
 * so a failed copy is printed and the next folder is still attempted.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;
import java.io.IOException;

public class BackupManager {
	/**
	 * Passed to ProgressTask as the activity that hosts the progress dialog.
	 */
	Activity activity;
	private boolean backupOk = false;

	public BackupManager(Activity activity){
		this.activity = activity;
	}

	public void backupData(){
		new ProgressTask(activity){
			@Override
			protected Long computeResult(String... params) {
				// Resets the flag so a result from an earlier run does not carry over. It is set
				// true only after the playListAudio or playListStream copy succeeds.
				backupOk = false; // reset

				// One stamp is shared by every destination, so a run writes into a single folder.
				// If the stamp is S, memoVideo goes to appDir + "backup/S/memoVideo". Paths are
				// joined by plain string concatenation with no separator added.
				String stamp = MemoHelper.getDateTimeStamp();
				new File(StorageUtil.getAppDirectory() + "backup/" + stamp).mkdirs();

				File fromDir = new File(StorageUtil.getAppDirectory() + "memoVideo");
				File toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/memoVideo");
				try {
					// commons-io copies the whole folder recursively. A missing source folder
					// raises an IOException, which is caught, printed and skipped.
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
				} catch (IOException e) {
					e.printStackTrace();
				}

				fromDir = new File(StorageUtil.getAppDirectory() + "memoAudio");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/memoAudio");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
				} catch (IOException e) {
					e.printStackTrace();
				}

				fromDir = new File(StorageUtil.getAppDirectory() + "memoStream");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/memoStream");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				fromDir = new File(StorageUtil.getAppDirectory() + "data");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/data");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				fromDir = new File(StorageUtil.getAppDirectory() + "playListVideo");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/playListVideo");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				fromDir = new File(StorageUtil.getAppDirectory() + "playListAudio");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/playListAudio");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
					backupOk = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				fromDir = new File(StorageUtil.getAppDirectory() + "playListStream");
				toDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/playListStream");
				try {
					org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
					backupOk = true;
				} catch (IOException e) {
					e.printStackTrace();
				}

				// The result is a constant 0L that dismissProgress does not read.
				return 0L;
			}

			@Override
			public void prepareUi() {
				// progressDialog is inherited from ProgressTask; here it is only switched to an
				// indeterminate spinner.
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}

			@Override
			protected void dismissProgress(Long result) {
				// The null and isShowing checks avoid dismissing a dialog that was never shown or
				// is already closed.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// Runs whether or not the copies succeeded.
				onBackupFinished();
			}
		}.execute();
	}

	// Hook for subclasses, called after the backup task has finished.
	public void onBackupFinished() {
		
	}
}
