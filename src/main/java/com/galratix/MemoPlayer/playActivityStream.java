package com.galratix.MemoPlayer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.dialog.PopupDialog;
import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPickStream;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.preference.PreferenceHelper;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.google.android.youtube.player.StandInPlayer;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The stream (YouTube) player: plays the streams the stream lists chose
 * (playListStream/tmpLastList_play.txt, aFileMediaPath) with the YouTube player (type 10), sets A
 * and B, and saves memos of the stream in memoStream with player 10. Streams have no captions.
 */
public class playActivityStream extends FragmentActivity implements AlertDialogFragment.DialogCallback {

	private PlayerAdapter player;
	/** "youtube_<id>" of the stream on screen, "" without one. */
	private String mediaPath = "";
	private ArrayList<String> playlist = new ArrayList<String>();
	private ArrayList<String> titles = new ArrayList<String>();
	private boolean flagListLoaded = false;

	private TextView titleText;
	private TextView timeText;
	private TextView abText;
	private ToggleButton playPauseToggle;
	private ListView listView;

	/**
	 * -1 means unset; both are milliseconds into the stream.
	 */
	private int abStartMs = -1;
	private int abEndMs = -1;
	private int memoStartMs = 0;

	private boolean isPlus = false;
	private boolean busy = false;
	private UsageTracker memoManager;
	private RewardedAdManager networkTask;
	private PopupDialog memoEditDialog;

