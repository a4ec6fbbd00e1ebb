/*
 * Activity that lists the names stored in tmp/forLv.txt, sorted, and returns the tapped one to its
 * caller. onCreate reads the file through StorageUtil and closes at once if that gives null. A tap
 * stores the item, shows a spinner and posts finishAction 100 ms later, which returns the name
 * under key.StringData with RESULT_OK and finishes. onPause removes that pending post.
 */
package com.galratix.MemoPlayer.galratixUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galratix.MemoPlayer.PathComparator;
import com.galratix.MemoPlayer.R;

public class Util_ActivityList_File2lv extends Activity {
	private Context context;
	private Handler handler = new Handler();
	private String selectedItem;
	private ProgressDialog progressDialog;
	private boolean finished = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.util_list_item_single_choice);

		String[] fileList = StorageUtil.readFileLines("tmp/forLv.txt");
		if (fileList == null) {
			finish();
			return;
		}

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setClickable(true);

		ItemAdapter adapter = new ItemAdapter(this,fileList);
		// ArrayAdapter keeps an array as a list backed by that array, so sorting here also
		// reorders items, which getView reads by position.
		adapter.sort(new PathComparator());

		ListView lv = (ListView)findViewById(R.id.listView);
		lv.setAdapter(adapter);

		context = this;
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListView listView = (ListView) parent;
				selectedItem = (String) listView.getItemAtPosition(position);

				// Dismissing an earlier dialog keeps a second tap from leaving a spinner behind.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = new ProgressDialog(context);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();

				// The delay lets the spinner show before closing; onPause cancels the post if the
				// activity leaves first.
				handler.postDelayed(finishAction, 100);
			}
		});
	}

	private Runnable finishAction = new Runnable() {
		@Override
		public void run() {
			Intent data = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("key.StringData", selectedItem);
			data.putExtras(bundle);
			setResult(RESULT_OK, data);
			finished = true;
			finish();
			progressDialog.dismiss();
		}
	};

	@Override
	public void onPause() {
		super.onPause();
		handler.removeCallbacks(finishAction);

		if (finished) {
			setResult(RESULT_CANCELED);
		}
	}

	public class ItemAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		private String[] items;
		private boolean nonClickable = false;

		public ItemAdapter(Context context, String[] items) {
			super(context, 0, items);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// Rows are inflated only when no recycled view is given; the ViewHolder kept as the
			// tag spares later calls a findViewById lookup.
			if (convertView == null) {
				if (nonClickable) {
					view = inflater.inflate(R.layout.util_item_single_noclick, null);
				} else {
					view = inflater.inflate(R.layout.util_item_single, null);
				}
				TextView label = (TextView) view.findViewById(R.id.txt);

				holder = new ViewHolder();
				holder.label = label;
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.label.setText(this.items[position]);
			holder.label.setTextColor(Color.LTGRAY);
			return view;
		}

		private class ViewHolder {
			TextView label;
		}

	}
}
