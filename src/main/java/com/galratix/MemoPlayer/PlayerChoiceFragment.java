/*
 * Shows the player choice page: the study status text, the selected video and audio player, and a
 * statistics button for premium users. onCreateView takes all of this from the fragment arguments
 * and onStart applies it to the views. onStep, on step 0, points a tip at the video player button
 * and, when the status has enough lines, another at the status text.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PlayerChoiceFragment extends Fragment implements StepListener{
    /**************************************************************
     * Fragment Override Methods
     * **************************************************************/
	private int videoPlayerType,audioPlayerType;
	private TextView txStudyState, txVideoPlayer,txAudioPlayer;
	private Button bPlayerVideo,bPlayerAudio,bStatistics;
	private boolean premium;
	String strTxStudyState = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
    	Bundle bundle = getArguments(); 
        // Player types default to 0; onStart handles only 0, 1 and 2, and any other value leaves
        // that label and button as the layout defines them.
        videoPlayerType = bundle.getInt("iFlagChoosePlayerVideo",0);
        audioPlayerType = bundle.getInt("iFlagChoosePlayerAudio",0);
        // Can be null when the key is missing; onStep checks for null before splitting.
        strTxStudyState = bundle.getString("strTxStudyState");
        premium = bundle.getBoolean("isPremium", false);
        return inflater.inflate(R.layout.fragment1, null);
	}
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
	@Override
	public void onStart(){
		super.onStart();
        txStudyState = (TextView)getActivity().findViewById(R.id.txStudyStateF1);
        txStudyState.setText(strTxStudyState);
    	
        txVideoPlayer = (TextView)getActivity().findViewById(R.id.txPlayerVideo);
        txAudioPlayer = (TextView)getActivity().findViewById(R.id.txPlayerAudio);
        bPlayerVideo = (Button)getActivity().findViewById(R.id.bPlayerVideo);
        bPlayerAudio = (Button)getActivity().findViewById(R.id.bPlayerAudio);
        bStatistics = (Button)getActivity().findViewById(R.id.bStatistics);
        // INVISIBLE rather than GONE keeps the hidden statistics button's space in the layout.
        if(premium){
            bStatistics.setVisibility(View.VISIBLE);
        }
        else{
            bStatistics.setVisibility(View.INVISIBLE);
        }


        // Each type picks a label string and a matching button background; the audio block below
        // uses the same three backgrounds.
        if(videoPlayerType == 0)
        {
        	txVideoPlayer.setVisibility(View.VISIBLE);
        	txVideoPlayer.setText(getString(R.string.view_fragment1_videoPlayer0));
        	bPlayerVideo.setBackgroundResource(R.drawable.comp7_0);
        }
        else if(videoPlayerType == 1)
        {
        	txVideoPlayer.setVisibility(View.VISIBLE);
        	txVideoPlayer.setText(getString(R.string.view_fragment1_videoPlayer1));
        	bPlayerVideo.setBackgroundResource(R.drawable.comp7_1);
        }
        else if(videoPlayerType == 2)
        {
        	txVideoPlayer.setVisibility(View.VISIBLE);
        	txVideoPlayer.setText(getString(R.string.view_fragment1_videoPlayer2));
        	bPlayerVideo.setBackgroundResource(R.drawable.comp7_2);
        }
        if(audioPlayerType == 0)
        {
        	txAudioPlayer.setVisibility(View.VISIBLE);
        	txAudioPlayer.setText(getString(R.string.view_fragment1_audioPlayer0));
        	bPlayerAudio.setBackgroundResource(R.drawable.comp7_0);
        }
        else if(audioPlayerType == 1)
        {
        	txAudioPlayer.setVisibility(View.VISIBLE);
        	txAudioPlayer.setText(getString(R.string.view_fragment1_audioPlayer1));
        	bPlayerAudio.setBackgroundResource(R.drawable.comp7_1);
        }
        else if(audioPlayerType == 2)
        {
        	txAudioPlayer.setVisibility(View.VISIBLE);
        	txAudioPlayer.setText(getString(R.string.view_fragment1_audioPlayer2));
        	bPlayerAudio.setBackgroundResource(R.drawable.comp7_2);
        }
	}
	
    /**
     * Only step 0 while attached shows tips; the player tip, tag 7, is always shown then.
     */
    @Override
    public void onStep(int stepContent) {
        // 内容に応じて処理を切り分け
        if(stepContent == 0 && getActivity() != null) {
        	
        	ExplainGuide guide = new ExplainGuide(getActivity());
        	//チェンジボタン
        	guide.showTextTip("tl", "left",getString(R.string.explain007_main_choosePlayer),R.id.rlRootF1,R.id.bPlayerVideo,20,false,7);
        	//ステータス
        	if (strTxStudyState != null && 2 < strTxStudyState.split("\n").length)
        		new ExplainGuide(getActivity()).showTextTip("tr", "left",getString(R.string.explain008_main_status),R.id.rlRootF1,R.id.txStudyStateF1,20,false,8);
         }
    }
}
