package com.galratix.MemoPlayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPickStream;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.google.android.youtube.player.StandInPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * reviewActivity over the stream memos: memoStream/<youtube id>_0_memo[Word]WithPlayer10.txt, played
 * with the YouTube player (type 10), with the Stream keys and the stream lists.
 */
public class reviewActivityStream extends reviewActivity {

	@Override
	protected String mediaType() {
		return "Stream";
	}

	@Override
	protected String[] playerDigits() {
		return new String[] {"10"};
	}

	@Override
	protected int studyMode() {
		return 1;
	}

	/** A stream card is named by its youtube id; MemoRecord adds the "_0" of its memo file. */
	@Override
	protected String cardName(String memoKey) {
		return memoKey.substring(0, memoKey.lastIndexOf('_'));
	}

	/** A stream card shows the title of its url list entry, without its categories; its id when the list has none. */
	@Override
	protected String mediaName(String youtubeId) {
		String title = UrlEntry.findTitle(youtubeId);
		if (title.equals("NO")) {
			return youtubeId;
		}
		int k = title.lastIndexOf("::");
		return k < 0 ? title : title.substring(k + 2);
	}

	@Override
	protected PlayerAdapter newPlayer(int type) {
		return new PlayerAdapter(new StandInPlayer());
	}

	/**
	 * "<youtube id>_0" to youtube id for the streams whose memos take part: those picked for review
	 * (flagReviewMemoPickStream), else those of the url list outside the deactivated categories,
	 * less the memo files the media filter unchecked.
	 */
	@Override
	protected HashMap<String, String> loadMediaMap() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		HashMap<String, String> idMap = new HashMap<String, String>();
		uncheckedFiles.clear();
		String[] lastList = MemoHelper.readTextLines("playListStreamPick/tmpLastList_review_Stream.txt");
		if (sp.getBoolean("flagReviewMemoPickStream", false) && lastList != null && lastList.length > 0) {
			for (String line : lastList) {
				String id = line.split(" \\|@\\| ", -1)[0];
				idMap.put(id + "_0", id);
			}
		} else {
			ArrayList<String> categories = new ArrayList<String>();
			String s = sp.getString("deactiveFolderFull_reviewStream", "");
			if (!s.equals("")) {
				categories.addAll(Arrays.asList(s.split("\n")));
			}
			for (UrlEntry entry : UrlEntry.loadEntries(categories)) {
				idMap.put(entry.youtubeId + "_0", entry.youtubeId);
			}
			s = sp.getString("mediaFilterUncheckedStream", "");
			if (!s.equals("")) {
				uncheckedFiles.addAll(Arrays.asList(s.split("\n")));
			}
		}
		return idMap;
	}

	@Override
	public void btnClick_filePick(View view) {
		Intent intent = new Intent(this, Util_ActivityListFilesPickStream.class);
		intent.putExtra("mode", "review");
		intent.putExtra("flagWord", flagWord);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	@Override
	public void btnClick_mediaFilter(View view) {
		Intent intent = new Intent(this, reviewActivityStream_listMemoMediaFilter.class);
		intent.putExtra("FlagWord", flagWord);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}
}
