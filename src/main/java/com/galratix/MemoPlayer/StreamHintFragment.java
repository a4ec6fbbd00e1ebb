/*
 * Fragment for the streaming screen that sets its buttons and explanation tips from three flags in
 * its arguments. onCreateView reads the flags, onStart calls refreshButtons to set button
 * visibility from them, and onStep(0) shows the tips that match the same flags. onPause removes
 * those tips again by tag. Its activity must hold the views rlRoot and rlRootF3 and every button
 * that refreshButtons looks up.
 */
package com.galratix.MemoPlayer;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class StreamHintFragment extends Fragment implements StepListener {
    private ProgressDialog progressDialog;
    private Context context;

    private Handler handler = new Handler();
    boolean reviewFlag =true;
    boolean wordFlag=true;
    int streamFlag=1;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// getArguments must be non-null here; missing keys fall back to review and word both on
    	// and streamFlag 1.
    	Bundle b=getArguments();
    	reviewFlag=b.getBoolean("flagReviewMemoStream", true);
    	wordFlag=b.getBoolean("flagWordMemoStream", true);
    	streamFlag=b.getInt("iFlagStream",1);
        return inflater.inflate(R.layout.fragment3,null);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Tags 0 to 6 and tag 100 cover the tags that onStep gives its tips (100, 2, 4 and 5), so
        // no tip outlives the pause.
        for(int i=0;i<=6;i++){
    	     ExplainGuide.removeTaggedView(getActivity(),R.id.rlRoot,i);
        }
        ExplainGuide.removeTaggedView(getActivity(),R.id.rlRoot,100);
    }

    @Override
    public void onStart() {
        super.onStart();
        refreshButtons();
    }

    @Override
    public void onStep(final int step) {

    	// Only step 0 shows anything, and nothing happens after the fragment has left its
    	// activity.
    	if(step==0){
    	if(getActivity()!=null){
	        ExplainGuide eg0=new ExplainGuide(getActivity());
	        // The no-stream tip is tagged 100 and placed on rlRoot, not on this fragment's
	        // rlRootF3.
	        if(streamFlag!=1){
	        	eg0.showTextTip("4m", "center", getString(R.string.explain100_info003_main_noStream), 
			      		R.id.rlRoot,R.id.rlRoot,20,true,100);		    				    		
	        }
	        // The mode image appears for every value of streamFlag.
	        eg0.showPopupImage(
		        		R.id.rlRootF3,R.drawable.explain000_main_3mode,
		        		R.drawable.explain000_main_3mode, false,0);
	       
			// Streaming on but both memo kinds off: point at the play button instead of the
			// memo buttons.
			if(streamFlag==1&&!reviewFlag&&!wordFlag){   
				  ExplainGuide guide =new ExplainGuide(getActivity()); 
				  guide.showTextTip("bl", "center", getString(R.string.explain036_main_noStreamMemo), 
						      R.id.rlRootF3,R.id.button6F3,20,false,2);
			}else if(streamFlag==1){ 
				// Memo tips only while streaming is on: refreshButtons shows their buttons only then.
		        new StudyStats(getActivity());
		           if(reviewFlag)new ExplainGuide(getActivity()).showTextTip("br", "center", getString(R.string.explain004_main_memo),
		        		   R.id.rlRootF3,R.id.button5F3,20,false,4);
				   if(wordFlag)new ExplainGuide(getActivity()).showTextTip("tl", "center", getString(R.string.explain005_main_word),
						   R.id.rlRootF3,R.id.button7F3,20,false,5);
		   }  
    	}
    	}
    }

    /**
     * Called from onStart, when the activity's views exist; every button starts invisible and only
     * streamFlag 1 brings back the play button and the memo buttons whose flags are set.
     */
    public void refreshButtons() {
        Button reviewButton = (Button) getActivity().findViewById(R.id.button5F3);
        Button wordButton = (Button) getActivity().findViewById(R.id.button7F3);
        Button btnYoutube = (Button) getActivity().findViewById(R.id.btnYoutube);
        Button playButton = (Button) getActivity().findViewById(R.id.button6F3);
        
       
        // Hide all buttons to begin with.
        reviewButton.setVisibility(View.INVISIBLE);
	    wordButton.setVisibility(View.INVISIBLE);
	    playButton.setVisibility(View.INVISIBLE);
	    // btnYoutube stays hidden for every combination of flags.
	    btnYoutube.setVisibility(View.INVISIBLE);
	    if(streamFlag==1){
	    	playButton.setVisibility(View.VISIBLE);
	    	if(reviewFlag)
	    	    reviewButton.setVisibility(View.VISIBLE);
	    	if(wordFlag)
	    	    wordButton.setVisibility(View.VISIBLE); 
        }        
    }
}
