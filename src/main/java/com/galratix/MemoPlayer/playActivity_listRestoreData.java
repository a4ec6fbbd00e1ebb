package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the backups that BackupManager wrote under "backup/" (newest first); a tap copies the
 * chosen backup's folders back into the app directory and closes the list.
 */
public class playActivity_listRestoreData extends Activity {
	// The same folders BackupManager copies into each backup.
	private static final String[] FOLDERS = {"memoVideo", "memoAudio", "memoStream", "data",
			"playListVideo", "playListAudio", "playListStream"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice);

		List<String> stamps = new ArrayList<String>();
		// listFiles gives null when "backup" does not exist, and the list is then empty.
		File[] dirs = new File(StorageUtil.getAppDirectory() + "backup").listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only folders are backups; stray files in "backup" are not listed.
				if (dir.isDirectory()) stamps.add(dir.getName());
			}
		}
		// The folder names are "YYYY-MM-DD--HH-MM", so reverse name order is newest first.
		Collections.sort(stamps, Collections.<String>reverseOrder());

		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setClickable(true);
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stamps));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				restoreData((String) parent.getItemAtPosition(position));
			}
		});
	}

	private void restoreData(final String stamp) {
		// Copying runs in ProgressTask's computeResult, with a spinner shown until
		// dismissProgress.
		new ProgressTask(this) {
			@Override
			protected Long computeResult(String... params) {
				// The inverse of BackupManager.backupData: files of the backup replace the current
				// ones of the same name; other current files stay.
				for (String folder : FOLDERS) {
					File fromDir = new File(StorageUtil.getAppDirectory() + "backup/" + stamp + "/" + folder);
					File toDir = new File(StorageUtil.getAppDirectory() + folder);
					// Each folder has its own try, so a folder missing from the backup
					// (copyDirectory throws FileNotFoundException, an IOException) is skipped and
					// the others are still restored.
					try {
						org.apache.commons.io.FileUtils.copyDirectory(fromDir, toDir);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The result is not used by dismissProgress.
				return 0L;
			}

			@Override
			public void prepareUi() {
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}

			@Override
			protected void dismissProgress(Long result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.toast_listRestoreData_restoreOk, stamp), Toast.LENGTH_SHORT).show();
				finish();
			}
		}.execute();
	}
}
