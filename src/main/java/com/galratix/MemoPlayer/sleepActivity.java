/*
 * Plays either memo and word segments read from per-media text files, or whole files from a saved
 * play list, repeating each item a set number of times and pausing when a timer set in minutes
 * runs out. playCurrentItem builds a player for the item at reviewIndex or wordIndex, seeks to its
 * start and posts advanceTask for when the segment should end; advanceTask either replays the
 * segment through scheduleNextStep or moves the indices and calls playCurrentItem again, and every
 * completion callback posts advanceTask at once. The play toggle posts startTask, which reads the
 * inputs, picks items and starts the first one, while stopTask cancels the pending tasks when the
 * timer fires. Settings, indices and the play list are stored under preference keys ending in
 * Audio or Video. When the activity pauses with the screen off during playback, it writes its
 * selections to a private file, starts sleepService with the counters and moves itself to the
 * back.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.galratixMediaPlayer.NativeLibLoader;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.galratix.MemoPlayer.preference.PreferenceHelper;

import io.vov.vitamio.Vitamio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class sleepActivity extends Activity implements MediaPlayer.OnCompletionListener,
		Handler.Callback, SurfaceHolder.Callback, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener, io.vov.vitamio.MediaPlayer.OnCompletionListener {
	private Activity activity;
	PowerManager powerManager;
	/**
	 * Player choice read from preferences; btnClick_change_mode restores playerType to it when
	 * leaving review mode, because per-item player selection may have changed playerType.
	 */
	private int defaultPlayerType;

	private EditText timerInput;
	private EditText repeatInput;
	private EditText reviewMaxInput;
	private EditText wordMaxInput;
	private TextView countText;
	private TextView mediaNameText;
	private TextView speedText;
	private TextView playerText;
	private TextView modeText;
	private TextView bassVoiceText;
	private TextView reviewMaxText;
	private TextView wordMaxText;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private ToggleButton playToggle;
	private ToggleButton bassToggle;
	private Button playListButton;
	private Button playListWordButton;
	private Button speedDownButton;
	private Button speedUpButton;
	private Button speedResetButton;

	private ProgressDialog progressDialog;

	/**
	 * The four values below are parsed from the inputs by readTimerInputs each time playback
	 * starts, with 0 passed as the fallback; they are null until the first start.
	 */
	private Integer sleepMinutes;
	private Integer repeatMax;
	private Integer reviewMaxCount;
	private Integer wordMaxCount;
	private Float speed;
	/**
	 * Pass number of the current item, counted from 1; advanceTask moves on once it reaches
	 * repeatMax and then sets it back to 1.
	 */
	private Integer repeatCount = 0;
	private boolean bassVoiceOn;
	private boolean reviewMode;
	boolean backupRunning = false;
	/**
	 * Created with this activity as its callback, so the messages sent by the three onCompletion
	 * methods are handled in handleMessage on the thread that constructed the activity.
	 */
	final Handler completionHandler = new Handler(this);
	private boolean skipSilence = false;
	private String skipSilenceVolume = "100";
	/**
	 * Chooses between the Audio and Video sets of preference keys, memo folders and list files;
	 * onCreate copies it from the intent into preferences and loadPreferences reads it back.
	 */
	private boolean flagAudio = false;
	/**
	 * Selects the back end passed to PlayerAdapter: 1 is driven through getVitamioPlayer, 2
	 * through getOwnPlayer with silence skipping and bass voice, and 0 hides the speed controls.
	 */
	private int playerType;
	/**
	 * Value 1 keeps only memo files written for the current playerType; value 2 makes each item
	 * switch playerType to the digit in its memo file name while in review mode.
	 */
	private int cardPlayerType;
	/**
	 * seekCheckTask only re-seeks and keeps polling while this is 0; resetPlaybackState sets it
	 * back to 0.
	 */
	private int seekStage = 0;
	private int seekAttempts = 0;

	/**
	 * Memo segments loaded from the memo files, or one record per file in play list mode;
	 * reviewSelected holds positions in this list.
	 */
	ArrayList<MemoRecord> memoItems = new ArrayList<MemoRecord>();
	ArrayList<MemoRecord> memoWordItems = new ArrayList<MemoRecord>();
	/**
	 * Names from the mediaFilterUnchecked preference; the memo loaders drop memo files whose file
	 * name appears here when all media are in use.
	 */
	List<String> mediaFilter = new ArrayList<String>();
	private ArrayList<String> deactivatedFolders = new ArrayList<String>();
	/**
	 * After loadPreferences it begins with the app's external directory, followed by the entries
	 * of the full-path preference for the current mode; the memo loaders pass it to the media
	 * lookups.
	 */
	private ArrayList<String> deactivatedFullPaths = new ArrayList<String>();

	private List<File> reviewFiles;
	private List<File> wordFiles;
	private List<String> playList = new ArrayList<String>();
	/**
	 * Positions in memoItems in playing order, as wordSelected is for memoWordItems. Both stay
	 * null until the first pick or play list build, which onPause checks for.
	 */
	private List<Integer> reviewSelected;
	private List<Integer> reviewIndices;
	private List<Integer> wordSelected;
	private List<Integer> wordIndices;
	/**
	 * Group being collected by the pick methods; the shuffle methods keep items whose speed field
	 * equals it.
	 */
	private Integer groupIndex;
	/**
	 * Positions counted from 1 into reviewSelected and wordSelected; a reviewIndex one past the
	 * end of reviewSelected means word items are playing. Both are saved to preferences and
	 * restored on load.
	 */
	private Integer reviewIndex = 1;
	private Integer wordIndex = 1;
	private PlayerAdapter mediaPlayer = null;
	private String currentPath = "";

	/**
	 * Maps a memo name (the memo file name before its last underscore) or a play list path to the
	 * media path handed to the player; playCurrentItem looks every item's name up here.
	 */
	HashMap<String, String> pathByName = new HashMap<String, String>();

	/**
	 * Millisecond values kept as text from preferences and parsed where used: shiftStartMs moves
	 * each seek earlier, shiftEndMs lengthens each segment, and noSubtitleMs replaces a segment
	 * length that comes out negative.
	 */
	String shiftStartMs = "0";
	String shiftEndMs = "0";
	String noSubtitleMs = "0";
	/**
	 * Both are reset to 0 at the start of playCurrentItem; startOffset is subtracted from each
	 * seek target and extraDelay added to each segment length.
	 */
	Integer startOffset = 0;
	Integer extraDelay = 0;

	private Handler handler = new Handler();

	/**
	 * Seeks the player to its own current position; the speed buttons post it for playerType 1
	 * only, after the new speed has been applied.
	 */
	private Runnable speedChangeTask = new Runnable() {

		public void run() {
			if (mediaPlayer != null) {
				mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
			}
		}
	};
	/**
	 * Loads both memo sets and closes the spinner that btnClick_change_mode shows 100 ms before
	 * posting this.
	 */
	private Runnable loadListTask = new Runnable() {

		public void run() {
			loadReviewMemos();
			loadWordMemos();
			progressDialog.dismiss();
		}
	};
	/**
	 * Posted 100 ms after the play toggle shows its spinner. In review mode it reads the inputs
	 * and picks memo and word items; in play list mode it turns the play list into items. When
	 * anything was selected it resets the pass counter, arms the timer and plays the item at the
	 * current indices, which may have been restored from preferences rather than being 1.
	 */
	private Runnable startTask = new Runnable() {

		public void run() {
			if (reviewMode) {
				readTimerInputs();
				pickReviewItems();
				pickWordItems();
				countText
						.setText(getString(
								R.string.view_sleepActivity_countMemoWord,
								reviewSelected.size(), wordSelected.size()));
				if (reviewSelected.size() + wordSelected.size() > 0) {
					repeatCount = 1;
					// The stop task pauses playback after sleepMinutes. A value of 0 posts it with
					// no delay. A timer left from an earlier start is removed first.
					handler.removeCallbacks(stopTask);
					// Above 35791 minutes the product overflows int and turns negative.
					handler.postDelayed(stopTask, sleepMinutes * 60 * 1000);
					playCurrentItem();
				}
			} else {

				// With no files there is nothing to build, so the spinner is closed and the timer
				// is not armed.
				if (playList == null || playList.size() == 0) {
					progressDialog.dismiss();
					return;
				}

				readTimerInputs();
				buildPlayListItems();

				// buildPlayListItems leaves wordSelected empty, so the count shown is the number
				// of files.
				countText.setText(getString(R.string.view_sleepActivity_countPlay,
						reviewSelected.size()));

				if (reviewSelected.size() + wordSelected.size() > 0) {
					repeatCount = 1;
					handler.removeCallbacks(stopTask);
					handler.postDelayed(stopTask, sleepMinutes * 60 * 1000);
					playCurrentItem();
				}

			}

			progressDialog.dismiss();
		}
	};
	/**
	 * Fires when the timer runs out: pauses the player but keeps it allocated, cancels every
	 * pending playback task including any later copy of itself, and saves the inputs, mode,
	 * indices and play list.
	 */
	private Runnable stopTask = new Runnable() {

		public void run() {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
			}
			handler.removeCallbacks(advanceTask);
			handler.removeCallbacks(startTask);
			handler.removeCallbacks(loadListTask);
			handler.removeCallbacks(stopTask);
			savePreferences();
			// The toggle follows the player's actual state, so it shows unchecked after the pause
			// even though the player still exists.
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				playToggle.setChecked(true);
			}
			else {
				playToggle.setChecked(false);
			}
		}
	};
	/**
	 * Seek target of the item now playing, after shifts and clamping; seekCheckTask and the
	 * Vitamio prepared listener read it. seekCheckPosition is the position seen at the previous
	 * poll, with -1 meaning polling has not begun.
	 */
	double seekStartMs;
	double seekCheckPosition = -1;
	/**
	 * Posted from the Vitamio prepared listener. For targets over 500 ms it polls every 200 ms,
	 * and whenever the position moved more than half the target since the previous poll it seeks
	 * back to the target. Example: target 11500 and the player at 0 on the first poll; the gap of
	 * 11500 exceeds 5750, so it seeks to 11500.
	 */
	private Runnable seekCheckTask = new Runnable() {
		public void run() {
			if (mediaPlayer != null) {
				if (seekStartMs > 500)  { //単位:ミリ秒
					if (seekCheckPosition == -1) {
						seekCheckPosition = seekStartMs;
					}
					if (Math.abs(mediaPlayer.getCurrentPosition() - seekCheckPosition) > seekStartMs / 2  && seekStage == 0) {
						mediaPlayer.seekTo((int)seekStartMs);
					}
					seekAttempts++;
					seekCheckPosition = mediaPlayer.getCurrentPosition();

					if (seekStage == 0) {
						// After 20 polls, about four seconds at 200 ms apart, the counters are
						// cleared so the next item polls from scratch.
						if (seekAttempts >= 20) {
							seekAttempts = 0;
							seekCheckPosition = -1;
						}
						else {
							handler.postDelayed(seekCheckTask, 200);
						}
					}
					else {
						seekAttempts = 0;
						seekCheckPosition = -1;
					}
				}
			}
		}
	};
	/**
	 * Runs when a segment's time is up or a player reports completion. Once the item has had
	 * repeatMax passes it moves on: reviewIndex steps through the memo items and one past them,
	 * then wordIndex through the word items, then both return to 1. Example with two memo items,
	 * one word item and repeatMax 2: M1, M1, M2, M2, W1, W1, then M1 again.
	 */
	private Runnable advanceTask = new Runnable() {

		public void run() {
			if (mediaPlayer != null) {
				if (repeatCount >= repeatMax) {
					repeatCount = 1;
					if (reviewIndex <= reviewSelected.size()) {
						reviewIndex++;
					} else if (wordIndex < wordSelected.size()) {
						wordIndex++;
					} else {
						reviewIndex = 1;
						wordIndex = 1;
					}

					if (mediaPlayer.isPlaying()) {
						mediaPlayer.pause();
					}

					playCurrentItem();
				} else {
					// Another pass of the same item: pause, then scheduleNextStep seeks back to
					// the segment start and restarts it.
					repeatCount++;
					mediaPlayer.pause();
					scheduleNextStep();
				}
			}
		}
	};

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State goes to the bundle only once a path longer than four characters has been set by
		// playback or loadSavedPlayList.
		if (currentPath.length() > 4) {
			com.galratix.MemoPlayer.state.InstanceStateStore.save(this, outState);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NativeLibLoader.init(this);
		Vitamio.isInitialized(sleepActivity.this);

		// Saved state is restored before setContentView; loadPreferences below then reloads
		// settings, indices and the play list from preferences.
		com.galratix.MemoPlayer.state.InstanceStateStore.restore(this, savedInstanceState);

		setContentView(R.layout.activity_sleep);

		Intent intentA = getIntent();
		flagAudio = intentA.getBooleanExtra("flagAudio", false);
		int iFlagStream = intentA.getIntExtra("iFlagStream", 0);

		// The intent's flags are committed to preferences before loadPreferences runs, because
		// loadPreferences reads flagAudio from preferences rather than from the field; without
		// this the previous media type's keys would be read.
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("flagAudio", flagAudio);
		editor.putInt("iFlagStream", iFlagStream);
		editor.commit();

		activity = this;
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		timerInput = (EditText) findViewById(R.id.etxTimer);
		repeatInput = (EditText) findViewById(R.id.etxRepeat);
		reviewMaxInput = (EditText) findViewById(R.id.etxReviewMax);
		wordMaxInput = (EditText) findViewById(R.id.etxWordMax);
		countText = (TextView) findViewById(R.id.textViewCount);
		mediaNameText = (TextView) findViewById(R.id.textViewMedia);

		playListButton = (Button) findViewById(R.id.buttonPlayList);
		playListWordButton = (Button) findViewById(R.id.buttonPlayListMemoWordMode);
		speedDownButton = (Button) findViewById(R.id.buttonSpeedDown);
		speedUpButton = (Button) findViewById(R.id.buttonSpeedUp);
		speedResetButton = (Button) findViewById(R.id.buttonSpeedReset);
		speedText = (TextView) findViewById(R.id.txSpeed);
		playerText = (TextView) findViewById(R.id.txPlayer);

		reviewMaxText = (TextView) findViewById(R.id.txReviewMax);
		wordMaxText = (TextView) findViewById(R.id.txWordMax);

		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setClickable(false);
		surfaceHolder = surfaceView.getHolder();

		modeText =  (TextView) findViewById(R.id.txMode);
		bassVoiceText =  (TextView) findViewById(R.id.txBassVoice);
		playToggle =  (ToggleButton) findViewById(R.id.togStartPause);
		bassToggle = (ToggleButton) findViewById(R.id.togBassVoice);

		loadPreferences();
	}

	/**
	 * Reads every setting for the current media type into fields and the four inputs. List
	 * preferences are newline-joined strings, and an empty string leaves the list empty; empty
	 * strings for the shift times and the inputs keep what was there. onCreate and onResume both
	 * call it, so changes made in other screens are picked up on return.
	 */
	private void loadPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		flagAudio = sp.getBoolean("flagAudio", false);

		String mediaType = "";

		if (flagAudio) {
			mediaType = "Audio";
		} else {
			mediaType = "Video";
		}

		String sTimeMS = "";
		sTimeMS = sp.getString("shiftStartTimeMS" + mediaType, "500");
		if (!sTimeMS.equals("")) {
			shiftStartMs = sTimeMS;
		}

		sTimeMS = sp.getString("shiftEndTimeMS" + mediaType, "500");
		if (!sTimeMS.equals("")) {
			shiftEndMs = sTimeMS;
		}

		sTimeMS = sp.getString("noSubtitlePlayTimeMS" + mediaType, "10000");
		if (!sTimeMS.equals("")) {
			noSubtitleMs = sTimeMS;
		}

		{
			String s = sp.getString("mediaFilterUnchecked" + mediaType, "");
			mediaFilter.clear();
			if (!s.equals("")) {
				String[] sl = s.split("\n");
				for (int i = 0; i < sl.length; i++) {
					mediaFilter.add(sl[i]);
				}
			}
		}

		reviewMode = sp.getBoolean("flagSleepReview" + mediaType, true);

		String deactiveFolderString = "";
		if (reviewMode) {
			deactiveFolderString = sp.getString("deactiveFolder_review" + mediaType, "");
		} else {
			deactiveFolderString = sp.getString("deactiveFolder_sleep" + mediaType, "");
		}
		deactivatedFolders.clear();
		// Both deactivated lists are cleared and begin with the app's external directory, followed
		// by the entries stored for review or sleep mode.
		deactivatedFolders.add(MemoHelper.getAppExternalDir(this));
		if (!deactiveFolderString.equals("")) {
			String[] sl = deactiveFolderString.split("\n");
			for (int i = 0; i < sl.length; i++) {
				deactivatedFolders.add(sl[i]);
			}
		}

		String deactiveFullFolderString = "";
		if (reviewMode) {
			deactiveFullFolderString = sp.getString("deactiveFolderFull_review" + mediaType, "");
		} else {
			deactiveFullFolderString = sp.getString("deactiveFolderFull_sleep" + mediaType, "");
		}
		deactivatedFullPaths.clear();
		deactivatedFullPaths.add(MemoHelper.getAppExternalDir(this));
		if (!deactiveFullFolderString.equals("")) {
			String[] sl = deactiveFullFolderString.split("\n");
			for (int i = 0; i < sl.length; i++) {
				deactivatedFullPaths.add(sl[i]);
			}
		}

		// Silence skipping defaults to on for audio and off for video; it reaches the player only
		// when playerType is 2.
		if (flagAudio) {
			skipSilence = sp.getBoolean("skipSilence" + mediaType, true);
		} else {
			skipSilence = sp.getBoolean("skipSilence" + mediaType, false);
		}
		skipSilenceVolume = sp.getString("skipSienceCriteriaVolume" + mediaType, "100");

		String s = sp.getString("choosePlayer" + mediaType,
				getString(R.string.preference_default_choosePlayer));
		if (!s.equals("")) {
			// プレイヤーの選択(0:stlPlayer, 1:VitamioPlayer 2:OwnMediaPlayer)
			String[] sl = s.split(":");
			// Only the part before the first colon is parsed, so a value whose first field is 1
			// gives playerType 1; 2 is the fallback for the player and 0 for the card player.
			playerType = MemoHelper.parseIntOrDefault(sl[0], 2);
			defaultPlayerType = playerType;
		}

		String cardPlayer = sp.getString("chooseCardPlayer" + mediaType,
				getString(R.string.preference_default_chooseCardPlayer));
		if (!cardPlayer.equals("")) {
			String[] cp = cardPlayer.split(":");
			cardPlayerType = MemoHelper.parseIntOrDefault(cp[0], 0);
		}

		s = sp.getString("sleepTimer" + mediaType, "60");
		if (!s.equals("")) {
			timerInput.setText(s);
		}

		s = sp.getString("sleepRepeat" + mediaType, "1");
		if (!s.equals("")) {
			repeatInput.setText(s);
		}

		s = sp.getString("sleepReviewMax" + mediaType, "100");
		if (!s.equals("")) {
			reviewMaxInput.setText(s);
		}

		s = sp.getString("sleepWordMax" + mediaType, "100");
		if (!s.equals("")) {
			wordMaxInput.setText(s);
		}

		// An entry is kept only if it has a dot after its first character.
		s = sp.getString("sleepPlayList" + mediaType, "");
		playList.clear();
		if (!s.equals("")) {
			String[] sarr = s.split("\n");
			for (int i = 0; i < sarr.length; i++) {
				if (sarr[i].lastIndexOf('.') > 0) {
					playList.add(sarr[i]);
				}
			}
		}

		// The indices resume where the last session left them, and startTask plays from here
		// rather than from 1.
		reviewIndex = sp.getInt("reviewCount" + mediaType, 1);
		wordIndex = sp.getInt("wordCount" + mediaType, 1);

	}

	/**
	 * Writes the inputs as typed, the mode, both indices and the play list for the current media
	 * type; stopTask and onPause call it.
	 */
	private void savePreferences() {
		String mediaType = "";
		if (flagAudio) {
			mediaType = "Audio";
		} else {
			mediaType = "Video";
		}

		Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
				.edit();

		editor.putString("sleepTimer" + mediaType, timerInput.getText().toString());
		editor.putString("sleepRepeat" + mediaType, repeatInput.getText().toString());
		editor.putString("sleepReviewMax" + mediaType, reviewMaxInput.getText().toString());
		editor.putString("sleepWordMax" + mediaType,	wordMaxInput.getText().toString());

		editor.putBoolean("flagSleepReview" + mediaType, reviewMode);

		editor.putInt("reviewCount" + mediaType, reviewIndex);
		editor.putInt("wordCount" + mediaType, wordIndex);

		// Each path is followed by a newline; String.split in loadPreferences drops the trailing
		// empty entry this leaves.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < playList.size(); i++) {
			sb.append(playList.get(i)).append("\n");
		}
		editor.putString("sleepPlayList" + mediaType, sb.toString());

		editor.commit();
	}

	/**
	 * Sets the surface format for the current playerType, opaque for 0 and RGBX_8888 for 1 and 2,
	 * and before Honeycomb the buffer type; playCurrentItem calls it again when per-item player
	 * choice is on.
	 */
	public void applySurfaceType() {
		if (playerType == 0) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			surfaceHolder.setFormat(PixelFormat.OPAQUE);
		} else if (playerType == 1) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			}
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		} else if (playerType == 2) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			}
			surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		}
		// Adds this activity as a surface callback on every call; the callback methods at the end
		// of the class are empty.
		surfaceHolder.addCallback(this);
	}

	/**
	 * Shows the controls for the mode and player: review mode shows the two maximum inputs and the
	 * word list button, play list mode the play list button; speed controls need playerType 1 or
	 * 2, and the bass toggle needs 2, with its label shown only while checked.
	 */
	public void updateModeViews() {
		if (reviewMode) {
			playListButton.setVisibility(View.INVISIBLE);
			reviewMaxInput.setVisibility(View.VISIBLE);
			wordMaxInput.setVisibility(View.VISIBLE);
			reviewMaxText.setVisibility(View.VISIBLE);
			wordMaxText.setVisibility(View.VISIBLE);
			playListWordButton.setVisibility(View.VISIBLE);
			modeText.setText(getString(R.string.view_sleepActivity_modeMemoWord));
		} else {
			playListButton.setVisibility(View.VISIBLE);
			reviewMaxInput.setVisibility(View.INVISIBLE);
			wordMaxInput.setVisibility(View.INVISIBLE);
			reviewMaxText.setVisibility(View.INVISIBLE);
			wordMaxText.setVisibility(View.INVISIBLE);
			playListWordButton.setVisibility(View.INVISIBLE);
			modeText.setText(getString(R.string.view_sleepActivity_modePlay));
		}

		if (playerType == 0) {
			speedDownButton.setVisibility(View.INVISIBLE);
			speedUpButton.setVisibility(View.INVISIBLE);
			speedResetButton.setVisibility(View.INVISIBLE);
			speedText.setVisibility(View.INVISIBLE);
		}
		else {
			speedDownButton.setVisibility(View.VISIBLE);
			speedUpButton.setVisibility(View.VISIBLE);
			speedResetButton.setVisibility(View.VISIBLE);
			speedText.setVisibility(View.VISIBLE);
		}

		if (playerType == 2) {
			bassToggle.setVisibility(View.VISIBLE);
			if (bassToggle.isChecked()) {
				bassVoiceText.setVisibility(View.VISIBLE);
			}
			else {
				bassVoiceText.setVisibility(View.INVISIBLE);
			}
		}
		else {
			bassToggle.setVisibility(View.INVISIBLE);
			bassVoiceText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * If another screen flagged a changed file selection, the play list is reloaded from its list
	 * file first, then preferences are read, so the index and list just saved by loadSavedPlayList
	 * are the ones loaded. Speed returns to 1 on every resume, and review mode reloads both memo
	 * sets.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (PreferenceHelper.getBoolean(this, "flagLoadFilesChanged")) {
			loadSavedPlayList();
			PreferenceHelper.putBoolean(activity, "flagLoadFilesChanged", false);
		}
		new ExplainGuide(this).showTextTip("tr","center", getString(R.string.explain024_sleep_playbackground),
				R.id.rlRoot, R.id.togStartPause, 20, false, 24);

		loadPreferences();
		updateModeViews();
		applySurfaceType();

		speed = 1f;
		speedText.setText(getString(R.string.view_sleepActivity_speed, speed));

		if (reviewMode) {
			loadReviewMemos();
			loadWordMemos();
		}

		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			playToggle.setChecked(true);
		}
		else {
			playToggle.setChecked(false);
		}

	}

	/**
	 * Lowers the speed by 0.1 and keeps the speed the player actually applied, then shows it
	 * rounded to one decimal. HALF_UP rounding turns a float printed as 0.8999999 into 0.9 before
	 * the first three characters are taken.
	 */
	public void slowDownSpeed() {
		speed = (float) (speed - 0.1);
		if (mediaPlayer != null) {
			speed = mediaPlayer.setPlaybackSpeed(speed);
		}
		BigDecimal df = new BigDecimal(String.valueOf(speed)).setScale(1,
				BigDecimal.ROUND_HALF_UP);
		double f = df.doubleValue();
		String s = String.valueOf(f).substring(0, 3);
		speedText.setText(getString(R.string.view_sleepActivity_speed,
				MemoHelper.parseFloatOrDefault(s, 1f)));
	}

	/**
	 * Sets speed to 1; unlike the step methods it ignores the value the player returns.
	 */
	public void resetSpeed() {
		speed = 1f;
		if (mediaPlayer != null) {
			mediaPlayer.setPlaybackSpeed(speed);
		}
		BigDecimal df = new BigDecimal(String.valueOf(speed)).setScale(1,
				BigDecimal.ROUND_HALF_UP);
		double f = df.doubleValue();
		String s = String.valueOf(f).substring(0, 3);
		speedText.setText(getString(R.string.view_sleepActivity_speed,
				MemoHelper.parseFloatOrDefault(s, 1f)));
	}

	/**
	 * Same steps as slowDownSpeed in the other direction; from 1.0 the display shows 1.1.
	 */
	public void speedUp() {
		speed = (float) (speed + 0.1);
		if (mediaPlayer != null) {
			// The player may clamp the speed, so the value it applied is kept.
			speed = mediaPlayer.setPlaybackSpeed(speed);
		}
		BigDecimal df = new BigDecimal(String.valueOf(speed)).setScale(1,
				BigDecimal.ROUND_HALF_UP);
		double f = df.doubleValue();
		String s = String.valueOf(f).substring(0, 3);
		speedText.setText(getString(R.string.view_sleepActivity_speed,
				MemoHelper.parseFloatOrDefault(s, 1f)));
	}

	/**
	 * Turns the own player's bass voice on or off to match the toggle and shows the label while it
	 * is on.
	 */
	public void togClick_bassVoice(View view) {
		ToggleButton tog = (ToggleButton) view;

		// The click has already flipped the toggle, so when there is no own player it is flipped
		// back and nothing else changes.
		if (playerType != 2 || mediaPlayer == null || mediaPlayer.getOwnPlayer() == null) {
			tog.setChecked(!tog.isChecked());
			return;
		}

		if (tog.isChecked()) {
			if (playerType == 2 && mediaPlayer != null
					&& mediaPlayer.getOwnPlayer() != null) {
				mediaPlayer.getOwnPlayer().setFlagBassVoice(true);
				bassVoiceText.setVisibility(View.VISIBLE);
			}

		} else {
			if (playerType == 2 && mediaPlayer != null
					&& mediaPlayer.getOwnPlayer() != null) {
				mediaPlayer.getOwnPlayer().setFlagBassVoice(false);
				bassVoiceText.setVisibility(View.INVISIBLE);
			}

		}
	}

	/**
	 * Checking releases any current player, shows a cancelable spinner and posts startTask 100 ms
	 * later on the same handler; unchecking releases the player. A pending advanceTask then finds
	 * no player and does nothing, while a pending stopTask still fires.
	 */
	public void togClick_play_playPause(View view) {
		ToggleButton tog = (ToggleButton) view;

		if (tog.isChecked()) {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
			handler.postDelayed(startTask, 100);

		} else {
			if (mediaPlayer != null) {
				mediaPlayer.pause();
				mediaPlayer.release();
				mediaPlayer = null;
			}

		}
	}

	/**
	 * Sorts the play list by path; while playing in play list mode the items are rebuilt with the
	 * player paused and the same file resumes. reviewIndex is kept, so the next advance plays
	 * whatever file now sits at that position.
	 */
	public void btnClick_sort(View view) {
		Collections.sort(playList);
		if (mediaPlayer != null && !reviewMode) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				buildPlayListItems();
				mediaPlayer.start();
			}
		}
	}
	/**
	 * Same as sorting, with a random order instead.
	 */
	public void btnClick_shuffle(View view) {
		Collections.shuffle(playList);
		if (mediaPlayer != null && !reviewMode) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				buildPlayListItems();
				mediaPlayer.start();
			}
		}
	}
	/**
	 * For Vitamio the re-seek waits until 700 ms after the last press; each press removes the
	 * pending one and posts a new one.
	 */
	public void btnClick_play_speedDown(View view) {
		slowDownSpeed();
		if (playerType == 1) {
			handler.removeCallbacks(speedChangeTask);
			handler.postDelayed(speedChangeTask, 700);
		}
	}

	/**
	 * A reset re-seeks at once rather than waiting.
	 */
	public void btnClick_play_speedReset(View view) {
		resetSpeed();
		if (playerType == 1) {
			handler.removeCallbacks(speedChangeTask);
			handler.postDelayed(speedChangeTask, 0);
		}
	}

	public void btnClick_play_speedUp(View view) {
		speedUp();
		if (playerType == 1) {
			handler.removeCallbacks(speedChangeTask);
			handler.postDelayed(speedChangeTask, 700);
		}
	}

	public void btnClick_playList(View v) {
		openPlayListPopup();
	}

	public void btnClick_playListMemoWordMode(View v) {
		openWordPlayList();
	}

	/**
	 * Stops playback through the same path as unchecking the toggle, then flips the mode. Going to
	 * play list mode restores defaultPlayerType and restarts all counters; going to review mode
	 * saves the current reviewIndex, shows a spinner and loads the memo sets 100 ms later.
	 */
	public void btnClick_change_mode(View view) {

		if (playToggle.isChecked()) {
			playToggle.setChecked(false);
			togClick_play_playPause(playToggle);
		}

		countText.setText("");

		if (reviewMode) {
			reviewMode = false;
			modeText.setText(getString(R.string.view_sleepActivity_modePlay));
			playerType = defaultPlayerType;
			playListButton.setVisibility(View.VISIBLE);
			reviewMaxInput.setVisibility(View.INVISIBLE);
			wordMaxInput.setVisibility(View.INVISIBLE);
			reviewMaxText.setVisibility(View.INVISIBLE);
			wordMaxText.setVisibility(View.INVISIBLE);
			playListWordButton.setVisibility(View.INVISIBLE);
			reviewIndex = 1;
			wordIndex = 1;
			repeatCount = 1;
		} else {
			reviewMode = true;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
			handler.postDelayed(loadListTask, 100);

			modeText.setText(getString(R.string.view_sleepActivity_modeMemoWord));
			playListButton.setVisibility(View.INVISIBLE);
			reviewMaxInput.setVisibility(View.VISIBLE);
			wordMaxInput.setVisibility(View.VISIBLE);
			reviewMaxText.setVisibility(View.VISIBLE);
			wordMaxText.setVisibility(View.VISIBLE);
			playListWordButton.setVisibility(View.VISIBLE);

			// The current position is committed under the reviewCount key before the counters go
			// back to 1.
			Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
			ed.putInt("reviewCount" + (flagAudio ? "Audio" : "Video"), reviewIndex);
			ed.commit();
			reviewIndex = 1;
			wordIndex = 1;
			repeatCount = 1;
		}

	}

	/**
	 * In playlist mode each file becomes a memo record covering 0 to 999999 ms. Its index is
	 * selected, and its name (the full path, so files of one name in two folders stay apart) is
	 * mapped back to the full path.
	 */
	private void buildPlayListItems() {
		memoItems.clear();
		memoWordItems.clear();

		reviewSelected = new ArrayList<Integer>();
		wordSelected = new ArrayList<Integer>();

		for (int i = 0; i < playList.size(); i++) {
			int idx = playList.get(i).lastIndexOf('.');
			if (idx > 0) {
				String n = playList.get(i);
				pathByName.put(n, playList.get(i));

				MemoRecord mi = new MemoRecord();
				mi.setName(n);
				mi.setStart(0);
				mi.setEnd(999999);
				mi.setSpeed(0);
				mi.setLabel("");
				mi.setComment("");
				mi.setBody("");
				mi.setTimestamp("");

				memoItems.add(mi);
				reviewSelected.add(i);
			}
		}

	}

	/**
	 * Fills reviewSelected group by group, where an item's group is its speed field from 0 to 6:
	 * each group's items are added in shuffled order until reviewMaxCount is reached, then the
	 * whole selection is shuffled. Example: maximum 3 with two items in group 0 and five in group
	 * 1 gives both group-0 items and one from group 1, in random order. Items in other groups are
	 * never chosen, and a maximum above the total takes every item in groups 0 to 6.
	 */
	public void pickReviewItems() {
		reviewSelected = new ArrayList<Integer>();
		// A maximum of 0 leaves the selection empty.
		if (reviewMaxCount == 0 || memoItems == null) {
			return;
		}

		for (int i = 0; i <= 6; i++) {
			groupIndex = i;
			shuffleReviewIndices();

			for (int n = 0; n < reviewIndices.size(); n++) {
				reviewSelected.add(reviewIndices.get(n));
				if (reviewSelected.size() == reviewMaxCount) {
					Collections.shuffle(reviewSelected);
					return;
				}
			}

			Collections.shuffle(reviewSelected);
		}

	}

	/**
	 * Same selection for memoWordItems and wordMaxCount, except that reaching the maximum returns
	 * without a final shuffle, so the items taken from the last group stay at the end.
	 */
	public void pickWordItems() {
		wordSelected = new ArrayList<Integer>();
		if (wordMaxCount == 0 || memoWordItems == null) {
			return;
		}

		for (int i = 0; i <= 6; i++) {
			groupIndex = i;
			shuffleWordIndices();

			for (int n = 0; n < wordIndices.size(); n++) {
				wordSelected.add(wordIndices.get(n));
				if (wordSelected.size() == wordMaxCount) {
					return;
				}
			}

			Collections.shuffle(wordSelected);
		}

	}

	/**
	 * Parses the four inputs with 0 as fallback. The repeat count is raised to at least 1 and
	 * written back to its input, since advanceTask compares the pass counter, which starts at 1,
	 * against it.
	 */
	public void readTimerInputs() {
		sleepMinutes = MemoHelper.parseIntOrDefault(timerInput.getText()
				.toString(), 0);
		repeatMax = MemoHelper.parseIntOrDefault(repeatInput.getText()
				.toString(), 0);
		reviewMaxCount = MemoHelper.parseIntOrDefault(reviewMaxInput.getText()
				.toString(), 0);
		wordMaxCount = MemoHelper.parseIntOrDefault(wordMaxInput.getText()
				.toString(), 0);
		if (repeatMax < 1) {
			repeatMax = 1;
			repeatInput.setText("1");
		}
	}

	public void onConfigurationChanged(Configuration conf) {
		super.onConfigurationChanged(conf);
	}

	/**
	 * Plays the item at the current indices: releases the previous player, works out the segment
	 * length and seek target, builds a PlayerAdapter for playerType, starts it and posts
	 * advanceTask for when the segment should end. The length is end minus start plus shiftEndMs,
	 * or noSubtitleMs plus shiftEndMs when end is before start; in play list mode it is the file
	 * duration plus 3000. Either is divided by the speed before posting.
	 */
	public void playCurrentItem() {
		extraDelay = 0;
		startOffset = 0;
		String n;
		int start;
		int durationMs = 0;
		if (mediaPlayer != null) {
			handler.removeCallbacks(advanceTask);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// Indices are 1-based. Memo items play while reviewIndex is within reviewSelected, then
		// word items while wordIndex is within wordSelected. Past both, playback wraps to the
		// first memo item, or to the first word item when no memo item is selected.
		if (reviewIndex <= reviewSelected.size()) {
			n = memoItems.get(reviewSelected.get(reviewIndex - 1)).getName();
			start = memoItems.get(reviewSelected.get(reviewIndex - 1)).getStart();
			Integer e = memoItems.get(reviewSelected.get(reviewIndex - 1)).getEnd();
			// Example: start 12000, end 15000 and shiftEndMs 500 give 3000 + 500 = 3500 ms before
			// dividing by speed; with end 0 the length would be noSubtitleMs plus 500.
			durationMs = e - start;
			if (durationMs < 0) {
				durationMs = MemoHelper.parseIntOrDefault(noSubtitleMs, 10000);
			}
			durationMs += MemoHelper.parseIntOrDefault(shiftEndMs,0);

			// With per-item player choice, the digit from the memo file name becomes playerType
			// for this item.
			if (cardPlayerType == 2 && reviewMode) {
				playerType = memoItems.get(reviewSelected.get(reviewIndex - 1)).getRepeat();
			}

			countText.setText(getString(
					R.string.view_sleepActivity_countMemoWordOnGoingMemo,
					reviewSelected.size(), wordSelected.size(), reviewIndex));
		} else if (wordIndex <= wordSelected.size()) {
			n = memoWordItems.get(wordSelected.get(wordIndex - 1)).getName();
			start = memoWordItems.get(wordSelected.get(wordIndex - 1)).getStart();
			Integer e = memoWordItems.get(wordSelected.get(wordIndex - 1)).getEnd();
			durationMs = e - start;
			if (durationMs < 0) {
				durationMs = MemoHelper.parseIntOrDefault(noSubtitleMs, 10000);
			}
			durationMs += MemoHelper.parseIntOrDefault(shiftEndMs,0);

			if (cardPlayerType == 2 && reviewMode) {
				playerType = memoWordItems.get(wordSelected.get(wordIndex - 1)).getRepeat();
			}

			countText.setText(getString(
					R.string.view_sleepActivity_countMemoWordOnGoingWord,
					reviewSelected.size(), wordSelected.size(), wordIndex));
		} else {
			reviewIndex = 1;
			wordIndex = 1;
			// With no memo item selected, the wrap goes to the first word item.
			if (reviewSelected.size() == 0) {
				playCurrentItem();
				return;
			}
			n = memoItems.get(reviewSelected.get(reviewIndex - 1)).getName();
			start = memoItems.get(reviewSelected.get(reviewIndex - 1)).getStart();
			Integer e = memoItems.get(reviewSelected.get(reviewIndex - 1)).getEnd();
			durationMs = e - start;
			if (durationMs < 0) {
				durationMs = MemoHelper.parseIntOrDefault(noSubtitleMs, 10000);
			}
			durationMs += MemoHelper.parseIntOrDefault(shiftEndMs,0);

			if (cardPlayerType == 2 && reviewMode) {
				playerType = memoItems.get(reviewSelected.get(reviewIndex - 1)).getRepeat();
			}

			countText.setText(getString(
					R.string.view_sleepActivity_countMemoWordOnGoingMemo,
					reviewSelected.size(), wordSelected.size(), reviewIndex));
		}

		currentPath = pathByName.get(n).toString();
		mediaNameText.setText(currentPath);
		// Paths of four characters or fewer are shown but not played, and no advance is posted for
		// them.
		if (currentPath.length() > 4) {
			try {

				// The surface and controls follow the item's player, and Vitamio items start again
				// at speed 1.
				if (cardPlayerType == 2) {
					// プレイヤーの選択(0:stlPlayer, 1:VitamioPlayer 2:OwnMediaPlayer)
					applySurfaceType();
					updateModeViews();
					if (playerType == 1) {
						resetSpeed();
					}
				}

				playerText.setText(getString(R.string.view_sleepActivity_player, playerType));

		    	handler.removeCallbacks(seekCheckTask);
				resetPlaybackState();

				// A new adapter is built for each item, with this activity registered as its
				// completion listener.
				mediaPlayer = new PlayerAdapter(this, playerType);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setDataSource(currentPath);

				if (playerType == 0) {   // スタンダードなAndroidPlayer
					mediaPlayer.setDisplayHolder(true, surfaceHolder);
				}
				else if (playerType == 1) { // VitamioPlayer
					mediaPlayer.setDisplayHolder(false, surfaceHolder);
				}
				else if (playerType == 2) { // OwnMediaPlayer
					mediaPlayer.setDisplayHolder(true, surfaceHolder);
					mediaPlayer.getOwnPlayer().setSkipSilence(skipSilence, 0, MemoHelper.parseIntOrDefault(skipSilenceVolume, 100));
    			}

				mediaPlayer.prepare();

				// In play list mode the whole file plays: the length becomes the player's duration
				// plus 3000 ms, and the count shows the file's position in the list.
				if (!reviewMode) {
					durationMs = mediaPlayer.getDuration() + 3000;
					countText.setText(getString(
							R.string.view_sleepActivity_playListCount,
							reviewIndex, reviewSelected.size()));
				}

				mediaPlayer.clearDisplay();

				// The player may not take the requested speed, so the speed it applied is kept,
				// shown and used to divide the segment length below.
				speed = mediaPlayer.setPlaybackSpeed(speed);
				BigDecimal df = new BigDecimal(String.valueOf(speed)).setScale(1,
						BigDecimal.ROUND_HALF_UP);
				double f = df.doubleValue();
				String s = String.valueOf(f).substring(0, 3);
				speedText.setText(getString(R.string.view_sleepActivity_speed,
						MemoHelper.parseFloatOrDefault(s, 1f)));

			// Vitamio items start from the prepared listener, which starts playback, checks the
			// toggle, seeks in review mode to seekStartMs (set further down in this method) when
			// over 300 ms, and posts seekCheckTask after 10 ms.
			if (playerType == 1) {

				mediaPlayer.getVitamioPlayer().setOnPreparedListener(new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(io.vov.vitamio.MediaPlayer mp) {
							mp.start();
							playToggle.setChecked(true);
							if (reviewMode) {
								if (300 < seekStartMs) {
									mp.seekTo((int) seekStartMs);
								}
							}

							handler.removeCallbacks(seekCheckTask);
							resetPlaybackState();
							handler.postDelayed(seekCheckTask, 10);
						}
					});

				mediaPlayer.getVitamioPlayer().setOnInfoListener(new io.vov.vitamio.MediaPlayer.OnInfoListener() {

					@Override
					public boolean onInfo(io.vov.vitamio.MediaPlayer mp, int what, int extra) {

						if (what == 704) {
							// オーディオトラックを初期化し直す
							long pt = mediaPlayer.getVitamioPlayer().audioTrackInit();
							mediaPlayer.getVitamioPlayer().audioInitedOk(pt);
						}

						// Every info event is reported as handled.
						return true;
					}
				});
			}
			else {
					// The other players start right after prepare.
					mediaPlayer.start();

				// The bass setting carries over to the new player: when the toggle is checked and
				// the own player exists, bass voice is switched on for it.
				if (bassToggle.isChecked()) {
					if (playerType == 2 && mediaPlayer != null &&
							mediaPlayer.getOwnPlayer() != null) {
						mediaPlayer.getOwnPlayer().setFlagBassVoice(true);
					}
					else if (mediaPlayer.getOwnPlayer() != null) {
						mediaPlayer.getOwnPlayer().setFlagBassVoice(false);
					}

				}
			}

			// Seek target is start minus shiftStartMs minus startOffset, floored at 0; in review
			// mode it is used only above 300 ms. Example: start 12000 and shiftStartMs 500 seek to
			// 11500, while start 400 gives 0 and no seek is made.
			Integer st = start;
			if (0 < shiftStartMs.length()) {
				st = start - MemoHelper.parseIntOrDefault(shiftStartMs,0);
			}
				int seekMs = st - startOffset;
				if (seekMs < 0) {
					seekMs = 0;
				}

				seekStartMs = seekMs;

			if (reviewMode) {
				if (300 < seekMs) {
					mediaPlayer.seekTo(seekMs);
				}
			}

			// Example: 3500 ms at speed 1.5 becomes 2333 ms, cut down from 2333.3.
			durationMs += extraDelay;
			durationMs = (int) ((double) durationMs / (double) speed);
			try {
					handler.removeCallbacks(advanceTask);
					handler.postDelayed(advanceTask, durationMs);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Clears the seek polling state; called before each new player, from the Vitamio prepared
	 * listener and in onPause.
	 */
	private void resetPlaybackState() {
		seekStage = 0;
		seekAttempts = 0;
		seekCheckPosition = -1;
	}

	/**
	 * All three completion callbacks send the same message instead of advancing directly, so the
	 * step runs through completionHandler's handleMessage.
	 */
	@Override
	public void onCompletion(MediaPlayer p) {
		Message m = new Message();
		m.obj = "onCompletion";
		completionHandler.sendMessage(m);
	}

	@Override
	public void onCompletion(io.vov.vitamio.MediaPlayer vp) {
		Message m = new Message();
		m.obj = "onCompletion";
		completionHandler.sendMessage(m);

	}

	@Override
	public void onCompletion2(com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer stp) {
		Message m = new Message();
		m.obj = "onCompletion";
		completionHandler.sendMessage(m);
	}

	/**
	 * A completion replaces any pending timed advance with one that runs at once, so the item is
	 * not advanced a second time when its timer would have fired.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		if (msg.obj.equals("onCompletion")) {
			handler.removeCallbacks(advanceTask);
			handler.postDelayed(advanceTask, 0);
		}

		return false;
	}

	/**
	 * Starts another pass of the same item: works out the seek target and length as
	 * playCurrentItem does, but reuses the player, seeks even when the target is 300 ms or less,
	 * restarts it if paused and posts the next advanceTask. When reviewIndex is past the memo
	 * items it uses the current word item. Play list records span 0 to 999999, so a repeated file
	 * gets 999999 plus shiftEndMs ms and only a completion ends it sooner.
	 */
	public void scheduleNextStep() {
		Integer start;
		Integer end;
		int durationMs = 0;
		if (reviewIndex <= reviewSelected.size()) {
			start = memoItems.get(reviewSelected.get(reviewIndex - 1)).getStart();
			end = memoItems.get(reviewSelected.get(reviewIndex - 1)).getEnd();
			durationMs = end - start;
			if (durationMs < 0) {
				durationMs = MemoHelper.parseIntOrDefault(noSubtitleMs, 10000);
			}
			durationMs += MemoHelper.parseIntOrDefault(shiftEndMs,0);
		} else {

			start = memoWordItems.get(wordSelected.get(wordIndex - 1)).getStart();
			end = memoWordItems.get(wordSelected.get(wordIndex - 1)).getEnd();
			durationMs = end - start;
			if (durationMs < 0) {
				durationMs = MemoHelper.parseIntOrDefault(noSubtitleMs, 10000);
			}
			durationMs += MemoHelper.parseIntOrDefault(shiftEndMs,0);
		}
		Integer st = start;
		if (0 < shiftStartMs.length()) {
			st = start - MemoHelper.parseIntOrDefault(shiftStartMs,0);
		}
		start = st - startOffset;
		if (start < 0) {
			start = 0;
		}
		mediaPlayer.seekTo(start);

		handler.removeCallbacks(advanceTask);
		durationMs += extraDelay;
		durationMs = (int) ((double) durationMs / (double) speed);
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
		}
		handler.postDelayed(advanceTask, durationMs);
	}

	/**
	 * Both list buttons open the same popup; the mode decides what it launches.
	 */
	public void openWordPlayList() {
        showPlayListMenu();
	}

	/**
	 * Rebuilds memoItems from the memo files in the memoAudio or memoVideo folder of the app
	 * directory. A file must have a memo player suffix, its part before the last underscore must
	 * match a known media file, and when all media are in use its name must not be in mediaFilter.
	 * Each kept file's lines become memo records, and pathByName maps its prefix to the media
	 * path. If a filter removes the last file, the method returns with memoItems empty.
	 */
	public void loadReviewMemos() {
		memoItems.clear();

		String mediaType = "";
		if (flagAudio) {
			mediaType = "memoAudio";
		} else {
			mediaType = "memoVideo";
		}
		String path = StorageUtil.getAppDirectory() + mediaType;
		File folder = new File(path);
	    File[] files = folder.listFiles();

	    // A missing or unreadable folder gives an empty list.
	    if (files == null) {
	    	reviewFiles = new ArrayList<File>();
	    }
	    else {
	    	reviewFiles = new ArrayList<File>(Arrays.asList(files));
	    }

	    // The suffix from the last underscore must be _memoWithPlayer0.txt, 1 or 2; with
	    // cardPlayerType 1 only the suffix for the current playerType passes, otherwise all three
	    // do. Removing an entry steps i back so the file that moved into that index is checked.
	    for (int i = 0; i < reviewFiles.size(); i++) {
	    	int idx = reviewFiles.get(i).getName().lastIndexOf('_');
	    	String ext = "";
	    	if (idx != -1) {
				ext = reviewFiles.get(i).getName().substring(idx);
			}
	    	if (idx == -1 ||
				    (!ext.equals("_memoWithPlayer0.txt") ||
								playerType != 0 && cardPlayerType == 1) &&
					(!ext.equals("_memoWithPlayer1.txt") ||
								playerType != 1 && cardPlayerType == 1) &&
					(!ext.equals("_memoWithPlayer2.txt") ||
								playerType != 2 && cardPlayerType == 1)) {
	    		reviewFiles.remove(i);
	    		if (reviewFiles.size() == 0) {
	    			return;
	    		}
	    		i--;
	    	}
	    }

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
		String s = "";
		if (flagAudio) {
			s = "Audio";
		} else {
			s = "Video";
		}

		// When memo picking is on and the last picked list has entries, only those media paths
		// with a known duration can match; otherwise all media outside deactivatedFullPaths can,
		// and mediaFilter names are excluded.
		boolean flagReviewMemoPick = sp.getBoolean("flagReviewMemoPick", false);
		String[] lastList;
		if (flagAudio) {
			lastList = MemoHelper.readTextLines("playListAudioPick/tmpLastList_review_" + s + ".txt");
		}
		else {
			lastList = MemoHelper.readTextLines("playListVideoPick/tmpLastList_review_" + s + ".txt");
		}

		HashMap<String,String>  fileMap = new HashMap<String,String>();
		Set<String>  deactiveNames = new HashSet<String>();
		if (flagReviewMemoPick && lastList != null && lastList.length > 0) {
			HashMap<String, Long> fileDurationMap = MediaItem.mapPathToDuration(getApplication(), flagAudio);
			fileDurationMap.putAll(NoMediaEntry.mapNoMediaValues(null));
			if (lastList != null) {
				for (int i = 0; i < lastList.length; i++) {
					String path2 = lastList[i];
					if (fileDurationMap.containsKey(path2)) {
						String n = org.apache.commons.io.FilenameUtils.getBaseName(path2);
						// Keys are the base name, an underscore and the duration: lecture.mp3 with
						// duration 215000 gives lecture_215000, which matches memo file
						// lecture_215000_memoWithPlayer1.txt.
						fileMap.put(n + "_" + fileDurationMap.get(path2), path2);
					}
				}
			}
		} else {
			// 全て
			fileMap = MediaItem.mapByNameAndDuration(this, flagAudio, deactivatedFullPaths);
			// The lookup over all media also takes in the NoMediaEntry entries for the same
			// exclusions.
			fileMap.putAll(NoMediaEntry.mapNoMediaKeys(deactivatedFullPaths));
			deactiveNames = new HashSet<String>(mediaFilter);
		}

	    for (int i = 0; i < reviewFiles.size(); i++) {
	    	if (deactiveNames.contains(reviewFiles.get(i).getName())) {
	    		reviewFiles.remove(i);
	    		if (reviewFiles.size() == 0) {
	    			return;
	    		}
	    		i--;
	    	}
	    	else {
		    	// The prefix before the last underscore is the key; a match records where its
		    	// media lives, and a miss drops the file.
		    	int idx = reviewFiles.get(i).getName().lastIndexOf('_');
		    	String n = reviewFiles.get(i).getName().substring(0, idx);
		    	if (fileMap.containsKey(n)) {
		    		pathByName.put(n, fileMap.get(n));
		    	}
		    	else {
		    		reviewFiles.remove(i);
		    		if (reviewFiles.size() == 0) {
			    		return;
			    	}
			    	i--;
		    	}
	    	}

		}

	    // Start times seen in the current file; it is cleared for each file, so only repeats
	    // within one file are dropped, keeping the first line with that start.
	    HashSet<Integer> usedStart = new HashSet<Integer>();
	    for (int i = 0; i < reviewFiles.size(); i++) {
	    	String name = reviewFiles.get(i).getName();

	    	int idx = name.lastIndexOf('_');
	    	if (idx < 0) {
	    		Toast.makeText(getApplicationContext(), "error@path",
						Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	name = name.substring(0, idx);

	    	String memoPath = StorageUtil.getAppDirectory() + mediaType + "/"
	    		+ reviewFiles.get(i).getName();

	    	idx = reviewFiles.get(i).getName().lastIndexOf('_');
	    	String suffix = reviewFiles.get(i).getName().substring(idx + 1);
	    	String v = "Player";
	    	int idx1 = suffix.lastIndexOf(v);
	    	if (idx1 < 0) {
	    		Toast.makeText(getApplicationContext(), "error@path",
						Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	// The character right after Player in the suffix, 0 to 2 for files that passed the
	    	// first filter, is stored as the record's repeat value and becomes the item's player
	    	// when cardPlayerType is 2.
	    	String repeat = suffix.substring(idx1 + v.length(), idx1 + v.length() + 1);

	    	try {
	    		usedStart.clear();
				// Lines are read in the charset the detector reports, or UTF-8 when it reports
				// none. An IOException is printed and the rest of that file is skipped; records
				// already added stay.
				InputStream ins = new FileInputStream(new File(memoPath));
				// Detect the character encoding of the file
                FileEncodingDetector detector = new FileEncodingDetector(memoPath);
                String detectedCharset = detector.detectCharset();

                // Create the BufferedReader with the detected charset
                BufferedReader br;
                if (detectedCharset == null) {
                    br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
				}
				else {
                    br = new BufferedReader(new InputStreamReader(ins, detectedCharset));
				}
				String line;
				MemoRecord mi;
				while ((line = br.readLine()) != null) {
					if (line.isEmpty()) {
						continue;
					}

					mi = new MemoRecord();
					mi.setName(name);
					mi.setRepeat(Integer.valueOf(repeat));

					// Fields are separated by " |@| ". The -1 limit keeps trailing empty fields,
					// so a line ending in empty label, comment, body or timestamp still yields
					// seven entries. Lines with fewer are skipped, as the word loader skips them.
					String[] l = line.split(" \\|@\\| ", -1);
					if (l.length < 7) {
						continue;
					}

					mi.setStart(MemoHelper.parseIntOrDefault(l[0], 0));
					mi.setEnd(MemoHelper.parseIntOrDefault(l[1], 0));
					mi.setSpeed(MemoHelper.parseIntOrDefault(l[2], 0));
					mi.setLabel(l[3]);
					mi.setComment(l[4]);
					mi.setBody(l[5]);
					mi.setTimestamp(l[6]);

					if (usedStart.contains(mi.getStart())) {
						continue;
					} else {
						usedStart.add(mi.getStart());
					}

					memoItems.add(mi);

				}

				br.close();
				ins.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Builds memoWordItems the same way from the same folder, accepting the word suffixes under
	 * the same player rule, the same media matching and the same line format.
	 */
	public void loadWordMemos() {

		memoWordItems.clear();

		String mediaType = "";
		if (flagAudio) {
			mediaType = "memoAudio";
		} else {
			mediaType = "memoVideo";
		}
		String path = StorageUtil.getAppDirectory() + mediaType;
		File folder = new File(path);
	    File[] files = folder.listFiles();

	    if (files == null) {
	    	wordFiles = new ArrayList<File>();
	    }
	    else {
	    	wordFiles = new ArrayList<File>(Arrays.asList(files));
	    }

	    for (int i = 0; i < wordFiles.size(); i++) {
	    	int idx = wordFiles.get(i).getName().lastIndexOf('_');
	    	String ext = "";
	    	if (idx != -1) {
				ext = wordFiles.get(i).getName().substring(idx);
			}
	    	// Same suffix rule as for memo files, with _memoWordWithPlayer0.txt to 2.
	    	if (idx == -1 ||
				    (!ext.equals("_memoWordWithPlayer0.txt") ||
							playerType != 0 && cardPlayerType == 1) &&
					(!ext.equals("_memoWordWithPlayer1.txt") ||
							playerType != 1 && cardPlayerType == 1) &&
					(!ext.equals("_memoWordWithPlayer2.txt") ||
							playerType != 2 && cardPlayerType == 1)) {
	    		wordFiles.remove(i);
	    		if (wordFiles.size() == 0) {
	    			return;
	    		}
	    		i--;
	    	}
	    }

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				activity);
		String s = "";
		if (flagAudio) {
			s = "Audio";
		} else {
			s = "Video";
		}

		boolean flagReviewMemoPick = sp.getBoolean("flagReviewMemoPick", false);
		String[] lastList;
		if (flagAudio) {
			lastList = MemoHelper.readTextLines("playListAudioPick/tmpLastList_review_" + s + ".txt");
		}
		else {
			lastList = MemoHelper.readTextLines("playListVideoPick/tmpLastList_review_" + s + ".txt");
		}

		HashMap<String,String>  fileMap = new HashMap<String,String>();
		Set<String>  deactiveNames = new HashSet<String>();
		// Same choice of media source as loadReviewMemos, using the same review pick list.
		if (flagReviewMemoPick && lastList != null && lastList.length > 0) {
			HashMap<String, Long> fileDurationMap = MediaItem.mapPathToDuration(getApplication(), flagAudio);
			fileDurationMap.putAll(NoMediaEntry.mapNoMediaValues(null));
			if (lastList != null) {
				for (int i = 0; i < lastList.length; i++) {
					String path2 = lastList[i];
					if (fileDurationMap.containsKey(path2)) {
						String n = org.apache.commons.io.FilenameUtils.getBaseName(path2);
						fileMap.put(n + "_" + fileDurationMap.get(path2), path2);
					}
				}
			}
		} else {
			// 全て
			fileMap = MediaItem.mapByNameAndDuration(this, flagAudio, deactivatedFullPaths);
			fileMap.putAll(NoMediaEntry.mapNoMediaKeys(deactivatedFullPaths));
			deactiveNames = new HashSet<String>(mediaFilter);
		}

	    for (int i = 0; i < wordFiles.size(); i++) {
	    	if (deactiveNames.contains(wordFiles.get(i).getName())) {
	    		wordFiles.remove(i);
	    		if (wordFiles.size() == 0) {
	    			return;
	    		}
	    		i--;
	    	}
	    	else {
		    	int idx = wordFiles.get(i).getName().lastIndexOf('_');
		    	String n = wordFiles.get(i).getName().substring(0, idx);
		    	if (fileMap.containsKey(n)) {
		    		pathByName.put(n, fileMap.get(n));
		    	}
		    	else {
		    		wordFiles.remove(i);
		    		if (wordFiles.size() == 0) {
			    		return;
			    	}
			    	i--;
		    	}
	    	}
		}

	    HashSet<Integer> usedStart = new HashSet<Integer>();
	    for (int i = 0; i < wordFiles.size(); i++) {
	    	String name = wordFiles.get(i).getName();

	    	int idx = name.lastIndexOf('_');
	    	if (idx < 0) {
	    		Toast.makeText(getApplicationContext(), "error@path",
						Toast.LENGTH_SHORT).show();
	    		return;
	    	}
	    	name = name.substring(0, idx);

	    	String memoPath = StorageUtil.getAppDirectory() + mediaType + "/"
	    		+ wordFiles.get(i).getName();

	    	idx = wordFiles.get(i).getName().lastIndexOf('_');
	    	String suffix = wordFiles.get(i).getName().substring(idx + 1);
	    	String v = "Player";
	    	int idx1 = suffix.lastIndexOf(v);
	    	String repeat = suffix.substring(idx1 + v.length(), idx1 + v.length() + 1);

	    	try {
	    		usedStart.clear();
				InputStream ins = new FileInputStream(new File(memoPath));
				// Detect the character encoding of the file
				FileEncodingDetector detector = new FileEncodingDetector(memoPath);
				String detectedCharset = detector.detectCharset();

				// Create the BufferedReader with the detected charset
                BufferedReader br;
                if (detectedCharset == null) {
                    br = new BufferedReader(new InputStreamReader(ins, "UTF-8"));
                } else {
                    br = new BufferedReader(new InputStreamReader(ins, detectedCharset));
                }
				String line;
				MemoRecord mi;
				while ((line = br.readLine()) != null) {
					if (line.isEmpty()) {
						continue;
					}

					mi = new MemoRecord();
					mi.setName(name);
					mi.setRepeat(Integer.valueOf(repeat));

					// Word lines use the same seven-field format, and shorter lines are skipped.
					String[] l = line.split(" \\|@\\| ", -1);
					if (l.length < 7) {
						continue;
					}

					mi.setStart(MemoHelper.parseIntOrDefault(l[0], 0));
					mi.setEnd(MemoHelper.parseIntOrDefault(l[1], 0));
					mi.setSpeed(MemoHelper.parseIntOrDefault(l[2], 0));
					mi.setLabel(l[3]);
					mi.setComment(l[4]);
					mi.setBody(l[5]);
					mi.setTimestamp(l[6]);

					if (usedStart.contains(mi.getStart())) {
						continue;
					} else {
						usedStart.add(mi.getStart());
					}

					memoWordItems.add(mi);

				}

				br.close();
				ins.close();

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * Collects into reviewIndices the positions in memoItems whose speed field equals groupIndex,
	 * in random order; pickReviewItems sets groupIndex before each call.
	 */
	public void shuffleReviewIndices() {
		reviewIndices = new ArrayList<Integer>();

		for (int i = 0; i < memoItems.size(); i++) {
			if (memoItems.get(i).getSpeed() == groupIndex) {
				reviewIndices.add(i);
			}
		}

		Collections.shuffle(reviewIndices);
	}

	/**
	 * Same collection over memoWordItems into wordIndices, for pickWordItems.
	 */
	public void shuffleWordIndices() {
		wordIndices = new ArrayList<Integer>();

		for (int i = 0; i < memoWordItems.size(); i++) {
			if (memoWordItems.get(i).getSpeed() == groupIndex) {
				wordIndices.add(i);
			}
		}

		Collections.shuffle(wordIndices);
	}

	private void openPlayListPopup() {
		showPlayListMenu();
	}

	/**
	 * Shows a centered popup with a pick button and a search button. In review mode pick opens the
	 * file picker for review and search opens the memo media filter screen; in play list mode they
	 * open the picker and the play list screen in sleep mode. Each closes the popup first and
	 * starts its screen with no history.
	 */
	private void showPlayListMenu() {
		final PopupHelper popupHelper = new PopupHelper(this);
		View contentView = getLayoutInflater().inflate(R.layout.util_popup_file_pick_serch, null);
		View.OnClickListener pickListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (popupHelper.getPopupWindow().isShowing()) popupHelper.getPopupWindow().dismiss();
				Intent intent = new Intent(activity, Util_ActivityListFilesPick.class);
				if (reviewMode) {
					intent.putExtra("mode", "review");
					intent.putExtra("flagWord", false);
					intent.putExtra("flagSleep", true);
				} else {
					intent.putExtra("mode", "sleep");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				sleepActivity.this.startActivity(intent);
			}
		};
		contentView.findViewById(R.id.btnPopupFilePick).setOnClickListener(pickListener);
		View.OnClickListener searchListener = new View.OnClickListener() {
			@Override public void onClick(View v) {
				if (popupHelper.getPopupWindow().isShowing()) popupHelper.getPopupWindow().dismiss();
				Intent intent;
				if (reviewMode) {
					intent = new Intent(activity, reviewActivity_listMemoMediaFilter.class);
					intent.putExtra("mode", "review");
					intent.putExtra("FlagWord", false);
					intent.putExtra("FlagSleep", true);
				} else {
					intent = new Intent(activity, playActivity_listPlayList.class);
					intent.putExtra("mode", "sleep");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				sleepActivity.this.startActivity(intent);
			}
		};
		contentView.findViewById(R.id.btnPopupFileSearch).setOnClickListener(searchListener);
        popupHelper.setContentView(contentView);
		popupHelper.setGravity(Gravity.CENTER);
		popupHelper.setPortraitHeightRatio(-1.0);
		popupHelper.getPopupWindow().setOutsideTouchable(true);
		popupHelper.getPopupWindow().setFocusable(true);
		popupHelper.showWhenLaidOut(R.id.rlRoot);
	}

	/**
	 * In play list mode, replaces the play list with the lines of the saved sleep list file and
	 * sets reviewIndex to the position, counted from 1, of the path stored as aFileMediaPath, or 1
	 * when it is absent: a match at index 0 gives 1, at index 2 gives 3. The index and list are
	 * committed to preferences, where onResume's loadPreferences reads them next. In review mode
	 * it only sets reviewIndex to 1.
	 */
	private void loadSavedPlayList() {
		reviewIndex = 1;
		if (!reviewMode) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			playList.clear();

			String[] l;
			if (flagAudio) {
				l = MemoHelper.readTextLines("playListAudio/tmpLastList_sleep.txt");
			}
			else {
				l = MemoHelper.readTextLines("playListVideo/tmpLastList_sleep.txt");
			}

			if (l != null) {
				for (int i = 0; i < l.length; i++) {
					playList.add(l[i]);
				}

				currentPath = sp.getString("aFileMediaPath", "");
				reviewIndex = 1;
				for (int i = 0; i < playList.size(); i++) // 見つからない場合は1番目のファイルにする
				{
					if (playList.get(i).equals(currentPath)) {
						reviewIndex = i + 1;
						break;
					}
				}
				currentPath = playList.get(reviewIndex - 1);
			}
			String s;
			if (flagAudio) {
				s = "Audio";
			}
			else {
				s = "Video";
			}

			Editor ed = sp.edit();
			ed.putInt("reviewCount" + s, reviewIndex);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < playList.size(); i++) {
				sb.append(playList.get(i)).append("\n");
			}
			ed.putString("sleepPlayList" + s, sb.toString());
			ed.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main_review, menu);
		return true;
	}

	/**
	 * Settings opens the preference screen for the current media type. At most one backup runs at
	 * a time: backupRunning is set before starting and cleared in onBackupFinished, which also
	 * shows a toast.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) { // 設定
			Intent intent = new Intent(this, SettingPrefActivity.class);
			intent.putExtra("flagAudio", flagAudio);

			startActivity(intent);
			return true;
		} else if (id == R.id.action_backup) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (!backupRunning) {
				backupRunning = true;
				new BackupManager(this) {

					@Override
					public void onBackupFinished() {
						backupRunning = false;
						Toast.makeText(getApplicationContext(),
								getString(R.string.toast_listPlayList_backupOk),
								Toast.LENGTH_SHORT).show();
					}
				}.backupData();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The level filter item is hidden in both modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem item = menu.findItem(R.id.action_changeLv); // メニューから「レベルで絞る」を取り出す
		if (reviewMode) {
			item.setVisible(false);
		} else {
			item.setVisible(false);
		}

		return true;

	}

	/**
	 * While a backup runs every key press is swallowed. Back finishes the activity, then stops and
	 * releases the player, freeing the own player's resources first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (backupRunning) {
			return false;
		}
		// 戻るボタンの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				if (mediaPlayer.getOwnPlayer() != null) {
					mediaPlayer.getOwnPlayer().commonFree();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Pauses playback, cancels every handler task and saves preferences. If the screen is off and
	 * something was playing, playback goes to sleepService: the player is released, selections are
	 * picked if missing, speed, counters, mode and bass flag go into the intent, the lists and
	 * path map are written to the private file tmpData, and the activity moves to the back.
	 */
	@Override
	public void onPause() {

		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		boolean wasPlaying = false;
		if (mediaPlayer != null) {
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				wasPlaying = true;
			}

			mediaPlayer.pause();

		}
		handler.removeCallbacks(advanceTask);
		handler.removeCallbacks(startTask);
		handler.removeCallbacks(loadListTask);
		handler.removeCallbacks(stopTask);
		handler.removeCallbacks(seekCheckTask);
		handler.removeCallbacks(speedChangeTask);
		resetPlaybackState();
		savePreferences();

		// isScreenOn is used before API 20, isInteractive from then on.
		boolean isScreenOn = false;
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
			isScreenOn = powerManager.isScreenOn();
		}else{
			isScreenOn = powerManager.isInteractive();
		}

		if (!isScreenOn && wasPlaying) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				if (mediaPlayer.getOwnPlayer() != null) {
					mediaPlayer.getOwnPlayer().commonFree();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}

			// If either selection is still null it is picked from the current inputs and loaded
			// items before being written.
			if (reviewSelected == null || wordSelected == null) {
				readTimerInputs();
				pickReviewItems();
				pickWordItems();
			}

			Intent intent = new Intent(getApplicationContext(), sleepService.class);
			intent.putExtra("speed", speed);
			intent.putExtra("repeatCount", repeatCount);
			intent.putExtra("reviewCount", reviewIndex);
			intent.putExtra("wordCount", wordIndex);
			intent.putExtra("flagSleepReview", reviewMode);

			if (playerType == 2 && bassToggle.isChecked()) {
				bassVoiceOn = true;
			}
			else {
				bassVoiceOn = false;
			}
			intent.putExtra("flagBassVoice", bassVoiceOn);

			// Five objects are written in this order: reviewSelected, wordSelected, memoItems,
			// memoWordItems, pathByName, and the reader needs the same order. Any failure is
			// swallowed and the service still starts.
			try {
				ObjectOutputStream output = new ObjectOutputStream(openFileOutput("tmpData", Context.MODE_PRIVATE));
				output.writeObject(reviewSelected);
				output.writeObject(wordSelected);
				output.writeObject(memoItems);
				output.writeObject(memoWordItems);
				output.writeObject(pathByName);
				output.close();

				// In review mode the in-memory copies are replaced with empty ones once written,
				// so the file alone holds them.
				if (reviewMode) {
					reviewSelected = new ArrayList<Integer>();
					wordSelected = new ArrayList<Integer>();
					memoItems = new ArrayList<MemoRecord>();
					memoWordItems = new ArrayList<MemoRecord>();
					pathByName = new HashMap<String, String>();
				}

			} catch (Exception e) {

			}
			// From Android O a service started this way must be a foreground service.
			if (Build.VERSION_CODES.O <= Build.VERSION.SDK_INT) {
				getApplicationContext().startForegroundService(intent);
			}
			else {
				getApplicationContext().startService(intent);
			}

			moveTaskToBack(true);
		}
	}

	/**
	 * These callbacks are registered by applySurfaceType but do nothing; the surface reaches each
	 * player through setDisplayHolder instead.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

}
