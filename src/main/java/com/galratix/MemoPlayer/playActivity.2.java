package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextWatcher;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.galratixMediaPlayer.NativeLibLoader;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.permission.StoragePermissions;
import com.galratix.MemoPlayer.state.InstanceStateStore;

import io.vov.vitamio.Vitamio;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class playActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener, Handler.Callback, TextWatcher, SurfaceHolder.Callback, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener, AlertDialogFragment.DialogCallback, io.vov.vitamio.MediaPlayer.OnCompletionListener, Thread.UncaughtExceptionHandler {

	public static int playCount;
	/**
	 * Captured once when the class loads, before any instance exists, so uncaughtException
	 * forwards to the handler that was installed beforehand.
	 */
	private static final Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

	private TextView textA;
	private TextView textB;
	private Button loadABButton;
	private Button aButton;
	private Button bButton;
	private Button nextButton;
	private Button actionButton;
	private ToggleButton plusMinusToggle;
	private NetworkClient network;
	private UsageTracker memoManager;
	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private LinearLayout controlsLayout;
	private Float playbackSpeed;
	private Button subSizeUpButton;
	private Button subSizeDownButton;
	private Button backButton;
	private Button buttonLoopEnd;
	private Button buttonLoopSet;
	private Button btnVideoListNoMedia;
	private TextView txSpeed;
	private TextView txSubSize;
	private TextView badgeView;
	private TextView txExplain;
	private TextView txBassVoice;
	private TextView emptyHintText;
	private int memoIndex;
	private Button menuButton;
	private int fuzzyState;
	private int abMode;
	private boolean hideStatusbar;
	private ToggleButton bassVoiceToggle;
	private SurfaceHolder surfaceHolder;
	private SurfaceView surfaceView;
	private Activity activityContext;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private SeekBar seekBar;
	private HorizontalScrollView captionScroll;
	private TextView endTimeView;
	private TextView currentPositionTextview;
	private TextView fileNameView;
	private MagicTextView captionTextA;
	private MagicTextView bottomSubtitleView;
	private ListView captionList;
	private ToggleButton repeatToggle;
	private ToggleButton srtToggle;
	private ToggleButton changeSubtitlesToggle;
	private ToggleButton playPauseToggle;
	private ToggleButton4states repeatToggle2;
	private ToggleButton muteToggle;
	TableLayout tableLayout;
	FuzzyTextAdapter captionAdapter;
	MyClsCaption[] captions;
	MyClsCaption[] pendingCaptions;
	long startTime;
	private boolean flagEnableLoop = true;
	private boolean keepPlaying = false;
	private String shiftStartMs = "0";
	private String durationText = "0";
	boolean backupRunning = false;
	private int pendingSeekIndex = -1;
	private boolean flagBassVoice = false;
	private boolean busy = false;
	final Handler uiHandler = new Handler(this);
	private List<String> playlist = new ArrayList<>();
	private int playlistIndex = 0;
	private boolean flagAudio = false;
	private boolean flagListLoaded = false;
	String currentText = "";
	PlayerAdapter player = null;
	private double currentPosition = 0.0;
	private int loopState = 0;
	private Handler handler = new Handler();
	private boolean seeking = false;
	private String mediaPath = "";
	String pathVideo = "";
	String pathAudio = "";
	private boolean hasMedia = false;
	private boolean multiTouch = false;
	private boolean longPressLocked = false;

	private Runnable autoHideTask = new Runnable() {
		@Override
		public void run() {
			scheduleHide();
		}
	};

	int captionIndex = 0;
	int captionCounter = 0;

	// Polls playback; the interval shrinks or grows with the playback speed.
	private Runnable speedTask = new Runnable() {
		@Override
		public void run() {
			updateProgress();
			if (playbackSpeed.floatValue() < 1.0) {
				double speed = playbackSpeed.floatValue();
				// At speed 0.5 the poll runs every 400 ms, at 2.0 (below) every 100 ms, and at
				// exactly 1.0 every 200 ms. playbackSpeed must be non-null before this task is
				// posted, or unboxing throws.
				handler.postDelayed(this, (long) (200.0 / speed));
			} else if (1.0 < playbackSpeed.floatValue()) {
				double speed = playbackSpeed.floatValue();
				handler.postDelayed(this, (long) (200.0 / speed));
			} else {
				handler.postDelayed(this, 200L);
			}
		}
	};

	// Resets the state and opens the item selected in the playlist.
	private Runnable playSelectedTask = new Runnable() {
		@Override
		public void run() {
			drawerList.setItemChecked(playlistIndex, true);
			// State is reset before subtitles load so nothing from the previous item carries over.
			pendingSeekIndex = -1;
			currentPosition = 0.0;
			playCount = 0;
			savePreferences();
			captions = null;
			pendingCaptions = null;
			loadSubtitles();
			memoIndex = -1;
			// A missing file clears the path, so the length check below skips openMedia.
			if (!new File(mediaPath).exists()) {
				mediaPath = "";
			}
			// Requires more than four characters; an empty path never opens.
			if (mediaPath.length() > 4) {
				openMedia();
				// Keeps the toggle in line with the player after openMedia, including when no
				// player was created.
				if (player != null && player.isPlaying()) {
					playPauseToggle.setChecked(true);
				} else {
					playPauseToggle.setChecked(false);
				}
				resizeVideo();
			}
		}
	};

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		defaultExceptionHandler.uncaughtException(thread, ex);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		InstanceStateStore.save(this, state);
	}

	private void showTip(MotionEvent ev) {
		ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);
		ExplainGuide eg = new ExplainGuide(this);
		// The last two flags are abMode != 0 and currentText having at least two characters. The
		// third test only sees text of length 0 or 1, since longer text is caught by the first
		// two.
		if (abMode != 0 && 1 < currentText.length()) {
			eg.showHintButton("play", R.id.rlRoot, ev.getX(), ev.getY(), 143, 136, true, 100, true, true);
		} else if (abMode == 0 && 1 < currentText.length()) {
			eg.showHintButton("play", R.id.rlRoot, ev.getX(), ev.getY(), 143, 136, true, 100, false, true);
		} else if (abMode != 0 && currentText.length() < 3) {
			eg.showHintButton("play", R.id.rlRoot, ev.getX(), ev.getY(), 143, 136, true, 100, true, false);
		} else {
			eg.showHintButton("play", R.id.rlRoot, ev.getX(), ev.getY(), 143, 136, true, 100, false, false);
		}

		// Cancels a pending hide so the tip just shown stays up.
		handler.removeCallbacks(autoHideTask);
	}

	/**
	 * Retries every 100 ms until removeTaggedView returns true; removing callbacks first keeps at
	 * most one retry queued.
	 */
	private void scheduleHide() {
		boolean returnVal = ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);

		if (returnVal) {
			handler.removeCallbacks(autoHideTask);
		} else {
			handler.removeCallbacks(autoHideTask);
			handler.postDelayed(autoHideTask, 100);
		}
	}

	/**
	 * Falls back to the display size when rlRoot is not in the view tree yet. Display.getSize
	 * needs API 13, hence the older getWidth path. A found layout reports 0 before its first
	 * layout pass.
	 */
	private int getScreenWidth() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlRoot);
		if (layout == null) {
			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			if (Build.VERSION.SDK_INT < 13) {
				return display.getWidth();
			}
			Point point = new Point();
			display.getSize(point);
			return point.x;
		}
		return layout.getWidth();
	}

	private int getScreenHeight() {
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.rlRoot);
		if (layout == null) {
			Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
			if (Build.VERSION.SDK_INT < 13) {
				return display.getHeight();
			}
			Point point = new Point();
			display.getSize(point);
			return point.y;
		}
		return layout.getHeight();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		{
			NativeLibLoader.init(this);
			StorageUtil.appContext = getApplicationContext();
			this.activityContext = this;

			loadPremiumFlags();

			network = null;

			flagAudio = getIntent().getBooleanExtra("flagAudio", false);
			int iStreaming = getIntent().getIntExtra("iFlagStream", 0);

			SharedPreferences pref_alter = PreferenceManager.getDefaultSharedPreferences(playActivity.this);
			SharedPreferences.Editor editor = pref_alter.edit();

			// The flags from the intent are committed before loadSettings runs.
			editor.putBoolean("flagAudio", flagAudio);
			editor.putInt("iFlagStream", iStreaming);
			editor.commit();

			loadSettings();

			if (hideStatusbar) {
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}

			Vitamio.isInitialized(this);

			flagListLoaded = true;

			fuzzyState = 0;

			InstanceStateStore.restore(this, savedInstanceState);

			setContentView(R.layout.activity_play);
			applyOrientation();

			gestureDetector = new GestureDetector(this, gestureListener);

			scaleDetector = new ScaleGestureDetector(this, scaleListener);
			surfaceView = findViewById(R.id.surfaceView);
			surfaceView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					refreshControls();
					// One pointer goes to the gesture detector. With more, long-press is disabled
					// while the extra finger is down, and lifting it toggles bass voice unless
					// longPressLocked is set. Multi-touch always returns true so the following
					// events keep arriving.
					if (event.getPointerCount() == 1) {
						return gestureDetector.onTouchEvent(event);
					} else {
						multiTouch = true;
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_POINTER_DOWN:
								gestureDetector.setIsLongpressEnabled(false);
								scheduleHide();
								break;
							case MotionEvent.ACTION_POINTER_UP:
								gestureDetector.setIsLongpressEnabled(true);
								if (!longPressLocked) {
									// toggle() changes the checked state without firing the click
									// handler, so the handler is called directly.
									bassVoiceToggle.toggle();
									togClick_bassVoice(bassVoiceToggle);
								}
								scheduleHide();
								break;
						}
						scaleDetector.onTouchEvent(event);
					}
					return true;
				}
			});
			surfaceView.setClickable(true);
			surfaceHolder = surfaceView.getHolder();
			endTimeView = findViewById(R.id.textView2);
			currentPositionTextview = findViewById(R.id.textView3);
			captionTextA = findViewById(R.id.textView4);
			bottomSubtitleView = findViewById(R.id.textView5);

			this.captionList = findViewById(R.id.lvFuzzy);
			fileNameView = findViewById(R.id.textViewMedia);
			badgeView = findViewById(R.id.bViewRepeat);
			repeatToggle = findViewById(R.id.toggleButton2);
			bassVoiceToggle = findViewById(R.id.togBassVoice);
			srtToggle = findViewById(R.id.toggleButton1);
			changeSubtitlesToggle = findViewById(R.id.toggleButton3);
			backButton = findViewById(R.id.buttonSpeedDown);
			buttonLoopEnd = findViewById(R.id.buttonSpeedUp);
			buttonLoopSet = findViewById(R.id.buttonSpeedReset);
			txSpeed = findViewById(R.id.txSpeed);
			txSubSize = findViewById(R.id.txSubSize);
			txExplain = findViewById(R.id.txExplain);
			txBassVoice = findViewById(R.id.txBassVoice);
			emptyHintText = findViewById(R.id.txTmpSpeed);
			playPauseToggle = findViewById(R.id.togPlayPause);
			subSizeUpButton = findViewById(R.id.btnSubSizeUp);
			subSizeDownButton = findViewById(R.id.btnSubSizeDown);
			btnVideoListNoMedia = findViewById(R.id.btnVideoListNoMedia);
			menuButton = findViewById(R.id.bMenu);
			captionScroll = findViewById(R.id.hscroll);
			tableLayout = findViewById(R.id.tlButton);
			repeatToggle2 = findViewById(R.id.Tog4RepeatOnList);
			muteToggle = findViewById(R.id.togOrderOnList);
			textA = findViewById(R.id.txA);
			textB = findViewById(R.id.txB);
			plusMinusToggle = findViewById(R.id.togPlusMinus);
			loadABButton = findViewById(R.id.buttonLoadAB);
			aButton = findViewById(R.id.buttonA);
			bButton = findViewById(R.id.buttonB);

			nextButton = findViewById(R.id.buttonClear);
			actionButton = findViewById(R.id.button3);
			this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {

				@Override
				public void onDrawerClosed(View arg0) {
					new ExplainGuide(activityContext) {
						@Override
						public void onDismiss() {
							new ExplainGuide(activityContext)
									.showPopupImage(R.id.rlRoot,
									R.drawable.explain018_play_memosystem,
									R.drawable.explain018_play_memosystem,
									false,
									18);
						}
					}.showTextTip("br"
							, "center"
							, playActivity.this.getString(R.string.explain013_play_memo)
							, R.id.rlRoot
							, R.id.button3
							, 20
							, false
							, 13);

					new ExplainGuide(activityContext)
							.showDirectionalPopup(R.id.rlRoot
									, R.drawable.explain017_play_seek_next_prev
									, "b"
									, false
									, 17);

				}

				@Override
				public void onDrawerStateChanged(int p1) {
				}

				@Override
				public void onDrawerOpened(View arg0) {
				}

				@Override
				public void onDrawerSlide(View arg0, float arg1) {
				}
			});
			this.drawerList = (ListView) findViewById(R.id.left_drawer);
			this.controlsLayout = (LinearLayout) findViewById(R.id.ll2);
			this.drawerLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Touches at the left edge or on an open drawer are left to the drawer.
					if (30f > event.getX() || drawerLayout.isDrawerOpen(controlsLayout) || drawerLayout.isDrawerVisible(controlsLayout)) {
						return false;
					}

					if (event.getPointerCount() == 1) {
						return gestureDetector.onTouchEvent(event);
					} else {
						multiTouch = true;

						switch (event.getAction() & MotionEvent.ACTION_MASK) {
							case MotionEvent.ACTION_POINTER_DOWN:
								gestureDetector.setIsLongpressEnabled(false);
								scheduleHide();
								break;
							case MotionEvent.ACTION_POINTER_UP:
								gestureDetector.setIsLongpressEnabled(true);
								if (!longPressLocked) {
									bassVoiceToggle.toggle();
									togClick_bassVoice(bassVoiceToggle);
								}
								scheduleHide();
								break;
						}
						scaleDetector.onTouchEvent(event);
					}
					return true;

				}
			});
			this.drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					playItem(position);
					TextView to = view.findViewById(R.id.txt);
					// Marks the tapped row so the chosen item stays visible in the drawer.
					to.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.darkYellow));
				}
			});
			seekBar = findViewById(R.id.seekBar);
			seekBar.setEnabled(true);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				int progress;
				int minProgress = 0;
				int maxProgress = 0;

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// A sweep over more than 10% of the bar switches to the previous or next item.
					if (10 < (maxProgress - minProgress) * 100 / seekBar.getMax() && playlist != null && !playlist.isEmpty() && 1 < playlist.size()) {
						seeking = false;
						// Releasing nearer the low end of the sweep means the drag ended leftward,
						// which goes to the previous item; a tie goes to the next.
						if (Math.abs(minProgress - progress) < Math.abs(maxProgress - progress)) {
							playPrevious();
						} else {
							playNext();
						}
					} else {

						// The bar value becomes the position as is, so bar units and position
						// units must match.
						currentPosition = progress;
						seeking = false;
						if (player != null && 4 < mediaPath.length()) {
							refreshControls();
							playPauseToggle.setChecked(true);
							updatePlaybackState();
						}
					}

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {

					// The first drag moves loopState from 0 to 1; any other state is kept.
					if (loopState == 0) {
						loopState++;
					}

					if (player != null && 4 < mediaPath.length()) {
						player.pause();
						seeking = true;
					}
					// Sentinels so the first recorded progress sets both bounds.
					minProgress = Integer.MAX_VALUE;
					maxProgress = Integer.MIN_VALUE;
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					this.progress = seekBar.getProgress();

					// Bounds are recorded only while the player is not playing, which is why
					// onStartTrackingTouch pauses first.
					if (player != null && !player.isPlaying()) {
						if (progress < minProgress)
							minProgress = progress;
						if (maxProgress < progress)
							maxProgress = progress;
					}

				}

			});

			hasMedia = false;

			try {
				Intent mIntent = getIntent();
				if (null != mIntent.getDataString()) {
					mediaPath = URLDecoder.decode(mIntent.getDataString().replace("file://", ""), "utf-8");
					File file = new File(mediaPath);
					if (!mediaPath.equals("") && file.exists()) {

						flagAudio = PlayerAdapter.isAudioFile(mediaPath);
						if (flagAudio) {
							// Audio and video paths are kept under separate keys, with flagAudio
							// recording which one is current.
							editor.putString("mediaPathAudio", mediaPath);
						} else {
							editor.putString("mediaPathVideo", mediaPath);
						}
						editor.putBoolean("flagAudio", flagAudio);
						editor.commit();

						hasMedia = true;
					} else {
						// When the decoded string is not an existing file, the path is resolved
						// from the intent's Uri instead.
						mediaPath = "";

						if (mediaPath.equals("")) {
							mediaPath = getPathFromUri(this, mIntent.getData());
						}

						file = new File(mediaPath);
						if (!mediaPath.equals("") && file.exists()) {

							flagAudio = PlayerAdapter.isAudioFile(mediaPath);
							if (flagAudio) {
								editor.putString("mediaPathAudio", mediaPath);
							} else {
								editor.putString("mediaPathVideo", mediaPath);
							}
							editor.putBoolean("flagAudio", flagAudio);
							editor.commit();

							hasMedia = true;
						} else {
							mediaPath = "";
						}
					}

					if (mediaPath != null) {
						this.savePlayListForFolder(mediaPath);
					}
				}
			} catch (UnsupportedEncodingException ex) {
			}

			playCount = 0;

			restoreSavedState();

			// restoreSavedState runs first, so a file opened from the intent overrides the
			// restored position and starts from 0.
			if (hasMedia) {
				currentPosition = 0;
			}

			this.resizeVideo();

			// With no media and write permission granted, the picker opens; NO_HISTORY keeps it
			// off the back stack.
			if (mediaPath.equals("") && 1 == StoragePermissions.checkWriteStoragePermission(this)) {
				Intent mIntent = new Intent(activityContext, Util_ActivityListFilesPick.class);
				mIntent.putExtra("mode", "play");
				mIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(mIntent);
			}
		}

	}
}
