package com.galratix.MemoPlayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Text search of the word lookup: shows the text file beside the media ("Path"), one row per
 * line, and checks and scrolls to the line that holds most of the words looked up ("SRT").
 */
public class playActivity_search_text extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice);

		String txtPath = getIntent().getStringExtra("Path");
		if (txtPath == null)
			txtPath = "";

		// txtファイルを読み込み、ワードを含む行を探す
		FuzzySearch fuzzySearch = new FuzzySearch(txtPath, "");
		fuzzySearch.loadText(txtPath);
		fuzzySearch.setText(getIntent().getStringExtra("SRT"));
		fuzzySearch.search(txtPath);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_single_choice, fuzzySearch.getText().split("\n")));
		listView.setItemChecked(fuzzySearch.getCurrentIndex(), true);
		listView.setSelection(fuzzySearch.getCurrentIndex());
	}
}
