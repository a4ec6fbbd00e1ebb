package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.galratix.MemoPlayer.preference.PreferenceHelper;
import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

// This file is an excerpt of the playActivity class. It covers playback startup and
// position restore, the fuzzy-search hooks, and the surface callbacks.
// The members it uses that other parts declare are listed here:
//   private Runnable permissionCheckTask
//   private Runnable loopTask
//   private Runnable tutorialTask
//   private Runnable fuzzyListTask
//   private Runnable stallCheckTask
//   private Runnable speedTask
//   private Runnable resetTask
//   private void scheduleHide()
//   private void applyOrientation()
//   public void openCurrentFile()
//   public void showNoFileState()
//   public void updateControls()
//   public void onPlaybackTick()
//   private void scheduleScroll()
//   private void savePlaybackState()
//   private void loadPremiumFlags()
//   private void loadPreferences()
//   private void savePreferences()
//   private void saveTranslateFlag(String)
//   public void setupSurface()
//   public void updateSubtitleLayout()
//   public void updateSubtitleText()
//   public void refreshControls()
//   private void refreshRepeatUi()
//   private void checkPermissionAndPrompt()
//   private void refreshPlaylistView()
public class playActivity extends FragmentActivity
        implements MediaPlayer.OnCompletionListener, Handler.Callback, TextWatcher,
        SurfaceHolder.Callback, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener,
        AlertDialogFragment.DialogCallback, io.vov.vitamio.MediaPlayer.OnCompletionListener,
        Thread.UncaughtExceptionHandler
{
	public static int playCount;
	private AlertDialog alertDialog;
	private com.galratix.MemoPlayer.dialog.ConfirmDialog confirmDialog;
	private TextView textA;
	private TextView textB;
	private Button reverseButton;
	private Button forwardButton;
	private Button repeatButton;
	private ToggleButton muteToggle;
	private RewardedAdManager networkTask;
	private UsageTracker memoManager;
	private ProgressDialog progressDialog;
	private boolean isContinuous;
	private long lastTapTime;
	private Float playbackSpeed;   //speed.
	private TextView speedLabel;  // Playback speed label
	private TextView badgeView;
	private TextView captionText;
	private int		memoIndex;
	private int	autoFuzzyMode;
	private int fuzzyState;
	private int	orderMode;              // 0 : sorted , 1 : shuffle
	private int	repeatMode;
	private int	abMode;
	private boolean flagSurfaceAttach;
	private boolean flagSurfaceReady;		//if true, did not run startPlayback() when surface created.
	private ToggleButton bassVoiceToggle;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Activity activityContext;
	private SeekBar progressbar;
	private HorizontalScrollView captionScroll;
	private TextView endTimeView;
	private TextView centerText;
	private TextView fileNameView;
	private ListView captionList;
	private ToggleButton showBadgeToggle;
	private ToggleButton playPauseToggle;
	private ToggleButton4states	ABToggle4;
	private ToggleButton repeatToggle;
	TableLayout tableLayout;
	FuzzySearch fuzzySearch;
	FuzzyTextAdapter captionAdapter;
	MyClsCaption[] captions;
	MyClsCaption[] pendingCaptions;
	long startTime;
	private boolean autoHide = true;
	private boolean flagListLoaded = false;
	private String elapsedTime = "0";
	boolean returningFromSettings = false;
	boolean backupRunning = false;
	private int	pendingSeekIndex = -1 ;
	private int			captionCounter = 0;
	private boolean	visibilityChanged = false;
	private boolean flagResumeHold = false;
	private boolean busy = false;
	private boolean	flagAutoPlay = true;    //if true, auto play when open file.
	final Handler uiHandler = new Handler(this);
	private List<String> playlist = new ArrayList<>();
	private int playlistIndex = 0;
	private boolean flagSkipSilence = false;
	private String maxVolume = "100";
	private boolean audioMuted = false;
	private boolean finished = false;
	private boolean audioOnly = false;
	private boolean flagVideoReady = false;
	private boolean flagPlaylistLoaded = false;
	private String		searchText = "";
	String currentText = "" ;
	private boolean		autoWidth = false;
	PlayerAdapter player = null;
	private double currentPosition = 0.0;
	private double lastPosition = 0.0;
	private int loopState = 0;
	private int seekAttempts = 0;
	private double duration = 0.0;
	private Handler handler = new Handler();
	private boolean flagSuppressStart = false;
	private String	mediaPath = "";
	String pathTwo = "";
	MyClsCaption currentCaption = new MyClsCaption();
	TreeMap<Integer, MyClsCaption>	captionsByStart = new TreeMap<Integer, MyClsCaption>();
	TreeMap<Integer, MyClsCaption>	captionsByEnd = new TreeMap<Integer, MyClsCaption>();
	int captionArrayIndex = 0;

	/**
	 * This runs on the handler's thread. Only after the text is loaded does it mark the state as
	 * 2.
	 */
	private Runnable fuzzyLoadTask = new Runnable() {

		@Override
		public void run() {
			fuzzySearch.loadText(searchText);
			currentText = fuzzySearch.getText();
			fuzzyState = 2;
		}};

	double		lastCaptionTime = -1;
	int captionsPointedStart = 0;

	@Override
	protected void onResume() {
		super.onResume();
		checkPermissionAndPrompt();

		// The playlist is rebuilt once per change. The flag is cleared right after.
		if (PreferenceHelper.getBoolean2(this, "flagLoadFilesChanged"))
		{
			reloadPlayList();
			PreferenceHelper.putBoolean(activityContext, "flagLoadFilesChanged", false);
		}
		loadPremiumFlags();

		// Per-visit state is reset on every resume, and the speed returns to 1.0.
		returningFromSettings = false;

		finished = false;
		flagVideoReady = false;
		memoIndex = -1;
		playbackSpeed= 1.0f;

		speedLabel.setText("x" + playbackSpeed);
		if (abMode == 2 && bassVoiceToggle.isChecked())
		{
			captionText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(playbackSpeed).substring(0, 3));
		} else
		{
			captionText.setText(String.valueOf(playbackSpeed));
		}

		loadPreferences();

		if (autoWidth)
		{
			captionList.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			captionScroll.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		} else
		{
			captionList.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			captionScroll.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		}

		// The order is reapplied on every resume, so shuffle mode reshuffles each time. The loop
		// then finds the current file again. If the file is absent, playlistIndex keeps its old
		// value.
		if (orderMode == 1)
		{
			Collections.shuffle(playlist);

		} else
		{
			Collections.sort(playlist);
		}
		for (int i = 0; i < playlist.size(); i++)
		{
			if (playlist.get(i).equals(mediaPath))
			{
				playlistIndex = i;
				break;
			}
		}


		refreshPlaylistView();
		refreshRepeatUi();

		if (isContinuous )
		{
			updateControls();
		}else
		{
			showNoFileState();
		}

        activityContext = this;
        //tutorial
        handler.removeCallbacks(tutorialTask);
        handler.postDelayed(tutorialTask,500);

		memoManager = new UsageTracker(this);

		setupSurface();

		// A missing file is cleared so that the length checks below treat it as no file.
		if (!(new File(mediaPath).exists())) {
			mediaPath = "";
		}

		updateSubtitleText();
		updateSubtitleLayout();

		refreshControls();

        if (showBadgeToggle.isChecked())
        {
            badgeView.setVisibility(View.VISIBLE);
        }else
        {
            badgeView.setVisibility(View.INVISIBLE);
        }


        //keep the screen on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		//fuzzy search
		prepareSubtitles();

		if (orderMode == 0) {
				repeatToggle.setChecked(false);
		} else if (orderMode == 1)
		{
			repeatToggle.setChecked(true);
		}

		ABToggle4.setState(repeatMode);

		// Playback starts here only if the surface already exists. Otherwise surfaceCreated starts
		// it. Setting flagSuppressStart makes this start prepare without auto-playing.
		if (surfaceHolder != null && surfaceView != null &&
				surfaceHolder.getSurface().isValid() && surfaceView.isShown()
				&& mediaPath.length() > 4) {
			flagSuppressStart = true;
			startPlayback();
			if (player != null && player.isPlaying())
			{
				playPauseToggle.setChecked(true);
			}else
			{
				playPauseToggle.setChecked(false);
			}
		}

		scheduleHide();


        if(networkTask != null)
        {
            networkTask.resumeAds();
        }



		// The permission check is posted only when neither busy nor flagResumeHold is set.
		if (busy == false && flagResumeHold == false)
		{
			handler.postDelayed(permissionCheckTask, 0);
		}
	}

	// Looks for a .txt file next to the media file and loads it for fuzzy search.
	private void prepareSubtitles() {
		// Mode 0 turns the text lookup off.
		if (autoFuzzyMode != 0)
		{
			boolean created = false;
			if (fuzzySearch == null)
			{
				fuzzySearch = new FuzzySearch("", currentText);
				created = true;
			}
			// The text file shares the media file's base name. For example, "/m/clip.mp4" pairs
			// with "/m/clip.txt". With no dot, this returns, even if fuzzySearch was just created.
			int b = mediaPath.lastIndexOf('.');
			if (b < 0)
				return ;
			searchText = mediaPath.substring(0, b) + ".txt";

			boolean refresh = true;
			// fuzzyState 1 marks a load in progress. fuzzyLoadTask sets it to 2 when done. A
			// status of "-1" clears the text instead of loading it.
			if (!fuzzySearch.isLoaded(searchText))
			{
				if (!fuzzySearch.getStatus().equals("-1"))
				{
					fuzzyState = 1;
					handler.removeCallbacks(fuzzyLoadTask);
					handler.postDelayed(fuzzyLoadTask, 0);
				} else
				{
					fuzzySearch.clear();
					currentText = fuzzySearch.getText();
				}
			} else if (currentText.length() < 3 && fuzzySearch.getTextLength() >= 3)
			{
				currentText = fuzzySearch.getText();
			} else if (currentText.length() >= 3 && fuzzySearch.getTextLength() < 3)
			{
				currentText = fuzzySearch.getText();
			} else
			{
				refresh = created;
			}

			if (refresh)
			{
				// State 1 is left alone so a pending load is not marked finished early.
				if (fuzzyState == 0)
				{
					fuzzyState = 2;
				}
				handler.removeCallbacks(fuzzyListTask);
				handler.postDelayed(fuzzyListTask, 0);
			}
		}
	}

	private void reloadPlayList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The position for the old file is saved before the playlist is replaced.
		savePlaybackState();
		playlist.clear();
		String[] lines;
		if (audioOnly)
		{
			lines = MemoHelper.readLines("playListAudio/tmpLastList_play.txt");
		} else
		{
			lines = MemoHelper.readLines("playListVideo/tmpLastList_play.txt");
		}
		// If the list cannot be read, the playlist stays empty and mediaPath is unchanged.
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				playlist.add(lines[i]);
			}
			mediaPath = prefs.getString("aFileMediaPath", "");
			// If the saved path is not in the list, the first entry is used.
			playlistIndex = 0;
			for (int i = 0; i < playlist.size(); i++)
			{
				if (playlist.get(i).equals(mediaPath))
				{
					playlistIndex = i;
					break;
				}
			}
			mediaPath = playlist.get(playlistIndex);
		}
		// The position and captions are reset so the newly opened file starts fresh and loads its
		// own captions.
		pendingSeekIndex = -1;
		currentPosition = 0.0;
		playCount = 0;
		savePreferences();
		captions = null;
		pendingCaptions = null;
		flagPlaylistLoaded = true;
		openCurrentFile();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			default:
				return;
		}
	}


	public void resizeVideo(){

		this.refreshControls();
		// Screen size
		final Display d = ((WindowManager)(this.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay();
		int screenW,screenH;
		// Display.getSize needs API 13, so older versions use the deprecated getters.
		if(Build.VERSION.SDK_INT < 13) {
			screenW = d.getWidth();
			screenH = d.getHeight();
		} else {
			final Point sz = new Point();
			d.getSize(sz);
			screenW = sz.x;
			screenH = sz.y;
		}

		// onConfigurationChanged sets audioMuted to mark a rotation, since the root layout still
		// has its old size then. Otherwise the root size is used, but only if its orientation
		// matches the screen.
		if (!audioMuted)
		{
			RelativeLayout root = (RelativeLayout) (findViewById(R.id.rlRoot));
			if ((screenW > screenH && root.getWidth() > root.getHeight()) ||
					(screenW < screenH && root.getWidth() < root.getHeight())
					)
			{
				screenW = root.getWidth();
				screenH = root.getHeight();
			}
		}


		// The rotation mark is one-shot.
		audioMuted = false;
		int viewW;
		int viewH;
		float videoW;
		float videoH;


		if (player != null)
		{
			videoW = player.getVideoWidth();
			videoH = player.getVideoHeight();
		}else
		{
			// A 300x170 frame is assumed when no player exists.
			videoW = 300.0f;
			videoH = 170.0f;
		}
		float videoAspectRatio = videoW / videoH;

		// This fits the video inside the screen while keeping its aspect ratio. For example, a
		// 1920x1080 screen and a 640x480 video give 3 > 2.25, so the view is 1440x1080.
		if((float)screenW / videoW > (float)screenH / videoH) {
			// screen is wider than video.
			viewW = (int)((float)screenH * videoAspectRatio);
			viewH = screenH;
		} else {
			// screen is taller than video.
			viewW = screenW;
			viewH = (int)((float)screenW / videoAspectRatio);
		}

		// With no file, the surface shrinks to 1x1 pixel instead of being removed.
		if (mediaPath == null||mediaPath.equals(""))
		{
			viewW = 1;
			viewH = 1;
		}

		// View size.
		final ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.width = viewW;
		lp.height = viewH;

		surfaceView.setLayoutParams(lp);
		updateSubtitleLayout();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		audioMuted = true;

		resizeVideo();
	}


	public void startPlayback() {
		// Paths of four characters or fewer count as no file. onResume and surfaceCreated use the
		// same bound.
		if (mediaPath.length() <= 4)
			return ;


		try {

			// Any previous player is released first. The stall check is removed so it cannot run
			// against the released instance.
			if (player != null)
			{
				handler.removeCallbacks(stallCheckTask);
				player.release();
				player = null;
			}

			// The extension is dropped first, then the directories. For example, "/m/clip.mp4"
			// becomes "clip". A path with no dot is rejected.
			int b =mediaPath.lastIndexOf('.');
			if (b >=0)
			{
				fileNameView.setText(mediaPath.substring(0, b));
			}else
			{
				Toast.makeText(this.getApplicationContext(), "error@path", Toast.LENGTH_SHORT).show();
				return ;
			}


			int c = fileNameView.getText().toString().lastIndexOf('/');
			// With no slash, lastIndexOf gives -1, so substring(0) keeps the whole name.
			fileNameView.setText(fileNameView.getText().toString().substring(c+1));

			handler.removeCallbacks(stallCheckTask);
			resetPlaybackPosition();


			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}

			handler.removeCallbacks(resetTask);


			player = new PlayerAdapter(this, abMode);

			player.setOnCompletionListener(this);
			player.setDataSource(mediaPath);


			if (abMode == 0)
			{
				player.setDisplayHolder(flagSurfaceAttach, this.surfaceHolder);
			}else if (abMode == 1)
			{
				player.setDisplayHolder(flagSurfaceAttach, this.surfaceHolder);

			}else if (abMode == 2)
			{
				player.setDisplayHolder(flagSurfaceAttach, this.surfaceHolder);
				player.getOwnPlayer().setSkipSilence(flagSkipSilence, 0, MemoHelper.parseIntOrDefault(maxVolume, 100));
			}

			saveTranslateFlag("error");

			savePreferences();
			player.prepare();

			startTime = System.nanoTime();



			// This must run after prepare(), because the player's duration is only read here. It
			// must also run before the remaining-time check below, which uses lastTapTime.
			restorePosition();


			// lastTapTime holds the duration from restorePosition(). If less than 5 s would
			// remain, playback restarts from 1 ms. For example, duration 60000 and position 57000
			// leave 3000, which is under 5000, so the position becomes 1.
			if (lastTapTime - currentPosition < 5000.0)
			{
				currentPosition = 1;
			}

			playbackSpeed = player.setPlaybackSpeed(playbackSpeed);

			// The speed is rounded from its string form, so 1.25f becomes 1.3 rather than being
			// rounded from its binary value. substring(0, 3) keeps one digit, the point and one
			// decimal, so it assumes a speed below 10.
			double rounded = new BigDecimal(String.valueOf(playbackSpeed)).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
			if (abMode == 2 && bassVoiceToggle.isChecked())
			{
				captionText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(rounded).substring(0, 3));
			} else
			{
				captionText.setText(String.valueOf(rounded).substring(0, 3));
			}



			if (abMode == 1)	//vitamio
			{
				// onPrepared runs later, so the position is copied now. The callback then seeks to
				// this copy, not to a value changed in the meantime.
				lastPosition = currentPosition; //to be checked in listener
				player.getVitamioPlayer().setOnPreparedListener(
						new io.vov.vitamio.MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(io.vov.vitamio.MediaPlayer mediaPlayer) {
								// flagSuppressStart is one-shot. onResume sets it so that
								// re-preparing does not auto-play, and the first prepare that sees
								// it clears it.
								if (!flagAutoPlay || flagSuppressStart)
								{
									flagSuppressStart = false;
								} else
								{
									onPlaybackTick();
								}
								if (mediaPlayer != null && mediaPlayer.isPlaying())
								{
									playPauseToggle.setChecked(true);
								}
								resizeVideo();

								// Saved positions of 300 ms or less are not sought to, and
								// playback starts from the beginning.
								if (300 < lastPosition)
								{
									mediaPlayer.seekTo((int) lastPosition);
								}
								handler.removeCallbacks(stallCheckTask);
								resetPlaybackPosition();
								handler.postDelayed(stallCheckTask, 10L);

							}
						});



				player.getVitamioPlayer().setOnInfoListener(
						new io.vov.vitamio.MediaPlayer.OnInfoListener() {
							@Override
							public boolean onInfo(io.vov.vitamio.MediaPlayer mp, int what, int extra) {
								if (what == 704) {
									long l = player.getVitamioPlayer().audioTrackInit();
									player.getVitamioPlayer().audioInitedOk(l);
								}
								return true;
							}
						});


			}else
			{
				if (!flagAutoPlay || flagSuppressStart)
				{
					flagSuppressStart = false;

					// When not auto-playing, the duration label shows the restored duration and
					// the end label shows the current position, without starting playback.
					duration = lastTapTime;
					// This formats milliseconds as hh:mm:ss,mmm. For example, 3723456 ms gives
					// 01:02:03,456.
					centerText.setText(String.format("%02d:%02d:%02d,%03d",
							TimeUnit.MILLISECONDS.toHours((long) duration),
							TimeUnit.MILLISECONDS.toMinutes((long) duration) -
									TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) duration)),
							TimeUnit.MILLISECONDS.toSeconds((long) duration) -
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) duration)),
							TimeUnit.MILLISECONDS.toMillis((long) duration) -
									TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds((long) duration))
					));
					endTimeView.setText(String.format("%02d:%02d:%02d,%03d",
							TimeUnit.MILLISECONDS.toHours((long) currentPosition),
							TimeUnit.MILLISECONDS.toMinutes((long) currentPosition) -
									TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) currentPosition)),
							TimeUnit.MILLISECONDS.toSeconds((long) currentPosition) -
									TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) currentPosition)),
							TimeUnit.MILLISECONDS.toMillis((long) currentPosition) -
									TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds((long) currentPosition))
					));
					progressbar.setProgress((int) currentPosition);
				} else {
					onPlaybackTick();
				}
				if (bassVoiceToggle.isChecked()) {
					if (abMode == 2 && player != null && player.getOwnPlayer() != null) {
						player.getOwnPlayer().setFlagBassVoice(true);
					}
					else
					{
						player.getOwnPlayer().setFlagBassVoice(false);
					}
				}
			}


			if (autoFuzzyMode == 2)
			{
				if (fuzzySearch != null && captionList.getCount() > 4)
					scheduleScroll();

			}

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	private void resetPlaybackPosition() {
		loopState = 0;
		seekAttempts = 0;
		lastCaptionTime = -1;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void restorePosition() {
		if (player != null) {
			// A duration stored for this path overrides the player's own duration. memoIndex
			// becomes 1 only when a stored entry exists.
			HashMap<String, Long> pathDurationMap = MediaItem.mapPathToDuration(this, player.isAudio());
			lastTapTime = player.getDuration();
			if (pathDurationMap.containsKey(mediaPath))
			{
				lastTapTime = pathDurationMap.get(mediaPath);
				memoIndex = 1;
			}
		}
	}


	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		if (mediaPath.length() > 4)
				if (!flagSurfaceReady) {
					startPlayback();
					if (player != null && player.isPlaying())
					{
						playPauseToggle.setChecked(true);
					}else
					{
						playPauseToggle.setChecked(false);
					}

				}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key presses are ignored while a backup runs.
		if (backupRunning)
			return false;

		//BACKキーを押すと、即タスクを終了させる
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open popup and shows the dialog again, without finishing.
			if (PopupHelper.popupVisible == true)
			{
				if (confirmDialog != null)
				{
					confirmDialog.dismiss();
				}

				if (alertDialog != null)
				{
					// This clears the dim-behind flag before the dialog is shown.
					alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					alertDialog.show();
				}

				PopupHelper.popupVisible = false;
				return false;
			}

			returningFromSettings = true;

			finished = true;
			finish();
			// Pending tasks are removed before the player is released so they cannot touch it.
			handler.removeCallbacks(speedTask); handler.removeCallbacks(loopTask);
			if (player != null)
			{
				player.stop();
				if (player.getOwnPlayer() != null)
				{
					// The player's own engine is freed before release().
					player.getOwnPlayer().commonFree();
				}

				player.release();
				player = null;
			}
			
			if (player != null)
			{
				player.release();
				player=null;
			}


			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		applyOrientation();
		resizeVideo();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (player != null)
		{
		}
	}


	// Returns the index of the caption whose start time is at or before pos.
	private int findCaptionIndex(double pos) {
		// Fewer than two captions always gives index 0.
		if (captions == null || captions.length < 2) return 0;
		if (pos < captions[0].startTime) return 0;
		// Positions after the last caption's end clamp to the last index.
		if (pos > captions[captions.length - 1].endTime) return captions.length - 1;

		int curIndex = 0;
		// This assumes captions are sorted by start time. A position in a gap keeps the earlier
		// caption. For example, with starts 0, 2000 and 5000, position 3000 gives 1.
		for (int i = 0; i < captions.length; i++) {
			if (pos >= captions[i].startTime &&
					(i + 1 < captions.length ? pos < captions[i + 1].startTime : true)) {
				curIndex = i;
				break;
			}
		}
		return curIndex;
	}
}
