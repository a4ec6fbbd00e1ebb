/*
 * Builds the audio main menu page, with a tappable animated mascot. onStart fetches the mascot
 * view, starts its idle frames and sets button visibility from three argument flags. A tap runs a
 * timed chain on one Handler: eat, then after 3000 ms walk left with a tween, after another 3000
 * ms walk right, and after 3200 ms back to idle. The mascot cannot be clicked during the chain,
 * and onPause cancels every pending step and makes it clickable again. onStep shows the step-0
 * popup and tips, and onPause removes them by tag.
 */
package com.galratix.MemoPlayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

public class MascotFragment extends Fragment implements StepListener{
	private ProgressDialog progressDialog;
	private ImageView mascotView;
	private Animation walkAnimation;
	/**
	 * Kept from onAttach because the Runnables need a Context to load the walk tween.
	 */
	private Context context;
	private Handler handler = new Handler();
	boolean reviewMemoEnabled = true;
	boolean wordMemoEnabled = true;
	boolean audioEnabled = true;
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    	Bundle bundle = getArguments(); 
    	// Arguments must be set; these keys carry an Audio suffix, and each flag defaults to true
    	// when its key is absent.
    	reviewMemoEnabled = bundle.getBoolean("flagReviewMemoAudio", true);
    	wordMemoEnabled = bundle.getBoolean("flagWordMemoAudio", true);
    	audioEnabled = bundle.getBoolean("flagAudio", true);
        return inflater.inflate(R.layout.fragment2, null);
	}
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    @Override
    public void onPause() {
        super.onPause();
        if(progressDialog != null && progressDialog.isShowing())
        	progressDialog.dismiss();
        
        handler.removeCallbacks(startWalkLeft);
        // Stops the walk tween wherever it is, and restoring clickability lets the mascot be
        // tapped again after resuming even if the chain was cut off.
        mascotView.clearAnimation();
        handler.removeCallbacks(startWalkRight);
        handler.removeCallbacks(resetToIdle);
        mascotView.setClickable(true);

        // Tags 0 to 6 and 100 include each tag onStep passes to showTextTip or showPopupImage (0,
        // 2 to 6 and 100).
        for (int i=0; i<=6; i++) {
            ExplainGuide.removeTaggedView(getActivity(), R.id.rlRoot, i);
        }
        ExplainGuide.removeTaggedView(getActivity(), R.id.rlRoot, 100);
    }


	@Override
	public void onStart(){
		super.onStart();
		mascotView = (ImageView) getActivity().findViewById(R.id.anime_4m_01F2);
		mascotView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears any tween still on the view before the eat frames start.
				mascotView.clearAnimation();
				
				//食べるアニメを表示
				playEatAnimation();
				// Blocked until resetToIdle runs, so taps during the chain cannot start a second
				// chain.
				mascotView.setClickable(false);
				handler.postDelayed(startWalkLeft, 3000);
			}
		});
		playIdleAnimation();
    	updateButtons();
    }
    private Runnable startWalkLeft = new Runnable() {
        public void run() {
			playWalkLeftAnimation();
			// The tween is loaded on each run from the stored Context; it moves the view while the
			// walk-left frames play on its background.
			walkAnimation = AnimationUtils.loadAnimation(context, R.anim.anime_tween_move_x);
			mascotView.startAnimation(walkAnimation);
			// The walk right starts 3000 ms after the walk left and hands over to idle 3200 ms
			// later, so the whole chain takes 9200 ms from the tap.
			handler.postDelayed(startWalkRight, 3000);
		}
    };
    private Runnable startWalkRight = new Runnable() {
        public void run() {
			playWalkRightAnimation();
			handler.postDelayed(resetToIdle, 3200);
		}
    };
    private Runnable resetToIdle = new Runnable() {
        public void run() {
			playIdleAnimation();
			mascotView.setClickable(true);
		}
    };
    
    /**
     * Only step 0 does anything, and only while attached. The no-audio notice (tag 100) and the
     * mode popup are shown regardless of the branches below, which pick tip 2 when audio has no
     * memo features, tip 3 when nothing is enabled, and otherwise tips 6, 4 and 5 by study history
     * and flags.
     */
    @Override
    public void onStep(int stepContent) {
        // 内容に応じて処理を切り分け
        if(stepContent == 0 && getActivity() != null) {
        	ExplainGuide guide = new ExplainGuide(getActivity());
            if(!audioEnabled){
            	guide.showTextTip("4m", "center", getString(R.string.explain100_info002_main_noAudio), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
            }
        	// The mode popup goes through guide flag 0, the one the video menu's tutorial marks
        	// done, so the mode image shows at most once, on whichever menu page comes first.
        	guide.showPopupImage(R.id.rlRootF2, R.drawable.explain000_main_3mode, R.drawable.explain000_main_3mode, false, 0);
        	if (audioEnabled && !reviewMemoEnabled && !wordMemoEnabled){ //音声はあるのに見直しがない
        		guide.showTextTip("bl", "center",getString(R.string.explain002_main_noAudioMemo),R.id.rlRootF2,R.id.button6F2,20,false,2);
        	}
        	else if (!audioEnabled && !reviewMemoEnabled && !wordMemoEnabled){ //何もない
        		guide.showTextTip("4m","center",getString(R.string.explain003_main_haveNothing),R.id.rlRootF2,R.id.button6F2,20,false,3);
        	}
        	else
        	{
				// Tip 6 is tried whenever a history file exists or the study counter is above
				// zero.
				StudyStats stats = new StudyStats(getActivity());
				if(StudyStats.hasHistoryFile() || stats.getStudyCounter() >0){		
					guide.showTextTip("tr", "center",getString(R.string.explain006_main_sleep),R.id.rlRootF2,R.id.btnSleepF2,20,false,6);
				}
        		if(reviewMemoEnabled) //見直しのメッセージ
            	{
            		new ExplainGuide(getActivity()).showTextTip("br", "center",getString(R.string.explain004_main_memo),R.id.rlRootF2,R.id.button5F2,20,false,4);
            	}
            	if(wordMemoEnabled) //単語のメッセージ
            	{
            		new ExplainGuide(getActivity()).showTextTip("tl", "center",getString(R.string.explain005_main_word),R.id.rlRootF2,R.id.button7F2,20,false,5);
            	}
        	}
        }
    }

    /**************************************************************
     * Animation Methods
     **************************************************************/
    private void playIdleAnimation() {
    	// Each play method swaps the view background for a frame animation and starts it; the cast
    	// fails if the drawable is not an AnimationDrawable.
    	mascotView.setBackgroundResource(R.drawable.anime_frame_4m_01_normal);
        AnimationDrawable anim = (AnimationDrawable)mascotView.getBackground();
        anim.start();
	}
    private void playEatAnimation() {
    	mascotView.setBackgroundResource(R.drawable.anime_frame_4m_02_eat);
        AnimationDrawable anim = (AnimationDrawable)mascotView.getBackground();
        anim.start();
	}
    private void playWalkRightAnimation() {
    	mascotView.setBackgroundResource(R.drawable.anime_frame_4m_03_walk_right);
        AnimationDrawable anim = (AnimationDrawable)mascotView.getBackground();
        anim.start();
	}
    private void playWalkLeftAnimation() {
    	mascotView.setBackgroundResource(R.drawable.anime_frame_4m_04_walk_left);
        AnimationDrawable anim = (AnimationDrawable)mascotView.getBackground();
        anim.start();
	}
	public void updateButtons() {
		 //ここにボタンのenabled処理を記述
		Button reviewButton = (Button)getActivity().findViewById(R.id.button5F2);
		Button wordButton = (Button)getActivity().findViewById(R.id.button7F2);
		Button sleepButton = (Button)getActivity().findViewById(R.id.btnSleepF2);
		Button playButton = (Button)getActivity().findViewById(R.id.button6F2);
		//ボタン用意
		reviewButton.setVisibility(View.INVISIBLE);
		wordButton.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		sleepButton.setVisibility(View.INVISIBLE);
		
		// Everything below runs only with audio on, so each audioEnabled ternary in the keys
		// yields Audio, giving playPlayListAudio, sleepPlayListAudio and flagSleepReviewAudio.
		if(audioEnabled)
		{
			playButton.setVisibility(View.VISIBLE);
			boolean noSleep = true;
			if(reviewMemoEnabled)
			{
				reviewButton.setVisibility(View.VISIBLE);
				StudyStats stats = new StudyStats(getActivity());
				if(StudyStats.hasHistoryFile() || stats.getStudyCounter() >0){		
					sleepButton.setVisibility(View.VISIBLE);
		    		noSleep = false;
				}
			}
			// With a non-blank audio play playlist the sleep button shows, a blank sleep playlist
			// receives a copy of it, and flagSleepReviewAudio is set to false.
			if(noSleep)
			{//ストプレを使用する設定ならば自動的に作成
	    		SharedPreferences prefStudy = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		SharedPreferences.Editor studyEditor = prefStudy.edit();
	    		
				String playPlayList = prefStudy.getString("playPlayList"+(audioEnabled?"Audio":"Video"), "");
				if(!playPlayList.trim().isEmpty())
				{
		    		sleepButton.setVisibility(View.VISIBLE);
		    		if(prefStudy.getString("sleepPlayList"+(audioEnabled?"Audio":"Video"), "").trim().isEmpty()) //空であればそのままコピー
		    		{
		    			studyEditor.putString("sleepPlayList"+(audioEnabled?"Audio":"Video"), playPlayList);
		    		}
					studyEditor.putBoolean("flagSleepReview"+(audioEnabled?"Audio":"Video"), false);
					studyEditor.commit();
				}
			}
			
			if(wordMemoEnabled)
			{
				wordButton.setVisibility(View.VISIBLE);
			}
		}
	}
}
