/*
 * Builds the video main menu page. Three flags read from the fragment arguments decide which of
 * its four buttons show. updateButtons runs on every onStart, once the views exist, and can also
 * turn on the sleep button by copying the play playlist preference into the sleep one. On step 0,
 * onStep shows ExplainGuide tips and queues a one-time image tutorial on a shared Handler, and
 * onPause cancels that tutorial, closes any progress dialog and removes the tips.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galratix.MemoPlayer.dialog.ImageViewerDialog;

import java.util.ArrayList;

public class MainMenuFragment extends Fragment implements StepListener {
	private ProgressDialog progressDialog;
	private Handler handler = new Handler();
	/**
	 * Each flag defaults to true, and onCreateView overwrites all three from the arguments, which
	 * must be set, since getArguments() is used without a null check.
	 */
	boolean reviewMemoEnabled = true;
	boolean wordMemoEnabled = true;
	boolean videoEnabled = true;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(progressDialog != null && progressDialog.isShowing())
        	progressDialog.dismiss();
        // Cancels a tutorial still waiting out its 500 ms delay, so it cannot open a dialog on a
        // paused page.
        handler.removeCallbacks(showTutorialTask);
        // Tags 0 to 6 and 100 cover every tag passed as the last argument of showTextTip in this
        // class (1, 3, 4, 5, 6 and 100), so no tip outlives the page.
        for (int i=0; i<=6; i++) {
            ExplainGuide.removeTaggedView(getActivity(), R.id.rlRoot, i);
        }
        ExplainGuide.removeTaggedView(getActivity(), R.id.rlRoot, 100);
    }
    //--------------- View 生成 ---------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    	Bundle bundle = getArguments(); 
    	reviewMemoEnabled = bundle.getBoolean("flagReviewMemo", true);
    	wordMemoEnabled = bundle.getBoolean("flagWordMemo", true);
    	videoEnabled = bundle.getBoolean("flagVideo", true);
        return inflater.inflate(R.layout.fragment0, null);
	}
    @Override
	public void onStart(){
    	super.onStart();
    	
    	updateButtons();
    	
    }
    @Override
    public void onStep(int stepContent) {
        // 内容に応じて処理を切り分け
        if(stepContent == 0 && getActivity() != null) {
        	ExplainGuide guide = new ExplainGuide(getActivity());
            if(!videoEnabled){
            	guide.showTextTip("4m", "center", getString(R.string.explain100_info001_main_noVideo), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
            }
    		// Removing before posting keeps repeated step-0 calls from queuing the tutorial twice.
    		handler.removeCallbacks(showTutorialTask);
    		handler.postDelayed(showTutorialTask, 500);
        	if (videoEnabled && !reviewMemoEnabled && !wordMemoEnabled){ //動画はあるのに見直しがない
        		
        	}
        	else if (!videoEnabled && !reviewMemoEnabled && !wordMemoEnabled){ //何もない
        		guide.showTextTip("4m","center",getString(R.string.explain003_main_haveNothing),R.id.rlRootF0,R.id.button6F0,20,false,3);
        	}
        	else
        	{
        		// Tip 6 needs its flag still pending and some study history, either a history file
        		// or a study counter above zero.
        		if(ExplainGuide.isFlagPending(6,getActivity())) //睡眠学習
        		{
        			StudyStats stats = new StudyStats(getActivity());
    				if(StudyStats.hasHistoryFile() || stats.getStudyCounter() >0){		
    					guide.showTextTip("tr", "center",getString(R.string.explain006_main_sleep),R.id.rlRootF0,R.id.btnSleepF0,20,false,6);
    				}
        		}
            	if(reviewMemoEnabled) //見直しのメッセージ
            	{
            		new ExplainGuide(getActivity()).showTextTip("br", "center",getString(R.string.explain004_main_memo),R.id.rlRootF0,R.id.button5F0,20,false,4);
            	}
            	if(wordMemoEnabled) //単語のメッセージ
            	{
            		new ExplainGuide(getActivity()).showTextTip("tl", "center",getString(R.string.explain005_main_word),R.id.rlRootF0,R.id.button7F0,20,false,5);
            	}
        	}
        }
    }
	private Runnable showTutorialTask = new Runnable() {
        @Override
        public void run() {
        	Activity activity = getActivity();
        	// The flag is marked done before the viewer opens, so the image tutorial appears only
        	// once; tip 1 waits until that dialog is dismissed.
        	if(ExplainGuide.isFlagPending(0,activity))
        	{
            	ExplainGuide.markFlagDone(0,activity);
        		// The hosting activity must be a MainFragment, which keeps the viewer dialog
        		// through setViewer and getViewer.
        		MainFragment mainActivity = (MainFragment) getActivity();
                mainActivity.setViewer(new ImageViewerDialog());
                mainActivity.getViewer().setListener(new ImageViewerDialog.ImageViewerListener() {
                    @Override
                    public void onDismissed() {
        	    		ExplainGuide guide = new ExplainGuide(activity);
        	    		guide.showTextTip("bl", "center",getString(R.string.explain001_main_noVideoMemo),R.id.rlRootF0,R.id.button6F0,20,false,1);
                    }
                });
    			ArrayList<Integer> imageIdArray = new ArrayList<Integer>();
    			imageIdArray.add(R.drawable.explain000_main_3mode);
    			Bundle bundle = new Bundle();
    			bundle.putIntegerArrayList("imageIdArray", imageIdArray);
    			mainActivity.getViewer().setArguments(bundle);
                mainActivity.getViewer().show(getActivity().getSupportFragmentManager(), "");
        	}
        }
    };
    /**
     * All four buttons are hidden first and then shown one by one, so a flag that is now false
     * hides a button an earlier call left visible; with video off nothing is shown.
     */
    public void updateButtons() {
		 //ここにボタンのenabled処理を記述
		Button reviewButton = (Button)getActivity().findViewById(R.id.button5F0);
		Button wordButton = (Button)getActivity().findViewById(R.id.button7F0);
		Button sleepButton = (Button)getActivity().findViewById(R.id.btnSleepF0);
		Button playButton = (Button)getActivity().findViewById(R.id.button6F0);
		//ボタン用意
		reviewButton.setVisibility(View.INVISIBLE);
		wordButton.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		sleepButton.setVisibility(View.INVISIBLE);
		
		
		
		if(videoEnabled)
		{
			playButton.setVisibility(View.VISIBLE);
			// noSleep stays true unless review is on and study history exists; only in that case
			// is the playlist fallback below skipped.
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
			if(noSleep)
			{//ストプレを使用する設定ならば自動的に作成
	    		SharedPreferences prefStudy = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    		SharedPreferences.Editor studyEditor = prefStudy.edit();
	    		
				// For example, if playPlayListVideo holds a playlist and sleepPlayListVideo is
				// blank, the sleep button shows, the playlist is copied across and
				// flagSleepReviewVideo becomes false; a non-blank sleep playlist is kept as it is.
				String playPlayList = prefStudy.getString("playPlayList"+"Video", "");
				if(!playPlayList.trim().isEmpty())
				{
		    		sleepButton.setVisibility(View.VISIBLE);
		    		if(prefStudy.getString("sleepPlayList"+"Video", "").trim().isEmpty()) //空であればそのままコピー
		    		{
		    			studyEditor.putString("sleepPlayList"+"Video", playPlayList);
		    		}
					studyEditor.putBoolean("flagSleepReview"+"Video", false);
					// commit writes synchronously, so the values are stored before this method
					// returns.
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
