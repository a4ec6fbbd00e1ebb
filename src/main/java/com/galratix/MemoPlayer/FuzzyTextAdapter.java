/*
 * Supplies list rows that each show one string from a fixed array in a MagicTextView with white
 * text, reusing recycled rows through a holder kept in the view's tag.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class FuzzyTextAdapter extends ArrayAdapter<String> {	
	private LayoutInflater inflater;
	/**
	 * This is the same array handed to the superclass, and getView indexes it by position.
	 */
	private String [] items;

	public FuzzyTextAdapter(Context context, String [] items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		FuzzyViewHolder holder;
		// A row is inflated only when no recycled view is supplied; storing the holder as the tag
		// lets later calls skip findViewById.
		if (convertView == null) {

			view = inflater.inflate(R.layout.list_item_single_noclick_fuzzy, null);

			MagicTextView txFuzzy = (MagicTextView) view.findViewById(R.id.txFuzzy);

			// row と view holder を view に設定
			holder = new FuzzyViewHolder();
			holder.fuzzyText = txFuzzy;
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (FuzzyViewHolder) view.getTag();
		}

		holder.fuzzyText.setText(items[position]);
		// The colour is set on every bind, not only on inflate, so a recycled row always ends up
		// white.
		holder.fuzzyText.setTextColor(Color.WHITE);

		return view;
	}

	static class FuzzyViewHolder {
		MagicTextView fuzzyText; 
	}	
}
