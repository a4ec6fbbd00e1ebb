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

/**
 * Lists the three players with thumbnails. A tap returns the chosen label ("N:name", N = player
 * type 0 to 2) under "key.choosePlayer" with RESULT_OK and closes the list.
 */
public class playActivity_listPlayer extends Activity {
	private Bitmap playerBitmap1;
	private Bitmap playerBitmap2;
	private Bitmap playerBitmap3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_list_item_single_choice);
		ListView lv = (ListView) findViewById(R.id.listView);
		lv.setClickable(true);

		// The three thumbnails match the three labels in the same order.
		playerBitmap1 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp7_0);
		playerBitmap2 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp7_1);
		playerBitmap3 = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.comp7_2);
		List<ThumbnailHolder> myObList = new ArrayList<ThumbnailHolder>();

		ThumbnailHolder myOb1 = new ThumbnailHolder();
		myOb1.setThumbnail(playerBitmap1);
		myOb1.setLabel(getString(R.string.preference_listItem1_player));
		ThumbnailHolder myOb2 = new ThumbnailHolder();
		myOb2.setThumbnail(playerBitmap2);
		myOb2.setLabel(getString(R.string.preference_listItem2_player));
		ThumbnailHolder myOb3 = new ThumbnailHolder();
		myOb3.setThumbnail(playerBitmap3);
		myOb3.setLabel(getString(R.string.preference_listItem3_player));
		// List order follows listItem1 to listItem3; the result uses the label, not the position.
		myObList.add(myOb1);
		myObList.add(myOb2);
		myObList.add(myOb3);
		ImageItemAdapter playerAdapter = new ImageItemAdapter(this, myObList);
		lv.setAdapter(playerAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The adapter holds ThumbnailHolder objects, so the cast matches what was added
				// above.
				ThumbnailHolder hit = (ThumbnailHolder) ((ListView) parent)
						.getItemAtPosition(position);
				Intent i = new Intent();
				Bundle data = new Bundle();
				// The players read the number before ':' of this label as the player type.
				data.putString("key.choosePlayer", hit.getLabel());
				i.putExtras(data);
				// The caller reads the label from the result; a back press instead returns without
				// this data.
				setResult(RESULT_OK, i);
				finish();
			}
		});

	}
}