	private Handler handler = new Handler();
	/** Shows the time and loops A to B while playing. */
	private Runnable tickTask = new Runnable() {
		@Override
		public void run() {
			// With B unset (-1) the A < B test fails, so an A alone never loops.
			if (player.isPlaying() && abStartMs < abEndMs && player.getCurrentPosition() >= abEndMs) {
				player.seekTo(abStartMs);
			}
			timeText.setText(formatTime(player.getCurrentPosition()));
			// Every 200 ms until onPause removes it.
			handler.postDelayed(this, 200);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StorageUtil.appContext = getApplicationContext();

		// The lists this screen opens read the mode from these prefs.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("flagAudio", getIntent().getBooleanExtra("flagAudio", false));
		// Defaults to 1, the flag MemoSaver files under "Stream".
		editor.putInt("iFlagStream", getIntent().getIntExtra("iFlagStream", 1));
		// commit writes before the list screens started from here read the prefs.
		editor.commit();

		setContentView(R.layout.activity_play_stream);
		titleText = (TextView) findViewById(R.id.txTitle);
		timeText = (TextView) findViewById(R.id.txTime);
		abText = (TextView) findViewById(R.id.txAB);
		playPauseToggle = (ToggleButton) findViewById(R.id.togPlayPause);
		listView = (ListView) findViewById(R.id.lvStream);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// playlist and titles are filled together, so a row position indexes both.
				openStream(playlist.get(position));
			}
		});

		player = new PlayerAdapter(new StandInPlayer());
		memoManager = new UsageTracker(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		isPlus = sp.getBoolean("isPlus", false);
		// busy holds the "isPremium" pref.
		busy = sp.getBoolean("isPremium", false);

		// A list chosen in the stream lists replaces the one playing.
		if (!flagListLoaded || PreferenceHelper.getBoolean(this, "flagLoadFilesChanged")) {
			PreferenceHelper.putBoolean(this, "flagLoadFilesChanged", false);
			flagListLoaded = true;
			reloadPlayList();
		} else if (playPauseToggle.isChecked()) {
			// onPause paused the player, so it only restarts if the toggle was left on.
			player.start();
		}

		// As on the play screen, a rewarded ad is readied once the free memos are used up.
		if (!busy && !isPlus && networkTask == null && !MemoHelper.isMemoAllowed(this)) {
			networkTask = new RewardedAdManager(this) {
				@Override
				public void onRewardGranted() {
					// The reward starts a new memo window.
					MemoHelper.saveMemoStartTime(getApplication());
				}
			};
			networkTask.initAds();
		}
		if (networkTask != null) {
			networkTask.resumeAds();
		}
		// onPause removes the tick, so each resume posts it once.
		handler.post(tickTask);
	}

	/**
	 * Reads playListStream/tmpLastList_play.txt, "youtube_<id> |@| [::]<category>::<title>" a line
	 * (the picker writes the title with a leading "::", the play list without), and plays the
	 * stream of aFileMediaPath, else the first.
	 */
	private void reloadPlayList() {
		playlist.clear();
		titles.clear();
		String[] lines = MemoHelper.readTextLines("playListStream/tmpLastList_play.txt");
		if (lines != null) {
			for (String line : lines) {
				// -1 keeps empty fields; a line without exactly one separator is skipped.
				String[] fields = line.split(" \\|@\\| ", -1);
				if (fields.length == 2) {
					playlist.add(fields[0]);
					// the title is shown without its categories
					int k = fields[1].lastIndexOf("::");
					titles.add(k < 0 ? fields[1] : fields[1].substring(k + 2));
				}
			}
		}
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.mitsumemo_list_item_single_ablist, R.id.txt, titles));
		String chosen = PreferenceManager.getDefaultSharedPreferences(this).getString("aFileMediaPath", "");
		if (playlist.isEmpty()) {
			mediaPath = "";
			titleText.setText(getString(R.string.view_playStream_noStream));
			// With no stream to play, the choice popup opens at once.
			btnClick_play_videoList(null);
		} else {
			// A remembered stream not in this list falls back to the first.
			openStream(playlist.contains(chosen) ? chosen : playlist.get(0));
		}
	}

	/** Cues the stream and plays it from its start. */
	private void openStream(String youtubeId) {
		mediaPath = youtubeId;
		// The id must be in playlist; an indexOf of -1 would throw here.
		titleText.setText(titles.get(playlist.indexOf(youtubeId)));
		// A-B belongs to the previous stream, so it is cleared.
		clearAb();
		player.setDataSource(youtubeId);
		player.start();
		playPauseToggle.setChecked(true);
	}

	/** The stream picker or the stream play lists. */
	public void btnClick_play_videoList(View view) {
		final PopupHelper popupHelper = new PopupHelper(this);
		View popupView = getLayoutInflater().inflate(R.layout.util_popup_file_pick_serch, null);
		popupView.findViewById(R.id.btnPopupFilePick).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupHelper.getPopupWindow().dismiss();
				startList(Util_ActivityListFilesPickStream.class);
			}
		});
		popupView.findViewById(R.id.btnPopupFileSearch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupHelper.getPopupWindow().dismiss();
				startList(playActivityStream_listPlayList.class);
			}
		});
		View addButton = popupView.findViewById(R.id.btnPopupAddStream);
		addButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupHelper.getPopupWindow().dismiss();
				showAddStreamPopup();
			}
		});
		popupHelper.setContentView(popupView);
		popupHelper.setGravity(Gravity.CENTER);
		popupHelper.setPortraitHeightRatio(-1.0);
		popupHelper.getPopupWindow().setOutsideTouchable(true);
		popupHelper.getPopupWindow().setFocusable(true);
		popupHelper.showWhenLaidOut(R.id.rlRoot);
	}

	/**
	 * The stream picker's edit popup, empty and with the URL editable: Save adds the stream whose id
	 * the URL holds (youtu.be/<id>, watch?v=<id>, or the id itself) to the url list under the name.
	 */
	private void showAddStreamPopup() {
		final PopupHelper popupHelper = new PopupHelper(this);
		View rootView = getLayoutInflater().inflate(R.layout.popup_edit_url, null);
		final EditText nameEdit = (EditText) rootView.findViewById(R.id.etxName);
		final EditText urlEdit = (EditText) rootView.findViewById(R.id.etxURL);
		rootView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupHelper.getPopupWindow().dismiss();
				// Static flag shared with the memo button, which ignores taps while it is true.
				PopupHelper.popupVisible = false;
			}
		});
		// the selection becomes the category separator
		rootView.findViewById(R.id.btnSeparator).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int start = nameEdit.getSelectionStart();
				int end = nameEdit.getSelectionEnd();
				// Min and max because a backwards selection has its start after its end; with no
				// selection "::" is inserted at the cursor.
				nameEdit.getText().replace(Math.min(start, end), Math.max(start, end), "::");
			}
		});
		rootView.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = urlEdit.getText().toString().trim().replaceFirst("^.*(youtu\\.be/|[?&]v=)", "").replaceFirst("[?&#/].*$", "");
				if (nameEdit.getText().toString().equals("")) {
					Toast.makeText(getApplicationContext(), getString(R.string.view_popupEditURL_toastPutName), Toast.LENGTH_SHORT).show();
				} else if (id.matches("[\\w-]+")) {
					popupHelper.getPopupWindow().dismiss();
					PopupHelper.popupVisible = false;
					// Stored as "youtube_<id>", the form mediaPath and the play lists use.
					UrlEntry.saveEntry("youtube_" + id, nameEdit.getText().toString());
				}
			}
		});
		popupHelper.setContentView(rootView);
		popupHelper.setGravity(Gravity.BOTTOM);
		popupHelper.setPortraitHeightRatio(0.5);
		popupHelper.getPopupWindow().setFocusable(true);
		popupHelper.showWhenLaidOut(R.id.rlRoot);
		PopupHelper.popupVisible = true;
	}

	private void startList(Class<?> screen) {
		Intent intent = new Intent(this, screen);
		intent.putExtra("mode", "play");
		// NO_HISTORY drops the list screen from the back stack once it is left.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void togClick_play_playPause(View view) {
		if (((ToggleButton) view).isChecked()) {
			player.start();
		} else {
			player.pause();
		}
	}

	/** A at the time on screen; a second tap clears it. */
	public void btnClick_a(View view) {
		// Without a stream on screen, A and B are ignored.
		if (mediaPath.equals("")) return;
		if (abStartMs < 0) {
			abStartMs = player.getCurrentPosition();
			// a B before the new A is dropped
			if (abEndMs < abStartMs) {
				abEndMs = -1;
			}
		} else {
			abStartMs = -1;
		}
		showAb();
	}

	/** B at the time on screen (A at 0 when unset); a second tap clears it. */
	public void btnClick_b(View view) {
		if (mediaPath.equals("")) return;
		if (abEndMs < 0) {
			if (abStartMs < 0) {
				abStartMs = 0;
			}
			abEndMs = player.getCurrentPosition();
			// Likewise a B before A clears A.
			if (abEndMs < abStartMs) {
				abStartMs = -1;
			}
		} else {
			abEndMs = -1;
		}
		showAb();
	}

	public void btnClick_clear(View view) {
		clearAb();
	}

	private void clearAb() {
		abStartMs = -1;
		abEndMs = -1;
		showAb();
	}

	private void showAb() {
		abText.setText("A " + (abStartMs < 0 ? "" : formatTime(abStartMs)) + "  B " + (abEndMs < 0 ? "" : formatTime(abEndMs)));
	}

	/**
	 * E.g. 3723000 ms gives "01:02:03"; hours do not wrap, so 25 h shows "25:00:00".
	 */
	private static String formatTime(int ms) {
		return String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(ms),
				TimeUnit.MILLISECONDS.toMinutes(ms) % 60, TimeUnit.MILLISECONDS.toSeconds(ms) % 60);
	}

	/**
	 * Memo button: the editor opens for premium or plus members and while memos are allowed (the
	 * free memos, then the window a rewarded ad opens); otherwise the reward is offered.
	 */
	public void btnClick_play_memo(View view) {
		if (mediaPath.equals("") || PopupHelper.popupVisible) return;
		if (busy || isPlus || MemoHelper.isMemoAllowed(this)) {
			// Taken at the tap, before the dialog opens and playback moves on.
			memoStartMs = player.getCurrentPosition();
			showEditMemoDialog();
		} else if (MemoHelper.isNetworkConnected(this)) {
			new AlertDialogFragment.Builder(this)
					.setTitle(getString(R.string.myDialogFragment_reward_title))
					.setMessage(getString(R.string.myDialogFragment_reward_messageHaveLimited, 2))
					.setRequestCode(111)
					.setPositiveLabel(getString(R.string.myDialogFragment_reward_ok))
					.setNegativeLabel(getString(R.string.myDialogFragment_reward_cancel))
					.show();
		} else {
			new ExplainGuide(this).showTextTip("4m", "center", getString(R.string.info_noNetwork), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
		}
	}

	@Override
	public void onDialogButtonClick(int requestCode, int which, Bundle data) {
		// 111 is the request code the reward dialog is built with.
		if (which == DialogInterface.BUTTON_POSITIVE && requestCode == 111) {
			// networkTask is null when memos were still allowed at the last resume, and the ad may
			// still be loading.
			if (networkTask != null && networkTask.isRewardedLoaded()) {
				networkTask.showRewardedAd();
			} else {
				new ExplainGuide(this).showTextTip("4m", "center", getString(R.string.myDialogFragment_reward_okFail), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
			}
		}
	}

	@Override
	public void onDialogCancel(int requestCode, Bundle params) {
	}

	/** The memo editor of the play screen, on its question and note fields (a stream has no captions to copy). */
	private void showEditMemoDialog() {
		memoEditDialog = new PopupDialog();
		memoEditDialog.setListener(new PopupDialog.PopupListener() {
			@Override
			public void onShown() {
				// opened full size, ready for typing
				memoEditDialog.setExpanded(true);
				final View dialog = memoEditDialog.getView();
				final EditText etxQ = (EditText) dialog.findViewById(R.id.etxQ);
				final EditText etxExtra = (EditText) dialog.findViewById(R.id.etxExtra);
				for (int id : new int[] {R.id.tl2Btn, R.id.btnCancel, R.id.btnSub1ToQnow, R.id.btnSub2ToQnow, R.id.btnSub1ToQstart, R.id.btnSub2ToQstart}) {
					// The caption-copy buttons and the plain cancel have no use on a stream.
					dialog.findViewById(id).setVisibility(View.GONE);
				}
				((TextView) dialog.findViewById(R.id.txMode)).setText(getString(R.string.view_popupEditMemo_new));
				((TextView) dialog.findViewById(R.id.txStart)).setText(formatTime(memoStart()));
				((TextView) dialog.findViewById(R.id.txEnd)).setText(memoEnd() < 0 ? "" : formatTime(memoEnd()));
				dialog.findViewById(R.id.btnCancel2sides).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						memoEditDialog.dismiss();
					}
				});
				dialog.findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						(etxExtra.isFocused() ? etxExtra : etxQ).setText("");
					}
				});
				dialog.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						memoEditDialog.dismiss();
						saveMemo(etxQ.getText().toString(), etxExtra.getText().toString());
					}
				});
			}

			@Override
			public void onHidden() {
				PopupHelper.popupVisible = false;
			}
		});
		Bundle bundle = new Bundle();
		bundle.putInt("layoutId", R.layout.popup_edit_memo);
		memoEditDialog.setArguments(bundle);
		memoEditDialog.show(getSupportFragmentManager(), "");
		// Cleared again in onHidden.
		PopupHelper.popupVisible = true;
	}

	/** B when A-B is set, the tap time when only A is set before it, else -1: an open end. */
	private int memoEnd() {
		// E.g. A 10 s, B 20 s: 10 s to 20 s. A 10 s, no B, tap at 15 s: 10 s to 15 s. A 10 s, tap
		// at 5 s: open end from 5 s. No A: open end from the tap.
		if (abStartMs >= 0 && abStartMs < abEndMs) {
			return abEndMs;
		}
		return abStartMs >= 0 && abEndMs < 0 && abStartMs < memoStartMs ? memoStartMs : -1;
	}

	/** A with a range, else the time the memo button was tapped. */
	private int memoStart() {
		// Built on memoEnd, so start and end always agree on whether there is a range.
		return memoEnd() < 0 ? memoStartMs : abStartMs;
	}

	/**
	 * Appends the memo to memoStream/<youtube id>_0_memo[Word]WithPlayer10.txt: a question makes a
	 * card (word memo), a note alone a plain memo.
	 */
	public void saveMemo(String question, String extra) {
		// Duration 0, player 10, not audio, stream flag 1:
		// memoStream/youtube_<id>_0_memo[Word]WithPlayer10.txt. An id of word characters and "-"
		// has no dot, so getBaseName keeps the whole name.
		boolean ok = MemoSaver.writeMemoRecord(mediaPath, 0, memoStart(), memoEnd(), "", extra, question,
				10, !question.equals(""), false, 1, "");
		if (ok) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_playActivity_memoSavedSuccessfully), Toast.LENGTH_SHORT).show();
			// Counted only when the write succeeded.
			memoManager.countMemo();
			memoManager.recordPlayTime(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(tickTask);
		player.pause();
		// Play time is recorded on every pause as well as after each memo.
		memoManager.recordPlayTime(this);
		if (networkTask != null) {
			networkTask.pauseAds();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player after the Activity's own teardown.
		player.release();
	}
}
