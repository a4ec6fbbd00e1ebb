/*
 * Shows each string of an array as a light gray text row. Entries equal to "deleted" keep their
 * row but have their text hidden, and rows are recycled through a holder stored in the view tag.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class TextArrayAdapter extends ArrayAdapter<String> {

	private LayoutInflater inflater;
	private String [] items;
	private boolean noClick = false;

	public TextArrayAdapter(Context context, String [] items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		TextViewHolder holder;
		if (convertView == null) {

			// The layout is picked only when a new row is inflated, so a recycled row keeps
			// whichever layout it was built with.
			if(noClick){
				view = inflater.inflate(R.layout.list_item_single_noclick, null);
			}else{
				view = inflater.inflate(R.layout.list_item_single_ablist, null);
			}

			TextView textView = (TextView) view.findViewById(R.id.txt);

			// row と view holder を view に設定
			holder = new TextViewHolder();
			holder.textView = textView;
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (TextViewHolder) view.getTag();
		}

		holder.textView.setText(items[position]);
		// INVISIBLE rather than GONE keeps the space the text occupies. The else branch matters
		// because a recycled row may have been hidden for an earlier "deleted" entry.
		if(items[position].equals("deleted")) {
			holder.textView.setVisibility(View.INVISIBLE);
		}else{
			holder.textView.setVisibility(View.VISIBLE);
		}
		// The colour is reapplied on every bind, whether the row is new or recycled.
		holder.textView.setTextColor(Color.LTGRAY);

		return view;
	}

	static class TextViewHolder {
		TextView textView; 
	}
}
