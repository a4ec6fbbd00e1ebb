/*
 * Shows three card-player choices, each a decoded drawable thumbnail with a label, and on a tap
 * returns the chosen label to the calling activity and closes.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class playActivity_listCardPlayer extends Activity {
	private Bitmap cardBitmap1;
	private Bitmap cardBitmap2;
	private Bitmap cardBitmap3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_list_item_single_choice);
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setClickable(true);
		// Get the image from drawable resource as bitmap object

		cardBitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp8_0);
		cardBitmap2 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp8_1);
		cardBitmap3 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp8_2);
		List<ThumbnailHolder> myObList = new ArrayList<ThumbnailHolder>();
		
		
		ThumbnailHolder myOb1 = new ThumbnailHolder();
		myOb1.setThumbnail(cardBitmap1);
		myOb1.setLabel(getString(R.string.preference_listItem1_cardPlayer));
		ThumbnailHolder myOb2 = new ThumbnailHolder();
		myOb2.setThumbnail(cardBitmap2);
		myOb2.setLabel(getString(R.string.preference_listItem2_cardPlayer));
		ThumbnailHolder myOb3 = new ThumbnailHolder();
		myOb3.setThumbnail(cardBitmap3);
		myOb3.setLabel(getString(R.string.preference_listItem3_cardPlayer));
		myObList.add(myOb1);
		myObList.add(myOb2);
		myObList.add(myOb3);
		// Item order in the list matches the order added: first, second, third choice.
		ImageItemAdapter cardAdapter = new ImageItemAdapter(this, myObList);
		lv.setAdapter(cardAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				ThumbnailHolder hit = (ThumbnailHolder) ((ListView) parent)
						.getItemAtPosition(position);
				Intent i = new Intent();
				Bundle data = new Bundle();
				// The caller receives the localized label text under "key.chooseCardPlayer", not a
				// position, so matching it depends on the same string resources.
				data.putString("key.chooseCardPlayer", hit.getLabel());
				i.putExtras(data);
				// RESULT_OK with the data bundle is set before finish so the result reaches the
				// caller.
				setResult(RESULT_OK, i);
				finish();
			}
		});

	}

}
