/*
 * Presents subtitle text as a checkable word list and turns the checked words into an action. Two
 * buttons send a cleaned query through ACTION_SEARCH to the first or second dictionary app, a
 * third opens playActivity_search_text on the .txt file beside the media, and a fourth opens an
 * edit popup that saves a memo. When flagWord is set, saved memos pile up in allCards and go back
 * as this activity's result; otherwise MemoSaver writes them using the player settings read in
 * onResume. The back key shows a spinner and then finishes.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galratix.MemoPlayer.dialog.PopupDialog;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.galratix.MemoPlayer.state.InstanceStateStore;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class playActivity_listLookUpSrt extends FragmentActivity {

	private ListView listView;
	/**
	 * Tokens of srtText; list positions index this array directly, so a checked position p always
	 * means words[p].
	 */
	private String[] words;
	/**
	 * The dictPackage fields are used only when longer than three characters; mediaPath is never
	 * null after onCreate, and memoArg feeds the edit popup's time and cue fields.
	 */
	private String srtText, dictClass, dictPackage, dictClass2, dictPackage2,
			mediaPath, mediaName, txtPath, memoArg;
	private int memoFileListId;
	private Intent resultIntent;
	private Bundle resultExtras;
	/**
	 * Picks where a saved memo goes, returned in the result or written by MemoSaver, and also
	 * blocks forwarding the text search result.
	 */
	private boolean flagWord;
	private MemoRecord memoRecord;
	private Handler mHandler = new Handler();
	private ProgressDialog progreDlg;
	private boolean audioFlag = false;
	/**
	 * Filled by loadPreferences on each resume and passed to MemoSaver only.
	 */
	private int streamFlag = 0, playerId;

	/**
	 * Grows with each save while the activity lives, and the whole list is re-sent each time.
	 */
	ArrayList<MemoRecord> allCards = new ArrayList<MemoRecord>();

	private final Runnable finishRunnable = new Runnable() {
		public void run() {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_list_item_multiple_choice_button);

		if (progreDlg != null && progreDlg.isShowing()) {
			progreDlg.dismiss();
		}
		// Shown by finishCoolProc and dismissed in onPause.
		progreDlg = new ProgressDialog(this);

		Intent intent = this.getIntent();
		srtText = intent.getStringExtra("SRT");
		dictClass = intent.getStringExtra("DICa");
		dictPackage = intent.getStringExtra("DICp");
		dictClass2 = intent.getStringExtra("DICa2");
		dictPackage2 = intent.getStringExtra("DICp2");
		memoFileListId = intent.getIntExtra("memoFileListId", 0);
		mediaPath = intent.getStringExtra("Path");
		// The callers send no "Path" for a path of four characters or fewer.
		if (mediaPath == null)
			mediaPath = "";
		mediaName = intent.getStringExtra("mediaName");
		memoArg = intent.getStringExtra("MemoArg");

		// Without an extension no txtPath is built, so the text search button is hidden below;
		// the words can still be looked up.
		int i = mediaPath.lastIndexOf('.');
		// For example "/m/clip.mp4" gives txtPath "/m/clip.txt".
		if (i < 0) {
			Toast.makeText(this.getApplicationContext(), "error@path",
					Toast.LENGTH_SHORT).show();
			txtPath = "";
		} else {
			txtPath = mediaPath.substring(0, i) + ".txt";
		}

		flagWord = intent.getBooleanExtra("flagWord", false);

		// With no .txt file beside the media, the text search button is removed from the layout.
		if (!new File(txtPath).exists()) {
			// ボタン非表示
			Button btnOk3 = (Button) this.findViewById(R.id.btnOk3);
			btnOk3.setVisibility(View.GONE);
		}

		// Runs of ?, !, ., comma or whitespace separate words, so "Hi, you!" gives ["Hi", "you"];
		// a leading delimiter produces an empty first entry, trailing ones produce none.
		words = srtText
				.split("[?!.,\\s]+");
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, words);

		listView = (ListView) this.findViewById(R.id.listView);
		// Multiple choice mode is what lets each button read getCheckedItemPositions.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(adapter);

		// Created once, so every save reuses the same Intent and Bundle.
		resultIntent = new Intent();
		resultExtras = new Bundle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		InstanceStateStore.save(this, outState);
	}

	public void btnClick_multi_check(View view) {

		// Keys come out in ascending order, so words join in list order; unchecked rows can stay
		// with a false value, hence the valueAt test.
		SparseBooleanArray checked = listView.getCheckedItemPositions();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				// Each word gets a trailing space; trim below removes the last one.
				sb.append(words[checked.keyAt(i)] + " ");
			}
		}

		// ユーザの選択したワードを辞書で調べる
		Intent intent = new Intent();
		// An explicit component is set only for a configured package; otherwise the system
		// resolves ACTION_SEARCH on its own.
		if (dictPackage.length() > 3) {
			intent.setClassName(dictPackage, dictClass);// Word Lookup
		}

		// The nested calls run the two leading passes first, ASCII set then full-width set, then
		// the two trailing passes in the same set order.
		String out_str = MemoHelper.stripTrailing(MemoHelper
				.stripTrailing(MemoHelper.stripLeading(MemoHelper.stripLeading(
						sb.toString().trim(), " !\"#$%&'()=~-^@`[]{};:+*,./<>?_"),
						"　！”＃＄％＆’（）＝～－＾＠「」‘｛｝；：＋＊、。・￥＜＞？＿"),
				" !\"#$%&'()=~-^@`[]{};:+*,./<>?_"),
				"　！”＃＄％＆’（）＝～－＾＠「」‘｛｝；：＋＊、。・￥＜＞？＿");

		ClipboardHelper clipHelper = new ClipboardHelper(
				playActivity_listLookUpSrt.this);
		clipHelper.copyText(null, out_str);

		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, out_str);
		try {
			// 辞書の案内を表示する
			if (dictPackage.length() < 3) {
				new ExplainGuide(playActivity_listLookUpSrt.this)
						.showTextTip(
								"tr",
								"center",
								getString(R.string.explain032_subtitle_dicsetting),
								R.id.rlRoot, R.id.btnOk, 20, false,
								32);
			}

			// If no activity can take the intent, the exception is caught and a toast is shown.
			startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(this,
					getString(R.string.toast_listLookUpSrt_noApp),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow as the first lookup but with the second dictionary pair, and the tip anchors to
	 * btnOk2.
	 */
	public void btnClick_multi_check2(View view) {

		SparseBooleanArray checked = listView.getCheckedItemPositions();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				sb.append(words[checked.keyAt(i)] + " ");
			}
		}

		// ユーザの選択したワードを辞書で調べる
		Intent intent = new Intent();
		if (dictPackage2.length() > 3) {
			intent.setClassName(dictPackage2, dictClass2);
		}

		String out_str = MemoHelper.stripTrailing(MemoHelper
				.stripTrailing(MemoHelper.stripLeading(MemoHelper.stripLeading(
						sb.toString().trim(), " !\"#$%&'()=~-^@`[]{};:+*,./<>?_"),
						"　！”＃＄％＆’（）＝～－＾＠「」‘｛｝；：＋＊、。・￥＜＞？＿"),
				" !\"#$%&'()=~-^@`[]{};:+*,./<>?_"),
				"　！”＃＄％＆’（）＝～－＾＠「」‘｛｝；：＋＊、。・￥＜＞？＿");

		ClipboardHelper clipHelper = new ClipboardHelper(
				playActivity_listLookUpSrt.this);
		clipHelper.copyText(null, out_str);

		intent.setAction(Intent.ACTION_SEARCH);
		intent.putExtra(SearchManager.QUERY, out_str);
		try {
			// 辞書の案内を表示する
			if (dictPackage2.length() < 3) {
				new ExplainGuide(playActivity_listLookUpSrt.this)
						.showTextTip(
								"tr",
								"center",
								getString(R.string.explain032_subtitle_dicsetting),
								R.id.rlRoot, R.id.btnOk2, 20, false,
								32);
			}

			startActivity(intent);

		} catch (Exception e) {
			Toast.makeText(this,
					getString(R.string.toast_listLookUpSrt_noApp),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void btnClick_multi_check3(View view) {

		SparseBooleanArray checked = listView.getCheckedItemPositions();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				sb.append(words[checked.keyAt(i)] + " ");
			}
		}

		// txtファイルを表示し、テキスト検索をさせる。
		Intent intent = new Intent(playActivity_listLookUpSrt.this,
				playActivity_search_text.class);

		// An empty builder means nothing was checked, so the whole subtitle is searched.
		if (sb.toString().equals("")) {
			intent.putExtra("SRT", srtText);
		} else {
			intent.putExtra("SRT", sb.toString());
		}
		if (txtPath == null)
			txtPath = "";
		// Path is sent only for a media path longer than four characters; txtPath may still be
		// empty when the path had no extension.
		if (mediaPath.length() > 4)
			intent.putExtra("Path", txtPath);

		// Request code 234 is what onActivityResult matches.
		startActivityForResult(intent, 234);
	}

	public void btnClick_multi_check4(View view) {

		if (mediaPath == null)
			mediaPath = "";
		// For a short or empty media path the button does nothing.
		if (mediaPath.length() > 4) {

			SparseBooleanArray checked = listView.getCheckedItemPositions();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < checked.size(); i++) {
				if (checked.valueAt(i)) {
					sb.append(words[checked.keyAt(i)] + " ");
				}
			}

			if (sb.toString().equals("")) {
				showEditPopup(srtText);
			} else {
				showEditPopup(sb.toString());
			}
		}
	}

	private void setupEditDialog(Dialog dialog) {

		// ダイアログのレイアウト微調整
		dialog.findViewById(R.id.tl2Btn).setVisibility(View.INVISIBLE);
		dialog.findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);

		// "編集モード"
		dialog.findViewById(R.id.txQ).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.etxQ).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.txExtra).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.etxExtra).setVisibility(View.VISIBLE);

		dialog.findViewById(R.id.tlBtn).setVisibility(View.VISIBLE);
	}

	public void showEditPopup(String body) {

		// Views are wired in onShown because the dialog's views exist only after the fragment has
		// shown it.
		final PopupDialog popupDialog = new PopupDialog();
		final Activity activity = this;
		popupDialog.setListener(new PopupDialog.PopupListener() {

			@Override
			public void onShown() {
				EditText extraEdit;

				Button cancelButton, saveButton, clearButton;
				cancelButton = (Button) popupDialog.getDialog().findViewById(
						R.id.btnCancel2sides);
				clearButton = (Button) popupDialog.getDialog().findViewById(
						R.id.btnClear);

				TextView txStart = (TextView) popupDialog.getDialog()
						.findViewById(R.id.txStart);
				TextView txEnd = (TextView) popupDialog.getDialog()
						.findViewById(R.id.txEnd);
				final EditText questionEdit = (EditText) popupDialog
						.getDialog().findViewById(R.id.etxQ);
				extraEdit = (EditText) popupDialog.getDialog().findViewById(
						R.id.etxExtra);

				setupEditDialog(popupDialog.getDialog());
				popupDialog.getDialog().findViewById(R.id.btnSub1ToQnow)
						.setVisibility(View.INVISIBLE);
				popupDialog.getDialog().findViewById(R.id.btnSub2ToQnow)
						.setVisibility(View.INVISIBLE);
				popupDialog.getDialog().findViewById(R.id.btnSub1ToQstart)
						.setVisibility(View.INVISIBLE);
				popupDialog.getDialog().findViewById(R.id.btnSub2ToQstart)
						.setVisibility(View.INVISIBLE);

				saveButton = (Button) popupDialog.getDialog().findViewById(
						R.id.btnSave);

				final String cue;
				String extra;
				int posStart = 0, posEnd = 0;
				final int duration;

				// memoArg is expected as at least five fields joined by " |@| ": duration, start ms, end
				// ms, cue, extra; the -1 limit keeps trailing empty fields, so an empty extra
				// still yields index 4, but fewer than five fields throws here.
				String argArry[] = memoArg
						.split(" \\|@\\| ", -1);

				// 項目を抜き出す
				duration = MemoHelper.parseIntOrDefault(argArry[0], 0);
				posStart = MemoHelper.parseIntOrDefault(argArry[1], 0);
				posEnd = MemoHelper.parseIntOrDefault(argArry[2], 0);
				cue = argArry[3];
				extra = argArry[4];

				// Hours, then minutes within the hour, then seconds within the minute: 3,725,000
				// ms gives 1, 62-60=2, 3725-3720=5, shown as "01:02:05".
				String tmp = String
						.format("%02d:%02d:%02d",
								TimeUnit.MILLISECONDS.toHours(posStart),
								TimeUnit.MILLISECONDS
										.toMinutes(posStart)
										- TimeUnit.HOURS
												.toMinutes(TimeUnit.MILLISECONDS
														.toHours(posStart)),
								TimeUnit.MILLISECONDS
										.toSeconds(posStart)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes(posStart)));
				txStart.setText(tmp);

				tmp = String
						.format("%02d:%02d:%02d",
								TimeUnit.MILLISECONDS.toHours(posEnd),
								TimeUnit.MILLISECONDS.toMinutes(posEnd)
										- TimeUnit.HOURS
												.toMinutes(TimeUnit.MILLISECONDS
														.toHours(posEnd)),
								TimeUnit.MILLISECONDS.toSeconds(posEnd)
										- TimeUnit.MINUTES
												.toSeconds(TimeUnit.MILLISECONDS
														.toMinutes(posEnd)));
				txEnd.setText(tmp);

				// The question field starts with the checked words or the whole subtitle.
				questionEdit.setText(body);

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popupDialog.dismiss();
						PopupHelper.popupVisible = false;
					}
				});

				// Final copies let the save listener capture the parsed positions.
				final int start = posStart;
				final int end = posEnd;

				saveButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Saving happens only while the dialog is still showing; it is dismissed
						// either way.
						if (popupDialog.getDialog().isShowing()) {
							boolean flag = false;

							if (flagWord) {
								memoRecord = new MemoRecord();
								memoRecord.setName(mediaName);
								memoRecord.setStart(start);
								memoRecord.setEnd(end);
								memoRecord.setSpeed(0);
								memoRecord.setLabel(cue);
								// 改行を区切り文字に置き換える
								String extraStr = extraEdit.getText()
										.toString().replace("\\n", "_@_")
										.replace("\n", "_@_");
								memoRecord.setComment(extraStr);
								memoRecord.setBody(questionEdit.getText()
										.toString().replace("\\n", "_@_")
										.replace("\n", "_@_"));

								String dataStr = MemoHelper
										.getDateTimeStamp();
								memoRecord.setTimestamp(dataStr);
								// The memo list id travels in the interval field.
								memoRecord.setInterval(memoFileListId);

								allCards.add(memoRecord);
								flag = true;

								// The entire allCards list is serialized into the result on each
								// save, so the caller receives every memo from this session.
								resultExtras
										.putSerializable("tmpAllCard", allCards);
								resultIntent.putExtras(resultExtras);
								setResult(Activity.RESULT_OK, resultIntent);

							} else {

								// Here the raw text is passed without newline replacement, and the
								// boolean before audioFlag is true only when the question is
								// non-empty.
								flag = MemoSaver.writeMemoRecord(mediaPath,
										duration, start, end,
										cue,
										extraEdit.getText().toString(),
										questionEdit.getText().toString(),
										playerId, !questionEdit.getText().toString().equals(""),
										audioFlag, streamFlag, "");
							}

							// The success toast and marking tip 31 as done both depend on the
							// chosen path reporting success.
							if (flag) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.toast_listLookUpSrt_wordSavedSuccessfully),
										Toast.LENGTH_SHORT).show();
								ExplainGuide.markFlagDone(
										31, activity);
							}
						}
						popupDialog.dismiss();
						PopupHelper.popupVisible = false;
					}
				});

				TextView txMode = (TextView) popupDialog.getDialog()
						.findViewById(R.id.txMode);
				txMode.setText(getString(R.string.view_popupEditMemo_edit));

				questionEdit
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									// Focus on a collapsed popup expands it first, and focus is
									// then requested again on the same field.
									if (!popupDialog.getExpanded()) {
										popupDialog.setExpanded(true);
										// 展開後にフォーカスを当てなおす
										questionEdit.requestFocus();
									}
								}
							}
						});

				extraEdit
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								if (hasFocus) {
									if (!popupDialog.getExpanded()) {
										popupDialog.setExpanded(true);
										// 展開後にフォーカスを当てなおす
										extraEdit.requestFocus();
									}
								}
							}
						});

				clearButton.setVisibility(View.VISIBLE);
				clearButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (popupDialog.getDialog().isShowing()) {
							// Clears the question unless the extra field has focus or the question
							// is hidden; in those cases the extra field is cleared.
							if (!extraEdit.isFocused()
									&& questionEdit.isShown())
								questionEdit.setText("");
							else
								extraEdit.setText("");

						}
					}
				});
			}

			@Override
			public void onHidden() {
				// Resetting here covers ways of closing other than the cancel and save buttons.
				PopupHelper.popupVisible = false;
			}
		});
		Bundle args = new Bundle();
		// PopupDialog receives its layout and touch behaviour through fragment arguments.
		args.putInt("layoutId", R.layout.popup_edit_memo);
		args.putBoolean("flagOutsideTouchable", false);
		popupDialog.setArguments(args);

		popupDialog.show(getSupportFragmentManager(), "");

		// Set after show; cancel, save and onHidden reset it.
		PopupHelper.popupVisible = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other result codes fall through with no effect.
		switch (resultCode) {
		case RESULT_CANCELED:
			break;
		case RESULT_OK:

			// The text search result is forwarded as this activity's result only in file-saving
			// mode; in flagWord mode the allCards result stays.
			if (requestCode == 234 && !flagWord) {
				setResult(RESULT_OK, data);
			}
			break;
		}
	}

	private void loadPreferences() {
		// 設定の読み込み
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		audioFlag = prefs.getBoolean("flagAudio", false);
		streamFlag = prefs.getInt("iFlagStream", 0);

		// 使用するプレイヤーの設定
		String temp = prefs.getString("choosePlayer"
				+ (streamFlag == 1 ? "Stream" : (audioFlag ? "Audio" : "Video")),
				getString(R.string.preference_default_choosePlayer));

		// An empty setting leaves playerId as it was.
		if (!temp.equals("")) {
			// Only the part before the first colon is parsed, so "3:name" gives 3, and a bad
			// number gives 2.
			playerId = MemoHelper.parseIntOrDefault(temp.split(":")[0], 2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back is consumed here and super is skipped, so finishing goes only through
			// finishCoolProc.
			finishCoolProc();
			return false;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishCoolProc() {
		// 準備中ダイアログを表示してから終了する
		progreDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progreDlg.setCancelable(true);
		progreDlg.show();
		// Posting to the main handler makes finish run after this key event returns, once the
		// spinner has been shown.
		mHandler.postDelayed(finishRunnable, 0);
	}

	/**
	 * Preferences are reloaded on each resume so settings changed in other screens apply to the
	 * next save; tips 30 and 31 are then requested.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
		new ExplainGuide(
				playActivity_listLookUpSrt.this)
				.showTextTip(
						"tr",
						"left",
						getString(R.string.explain030_subtitle_check),
						R.id.rlRoot, R.id.listView, 20, false,
						30);

		new ExplainGuide(
				playActivity_listLookUpSrt.this)
				.showTextTip("tl", "center",
						getString(R.string.explain031_subtitle_word),
						R.id.rlRoot, R.id.btnOk4, 20, false,
						31);

	}

	@Override
	public void onPause() {
		super.onPause();

		// The spinner is dismissed so it does not outlive the paused window.
		if (progreDlg != null && progreDlg.isShowing()) {
			progreDlg.dismiss();
		}
	}
}
