/*
 * Binds ThumbnailHolder items to rows showing a bitmap and a label. A row is inflated only when no
 * recycled view is given, and its two child views are cached in a holder kept in the view tag.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ImageItemAdapter extends ArrayAdapter<ThumbnailHolder> {
	private LayoutInflater inflater;

	public ImageItemAdapter(Context context, List<ThumbnailHolder> items) {
		super(context, 0, items);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		ItemViewHolder holder;
		// The item is taken from the list given to the superclass. It is read before the recycle
		// check because both branches bind it.
		ThumbnailHolder tempHolder = getItem(position);

		if (convertView == null) {
			view = inflater.inflate(R.layout.list_item_player, null);


			// View の要素達を取得する
			TextView textView = (TextView) view.findViewById(R.id.txt);

			holder = new ItemViewHolder();
			holder.textView = textView;
			holder.imageView = (ImageView) view.findViewById(R.id.item_image);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ItemViewHolder) view.getTag();
		}


		// Both image and text are rebound on every call, so a recycled row never keeps the
		// previous item's bitmap or label.
		holder.imageView.setImageBitmap(tempHolder.getThumbnail());
		holder.textView.setText(tempHolder.getLabel());


		return view;
	}

	static class ItemViewHolder {
		TextView textView;
		ImageView imageView;
	}	
}
