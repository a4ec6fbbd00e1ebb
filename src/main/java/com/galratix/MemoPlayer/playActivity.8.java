package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.MemoPlayer.galratixChooseFilesPick.Util_ActivityListFilesPick;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;
import com.galratix.MemoPlayer.permission.StoragePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Playback screen. It is the completion listener for the platform MediaPlayer, the app's own
 * player and Vitamio, and it is also the Handler.Callback of uiHandler.
 */
public class playActivity extends FragmentActivity implements
	MediaPlayer.OnCompletionListener
	, Handler.Callback
	, TextWatcher
	, SurfaceHolder.Callback
	, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener
	, ResultDialog.DialogCallback
	, io.vov.vitamio.MediaPlayer.OnCompletionListener
	, Thread.UncaughtExceptionHandler

	{

	private Activity activityContext;

	private SurfaceHolder surfaceHolder;

	private Button actionButton;
	private ToggleButton plusMinusToggle;
	private TextView textA;
	private TextView textB;
	private Button loadABButton;
	private Button saveButton;
	private Button aButton;
	private Button bButton;
	private Button menuButton;
	private Button nextButton;
	private ToggleButton bassVoiceToggle;
	private TextView fontSizeLabel;
	private TextView bassVoiceLabel;
	private HorizontalScrollView captionScroll;
	private MagicTextView captionTextA;
	private MagicTextView bottomSubtitleView;
	private float subtitleFontScale;
	private float baseFontSize;
	private int autoFuzzyDisplayWidth;

	MyClsCaption [] captions;
	private int subtitleIndex;
	MyClsCaption [] pendingCaptions;


	private boolean flagSurfaceReady;
	private boolean flagSurfaceAttach;
	private long lastTapTime;
	private boolean isContinuous;

	/**
	 * Read from the "choosePlayer" preference. setupSurface picks the surface format by it, and 2
	 * enables the bass voice label.
	 */
	private int abMode; 
	private int orderMode;
	private int repeatMode;
    private int autoFuzzyMode;
    private boolean aspectVisible = false;
	/**
	 * A negative value means the point is unset.
	 */
	private double abStartMs;
	private double abEndMs;
	private int subtitleMode;
	private int scrollOffset;
	private boolean hideStatusbar;

	private String shiftStartMs = "0";
	private String durationText = "0";

	boolean backupRunning = false;

	private boolean audioOnly=false;

	private boolean captionsVisible = false;
	private int pendingSeekIndex = -1;
	private int abStartIndex=0;

    private boolean flagLoaded=false;

	private boolean isPlus = false;
	private boolean busy = false;

	private boolean flagAutoPlay=true;
	/**
	 * Messages go to this activity's handleMessage on the thread that constructs it.
	 */
	final Handler uiHandler = new Handler(this);

	private List<String> playlist=new ArrayList<String>();


	private int playlistIndex=0;
	private boolean flagSkipSilence =false;
	private String memoFontSize="20";
	private String autoFuzzyFontSize="20";
	private String maxVolume="100";
	private String autoFuzzyDisplayLines="3";
	private String autoFuzzyDisplayWidthText="2000";
	private boolean autoWidth = false;



	com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter player = null;
	private double currentPosition =0.0;
	private boolean flagSuppressStart=false;

	private String mediaPath="";


	String pathOne="";
	String pathTwo="";
	String dictionarySecondary = "";
	String dictionarySecondaryAlt = "";

	MyClsCaption currentCaption = new MyClsCaption();
	TreeMap<Integer, MyClsCaption> captionMap = new TreeMap<Integer, MyClsCaption>();
	TreeMap<Integer, MyClsCaption> secondCaptionMap = new TreeMap<Integer, MyClsCaption>();


	public void tvClick_play_srt2(View view){
		ExplainGuide.markFlagDone(19,this);

		long startA = lastTapTime;
		// captions must be non-null and subtitleIndex must lie within its bounds, or this throws.
		int timeMs2 = (int) captions[this.subtitleIndex].startTime;
		int timeMs3 =(int) captions[this.subtitleIndex].endTime;

		StringBuilder builder = new StringBuilder();

		// MemoArg is "tap |@| start |@| end |@| text |@| second text". The separator is always
		// written after the first text, so the last field may be empty.
		builder.append(String.valueOf((int) startA));
		builder.append(" |@| ");

		builder.append(String.valueOf(timeMs2));
		builder.append(" |@| ");

		builder.append(String.valueOf(timeMs3));
		builder.append(" |@| ");

		builder.append(captions[this.subtitleIndex].textBuilder);
		builder.append(" |@| ");
		if (pendingCaptions != null && pendingCaptions.length > 1) {
			// The second track is read with the same subtitleIndex as captions.
			builder.append(pendingCaptions[this.subtitleIndex].textBuilder);
		}

		Intent intent = new Intent(this, playActivity_listLookUpSrt.class);
		intent.putExtra("SRT", this.bottomSubtitleView.getText().toString());
		intent.putExtra("DICp", pathOne);
		intent.putExtra("DICa", pathTwo);
		intent.putExtra("DICp2", dictionarySecondary);
		intent.putExtra("DICa2", dictionarySecondaryAlt);
		intent.putExtra("MemoArg", builder.toString());
		if(mediaPath==null) {
			mediaPath = "";
		}
		// Paths of four characters or fewer, including the empty one set above, are not passed, so
		// the list activity then gets no "Path" extra.
		if (mediaPath.length() > 4)
			intent.putExtra("Path", mediaPath);
		// The result comes back to onActivityResult with request code 0xea.
		startActivityForResult(intent, 0xea);
	}



	int repeatCount=0;

	private void loadPremiumFlags() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		this.isPlus = sharedPref.getBoolean("isPlus", false);
		this.busy = sharedPref.getBoolean("isPremium", false);
	}

	/**
	 * Per-media keys carry the suffix "Audio" or "Video" chosen by flagAudio, so each mode keeps
	 * its own settings. An empty stored string leaves the field unchanged. Defaults differ by
	 * mode: fuzzy font 15 vs 20, lines 10 vs 3, and fit-to-width and skip silence on vs off.
	 */
	private void loadPreferences(){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			audioOnly = sharedPref.getBoolean("flagAudio",false);
			String mediaType="";
			if(audioOnly){
				mediaType="Audio";
			}else{
				mediaType="Video";
			}


			String valDic = sharedPref.getString("dictionary", "");
			if (!valDic.equals("")) {
				// Only a value of exactly two lines is used; anything else keeps the previous
				// paths.
				String[] valListDic = valDic.split("\n");//値は\nで分割
				if (valListDic != null && valListDic.length == 2) {
					pathOne = valListDic[0];
					pathTwo = valListDic[1];
				}
			}
		String valDic2 = sharedPref.getString ("dictionary2", "");
		if (! valDic2.equals("") ) {
			String [] valListDic2 = valDic2.split("\n");//値は\nで分割
			if( valListDic2 != null && valListDic2.length == 2 ) {
				dictionarySecondary= valListDic2 [ 0 ];
				dictionarySecondaryAlt = valListDic2 [ 1 ];
				}
		}

			String valFontSize= sharedPref.getString("subTitleSize"+mediaType, "20");
			if(!valFontSize.equals("")){
				memoFontSize=valFontSize;
			}


		if(audioOnly) {
			String valFuzzyFontSize = sharedPref.getString("autoFuzzyFontSizePlay" + mediaType, "15");
			if (!valFuzzyFontSize.equals("")) {
				autoFuzzyFontSize = valFuzzyFontSize;
			}
		}else{
				String valFuzzyFontSize = sharedPref.getString("autoFuzzyFontSizePlay" + mediaType, "20");
				if (!valFuzzyFontSize.equals("")) {
					autoFuzzyFontSize = valFuzzyFontSize;
				}
			}

			if(audioOnly) {
				String valFuzzyDisplayLines = sharedPref.getString("autoFuzzyDisplayLinesPlay" + mediaType, "10");
				if (!valFuzzyDisplayLines.equals("")) {
					autoFuzzyDisplayLines = valFuzzyDisplayLines;
				}
			}else{
				String valFuzzyDisplayLines = sharedPref.getString("autoFuzzyDisplayLinesPlay" + mediaType, "3");
				if (!valFuzzyDisplayLines.equals("")) {
					autoFuzzyDisplayLines = valFuzzyDisplayLines;
				}
			}
			

			String valFuzzyDisplayWidth;
			if(audioOnly) {
				autoWidth = sharedPref.getBoolean("flagAutoFuzzyFitDisplayWidthPlay" + mediaType , true);
				valFuzzyDisplayWidth = sharedPref.getString ("autoFuzzyDisplayWidthPlay" + mediaType , "2000");
				if (!valFuzzyDisplayWidth.equals("")) {
					autoFuzzyDisplayWidthText = valFuzzyDisplayWidth ;
				}
			}else{
				autoWidth = sharedPref.getBoolean ("flagAutoFuzzyFitDisplayWidthPlay"+mediaType ,false  );
				valFuzzyDisplayWidth = sharedPref.getString ("autoFuzzyDisplayWidthPlay"+mediaType,"2000");
				if(!valFuzzyDisplayWidth.equals("")){
					autoFuzzyDisplayWidthText =valFuzzyDisplayWidth ;
				}
			}

			if(audioOnly) {
				flagSkipSilence = sharedPref.getBoolean("skipSilence" + mediaType, true);
			}else {
				flagSkipSilence = sharedPref.getBoolean("skipSilence" + mediaType, false);
			}
		maxVolume = sharedPref.getString("skipSienceCriteriaVolume"+mediaType,"100");


			String chosenPlayer = sharedPref.getString("choosePlayer"+mediaType,getString(R.string.preference_default_choosePlayer));
			if(!chosenPlayer.equals("")){
				int subIndex=0;
				String [] chosenPlayerItems = chosenPlayer.split(":");
				// Stored as "index:label". The number before the first colon becomes abMode, and 2
				// is used when it does not parse.
				subIndex= MemoHelper.parseIntOrDefault(chosenPlayerItems[0], 2);
				this.abMode = subIndex;
				}

			isContinuous = sharedPref.getBoolean("flagShowButtonsPlay"+mediaType,true);
			flagSurfaceAttach = sharedPref.getBoolean("hideSV"+mediaType,false);


			String va1 ;
			if(audioOnly) {
				va1 =
					sharedPref.getString("autoFuzzyPlay"+mediaType,getString(R.string.preference_default_autoFuzzyAudio));
			}else{
				va1 =
					sharedPref.getString("autoFuzzyPlay"+mediaType,getString(R.string.preference_default_autoFuzzy));}
			if(!va1.equals("")){
				int subIndex=0;
				String [] varItems = va1.split(":");
				subIndex= MemoHelper.parseIntOrDefault(varItems[0], 1);
				this.autoFuzzyMode = subIndex;
				}


			String messageOnList = sharedPref.getString("orderOnList"+mediaType,getString(R.string.preference_default_orderOnList));
			if(!messageOnList.equals("")){
				int subIndex=0;
				String [] langItems = messageOnList.split(":");
				subIndex= MemoHelper.parseIntOrDefault(langItems[0], 0);
				this.orderMode = subIndex;}

				String messageOnList6 = sharedPref.getString("repeatOnList"+mediaType,getString(R.string.preference_default_repeatOnList));
				if(!messageOnList6.equals("")){
					int subIndex6=0;
					String [] langItems6 = messageOnList6.split(":");
					subIndex6= MemoHelper.parseIntOrDefault(langItems6[0], 0);
					this.repeatMode = subIndex6;}

			String messageOnList5 =sharedPref.getString("subtitleHtml"+mediaType,getString(R.string.preference_default_subtitleHtml));
			if(!messageOnList5.equals("")){
				int subIndex5=0;
				String [] langItems5 = messageOnList5.split(":");
				subIndex5= MemoHelper.parseIntOrDefault(langItems5[0], 0);
				this.scrollOffset = subIndex5;
				}
			String messageOnList2 = sharedPref.getString("2subtitles" + mediaType, getString(R.string.preference_default_2subtitles));
			if(!messageOnList2.equals("")){
				int subIndex2=0;
				String [] langItems2 = messageOnList2.split(":");
				subIndex2= MemoHelper.parseIntOrDefault(langItems2[0], 0);
				this.subtitleMode = subIndex2;}




				flagAutoPlay = sharedPref.getBoolean("playAutomatically"+mediaType,true);
				flagSuppressStart = sharedPref.getBoolean("flagOffOnNoPlay"+mediaType,false);
				aspectVisible = sharedPref.getBoolean("menuAlways"+mediaType,true);


				// menuButton must already be assigned when this runs.
				if(aspectVisible){menuButton.setVisibility(View.VISIBLE);
				}else{menuButton.setVisibility(View.GONE);}


				String playList = sharedPref.getString("playPlayList"+mediaType,"");
				playlist.clear();
				if(!playList.equals("")){
					String[] playListItems = playList.split("\n");
					for (int nIndex = 0; nIndex < playListItems.length; nIndex++) {
						// An entry needs a dot after its first character: "a.mp3" is kept, while
						// ".nomedia" and "track" are dropped.
						if (playListItems[nIndex].lastIndexOf('.') > 0) {
							playlist.add(playListItems[nIndex]);
						}
					}
				}
			playlistIndex = sharedPref.getInt ("playPlayListItemNo" + mediaType , 0 );

            flagLoaded = sharedPref.getBoolean("flagShowPlusButton"+mediaType,false);
            captionsVisible = sharedPref.getBoolean("flagLastMemoIsQA"+mediaType,false);

				String valStartShift = sharedPref.getString ("shiftStartTimeMS"+mediaType,"500");
				if(!valStartShift.equals("")){
					shiftStartMs =valStartShift ;
				}
				String valEndShift =  sharedPref.getString ("shiftEndTimeMS"+mediaType,"500");
				if(!valEndShift.equals("")){
					durationText = valEndShift ;
				}
			}

	/**
	 * Reads only the per-mode status bar flag, refreshing audioOnly along the way.
	 */
	private void loadStatusbarPreference(){
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			audioOnly = sharedPref.getBoolean("flagAudio",false);
			String mediaType="";
			if(audioOnly){
				mediaType="Audio";
			}else{
				mediaType="Video";
		    }
		hideStatusbar = sharedPref.getBoolean("hideStatusbar"+mediaType,false);
		}

	private void restoreSavedState() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		audioOnly = sharedPref.getBoolean("flagAudio",false);
			String mediaType = "";
			if(audioOnly){
				mediaType="Audio";
			}else{
				mediaType="Video";
			}


		String valDic = sharedPref.getString("dictionary", "");
		if (!valDic.equals("")) {
			String[] valListDic = valDic.split("\n");//値は\nで分割
			if (valListDic != null && valListDic.length == 2) {
				pathOne = valListDic[0];
				pathTwo = valListDic[1];
			}
		}
		String valDic2 = sharedPref.getString("dictionary2", "");
		if (!valDic2.equals("")) {
			String[] valListDic2 = valDic2.split("\n");//値は\nで分割
			if (valListDic2 != null && valListDic2.length == 2) {
				dictionarySecondary = valListDic2[0];
				dictionarySecondaryAlt = valListDic2[1];
			}
		}

		String valFlag = (sharedPref.getString("flagTranslate" + mediaType, ""));
		if (!valFlag.equals("")) {
			if (valFlag.equals("error")) {
				// A stored "error" means the last saved media is not reopened. Any other non-empty
				// value clears the mark, and an empty one leaves the field as it was.
				this.flagSurfaceReady = true;
			} else {
				this.flagSurfaceReady = false;
			}
		}

			String val = sharedPref.getString("mediaPath"+mediaType,"");
			if(flagSurfaceReady){
				flagSurfaceReady = false;
				// This must run before mediaPath is cleared below, since saveTranslateFlag writes
				// nothing while mediaPath is empty.
				saveTranslateFlag("false");
				val ="";
				this.mediaPath = "";
			}
			if(!val.equals("")){
				mediaPath = val;
				String varAuto;
				if(audioOnly) {
					varAuto =
						sharedPref.getString("autoFuzzyPlay"+mediaType,getString(R.string.preference_default_autoFuzzyAudio));
				}else{
					varAuto =
						sharedPref.getString("autoFuzzyPlay"+mediaType,getString(R.string.preference_default_autoFuzzy));}
				if(!varAuto.equals("")){
					int subIndex41=0;
					String [] varAutoItems = varAuto.split(":");
					subIndex41= MemoHelper.parseIntOrDefault(varAutoItems[0], 1);
					this.autoFuzzyMode = subIndex41;
				}
				loadSubtitles();
			}

			// These values were written by savePreferences with String.valueOf, for example
			// "12345.0" for a position.
			String positionStr = sharedPref.getString ("currentTime" + mediaType, "");
			if(!positionStr.equals("")){
				this.currentPosition = MemoHelper.parseDoubleOrDefault (positionStr,0.0 );
			}

			// -1, or an unparsable value, means no saved list item or repeat point.
			// refreshRepeatUi shows an empty A or B for negative times.
			String currendAList = sharedPref.getString ( "ABListItemNo" + mediaType,"-1");
			if(!currendAList.equals("")){
				this.pendingSeekIndex = MemoHelper.parseIntOrDefault (currendAList,-1);
			}

			String currendStart = sharedPref.getString("repeatStart"+mediaType,"-1");
			if(!currendStart.equals("")){
				this.abStartMs = MemoHelper.parseDoubleOrDefault (currendStart,-1.0);
			}

			String currendEnd = sharedPref.getString("repeatEnd"+mediaType,"-1");
			if(!currendEnd.equals("")){
				this.abEndMs  = MemoHelper.parseDoubleOrDefault (currendEnd,-1.0);
			}
			// Unlike loadPreferences, the default here is false for audio as well as video.
			this.flagSkipSilence = sharedPref.getBoolean("skipSilence"+mediaType,false);

		maxVolume = sharedPref.getString("skipSienceCriteriaVolume"+mediaType,"100");


			String messageOnList = sharedPref.getString("orderOnList"+mediaType,getString(R.string.preference_default_orderOnList));
			if(!messageOnList.equals("")){
				int subIndex=0;
				String [] langItems = messageOnList.split(":");
				subIndex= MemoHelper.parseIntOrDefault(langItems[0], 0);
				this.orderMode = subIndex;}

				String messageOnList6 = sharedPref.getString("repeatOnList"+mediaType,getString(R.string.preference_default_repeatOnList));
				if(!messageOnList6.equals("")){
					int subIndex6=0;
					String [] langItems6 = messageOnList6.split(":");
					subIndex6= MemoHelper.parseIntOrDefault(langItems6[0], 0);
					this.repeatMode = subIndex6;}



            flagLoaded = sharedPref.getBoolean("flagShowPlusButton"+mediaType,false);
            captionsVisible = sharedPref.getBoolean("flagLastMemoIsQA"+mediaType,false);
			String valStartShift = sharedPref.getString ("shiftStartTimeMS"+mediaType,"500");
			if(!valStartShift.equals("")){
				shiftStartMs =valStartShift ;
			}
			String valEndShift =  sharedPref.getString ("shiftEndTimeMS"+mediaType,"500");
			if(!valEndShift.equals("")){
				durationText = valEndShift ;
			}
		}

	/**
	 * Writes nothing while mediaPath is empty. commit() writes synchronously, so the values are
	 * stored when this returns.
	 */
	private void savePreferences() {

		if (!this.mediaPath.equals("")) {
				String mediaType ="";
				if (audioOnly) {
					mediaType = "Audio";
				} else {
					mediaType = "Video";
				}

				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor ed = sharedPref.edit();
				ed.putString("mediaPath" + mediaType, this.mediaPath);
				ed.putString ( "currentTime" + mediaType, String.valueOf(this.currentPosition));//現在位置
				ed.putString("ABListItemNo" + mediaType, String.valueOf(this.pendingSeekIndex));
				ed.putString("repeatStart" + mediaType, String.valueOf(this.abStartMs));
				ed.putString("repeatEnd" + mediaType, String.valueOf(this.abEndMs));

				ed.putString("subTitleSize"+mediaType,memoFontSize);
				ed.putString ("autoFuzzyFontSizePlay"+ mediaType,autoFuzzyFontSize);
				ed.putBoolean ( "flagShowButtonsPlay"+ mediaType,this.isContinuous);

				ed.putBoolean("flagShowPlusButton"+mediaType,this.flagLoaded);
				ed.putBoolean("flagLastMemoIsQA" + mediaType, this.captionsVisible);
				ed.putBoolean("flagOffOnNoPlay"+mediaType,this.flagSuppressStart);


				String valPlayPlaylist="";
				for(int i=0;i<this.playlist.size();i++){
					// Every entry gets a trailing "\n", so a.mp3 and b.mp3 give "a.mp3\nb.mp3\n".
					// On load, split("\n") drops the trailing empty item.
					valPlayPlaylist +=this.playlist.get(i) + "\n";//値は\nで結合
				}
				ed.putString ("playPlayList"+mediaType,valPlayPlaylist);
				ed.putInt ("playPlayListItemNo" + mediaType, this.playlistIndex);


				// An orderMode other than 0 or 1, or a repeatMode other than 0 to 3, leaves the
				// stored value unchanged.
				if(this.orderMode == 0){ed.putString ("orderOnList"+ mediaType, getString(R.string.preference_save_orderOnList0));
				}else if(this.orderMode == 1) {ed.putString("orderOnList" + mediaType, getString(R.string.preference_save_orderOnList1));
				}

				if(this.repeatMode == 0){ed.putString ("repeatOnList"+mediaType,getString(R.string.preference_save_repeatOnList0));
				}else if(this.repeatMode == 1) {ed.putString ("repeatOnList"+mediaType,getString(R.string.preference_save_repeatOnList1));
				}else if(this.repeatMode == 2) {ed.putString ("repeatOnList"+mediaType,getString(R.string.preference_save_repeatOnList2));
				}else if(this.repeatMode == 3) {ed.putString ("repeatOnList"+mediaType,getString(R.string.preference_save_repeatOnList3));
				}

				ed.commit();
			}
		}

	/**
	 * Writes nothing while mediaPath is empty.
	 */
	private void saveTranslateFlag(String val) {
		if(!this.mediaPath.equals("")) {
			String mediaType = "";
			if (audioOnly) {
				mediaType = "Audio";
			} else {
				mediaType = "Video";
			}

			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = sharedPref.edit();
			ed.putString ( "flagTranslate" + mediaType, val );
			ed.commit();
			}
		}
