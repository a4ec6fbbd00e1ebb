/*
 * Shows the lines of tmp/forLv.txt as a sorted list and returns the tapped line to the caller
 * under the extra "key.StringData". A tap shows a spinner and posts finishRunnable 100 ms later;
 * that runnable sets RESULT_OK and finishes. onPause removes any pending runnable. If the file
 * yields no lines, the activity finishes at once without setting a result.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class UtilActivity_file2lv extends Activity {
	private ProgressDialog progressDialog;
	private Context context;
	private String selectedItem;
	private Handler handler = new Handler();
	/**
	 * Becomes true once RESULT_OK with the selection has been set.
	 */
	private boolean resultSet = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice);
		String[] textLines = MemoHelper.readTextLines("tmp/forLv.txt");
		if (textLines == null) {
			finish();
			return;
		}

		((ListView) findViewById(R.id.listView)).setClickable(true);
		TextListAdapter adapter = new TextListAdapter(this, textLines);
		// Lines are sorted with PathComparator before they are shown.
		adapter.sort(new PathComparator());

		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setAdapter(adapter);
		this.context = this;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ListView listView = (ListView) parent;
				selectedItem = (String) listView.getItemAtPosition(position);

				// Closes any earlier spinner so repeated taps do not stack dialogs.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}

				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();

				handler.postDelayed(finishRunnable, 100);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the pending runnable means that leaving within the 100 ms delay delivers no
		// selection.
		handler.removeCallbacks(finishRunnable);

		if (resultSet) {
			setResult(RESULT_CANCELED);
		}
	}
	
	private Runnable finishRunnable = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("key.StringData", selectedItem);
			intent.putExtras(bundle);

			setResult(RESULT_OK, intent);
			resultSet = true;
			finish();

			// The spinner is dismissed after finish so it does not outlive the activity.
			progressDialog.dismiss();
		}
	};
}
