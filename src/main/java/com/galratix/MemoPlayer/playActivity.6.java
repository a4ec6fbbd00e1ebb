package com.galratix.MemoPlayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.galratix.MemoPlayer.state.PopupHelper;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

public class playActivity 
		extends FragmentActivity 
		implements 
			MediaPlayer.OnCompletionListener, 
			Handler.Callback,  
			TextWatcher,
			SurfaceHolder.Callback,
			com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener,
			AlertDialogFragment.DialogCallback,
			io.vov.vitamio.MediaPlayer.OnCompletionListener, 
			Thread.UncaughtExceptionHandler {

	private TextView textA;
	private TextView textB;
	private ToggleButton bassVoiceToggle; 
	private TextView emptyHintText; 
	private TextView speedLabel;
	private TextView bassVoiceLabel;
	private TextView badgeView;
	private Button actionButton;			//A-B
	private ToggleButton playPauseToggle;
	private ToggleButton repeatToggle;
	private Button saveButton; 
	private double abStartMs; 
	private double abEndMs; 
	private int abMode;
	private Float playbackSpeed;
	int captionIndex = 0;
	private boolean mediaLoaded;
	private int subtitleIndex;
    boolean returningFromSettings = false;
    private boolean captionsVisible = false;
	final Handler uiHandler = new Handler(this);

	PlayerAdapter player = null;
	private int orientation = -1;

	private double currentPosition = 0;
	private int loopState = 0;
	private int pendingSeekIndex = -1;
	
	private double duration = 0;
	private Handler handler = new Handler();
	private int forwardMs = 5000; 
	private int backMs = 5000;
	private String mediaPath = "";
	private int forwardStep = 0;
	private int backStep = 0;
	private int abStartIndex = 0;
	private String memoFontSize = "20"; 
    String pathTwo = "";
    String dictionarySecondaryAlt = "";
	MyClsCaption[] captions;
	MyClsCaption[] pendingCaptions;
	FuzzyTextAdapter captionAdapter;
	TreeMap<Integer, MyClsCaption> captionsByEnd = new TreeMap<>();
	public static int playCount;

	private Runnable resetBackStepRunnable = new Runnable() {
		@Override
		public void run() {
			backStep = 0;
		}
	};
	
	private Runnable resetForwardStepRunnable = new Runnable() {
		@Override
		public void run() {
			forwardStep = 0;
		}
	};
	
	
	private boolean isContinuous = false;
	private Runnable seekPlayerRunnable = new Runnable() {
		@Override
		public void run() {
			// This runs later from the handler, so the player may be gone by then.
			if (player != null) {
				player.seekTo((int)currentPosition);
			}
		}	
	};
	
	public void btnClick_play_back1s(View view) {
		refreshControls();	
		seekBack3s();
    }
	
	
	
	public void togClick_play_repeat(View view) {
		ToggleButton tb = (ToggleButton)view;

        // While the popup is shown, the press is undone by restoring the previous checked state.
        if (PopupHelper.popupVisible) {
        	tb.setChecked(!tb.isChecked());
			return;
		}

		// Any manual A or B point is cleared so it cannot mix with the repeat window.
		if (!textA.getText().equals("") || !textB.getText().equals(""))
			clearAbLoop();	
		
		refreshControls();
		if (repeatToggle.isChecked()) {
			badgeView.setVisibility(View.VISIBLE); 
		} else {
			badgeView.setVisibility(View.INVISIBLE); 
		}
		
		int bE = subtitleIndex;
    	if (captions != null) {
    		if (tb.isChecked()) {
            	// With more than one caption, the loop covers the current caption. Otherwise it
            	// covers 5000 ms from the current position.
            	if (captions.length > 1) {
                	abStartMs = captions[bE].startTime; 
                	abEndMs = captions[bE].endTime;
            	} else {
            		abStartMs = currentPosition;
            		abEndMs = currentPosition + 5000.0;
            	}
        		// The loop task starts 10 ms later rather than running inside the click.
        		handler.postDelayed(loopTask, 10);	
    		} else {
    	    	clearAbLoop();
    		}
    	}
		
	}
	
	public void seekBack() {	
		// loopState moves from 0 to 1 on the first seek only; later seeks leave it unchanged.
		if (loopState == 0) {
			loopState++;
		}	
		if (captions != null && captions.length > 1) {
	    	int bE = subtitleIndex; 
	    	// Repeated presses within one second step further back. backStep counts presses and is
	    	// cleared 1000 ms after the last one. For example, with subtitleIndex 10, the first
	    	// press lands on caption 9 and a quick second press on caption 8. The guard keeps bE -
	    	// 1 at 1 or more when the offset is applied; otherwise bE stays at subtitleIndex.
	    	if ((bE - 1) - backStep > 0) bE = bE - backStep;
			// Caption seeking happens only when mediaPath is longer than 4 characters.
			if (mediaPath.length() > 4) {
				// At the first caption (bE == 0) there is no earlier caption, so nothing is seeked
				// and backStep is not advanced.
				if (bE > 0) {
					if (repeatToggle.isChecked()) {
			        	abStartMs = captions[bE-1].startTime; 
			        	abEndMs = captions[bE-1].endTime;
					}
					currentPosition = captions[bE-1].startTime; 
					player.seekTo((int)currentPosition); 
					// A seek while paused also sets the play toggle and starts playback through
					// onPlaybackTick.
					if (!player.isPlaying()) {
						playPauseToggle.setChecked(true); 
						onPlaybackTick();	
					}
					// Removing before posting restarts the one-second window on every press, so
					// only a pause of a full second resets the step count.
					handler.removeCallbacks(resetBackStepRunnable);
					handler.postDelayed(resetBackStepRunnable, 1000);
					backStep++;
				}
			}
		} else {
			// Without usable captions, the back button moves by backMs (5000) and clamps at 0. For
			// example, 3200 ms becomes 0.
			if ((int)currentPosition - backMs > 0) {
				currentPosition = (int)currentPosition - backMs;
			} else {
				currentPosition = 0;
			}

			if (repeatToggle.isChecked()) {
	        	abStartMs = (double)currentPosition; 
	        	abEndMs = (double)currentPosition + 5000.0;
			}
			player.seekTo((int)currentPosition); 
			if (!player.isPlaying()) {
				playPauseToggle.toggle(); 
				onPlaybackTick();	
			}
		}
	}

	public void seekForward() {	
		if (loopState == 0) {
			loopState++;
		}	
		if (captions != null && captions.length > 1) {
	    	int bE = subtitleIndex; 
			// Same press-counting as seekBack, going forward. The offset is used only while bE + 1
			// stays inside the array, so the target never passes the last caption.
			if ((bE + 1) + forwardStep < captions.length) bE = bE + forwardStep;
			if (mediaPath.length() > 4) {
				if (bE+1 < captions.length) {
					if (repeatToggle.isChecked()) {
			        	abStartMs = captions[bE+1].startTime; 
			        	abEndMs = captions[bE+1].endTime;
					}
					currentPosition = captions[bE+1].startTime; 
					player.seekTo((int)currentPosition); 
					if (!player.isPlaying()) {
						playPauseToggle.setChecked(true); 
						onPlaybackTick();	
					}
					handler.removeCallbacks(resetForwardStepRunnable);
					handler.postDelayed(resetForwardStepRunnable, 1000);
					forwardStep++;
				}
			}
		} else {
			// A step that would pass duration is dropped entirely rather than clamped, so near the
			// end the press does nothing.
			if ((int)currentPosition + forwardMs  <= duration) {
				currentPosition = (double) (currentPosition + forwardMs);
				if (repeatToggle.isChecked()) {
		        	abStartMs = (double)currentPosition; 
		        	abEndMs = (double)currentPosition + 5000.0;
				}
				player.seekTo((int)currentPosition); 
				if (!player.isPlaying()) {
					playPauseToggle.toggle(); 
					onPlaybackTick();	
					}
				}
		}
	}
	
    
	public void refreshControls() {
    	// isContinuous is true only while the controls are being refreshed.
    	isContinuous = true;
    	if (mediaLoaded) {
    		updateControls();
    		
    		switch(getResources().getConfiguration().orientation) {
    		default:
    			break;
    		}
    	} else showNoFileState();
    	
    	isContinuous = false;
	}
	
	public void btnClick_play_back(View view) {
		refreshControls();	
		if (player != null) {
			seekBack();
		}
    }
	
	public void seekBack3s() {
		if (loopState == 0) {
			loopState++;
		}	
		// Steps back 3000 ms and clamps at 0.
		if ((int)currentPosition - 3000 > 0) {
			currentPosition = (int)currentPosition - 3000;
		} else {
			currentPosition = 0;
		}	
		if (player != null) {	
			player.seekTo((int)currentPosition);
			if (!player.isPlaying()) {
				playPauseToggle.toggle();
				onPlaybackTick();
			}
		}
	}
	
	private void hideAbControls() {
		textA.setVisibility(View.INVISIBLE);
		textB.setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonLoadAB).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonA).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonB).setVisibility(View.INVISIBLE);
		findViewById(R.id.buttonClear).setVisibility(View.INVISIBLE);
		
	}
	
	private void showAbControls() {
		textA.setVisibility(View.VISIBLE);
		textB.setVisibility(View.VISIBLE);
		findViewById(R.id.buttonLoadAB).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonA).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonB).setVisibility(View.VISIBLE);
		findViewById(R.id.buttonClear).setVisibility(View.VISIBLE);
		
	}
	
	public void togClick_play_plusminus(View view) {
		ToggleButton tb = (ToggleButton)view;
        if (PopupHelper.popupVisible) 
        	tb.setChecked(!tb.isChecked());
		else {
			refreshControls();
			if (tb.isChecked()) {
				if (player != null) {
					showAbControls();
					// 32 shrinks the buttons to 80% of the bar height to make room for the A-B
					// controls; 40 restores full size.
					scaleControls(32);
				}
			} else {	
				if (player != null) {
					hideAbControls();
					scaleControls(40);
					clearAbLoop();
				}

			}	
		}
	}
	
	
	public void btnClick_loadAB(View view) {
        if (PopupHelper.popupVisible) 
        	return;

		// A toast is shown when there is no A-B list to offer.
		if (!showAbListDialog()) {
			Toast toast = Toast.makeText(this, getString(R.string.toast_play_noABList), Toast.LENGTH_SHORT);
				toast.show();
		}
		updateLoadButton();

	}
	
	
	private void scaleControls(int size) {
		if (PopupHelper.popupVisible) 
			return;

        Double _parH = Double.valueOf(this.findViewById(R.id.bMenu).getLayoutParams().height); 
        if (orientation == 0) return;
        
        // A zero height would make every control zero-sized, so scaling is skipped.
        if (_parH == 0) return;
        
        // Buttons scale as size/40 of the bMenu height, and text as size/160. For example, a
        // height of 100 with size 32 gives 80 px buttons and text size 20; size 40 gives 100 px
        // and 25.
        Double _buttonH = (_parH * size) / 40 ; 	//ボタンのheight   
        Double _badgeH = (_parH * size) / 160 ;
        
        this.findViewById(R.id.togPlayPause).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.togPlayPause).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonLoadAB).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonLoadAB).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonA).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonA).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonB).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonB).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonClear).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonClear).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonBack1s).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonBack1s).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.btnBack).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.btnBack).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.togPlayPause).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.togPlayPause).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.btnForward).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.btnForward).getLayoutParams().width = _buttonH.intValue();
		
		this.findViewById(R.id.toggleButton2).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.toggleButton2).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.btnSubSizeUp).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.btnSubSizeUp).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.btnSubSizeDown).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.btnSubSizeDown).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.toggleButton3).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.toggleButton3).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.toggleButton1).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.toggleButton1).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.button3).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.button3).getLayoutParams().width = _buttonH.intValue();

		this.findViewById(R.id.togBassVoice).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.togBassVoice).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedDown).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedDown).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedReset).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedReset).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedUp).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.buttonSpeedUp).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.btnVideoList).getLayoutParams().height = _buttonH.intValue();
		this.findViewById(R.id.btnVideoList).getLayoutParams().width = _buttonH.intValue();
		this.findViewById(R.id.txSubSize).getLayoutParams().width = _buttonH.intValue();
		((TextView)this.findViewById(R.id.txSubSize)).setTextSize(_badgeH.intValue());

		
		this.findViewById(R.id.txSpeed).getLayoutParams().width = _buttonH.intValue();
		((TextView)this.findViewById(R.id.txSpeed)).setTextSize(_badgeH.intValue());
		this.findViewById(R.id.txBassVoice).getLayoutParams().width = _buttonH.intValue();
		((TextView)this.findViewById(R.id.txBassVoice)).setTextSize(_badgeH.intValue());
		this.findViewById(R.id.btnVideoListNoMedia).requestLayout();
		this.findViewById(R.id.tlButton).requestLayout();
		this.findViewById(R.id.tltxtab).requestLayout();
		this.findViewById(R.id.tlButtonNew).requestLayout();
	}
	
	private void updateLoadButton() {
		// The icon shows A only, A and B, or neither. B alone shows the plain icon.
		if (!textA.getText().equals("") && textB.getText().equals("")) {
			actionButton.setBackgroundResource(R.drawable.comp_77_memo_a);	
    	} else if (!textA.getText().equals("") && !textB.getText().equals("")){	
    		actionButton.setBackgroundResource(R.drawable.comp_77_memo_ab);
    	} else {
    		actionButton.setBackgroundResource(R.drawable.comp_77_memo);
    	}
	}
	
	public void btnClick_a(View view) {
		if (PopupHelper.popupVisible) return;

		if (player != null) {
			if (repeatToggle.isChecked()) {
				// Leaving repeat mode first clears the caption-based A-B window before a manual
				// point is set. togClick_play_repeat is called directly because toggle() alone
				// does not run it.
				repeatToggle.toggle();
				togClick_play_repeat(repeatToggle);
			}
        	if (textA.getText().equals("")) {
        		abStartMs = player.getCurrentPosition();
        		abStartIndex = findCaptionIndex(abStartMs);
        		// Shown as hh:mm:ss. For example, 3725000 ms gives "01:02:05".
        		textA.setText(String.format("%02d:%02d:%02d", 
        				TimeUnit.MILLISECONDS.toHours((long)abStartMs),
        				TimeUnit.MILLISECONDS.toMinutes((long)abStartMs) -  
        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long)abStartMs)), 
        				TimeUnit.MILLISECONDS.toSeconds((long)abStartMs) - 
        					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)abStartMs))
        			));
        		
        		// A B point earlier than the new A would make an empty loop, so B is dropped.
        		if (abEndMs < abStartMs) {
        			abEndMs = -1d;
        			textB.setText("");
        		}
        		// The loop runs only while A is before B; with B unset (-1) this is false.
        		if (abStartMs < abEndMs) {
        			handler.removeCallbacks(loopTask);
        			handler.postDelayed(loopTask, 0);
        		}
        	} else {
    			// A second press on A clears it and leaves B as it was.
    			abStartMs = -1d;
    			textA.setText("");
        	}
        	updateLoadButton();
		}
	}

	public void btnClick_b(View view) {
		if (PopupHelper.popupVisible) return;

		if (player != null) {
			if (repeatToggle.isChecked()) {
				repeatToggle.toggle();
				togClick_play_repeat(repeatToggle);
			}
        	if (textB.getText().equals("")) {
        		//BだけC動作なら開始はA位置
        		if (textA.getText().equals("")) {
                		// With no A set, A becomes 0 so the loop runs from the start up to B.
                		abStartMs = 0d;
                		abStartIndex = findCaptionIndex(abStartMs);
                		textA.setText("00:00:00");
        		}
        		abEndMs = player.getCurrentPosition();
        		textB.setText(String.format("%02d:%02d:%02d", 
        				TimeUnit.MILLISECONDS.toHours((long)abEndMs),
        				TimeUnit.MILLISECONDS.toMinutes((long)abEndMs) -  
        				TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long)abEndMs)), 
        				TimeUnit.MILLISECONDS.toSeconds((long)abEndMs) - 
        					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long)abEndMs))
        			));	
        		// A B point earlier than A cannot close a loop, so A is dropped and B is kept.
        		if (abEndMs < abStartMs)	{
        			abStartMs = -1d;
        			textA.setText("");
        		}
        		if (0 < abEndMs) {
        			handler.removeCallbacks(loopTask);
        			handler.postDelayed(loopTask, 0);
        		}
        	} else {
    			// A second press on B stops the loop before clearing B.
    			handler.removeCallbacks(loopTask);
    			abEndMs = -1d;
    			textB.setText("");
        	}
        	updateLoadButton();
		}
	}
	
	private void clearAbLoop() {
        // While the popup is shown this returns without clearing anything, including for callers
        // that expect a cleared loop.
        if (PopupHelper.popupVisible) return;
		handler.removeCallbacks(loopTask);	
		// -1 marks an unset point; every check compares A and B, so -1 never forms a loop.
		abStartMs = -1d;
		textA.setText("");	
		abEndMs = -1d;
		textB.setText("");	
		updateLoadButton();
	}
	
	public void btnClick_clear(View view) {
		if (PopupHelper.popupVisible) return;

		if (player != null) {
			// With a valid loop, playback jumps to B so it carries on past the loop end instead of
			// rewinding to A.
			if (abStartMs < abEndMs) {
				handler.removeCallbacks(loopTask);
				player.seekTo((int)abEndMs);
			}
		}
		clearAbLoop();
	}
	
	public void togClick_play_playPause(View view) {
		refreshControls();
		ToggleButton tb = (ToggleButton)view;
		if (tb.isChecked()) {
			if (player != null) {
				if (!player.isPlaying()) {
					onPlaybackTick();					
				}
			}
		} else {
			if (player != null) {
				if (player.isPlaying()) {
					onPlaybackTick();					
				}
			}
		}
	}
	
	public void btnClick_play_forward(View view) {
		refreshControls();
		if (player != null) {
			seekForward();
		}
	}
	
	public void btnClick_play_SubSizeUp(View view) {
		refreshControls();
		// The size is kept as a string; 15 is passed as the default when parsing it.
		memoFontSize = String.valueOf(MemoHelper.parseIntOrDefault(memoFontSize, 15) + 1);
		updateSubtitleText();
	}
	
	public void btnClick_play_SubSizeDown(View view) {
		refreshControls();
		memoFontSize = String.valueOf(MemoHelper.parseIntOrDefault(memoFontSize, 15) - 1);
		updateSubtitleText();
	}

	public void togClick_bassVoice(View view) {
		refreshControls();
		ToggleButton _tb = (ToggleButton)view;
		// Bass voice works only in mode 2 with its own player; in any other case the press is
		// undone.
		if (abMode != 2 || player == null || player.getOwnPlayer() == null) {
			_tb.setChecked(!_tb.isChecked());
			return;
		}
		if (_tb.isChecked()) {
			if (abMode == 2 && player != null && player.getOwnPlayer() != null) {
				player.getOwnPlayer().setFlagBassVoice(true);
				bassVoiceLabel.setVisibility(View.VISIBLE);
				bassVoiceLabel.setText(getString(R.string.view_playReviewSleep_bassVoiceMode));
			}
		} else {
			if (abMode == 2 && player != null && player.getOwnPlayer() != null) {
				player.getOwnPlayer().setFlagBassVoice(false);
				bassVoiceLabel.setVisibility(View.INVISIBLE);
				bassVoiceLabel.setText("");	
			}
		}
		// Going through String.valueOf keeps the float's short decimal form, so 0.9f rounds to 0.9
		// rather than a long binary expansion. substring(0,3) then keeps text such as "0.9" or
		// "1.2".
		BigDecimal _bd = new BigDecimal(String.valueOf(playbackSpeed)).setScale(1, RoundingMode.HALF_UP);
		if (abMode == 2 && bassVoiceToggle.isChecked()) {
			emptyHintText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(_bd.doubleValue()).substring(0,3));
		} else {
			emptyHintText.setText(String.valueOf(_bd.doubleValue()).substring(0,3));
		}
	}
	
	public void btnClick_play_speedDown(View view) {
		refreshControls();
		playbackSpeed = (float) (playbackSpeed - 0.1);
		if (player != null) {
			// The player returns the speed it actually applied, and that value replaces the
			// requested one so the label matches playback.
			playbackSpeed = player.setPlaybackSpeed(playbackSpeed);
		}

		BigDecimal _bd = new BigDecimal(String.valueOf(playbackSpeed)).setScale(1, RoundingMode.HALF_UP);
		speedLabel.setText("x" + String.valueOf(_bd.doubleValue()).substring(0,3));
		if (abMode == 2 && bassVoiceToggle.isChecked()) {
			emptyHintText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(_bd.doubleValue()).substring(0,3));
		} else {
			emptyHintText.setText(String.valueOf(_bd.doubleValue()).substring(0,3));
		}
		if (abMode == 1) {
			// Removing before posting means a burst of presses triggers one seek, 700 ms after the
			// last press, in mode 1.
			handler.removeCallbacks(seekPlayerRunnable);
			handler.postDelayed(seekPlayerRunnable, 700);
		}
	}
	public void btnClick_play_speedReset(View view) {
		refreshControls();
		playbackSpeed = (float) 1;
		if (player != null) {
			playbackSpeed = player.setPlaybackSpeed(playbackSpeed);
		}
		BigDecimal _bd = new BigDecimal(String.valueOf(playbackSpeed)).setScale(1, RoundingMode.HALF_UP);
		speedLabel.setText("x" + String.valueOf(_bd.doubleValue()).substring(0,3));
		if (abMode == 2 && bassVoiceToggle.isChecked()) {
			emptyHintText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(_bd.doubleValue()).substring(0,3));
		} else {
			emptyHintText.setText(String.valueOf(_bd.doubleValue()).substring(0,3));
		}
		if (abMode == 1) {
			handler.removeCallbacks(seekPlayerRunnable);
			// Reset seeks at once, with no 700 ms wait.
			handler.postDelayed(seekPlayerRunnable, 0);
		}
	}
	public void btnClick_play_speedUp(View view) {
		refreshControls();
		playbackSpeed = (float) (playbackSpeed + 0.1);
		if (player != null) {
			playbackSpeed = player.setPlaybackSpeed(playbackSpeed);
		}
		
		BigDecimal _bd = new BigDecimal(String.valueOf(playbackSpeed)).setScale(1, RoundingMode.HALF_UP);
		speedLabel.setText("x" + String.valueOf(_bd.doubleValue()).substring(0,3));
		if (abMode == 2 && bassVoiceToggle.isChecked()) {
			emptyHintText.setText(getString(R.string.view_playReviewSleep_bassVoiceMode) + " " + String.valueOf(_bd.doubleValue()).substring(0,3));
		} else {
			emptyHintText.setText(String.valueOf(_bd.doubleValue()).substring(0,3));
		}
		if (abMode == 1) {
			handler.removeCallbacks(seekPlayerRunnable);
			handler.postDelayed(seekPlayerRunnable, 700);
		}
	}	
	
	public void btnClick_play_videoList(View view) {
		// The flag is set before the picker opens. The no-media variant does not refresh the
		// controls.
		returningFromSettings = true;
		refreshControls();
		showFilePickPopup();	
	}
	
	public void btnClick_play_videoListNoMedia(View view) {
		returningFromSettings = true;	
		showFilePickPopup();	
	}


	public void btnClick_main_menu(View view) {
		openOptionsMenu();
	}
}
