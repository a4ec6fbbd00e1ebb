package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.galratix.MemoPlayer.state2.DevFlags;
import com.galratix.MemoPlayer.dialog.PopupDialog;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.state.PopupHelper;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Player screen that also takes memos: it serves as the Handler callback, text watcher, surface
 * callback, completion listener for three player types, dialog callback and uncaught-exception
 * handler.
 */
public class playActivity extends FragmentActivity implements
        MediaPlayer.OnCompletionListener
        , Handler.Callback
        , TextWatcher, SurfaceHolder.Callback
        ,com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.OnCompletionListener
        ,AlertDialogFragment.DialogCallback
        ,io.vov.vitamio.MediaPlayer.OnCompletionListener
        ,Thread.UncaughtExceptionHandler
{
    private TextView textA;
    private TextView textB;
    private long lastTapTime;
    private double abStartMs;
    private double abEndMs;
    private int memoIndex;
    private int memoType;
    private int subtitleIndex;
    private Activity activityContext;
    private MagicTextView subtitleView;
    MyClsCaption[] captions;
    MyClsCaption[] pendingCaptions;
    boolean initialized = false;
    private boolean captionsVisible = false;
    private int abStartIndex = 0;
    private boolean pendingRequest = false;
    private boolean busy = false;
    final Handler handler = new Handler(this);
    PlayerAdapter player = null;
    private double currentPosition = 0.0;
    private double memoStartMs = 0.0;
    private String mediaPath = "";
    String dictPackage = "";
    String dictActivity = "";
    String dictPackage2 = "";
    String dictActivity2 = "";
    TreeMap<Integer, MyClsCaption> captionMap = new TreeMap<>();
    private String currentSubText = "";

    /**
     * Memo button. It does nothing while a popup is open. The editor opens when any of busy,
     * pendingRequest, MemoHelper.isMemoAllowed or DevFlags.hasMainFlag is true. Otherwise it
     * offers the reward dialog when online, or a no-network tip when offline.
     */
    public void btnClick_play_memo(View v) {
        if(PopupHelper.popupVisible == true)return;
        refreshControls();
        if (busy
                || pendingRequest
                || MemoHelper.isMemoAllowed(this)
                || DevFlags.hasMainFlag()
                ){
            // The position is captured at the tap, before the dialog opens. saveMemo later
            // receives this value, so time spent typing does not move the memo.
            memoStartMs = currentPosition;

            showEditMemoDialog();

            captionsVisible = true;

        } else {

            if (MemoHelper.isNetworkConnected(this)) {
                // Request code 111 must match the check in onDialogButtonClick, or the positive
                // answer is ignored.
                new AlertDialogFragment.Builder(this)
                        .setTitle(getString(R.string.myDialogFragment_reward_title))
                        .setMessage
                                (getString(R.string.myDialogFragment_reward_messageHaveLimited, 2))
                        .setRequestCode(111)
                        .setPositiveLabel(getString(R.string.myDialogFragment_reward_ok))
                        .setNegativeLabel(getString(R.string.myDialogFragment_reward_cancel))
                        .show();
            }else{
                new ExplainGuide(this).showTextTip("4m", "center",
                        getString(R.string.info_noNetwork)
                        , R.id.rlRoot, R.id.rlRoot,20,true,100);
            }

        }

    }

    /*reward*/
    private RewardedAdManager networkTask;
    @Override
    public void onDialogButtonClick(int requestCode, int which, Bundle data) {
        // -1 is the value of DialogInterface.BUTTON_POSITIVE. Any other button, or any other
        // request code, is ignored.
        if (which ==-1 && requestCode == 111 ) {
                // A rewarded ad is shown only if one is already loaded. Otherwise the user gets a
                // failure tip and nothing is retried.
                if(networkTask!=null
                        && networkTask.isRewardedLoaded()
                        ){
                    networkTask.showRewardedAd();
                }else{
                        new ExplainGuide(this).showTextTip("4m", "center",
                                    getString(R.string.myDialogFragment_reward_okFail)
                                        ,R.id.rlRoot,R.id.rlRoot,20,true,100);
                }
        }
    }

    private AlertDialog alertDialog;
    private PopupDialog confirmDialog;

    /**
     * Opens the memo editor. The range comes from the A/B labels. "A" applies when only A is set
     * and abStartMs is before the captured position. "AB" applies when both are set and abStartMs
     * < abEndMs. An inverted range clears the loop and falls back to no range.
     */
    public void showEditMemoDialog() {
        if(PopupHelper.popupVisible==true)return;
        if(player !=null) {
            String mode="";
            if (!textA.getText().equals("")
                    && textB.getText().equals("")
                    ) {
                if (abStartMs < memoStartMs) {
                    //ok 現在タイム迄を　A-Bにする
                    mode = "A";
                } else {
                    //ng ab START>current
                    clearAbLoop();
                    mode = "";
                }
            } else if (!textA.getText().equals("")
                    && !textB.getText().equals("")) {
                if (abStartMs < abEndMs) {
                    //ready
                    mode = "AB";
                } else {
                    //ng ab START>current
                    clearAbLoop();
                    mode = "";
                }
            }
            int tStart = 0, tEnd = 0;
            // "1 < length" means at least two captions are needed. An array with a single caption
            // is handled like having no captions.
            if (captions != null && 1 < captions.length ) {
                if (mode.equals("A")) {
                    tStart = (int) abStartMs;
                    tEnd   = (int) currentPosition;
                    if (captions != null && 1 < captions.length
                            && captions[abStartIndex] != null
                            && abStartIndex < captions.length
                            ) {
                        currentSubText= captions[abStartIndex].content.toString();
                    }
                } else if (mode.equals("AB")) {
                    tStart = (int) abStartMs;
                    tEnd   = (int) abEndMs;
                    if (captions != null && 1 < captions.length
                            && captions[abStartIndex] != null
                            && abStartIndex < captions.length
                            ) {
                        currentSubText= captions[abStartIndex].content.toString();
                    }
                    } else {
                        // With no A/B range, abStartIndex is overwritten with the caption on
                        // screen now. The "start" copy buttons and saveMemo then use that caption.
                        abStartIndex = subtitleIndex;
                        if (captions != null && 1 < captions.length
                                && captions[abStartIndex] != null
                                && abStartIndex < captions.length) {
                            tStart = (int) captions[abStartIndex].start;
                            tEnd = (int) captions[abStartIndex].end;
                            currentSubText= captions[abStartIndex].content.toString();
                        }
                    }
            } else if(mode.equals("A")){
                tStart = (int) abStartMs;
                tEnd   = (int) currentPosition;
                currentSubText="";
            } else if(mode.equals("AB")) {
                tStart = (int) abStartMs;
                tEnd   = (int) abEndMs;
                currentSubText="";
            }else{
                // With no captions and no range, the end is -1. This marks an open end and leaves
                // the end-time label blank.
                tStart = (int) currentPosition;
                tEnd   = -1;
                currentSubText="";
            }

            //start edit Dialog

            alertDialog = null;
            confirmDialog = new PopupDialog();
            // These are final copies so the listener below can read them. They are fixed when the
            // dialog opens.
            final int startMs=tStart,endMs=tEnd;

            confirmDialog.setListener(new PopupDialog.PopupListener() {

                @Override
                public void onShown() {
                    // The popup opens collapsed. Focusing either text field expands it, and the
                    // field then asks for focus again after the resize.
                    confirmDialog.setExpanded(false);
                    Button btnCancel2=confirmDialog.getDialog().findViewById(R.id.btnCancel2sides);
                    TextView startTimeText=confirmDialog.getDialog().findViewById(R.id.txStart);
                    TextView endTimeText=confirmDialog.getDialog().findViewById(R.id.txEnd);
                    final EditText etxQ=confirmDialog.getDialog().findViewById(R.id.etxQ);
                    final EditText etxExtra=confirmDialog.getDialog().findViewById(R.id.etxExtra);
                    Button btnSub1ToQnow   =confirmDialog.getDialog().findViewById(R.id.btnSub1ToQnow);
                    Button btnSub2ToQnow   =confirmDialog.getDialog().findViewById(R.id.btnSub2ToQnow);
                    Button btnSub1ToQstart =confirmDialog.getDialog().findViewById(R.id.btnSub1ToQstart);
                    Button btnSub2ToQstart =confirmDialog.getDialog().findViewById(R.id.btnSub2ToQstart);

                    saveButton=confirmDialog.getDialog().findViewById(R.id.btnSave);

                    // The dialog starts on the two-sides/one-side chooser, with the text fields
                    // hidden.
                    showTwoSidesLayout(confirmDialog.getDialog());
                    Button btnCancel=confirmDialog.getDialog().findViewById(R.id.btnCancel);
                    Button btnClear=confirmDialog.getDialog().findViewById(R.id.btnClear);
                    Button btn2bot=confirmDialog.getDialog().findViewById(R.id.btn2sides);
                    Button btn1bot=confirmDialog.getDialog().findViewById(R.id.btn1side);

                    // One-side mode empties the question and removes its field, so saveMemo gets
                    // an empty question and hasQuestion is false.
                    btn1bot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            etxQ.setText("");
                            showExtraOnlyLayout(confirmDialog.getDialog());
                        }
                    });

                    btn2bot.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOneSideLayout(confirmDialog.getDialog());
                        }
                    });
                    btnCancel2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTwoSidesLayout(confirmDialog.getDialog());
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmDialog.dismiss();
                            PopupHelper.popupVisible=false;
                        }
                    });


                    //-------------
                    TextView qtv=confirmDialog.getDialog().findViewById(R.id.txMode);
                    qtv.setText(getString(R.string.view_popupEditMemo_new));
                    // activityContext must be a TextWatcher, or this cast throws
                    // ClassCastException. The activity then receives every later edit of the
                    // question field.
                    etxQ.addTextChangedListener((TextWatcher) activityContext);
                    etxQ.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && !confirmDialog.getExpanded()) {
                                confirmDialog.setExpanded(true);
                                etxQ.requestFocus();
                            }
                        }
                    });
                    etxExtra.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus && !confirmDialog.getExpanded()) {
                                confirmDialog.setExpanded(true);
                                etxExtra.requestFocus();
                            }
                        }
                    });

                    // Hours are not wrapped. For example, 3 723 000 ms gives 3723 s and shows as
                    // 01:02:03. Past 99 hours the hour field grows beyond two digits.
                    startTimeText.setText(String.format("%02d:%02d:%02d"
                            , TimeUnit.MILLISECONDS.toHours(startMs)
                            , TimeUnit.MILLISECONDS.toMinutes(startMs)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(startMs))
                            , TimeUnit.MILLISECONDS.toSeconds(startMs)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(startMs))

                    ));
                    if(endMs==-1){
                        endTimeText.setText("");
                    }else{
                        endTimeText.setText(String.format("%02d:%02d:%02d"
                            , TimeUnit.MILLISECONDS.toHours(endMs)
                            , TimeUnit.MILLISECONDS.toMinutes(endMs)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(endMs))
                            , TimeUnit.MILLISECONDS.toSeconds(endMs)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(endMs))

                                ));
                    }

                    btnClear.setVisibility(View.VISIBLE);
                    btnClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog.getDialog().isShowing())
                            {
                                // The target-field rule is shared by Clear and all four copy
                                // buttons. The question field is used unless the extra field has
                                // focus or the question field is not shown.
                                if(!etxExtra.isFocused() && etxQ.isShown()){
                                    etxQ.setText("");
                                }else{
                                    etxExtra.setText("");
                                }

                            }
                        }
                    });


                    btnSub1ToQnow.setText(getString(R.string.view_popupEditMemo_sub1toQ_now));
                    if (
                            captions != null && 1 < captions.length
                            ) {
                        btnSub1ToQnow.setVisibility(View.VISIBLE);
                        btnSub1ToQnow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each click re-checks the array and the index, because captions
                                // and subtitleIndex can change while the dialog is open.
                                if (confirmDialog.getDialog().isShowing()
                                        && captions != null
                                        && 1 < captions.length
                                        && captions[subtitleIndex] != null
                                        && subtitleIndex < captions.length
                                        ) {
                                    if (!etxExtra.isFocused() && etxQ.isShown()) {
                                        etxQ.setText(captions[subtitleIndex].content);
                                    } else {
                                        etxExtra.setText(captions[subtitleIndex].content);
                                    }
                                }
                            }
                        });
                    }else{
                        btnSub1ToQnow.setVisibility(View.INVISIBLE);
                    }

                    btnSub2ToQnow.setText(getString(R.string.view_popupEditMemo_sub2toQ_now));
                    // The second track is read at the same index as the first, so both tracks are
                    // addressed by caption position.
                    if (pendingCaptions != null && 1 < pendingCaptions.length
                            ) {
                        btnSub2ToQnow.setVisibility(View.VISIBLE);
                        btnSub2ToQnow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog.getDialog().isShowing()
                                        && pendingCaptions != null
                                        && 1 < pendingCaptions.length
                                        && pendingCaptions[subtitleIndex] != null
                                        && subtitleIndex < pendingCaptions.length
                                        ) {
                                    if (!etxExtra.isFocused() && etxQ.isShown()) {
                                        etxQ.setText(pendingCaptions[subtitleIndex].content);
                                    } else {
                                        etxExtra.setText(pendingCaptions[subtitleIndex].content);
                                    }
                                }
                            }
                        });
                    }else{
                        btnSub2ToQnow.setVisibility(View.INVISIBLE);
                    }

                    btnSub1ToQstart.setText(getString(R.string.view_popupEditMemo_sub1toQ_start));
                    if (
                            captions != null && 1 < captions.length
                            ) {
                        btnSub1ToQstart.setVisibility(View.VISIBLE);
                        btnSub1ToQstart.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog.getDialog().isShowing()
                                        && captions != null
                                        && 1 < captions.length
                                        && captions[abStartIndex] != null
                                        && abStartIndex < captions.length
                                        ) {
                                    if (!etxExtra.isFocused() && etxQ.isShown()) {
                                        etxQ.setText(captions[abStartIndex].content);
                                    } else {
                                        etxExtra.setText(captions[abStartIndex].content);
                                    }
                                }
                            }
                        });
                    }else{
                        btnSub1ToQstart.setVisibility(View.INVISIBLE);
                    }

                    btnSub2ToQstart.setText(getString(R.string.view_popupEditMemo_sub2toQ_start));
                    if (pendingCaptions != null && 1 < pendingCaptions.length
                            ) {
                        btnSub2ToQstart.setVisibility(View.VISIBLE);
                        btnSub2ToQstart.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (confirmDialog.getDialog().isShowing()
                                        && pendingCaptions != null
                                        && 1 < pendingCaptions.length
                                        && pendingCaptions[abStartIndex] != null
                                        && abStartIndex < pendingCaptions.length
                                        ) {
                                    if (!etxExtra.isFocused() && etxQ.isShown()) {
                                        etxQ.setText(pendingCaptions[abStartIndex].content);
                                    } else {
                                        etxExtra.setText(pendingCaptions[abStartIndex].content);
                                    }
                                }
                            }
                        });
                    }else{
                        btnSub2ToQstart.setVisibility(View.INVISIBLE);
                    }




                    // Dismissing first and clearing popupVisible before saving stops onHidden from
                    // acting on this close. The start passed in is the captured tap position.
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (confirmDialog.getDialog().isShowing()) {
                                confirmDialog.dismiss();
                                PopupHelper.popupVisible=false;
                                saveMemo(memoStartMs, currentSubText,
                                        etxQ.getText().toString(), etxExtra.getText().toString());
                            }
                        }
                    });
                    // The label is chosen once, from the question text present at show time.
                    if (etxQ.getText().length() > 0) {
                        if(saveButton!=null)
                            saveButton.setText(getString(R.string.view_popupEditMemo_save2sides));
                    }else{
                        if(saveButton!=null)
                            saveButton.setText(getString(R.string.view_popupEditMemo_save1side));
                    }

                }

                @Override
                public void onHidden() {
                    // onHidden does work only when popupVisible is still set. Cancel and Save
                    // clear the flag first, so only other closes, such as an outside touch, reach
                    // this point. alertDialog is cleared before each popup.
                    if(PopupHelper.popupVisible==true){
                        if(alertDialog!=null){
                            alertDialog.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            alertDialog.show();
                        }
                        PopupHelper.popupVisible=false;
                    }
                }
            });

            //set arguments

            Bundle bundle = new Bundle();
            bundle.putInt("layoutId" , R.layout.popup_edit_memo);
            // flagOutsideTouchable lets a touch outside close the popup. That path ends in
            // onHidden, which resets popupVisible.
            bundle.putBoolean("flagOutsideTouchable" , true);
            confirmDialog.setArguments(bundle);

            // display it
            confirmDialog.show(getSupportFragmentManager(), "");
            // The flag is set right after show. Both btnClick_play_memo and showEditMemoDialog
            // check it to prevent a second popup.
            PopupHelper.popupVisible=true;



        }
    }

    /**
     * The chooser buttons are shown and the editing fields hidden. INVISIBLE keeps their space, so
     * the dialog size does not jump when switching layouts.
     */
    private void showTwoSidesLayout(Dialog dialog) {

        dialog.findViewById(R.id.tl2Btn).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.txQ).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.etxQ).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.txExtra).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.etxExtra).setVisibility(View.INVISIBLE);

        dialog.findViewById(R.id.tlBtn).setVisibility(View.INVISIBLE);

    }

    private void showOneSideLayout(Dialog dialog) {

        dialog.findViewById(R.id.tl2Btn).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);

        dialog.findViewById(R.id.txQ).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.etxQ).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.txExtra).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.etxExtra).setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.tlBtn).setVisibility(View.VISIBLE);
    }
    /**
     * GONE, unlike INVISIBLE, collapses the question row so the extra field moves up.
     */
    private void showExtraOnlyLayout(Dialog dialog) {

        dialog.findViewById(R.id.tl2Btn).setVisibility(View.INVISIBLE);
        dialog.findViewById(R.id.btnCancel).setVisibility(View.INVISIBLE);

        dialog.findViewById(R.id.txQ).setVisibility(View.GONE);
        dialog.findViewById(R.id.etxQ).setVisibility(View.GONE);
        dialog.findViewById(R.id.txExtra).setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.etxExtra).setVisibility(View.VISIBLE);

        dialog.findViewById(R.id.tlBtn).setVisibility(View.VISIBLE);
    }
    private Button saveButton;

    /**
     * Writes one memo record. A negative start is replaced by the current position. Nothing is
     * written while player is null, and no message is shown in that case.
     */
    public void saveMemo(double start,String subtitleText,String question,String extra){
        boolean hasQuestion = !question.equals("");
        if(start<0)start=currentPosition;

        String startSubText = "";
        if (player != null) {
            // A new memo (memoIndex -1) registers the media in the no-media list once. The check
            // prevents duplicate entries.
            if (memoIndex == -1 && !MemoSaver.isInNoMediaList(mediaPath, (int) lastTapTime)) {
                MemoSaver.addToNoMediaList(mediaPath, (int) lastTapTime);
            }
            String abMode = "";
            if (!textA.getText().equals("") && textB.getText().equals("")) {
                abMode = "A";
            } else if (!textA.getText().equals("") && !textB.getText().equals("")) {
                abMode = "AB";
            }

            //字幕テキスト
            if (captions != null && 1 < captions.length
                    && abStartIndex<captions.length
                    && captions[abStartIndex]!=null
                    ) {
                startSubText = captions[abStartIndex].content.toString();
            }
            if (captions != null && 1 < captions.length
                    && subtitleIndex < captions.length
                    && captions[subtitleIndex]!=null
                    ){
                captions[subtitleIndex].content.toString();
            }
            extra.trim().equals("");

            int intStart, intEnd;
            boolean ok;
            // This branch is taken when at least two captions exist and the first is non-null.
            // Here the stored text is the caption at abStartIndex, and the subtitleText argument
            // is not used.
            if (captions != null && 1 < captions.length
                    && captions[0] != null ) {
                if (abMode.equals("A")) {
                    intStart = (int) abStartMs;
                    // In "A" mode the end is the start argument, meaning the position captured
                    // when the memo button was tapped.
                    intEnd = (int) start;
                    ok = MemoSaver.writeMemoRecord(mediaPath, (int) lastTapTime,
                            intStart, intEnd
                            , startSubText, extra, question
                            , memoType, hasQuestion, player.isAudio(), 0, "");
                } else if (abMode.equals("AB")) {
                    intStart = (int) abStartMs;
                    intEnd = (int) abEndMs;
                    ok = MemoSaver.writeMemoRecord(mediaPath, (int) lastTapTime,
                            intStart, intEnd
                            , startSubText, extra, question
                            , memoType, hasQuestion, player.isAudio(), 0, "");
                } else {
                    if (captions != null && 1 < captions.length
                            && captions[abStartIndex] != null
                            && abStartIndex < captions.length
                            ) {
                        // With no range, the memo spans the caption's own start and end. Without a
                        // valid caption, it falls back to 0..0.
                        intStart = (int) captions[abStartIndex].start;
                        intEnd = (int) captions[abStartIndex].end;
                    } else {
                        intStart = 0;
                        intEnd = 0;
                    }
                    ok = MemoSaver.writeMemoRecord(mediaPath, (int) lastTapTime,
                            intStart, intEnd
                            , startSubText, extra, question
                            , memoType, hasQuestion, player.isAudio(), 0, "");
                }
            }else{
                if (abMode.equals("A")) {
                    intStart = (int) abStartMs;
                    intEnd = (int) start;
                } else if (abMode.equals("AB")) {
                    intStart = (int) abStartMs;
                    intEnd = (int) abEndMs;
                } else {
                    // With no captions and no range, the record starts at the given position and
                    // gets end -1. This matches the open end shown in the dialog.
                    intStart = (int) start;
                    intEnd = -1;
                }
                ok = MemoSaver.writeMemoRecord(mediaPath, (int) lastTapTime, intStart, intEnd
                        , subtitleText, extra, question
                        , memoType, hasQuestion, player.isAudio(), 0, "");
            }
            // The memo counter and play time are recorded only after a successful write. A failed
            // write produces no message.
            if (ok) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_playActivity_memoSavedSuccessfully), Toast.LENGTH_SHORT).show();
                memoManager.countMemo();
                memoManager.recordPlayTime(this);
            }
        }
    }

    /**
     * Opens the subtitle lookup screen. captions must be non-null and subtitleIndex must be inside
     * it, because those reads are not guarded.
     */
    public void tvClick_play_srt(View view) {
        ExplainGuide.markFlagDone(19, this);
        // fields are joined with " |@| ": tap index, start, end, subtitle, second subtitle
        StringBuilder builder = new StringBuilder();
        builder.append(String.valueOf((int) lastTapTime));
        builder.append(" |@| ");
        builder.append(String.valueOf((int) captions[subtitleIndex].start));
        builder.append(" |@| ");
        builder.append(String.valueOf((int) captions[subtitleIndex].end));
        builder.append(" |@| ");
        builder.append(captions[subtitleIndex].content);
        builder.append(" |@| ");
        // With fewer than two second-track captions, the last field is left empty but its
        // separator is still written. The field count therefore stays at five.
        if (pendingCaptions != null && pendingCaptions.length > 1) {
            builder.append(pendingCaptions[subtitleIndex].content);
        }
        Intent intent = new Intent(this, playActivity_listLookUpSrt.class);
        intent.putExtra("SRT", subtitleView.getText().toString());
        intent.putExtra("DICp", dictPackage);
        intent.putExtra("DICa", dictActivity);
        intent.putExtra("DICp2", dictPackage2);
        intent.putExtra("DICa2", dictActivity2);
        intent.putExtra("MemoArg", builder.toString());
        // A null path becomes "". The path is passed only when it is longer than 4 characters, so
        // the receiver may find no "Path" extra.
        if (mediaPath == null) {
            mediaPath = "";
        }
        if (mediaPath.length() > 4) {
            intent.putExtra("Path", mediaPath);
        }
        // Request code 234 identifies this screen's result when it returns.
        startActivityForResult(intent, 234);
    }

    DataBaseHelper dataBaseHelper;
    int captionCounter = 0;


    private UsageTracker memoManager;
}
