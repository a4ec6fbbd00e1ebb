/*
 * Activity showing a ten-entry manual index in which each row pairs an icon with a label. A tap
 * first clears tutorial popups. Entries 1 to 6 then open an ImageViewerDialog whose drawable ids
 * travel in its arguments, and some of those lists depend on whether the root layout is narrower
 * than it is tall. Entries 7 to 9 show an ExplainGuide text tip, and entry 10 opens a license
 * dialog. After any tap the tapped row's label is turned gray, and the last viewer created is
 * exposed through getViewer for ImageViewerHost.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galratix.MemoPlayer.dialog.ImageViewerDialog;
import com.galratix.MemoPlayer.dialog.ImageViewerDialog.ImageViewerListener;

import java.util.ArrayList;
import java.util.List;

public class manual_list extends FragmentActivity implements com.galratix.MemoPlayer.dialog.ImageViewerHost  {
	/**
	 * Each bitmap is decoded once in onCreate and becomes the thumbnail of one index row.
	 */
	private Bitmap memoIcon,videoAudioIcon,folderIcon,manipulateIcon,srtIcon,mp4Icon,playerIcon,commentIcon,noCommentIcon,aboutIcon;
	/**
	 * Lets the anonymous click and dismiss listeners pass this activity to ExplainGuide.
	 */
	private Activity activity;
	
    /**
     * Replaced on each tap of entries 1 to 6, so getViewer returns the newest one, or null before
     * any such tap.
     */
    private ImageViewerDialog imageDialog;
    @Override
	public ImageViewerDialog getViewer() {
		return imageDialog;
	}    
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_list_item_single_choice);
        ListView lv = (ListView) findViewById(R.id.listView);
        lv.setClickable(true);
        
		memoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual001_memo);
		videoAudioIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual002_video_audio);
		folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual003_choose_folder);
		manipulateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual004_manipulate);
		srtIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual005_srt_text);
		mp4Icon = BitmapFactory.decodeResource(getResources(), R.drawable.manual006_get_mp4);
		playerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual007_player);
		commentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual008_comment);
		noCommentIcon = BitmapFactory.decodeResource(getResources(), R.drawable.manual009_no_comment);
		aboutIcon = BitmapFactory.decodeResource(getResources(), R.drawable.nothing);
        
		List<ThumbnailHolder> list = new ArrayList<>();
		
		ThumbnailHolder t1 = new ThumbnailHolder();
		t1.setThumbnail(memoIcon);
		t1.setLabel(getString(R.string.manual001_memo));
		ThumbnailHolder t2 = new ThumbnailHolder();
		t2.setThumbnail(videoAudioIcon);
		t2.setLabel(getString(R.string.manual002_video_audio));
		ThumbnailHolder t3 = new ThumbnailHolder();
		t3.setThumbnail(folderIcon);
		t3.setLabel(getString(R.string.manual003_choose_folder));
		ThumbnailHolder t4 = new ThumbnailHolder();
		t4.setThumbnail(manipulateIcon);
		t4.setLabel(getString(R.string.manual004_manipulate));
		ThumbnailHolder t5 = new ThumbnailHolder();
		t5.setThumbnail(srtIcon);
		t5.setLabel(getString(R.string.manual005_srt_text));
		ThumbnailHolder t6 = new ThumbnailHolder();
		t6.setThumbnail(mp4Icon);
		t6.setLabel(getString(R.string.manual006_get_mp4));
		ThumbnailHolder t7 = new ThumbnailHolder();
		t7.setThumbnail(playerIcon);
		t7.setLabel(getString(R.string.manual007_player));
		ThumbnailHolder t8 = new ThumbnailHolder();
		t8.setThumbnail(commentIcon);
		t8.setLabel(getString(R.string.manual008_comment));
		ThumbnailHolder t9 = new ThumbnailHolder();
		t9.setThumbnail(noCommentIcon);
		t9.setLabel(getString(R.string.manual009_no_comment));
		ThumbnailHolder t10 = new ThumbnailHolder();
		t10.setThumbnail(aboutIcon);
		t10.setLabel(getString(R.string.manual010_about_this_app));

		
		// The order of these adds fixes the positions the click handler tests: t1 is at position 0
		// and t10 at position 9.
		list.add(t1);
		list.add(t2);
		list.add(t3);
		list.add(t4);
		list.add(t5);
		list.add(t6);
		list.add(t7);
		list.add(t8);
		list.add(t9);
		list.add(t10);
		
        ImageItemAdapter adapter = new ImageItemAdapter(manual_list.this, list);
        // Assigned before the listener is registered, so it is set whenever a tap runs.
        activity = this;
        
        // 目次のクリック時の処理
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Runs before every branch, so popups left by an earlier tap are gone before new
				// content appears.
				dismissTutorials();
				
				// クリック地点の判定と処理(0始まりで格納されているので、切り替え文字列合わせる為に＋1して計算する)
				int clickedNum = position + 1;
				
				// For example, tapping the first row gives position 0 and clickedNum 1. Each image
				// entry builds a fresh dialog and passes its ids under "imageIdArray", in the
				// order they were added.
				if(clickedNum == 1){
					imageDialog = new ImageViewerDialog();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ids.add(R.drawable.explain018_play_memosystem);
					ids.add(R.drawable.explain020_memo_spacedrepetition1);
					ids.add(R.drawable.explain021_memo_spacedrepetition2);
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					// The dialog is shown with an empty fragment tag.
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 2){
					imageDialog = new ImageViewerDialog();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ids.add(R.drawable.explain000_main_3mode);
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 3){
					imageDialog = new ImageViewerDialog();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ids.add(R.drawable.explains032_choose3);
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 4){
					imageDialog = new ImageViewerDialog();
			        // The listener is attached before show. Dismissing the viewer shows a first
			        // text tip, and dismissing that tip clears popups and shows a second one, so
			        // the two tips follow in sequence.
			        imageDialog.setListener(new ImageViewerListener(){
						@Override
						public void onDismissed() {
							ExplainGuide guide = new ExplainGuide(activity){
					            @Override
					            public void onDismiss() {
									// 続けて次のチュートリアルを表示
									dismissTutorials();
									ExplainGuide guide = new ExplainGuide(activity);
									guide.showTextTip("4m","left",getString(R.string.manual004_comment2),R.id.rlRoot, R.id.rlRoot, 20, true, 100);
					            }
							};
							guide.showTextTip("4m","left",getString(R.string.manual004_comment1),R.id.rlRoot, R.id.rlRoot, 20, true, 100);
						}
					});
					ArrayList<Integer> ids = new ArrayList<Integer>();
					ids.add(R.drawable.explain033_play_button);
					// Portrait images are chosen only when width is strictly less than height, so
					// a square root layout takes the landscape image. For example, a layout 720
					// wide by 1280 tall picks explain009_play_touch_v.
					if(getScreenWidth() < getScreenHeight()) ids.add(R.drawable.explain009_play_touch_v);
					else ids.add(R.drawable.explain010_play_touch_h);

					ids.add(R.drawable.explains000_button1);
					ids.add(R.drawable.explains000_button2);
					ids.add(R.drawable.explain034_review_button);
					if(getScreenWidth() < getScreenHeight()) ids.add(R.drawable.explain111_memo_touch_v);
					else ids.add(R.drawable.explain112_memo_touch_h);
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 5){
					imageDialog = new ImageViewerDialog();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					// This uses the same orientation test as entry 4, but swaps the whole
					// four-image set rather than single images.
					if(getScreenWidth() < getScreenHeight()){
						ids.add(R.drawable.manual005_comment000_v);
						ids.add(R.drawable.manual005_comment001_v);
						ids.add(R.drawable.manual005_comment002_v);
						ids.add(R.drawable.manual005_comment003_v);
					}else{
						ids.add(R.drawable.manual005_comment000_h);
						ids.add(R.drawable.manual005_comment001_h);
						ids.add(R.drawable.manual005_comment002_h);
						ids.add(R.drawable.manual005_comment003_h);
					}
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 6){
					imageDialog = new ImageViewerDialog();
					ArrayList<Integer> ids = new ArrayList<Integer>();
					// Three images are chosen as a set by the same width-less-than-height test.
					if(getScreenWidth() < getScreenHeight()){
						ids.add(R.drawable.manual006_comment001_v);
						ids.add(R.drawable.manual006_comment002_v);
						ids.add(R.drawable.manual006_comment003_v);
					}else{
						ids.add(R.drawable.manual006_comment001_h);
						ids.add(R.drawable.manual006_comment002_h);
						ids.add(R.drawable.manual006_comment003_h);
					}
					Bundle args = new Bundle();
					args.putIntegerArrayList("imageIdArray", ids);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "");
					
				}else if(clickedNum == 7){
					// Entries 7 to 9 show only a text tip, with no image dialog.
					ExplainGuide guide = new ExplainGuide(activity);
					guide.showTextTip("4m","left",getString(R.string.manual007_comment1),R.id.rlRoot, R.id.rlRoot, 20, true, 100);
				}else if(clickedNum == 8){
					ExplainGuide guide = new ExplainGuide(activity);
					guide.showTextTip("4m","center",getString(R.string.manual008_comment1),R.id.rlRoot, R.id.rlRoot, 20, true, 100);
					// Entry 8 differs from entry 7 by its centered position, its text, and this
					// resetFlags call made after the tip is shown.
					guide.resetFlags();
				}else if(clickedNum == 9){
					ExplainGuide guide = new ExplainGuide(activity);
					guide.showTextTip("4m","center",getString(R.string.manual009_comment1),R.id.rlRoot, R.id.rlRoot, 20, true, 100);
					// Entry 9 calls markAllDone after the tip is shown, where entry 8 calls
					// resetFlags.
					guide.markAllDone();
				}else if(clickedNum == 10){
					LicenseDialog licenseDialog = new LicenseDialog();
					// The class's simple name serves as the fragment tag.
					licenseDialog.show(getSupportFragmentManager(), LicenseDialog.class.getSimpleName());
				}
				((TextView)view.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray));
			}
		});
    }
    
    // 画面の幅を取得するメソッド
    private int getScreenWidth(){
    	RelativeLayout relativeRoot;
    	// The rlRoot layout is measured when the current content contains it. Its width is 0 until
    	// that layout has been laid out.
    	relativeRoot = (RelativeLayout) findViewById(R.id.rlRoot);
    	if (relativeRoot == null) {
    		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
    				.getDefaultDisplay();
    		// Without rlRoot, the size of the default display is used instead. Display.getSize
    		// exists from HONEYCOMB_MR2, so older versions fall back to getWidth.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
    			return d.getWidth();
    		} else {
    			Point p = new Point();
    			d.getSize(p);
    			return p.x;
    		}
    	} else {
    		return relativeRoot.getWidth();
    	}
    }
    
    // 画面の高さを取得するメソッド
    private int getScreenHeight(){
    	RelativeLayout relativeRoot;
    	// This mirrors getScreenWidth so that both sides of the width-less-than-height comparison
    	// come from the same source.
    	relativeRoot = (RelativeLayout) findViewById(R.id.rlRoot);
    	if (relativeRoot == null) {
    		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
    				.getDefaultDisplay();
    		// Before HONEYCOMB_MR2, getHeight is used, because getSize is not available there.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
    			return d.getHeight();
    		} else {
    			Point p = new Point();
    			d.getSize(p);
    			return p.y;
    		}
    	} else {
    		return relativeRoot.getHeight();
    	}
    }    
    
    /** チュートリアルポップの消去メソッド */
    private void dismissTutorials() {
    	// Removes views tagged 100 under rlRoot, the same value passed last to every showTextTip
    	// call in this class. The call is made twice with identical arguments.
    	ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);
    	ExplainGuide.removeTaggedView(this, R.id.rlRoot, 100);
    }    
    
	/**
	 * Shows the bundled license page in a WebView inside an AlertDialog titled with the license
	 * string.
	 */
	public static class LicenseDialog extends DialogFragment {
        /**
         * Caches the built dialog so repeated onCreateDialog calls on the same instance return it
         * instead of inflating again.
         */
        private Dialog dialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (dialog != null) {
                return dialog;
            }
            
            View root = View.inflate(getActivity(), R.layout.dialog_license, null);
			WebView web = (WebView) root.findViewById(R.id.web);
			web.loadUrl("file:///android_asset/license.html");
            
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.license))
                    .setView(root)
                    .create();
            return dialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Clearing the cache means a recreated fragment builds a new dialog instead of
            // returning one tied to the destroyed activity.
            dialog = null;
        }
    }    
	
}