/**
 * abMode 0 uses an opaque push-buffer surface, while 1 and 2 use RGBX_8888; any other value only
 * registers the callback. setType is applied only below API 11 because later versions ignore it.
 */
public void setupSurface() {


	if (this.abMode == 0) {

		if (android.os.Build.VERSION.SDK_INT < 11) {
			this.surfaceHolder.setType (SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			
			}
		this.surfaceHolder.setFormat (PixelFormat.OPAQUE);
		
		}
		else if (this.abMode == 1) {

		if (android.os.Build.VERSION.SDK_INT < 11) {
			this.surfaceHolder.setType (SurfaceHolder.SURFACE_TYPE_NORMAL);
			
			}
		this.surfaceHolder.setFormat (PixelFormat.RGBX_8888);
		
		}
		else if (this.abMode == 2) {

		if (android.os.Build.VERSION.SDK_INT < 11) {
			this.surfaceHolder.setType (SurfaceHolder.SURFACE_TYPE_NORMAL);
			
			}
		this.surfaceHolder.setFormat (PixelFormat.RGBX_8888);
		
		}

	this.surfaceHolder.addCallback (this);
	}

	/**
	 * Updates the caption font size, stroke scale, display width and scroll area height from the preferences.
	 */
	public void updateSubtitleLayout() {
		// Read preferred caption font size; default 15
		baseFontSize = MemoHelper.parseFloatOrDefault(autoFuzzyFontSize, 15f);
		// Stroke scale is font size / 30, capped at 1.5. "20" gives 0.667, "45" or more gives 1.5,
		// and an unparsable value gives 15 / 30 = 0.5.
		float fontSizeRatio = (MemoHelper.parseFloatOrDefault(autoFuzzyFontSize, 15f)) / 30f * 1f;
		this.subtitleFontScale = fontSizeRatio > 1.5 ? 1.5f : fontSizeRatio;

		// Read maximum caption display width; default 1000 when parsing fails
		this.autoFuzzyDisplayWidth = MemoHelper.parseIntOrDefault(autoFuzzyDisplayWidthText, 1000);

		// Compute scrollable caption area height = single-line height x number of visible lines, adjusted by spacing multiplier
		float singleLineHeight = baseFontSize * 3;
		// Worked example for font 20 and lines "3": 20 * 3 = 60 per line, 60 * 3 = 180, and 180 *
		// 13 / 14 ≈ 167.
		float totalHeight = (singleLineHeight * MemoHelper.parseFloatOrDefault(autoFuzzyDisplayLines, 3f)) * 13 / 14;

		// Cap the height at half the larger screen side when that is above 300
		float screenMax = 0.5f * Math.max(getScreenWidth(), getScreenHeight());
		// With a 1920-pixel long side the limit is 960. When half the long side is 300 or less, no
		// cap applies.
		if ((300 < screenMax) && (screenMax < totalHeight)) {
			totalHeight = screenMax;
		}

		ViewGroup.LayoutParams scrollerParams = captionScroll.getLayoutParams();
		scrollerParams.height = (int)totalHeight;
	}

	/**
	 * Updates the text size and stroke of the subtitle text views.
	 */
	public void updateSubtitleText() {

		this.captionTextA.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MemoHelper.parseFloatOrDefault(memoFontSize, 15f));

		float fontSizeRatio2 = (MemoHelper.parseFloatOrDefault(memoFontSize, 15f)) / 30f * 1f;
		float loop = fontSizeRatio2 > 1.5 ? 1.5f : fontSizeRatio2;

		captionTextA.setStroke(loop, Color.BLACK);
		
		// The bottom line shows only when two-subtitle mode is on and the second track has at
		// least two entries.
		if(subtitleMode != 0 && this.pendingCaptions != null && this.pendingCaptions.length > 1){

			this.bottomSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, MemoHelper.parseFloatOrDefault(memoFontSize, 15f));
			this.bottomSubtitleView.setStroke(loop, Color.BLACK);
			// Show bottom subtitles if 2-line mode is on
			this.bottomSubtitleView.setVisibility(View.VISIBLE);

		}else {
			this.bottomSubtitleView.setVisibility(View.GONE);//2列でない
		}
		
		fontSizeLabel.setText(memoFontSize);
	}
	/**
	 * Refreshes A/B repeat indicator text, bass voice mode text, and adjusts toggle / layout visibility based on current A/B state.
	 */
	private void refreshRepeatUi() {

		// Show bass voice mode text or hide it
		if( this.bassVoiceToggle.isChecked() && this.abMode == 2 ) {
			this.bassVoiceLabel.setText(getString(R.string.view_playReviewSleep_bassVoiceMode));
		}else {
			this.bassVoiceLabel.setText("");
		}

		// Compute A time (millisecond -> h:m:s format)
		if(abStartMs < 0) {
			this.textA.setText("");
			} else {
			// abStartIndex changes only while A is set; when A is cleared it keeps its previous
			// value.
			abStartIndex = findCaptionIndex(abStartMs);

				// Hours are not wrapped at 24, and fractions of a millisecond are cut by the long
				// cast. 3723500 ms gives 01:02:03, and 90000000 ms gives 25:00:00.
				String str = String.format("%02d:%02d:%02d",
					TimeUnit.MILLISECONDS.toHours((long) abStartMs),
					TimeUnit.MILLISECONDS.toMinutes((long) abStartMs) -
						TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) abStartMs)),
					TimeUnit.MILLISECONDS.toSeconds((long) abStartMs) -
						TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) abStartMs))
				);
				this.textA.setText(str);
			}
        // Compute B time (millisecond -> h:m:s format)
        if(abEndMs < 0) {
			this.textB.setText("");
			}else {
			String str = String.format("%02d:%02d:%02d",
				TimeUnit.MILLISECONDS.toHours((long) abEndMs),
				TimeUnit.MILLISECONDS.toMinutes((long) abEndMs) -
					TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) abEndMs)),
				TimeUnit.MILLISECONDS.toSeconds((long) abEndMs) -
					TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) abEndMs))
			);
			this.textB.setText(str);
			}
			if (flagLoaded) {
				this.scaleControls(32);
			} else {
				this.scaleControls(40);
			}
			// The A/B controls are hidden only when flagLoaded is off and neither A nor B is set.
			// The plus/minus toggle is then forced off; otherwise it is forced on.
			if ( !flagLoaded && textA.getText().equals("") && textB.getText().equals("")) {
						hideAbControls();
						if (plusMinusToggle.isChecked()) {
							// toggle() does not run the click handler, so togClick_play_plusminus
							// is called by hand with the toggled state.
							plusMinusToggle.toggle();
							togClick_play_plusminus(plusMinusToggle);
						}
			} else {
						showAbControls();
						if (!plusMinusToggle.isChecked()) {
							plusMinusToggle.toggle();
							togClick_play_plusminus(plusMinusToggle);
					}
			}
		updateLoadButton();
	}

	/**
	 * Code 1 is the request sent by checkPermissionAndPrompt. storageMode is reset to 0 whatever
	 * the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode , String [ ] permissions , int [ ] grantResults ) {
		switch ( requestCode ) {
			case 1 :
				StorageUtil.storageMode=0;
				if ( grantResults.length > 0 && grantResults [ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					if(this.mediaPath.equals("")) {
						if( 1 == StoragePermissions.checkWriteStoragePermission ( this )) {
							Intent intent = new Intent( activityContext , Util_ActivityListFilesPick.class );
							intent.putExtra ( "mode" , "play" );
							// NO_HISTORY keeps the file picker out of the back stack once the user
							// leaves it.
							intent.setFlags ( Intent.FLAG_ACTIVITY_NO_HISTORY );
							this.startActivity ( intent );
							}
						}
				} else {
					Toast.makeText ( getApplicationContext() , getString(R.string.toast_permission_required) , Toast.LENGTH_LONG ).show ( );
				}
				break;
		}
	}


	int captionCounter = 0;

	/**
	 * The first refusal asks for permission once. Any later call closes the activity after a
	 * three-second pause on the calling thread.
	 */
	private void checkPermissionAndPrompt () {

		if(StoragePermissions.checkWriteStoragePermission ( this )!=1 ){

		Toast.makeText ( getApplicationContext ( ) , getString ( R.string.toast_permission_required ) , Toast.LENGTH_LONG ).show ( );
		if ( captionCounter == 0 ) {
			captionCounter++;
			ActivityCompat.requestPermissions ( this , StoragePermissions.storagePermissions , 1 );
		} else {
			Toast.makeText ( getApplicationContext ( ) , getString ( R.string.toast_permission_required ) , Toast.LENGTH_LONG ).show ( );
			try {
				Thread.sleep ( 3000 );//3秒後
			} catch ( InterruptedException ie ) {}
			finish ( );
			}
		}
	}

}
