package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.galratix.MemoPlayer.galratixMediaPlayer.PlayerAdapter;
import com.galratix.MemoPlayer.state.PopupHelper;

/**
 * Activity that plays media with captions. It registers itself as the listener for completion,
 * handler messages, text edits, surface events, player events, dialogs and uncaught exceptions.
 * The portrait and landscape control layouts are swapped by applyOrientation.
 */
public class playActivity extends android.support.v4.app.FragmentActivity
        implements MediaPlayer.OnCompletionListener, Handler.Callback, android.text.TextWatcher,
        SurfaceHolder.Callback, com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer.EventListener,
        AlertDialogFragment.DialogCallback,
        io.vov.vitamio.MediaPlayer.OnCompletionListener,
        Thread.UncaughtExceptionHandler {

    private boolean autoHide = true;
    private boolean aspectVisible = false;
    private TextView textA;
    private TextView textB;
    private Button actionButton;
    private ToggleButton plusMinusToggle;
    private Button subSizeUpButton;
    private Button subSizeDownButton;
    private TextView speedLabel;
    private TextView fontSizeLabel;
    private TextView badgeView;
    private TextView bassVoiceLabel;
    private Button menuButton;
    private ToggleButton bassVoiceToggle;
    private Activity activityContext;
    private SeekBar seekBar;
    private HorizontalScrollView captionScroll;
    private TextView endTimeView;
    private TextView centerText;
    private MagicTextView captionTextA;
    private MagicTextView bottomSubtitleView;
    FuzzyTextAdapter captionAdapter;

    private ToggleButton repeatToggle;
    private ToggleButton srtToggle;
    private ToggleButton changeSubtitlesToggle;
    private ToggleButton playPauseToggle;

    TableLayout tableLayout;

    private String durationText = "0";
    MyClsCaption[] captions;
    private int pendingSeekIndex = -1;
    private boolean loaded = false;
    final Handler uiHandler = new Handler(this);
    PlayerAdapter player = null;

    private RelativeLayout leftOverlay = null;
    private RelativeLayout landscapeLayout = null;
    /**
     * -1 until applyOrientation first runs, so the first call always counts as an orientation
     * change and attaches a layout.
     */
    private int orientation = -1;

    MyClsCaption[] pendingCaptions;
    int captionCounter = 0;

    // Fits the controls to the screen's orientation and, when it changed, swaps the portrait and
    // landscape layouts while keeping the controls' state.
    private void applyOrientation() {
        // Both control layouts are inflated once and reused on every rotation. Inflated without a
        // parent, they get their layout params only when added to rlRoot.
        if (leftOverlay == null) {
            leftOverlay = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_play_part, null);
        }
        if (landscapeLayout == null) {
            landscapeLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.activity_play_part_land, null);
        }
        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width, height;
        // Display.getSize only exists from API 13, so older devices read the size through getWidth
        // and getHeight.
        if (android.os.Build.VERSION.SDK_INT < 13) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        // Kept so the layout swap below runs only when the orientation actually changed.
        int orientationOld = orientation;

        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.rlRoot);

        // 1 is portrait, 0 is landscape
        if (width < height) {
            orientation = 1;
        } else {
            orientation = 0;
        }

        if (orientation == 1) {

            if (captionScroll != null && captionTextA != null && bottomSubtitleView != null) {
                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) captionScroll.getLayoutParams();
                llp.setMargins(llp.leftMargin, (int) (0), llp.rightMargin, llp.bottomMargin);
                captionScroll.setLayoutParams(llp);

                llp = (RelativeLayout.LayoutParams) bottomSubtitleView.getLayoutParams();
                llp.setMargins(llp.leftMargin, (int) (0), llp.rightMargin, llp.bottomMargin);
                bottomSubtitleView.setLayoutParams(llp);

                llp = (RelativeLayout.LayoutParams) captionTextA.getLayoutParams();
                llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, 0);
                captionTextA.setLayoutParams(llp);
            }
            if (menuButton != null && badgeView != null) {
                // Makes the menu button square at 4/3 of the badge height. For example, a badge 60
                // px high gives an 80 x 80 button.
                int a = (int) (badgeView.getLayoutParams().height);
                menuButton.getLayoutParams().height = (int) (a * 4 / 3.);
                menuButton.getLayoutParams().width = menuButton.getLayoutParams().height;

                TableRow.LayoutParams params = (TableRow.LayoutParams) badgeView.getLayoutParams();
                params.setMargins(params.leftMargin, 0, params.rightMargin, params.topMargin);
                badgeView.setLayoutParams(params);

                // The menu button returns in portrait only when aspectVisible is set; landscape
                // always hides it.
                if (aspectVisible) menuButton.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, 0);
                seekBar.setLayoutParams(params);
                // Portrait always turns auto-hide back on, even if the landscape seek toggle
                // turned it off.
                autoHide = true;
            }

            if (endTimeView != null && centerText != null && seekBar != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) endTimeView.getLayoutParams();
                // Passing 0 as the subject removes ALIGN_PARENT_BOTTOM, so the end time and center
                // text sit above the seek bar. Landscape reverses both rules.
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ABOVE, R.id.seekBar);
                endTimeView.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) centerText.getLayoutParams();
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                params.addRule(RelativeLayout.ABOVE, R.id.seekBar);
                centerText.setLayoutParams(params);
            }
        } else if (orientation == 0) {
            // This branch also reads tableLayout and badgeView, so both must already be bound when
            // it runs.
            if (captionScroll != null && captionTextA != null && bottomSubtitleView != null && landscapeLayout != null && seekBar != null) {

                RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) captionScroll.getLayoutParams();
                // While the button table is visible, the caption views move down by the badge
                // height so they start below it.
                if (tableLayout.isShown()) {
                    int height2 = badgeView.getLayoutParams().height;
                    llp.setMargins(llp.leftMargin, (int) (height2), llp.rightMargin, llp.bottomMargin);
                } else
                    llp.setMargins(llp.leftMargin, (int) (0), llp.rightMargin, llp.bottomMargin);
                captionScroll.setLayoutParams(llp);

                llp = (RelativeLayout.LayoutParams) bottomSubtitleView.getLayoutParams();
                if (tableLayout.isShown()) {
                    int height2 = badgeView.getLayoutParams().height;
                    llp.setMargins(llp.leftMargin, (int) (height2), llp.rightMargin, llp.bottomMargin);
                } else
                    llp.setMargins(llp.leftMargin, (int) (0), llp.rightMargin, llp.bottomMargin);
                bottomSubtitleView.setLayoutParams(llp);

                llp = (RelativeLayout.LayoutParams) captionTextA.getLayoutParams();

                // The bottom caption clears the seek bar only while the bar is shown. isShown also
                // needs every ancestor visible, and getHeight is 0 before the first layout pass.
                if (seekBar.isShown())
                    llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, seekBar.getHeight());
                else
                    llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, (int) (0));
                captionTextA.setLayoutParams(llp);
            }
            if (menuButton != null && badgeView != null) {
                TableRow.LayoutParams params = (TableRow.LayoutParams) badgeView.getLayoutParams();
                params.setMargins(params.leftMargin, (badgeView.getHeight()), params.rightMargin, params.topMargin);
                if (tableLayout != null && tableLayout.isShown())
                    params.setMargins(params.leftMargin, (int) (badgeView.getHeight()), params.rightMargin, params.topMargin);
                else
                    params.setMargins(params.leftMargin, (int) (0), params.rightMargin, params.topMargin);
                // The menu is reached through the btnGroupEtc popup in landscape.
                menuButton.setVisibility(View.GONE);
                badgeView.setLayoutParams(params);
            }

            if (seekBar != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) seekBar.getLayoutParams();
                // A negative bottom margin of a third of the bar height pushes part of the bar
                // past the bottom edge. A 50 px bar gives -16, since integer division truncates
                // toward zero.
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, seekBar.getHeight() * (-1) / 3);
                seekBar.setLayoutParams(params);
            }

            if (endTimeView != null && centerText != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) endTimeView.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                endTimeView.setLayoutParams(params);

                params = (RelativeLayout.LayoutParams) centerText.getLayoutParams();
                params.addRule(RelativeLayout.ABOVE, 0);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                centerText.setLayoutParams(params);
            }

            // Listeners are replaced on every landscape call, including calls with no orientation
            // change. Each click builds a fresh popup.
            final Button button = (Button) landscapeLayout.findViewById(R.id.btnGroupEtc);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final PopupHelper popupHelper = new PopupHelper(activityContext);
                    View popView = activityContext.getLayoutInflater().inflate(R.layout.util_popup_group_play_etc, null);
                    View menuButton = popView.findViewById(R.id.bMenu);
                    menuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup is closed before the menu opens so it does not stay on top
                            // of it.
                            if (popupHelper.getPopupWindow().isShowing())
                                popupHelper.getPopupWindow().dismiss();
                            btnClick_main_menu(null);
                        }
                    });

                    View videoListButton = popView.findViewById(R.id.btnVideoList);
                    videoListButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (popupHelper.getPopupWindow().isShowing())
                                popupHelper.getPopupWindow().dismiss();
                            btnClick_play_videoList(null);
                        }
                    });

                    // The popup's seek toggle shows or hides the seek bar, end time and center
                    // text. INVISIBLE keeps their space in the layout.
                    ToggleButton subTogButton = (ToggleButton) popView.findViewById(R.id.togSeek);
                    subTogButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (((ToggleButton) v).isChecked()) {
                                autoHide = true;
                                seekBar.setVisibility(View.VISIBLE);
                                endTimeView.setVisibility(View.VISIBLE);
                                centerText.setVisibility(View.VISIBLE);

                                if (captionTextA != null && seekBar != null) {
                                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) captionTextA.getLayoutParams();
                                    llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, seekBar.getHeight());
                                    captionTextA.setLayoutParams(llp);
                                }
                            } else {
                                // Auto-hide is switched off so the hidden bar is not brought back
                                // automatically.
                                autoHide = false;
                                seekBar.setVisibility(View.INVISIBLE);
                                endTimeView.setVisibility(View.INVISIBLE);
                                centerText.setVisibility(View.INVISIBLE);

                                if (captionTextA != null && seekBar != null) {
                                    RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) captionTextA.getLayoutParams();
                                    llp.setMargins(llp.leftMargin, llp.topMargin, llp.rightMargin, (int) (0));
                                    captionTextA.setLayoutParams(llp);
                                }
                            }
                        }
                    });
                    // Mirrors the current bar state. toggle() changes only the checked state and
                    // does not fire the click listener set above.
                    if (seekBar.isShown()) {
                        subTogButton.toggle();
                    }

                    popupHelper.showBelowView(popView,
                            landscapeLayout.findViewById(R.id.rlRootPart),
                            R.id.rlRoot, R.id.btnGroupEtc, 4.95, 1.5);

                }
            });

            final Button button_sub = (Button) landscapeLayout.findViewById(R.id.btnGroupSub);
            button_sub.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final PopupHelper popupHelper = new PopupHelper(activityContext);
                    View popView = activityContext.getLayoutInflater().inflate(R.layout.util_popup_group_play_sub, null);

                    Button sub_up = (Button) popView.findViewById(R.id.btnSubSizeUp);
                    sub_up.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnClick_play_SubSizeUp(null);
                        }
                    });
                    Button sub_down = (Button) popView.findViewById(R.id.btnSubSizeDown);
                    sub_down.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            btnClick_play_SubSizeDown(null);
                        }
                    });

                    ToggleButton changeSubs = (ToggleButton) popView.findViewById(R.id.toggleButton3);
                    changeSubs.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The popup toggles only forward to the activity's toggles. Those
                            // toggles hold the real state and are passed to the existing handlers.
                            changeSubtitlesToggle.toggle();
                            togClick_play_changeSubtitles(changeSubtitlesToggle);
                        }
                    });
                    // The popup copy is synced to the activity toggle before it is shown, so it
                    // opens with the same checked state.
                    if (changeSubs.isChecked() != changeSubtitlesToggle.isChecked()) changeSubs.toggle();
                    // Popup entries follow the visibility of the toggles they stand for.
                    if (changeSubtitlesToggle.isShown())
                        changeSubs.setVisibility(View.VISIBLE);
                    else
                        changeSubs.setVisibility(View.INVISIBLE);

                    ToggleButton srt = (ToggleButton) popView.findViewById(R.id.toggleButton1);
                    srt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            srtToggle.toggle();
                            togClick_play_srt(srtToggle);
                        }
                    });
                    if (srtToggle.isShown())
                        srt.setVisibility(View.VISIBLE);
                    else
                        srt.setVisibility(View.INVISIBLE);

                    // && binds tighter than ||, so the size buttons appear when either caption
                    // array has at least 3 entries.
                    if (captions != null && captions.length >= 3|| pendingCaptions != null && pendingCaptions.length >= 3) {
                        sub_up.setVisibility(View.VISIBLE);
                        sub_down.setVisibility(View.VISIBLE);
                    } else {
                        sub_up.setVisibility(View.INVISIBLE);
                        sub_down.setVisibility(View.INVISIBLE);
                    }

                    if (srt.isChecked() != srtToggle.isChecked()) srt.toggle();

                    popupHelper.showBelowView(popView,
                            landscapeLayout.findViewById(R.id.rlRootPart),
                            R.id.rlRoot, R.id.btnGroupSub, 6.6000000000000005, 1.5);

                }
            });
            // When neither caption array has 3 or more entries, the subtitle group button is shown
            // only if the srt toggle or size-up button is shown. Otherwise its visibility is left
            // as it was.
            if (srtToggle != null && (captions == null || captions.length < 3) && (pendingCaptions == null || pendingCaptions.length < 3)) {
                if (srtToggle.isShown() || subSizeUpButton.isShown()) {
                    button_sub.setVisibility(View.VISIBLE);
                }
                else
                    button_sub.setVisibility(View.INVISIBLE);
            }

            final Button button_speed = (Button) landscapeLayout.findViewById(R.id.btnGroupSpeed);
            button_speed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    final PopupHelper popupHelper = new PopupHelper(activityContext);
                    View popView = activityContext.getLayoutInflater().inflate(R.layout.util_popup_group_play_speed, null);

                    ToggleButton bass = (ToggleButton) popView.findViewById(R.id.togBassVoice);
                    bass.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bassVoiceToggle.toggle();
                            togClick_bassVoice(bassVoiceToggle);

                        }
                    });
                    if (bass.isChecked() != bassVoiceToggle.isChecked()) bass.toggle();

                    View speedDownButton = popView.findViewById(R.id.buttonSpeedDown);
                    speedDownButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            btnClick_play_speedDown(v);
                        }
                    });

                    View speedResetButton = popView.findViewById(R.id.buttonSpeedReset);
                    speedResetButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            btnClick_play_speedReset(v);
                        }
                    });
                    View speedUpButton = popView.findViewById(R.id.buttonSpeedUp);
                    speedUpButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(android.view.View v) {
                            btnClick_play_speedUp(v);
                        }
                    });


                    popupHelper.showBelowView(popView,
                            landscapeLayout.findViewById(R.id.rlRootPart),
                            R.id.rlRoot, R.id.btnGroupSpeed, 6.6000000000000005, 1.5);

                }
            });

        }

        // rearrange only when the orientation changed
        if (orientationOld == orientation) return;

        // state of the controls before the layouts are swapped
        String textA_string = "";
        String textB_string = "";
        String speedLabel_string = "";
        String fontSizeLabel_string = "";
        String bassVoiceLabel_string = "";
        boolean playPauseToggle_state = false;
        boolean bassVoiceToggle_state = false;
        boolean srtToggle_state = false;
        boolean changeSubtitlesToggle_state = false;
        boolean repeatToggle_state = false;
        boolean plusMinusToggle_state = false;
        // Stays false on the first call because no views are bound yet, so nothing is restored
        // then.
        boolean viewReferencesValid = false;

        // Text and checked states live in the views of the layout about to be detached, so they
        // are read before the swap.
        if (textA != null && textB != null && speedLabel != null && fontSizeLabel != null
                && bassVoiceLabel != null && playPauseToggle != null && bassVoiceToggle != null && srtToggle != null && changeSubtitlesToggle != null && repeatToggle != null && plusMinusToggle != null
                && actionButton != null) {
            textA_string = textA.getText().toString();
            textB_string = textB.getText().toString();
            speedLabel_string = speedLabel.getText().toString();
            fontSizeLabel_string = fontSizeLabel.getText().toString();
            bassVoiceLabel_string = bassVoiceLabel.getText().toString();

            playPauseToggle_state = playPauseToggle.isChecked();
            bassVoiceToggle_state = bassVoiceToggle.isChecked();
            srtToggle_state = srtToggle.isChecked();
            changeSubtitlesToggle_state = changeSubtitlesToggle.isChecked();
            repeatToggle_state = repeatToggle.isChecked();
            plusMinusToggle_state = plusMinusToggle.isChecked();

            viewReferencesValid = true;
        }

        // Both layouts are removed because either may be attached. Removing a view that is not a
        // child changes nothing.
        rootLayout.removeView(leftOverlay);
        rootLayout.removeView(landscapeLayout);
        if (width < height) {
            rootLayout.addView(leftOverlay);
        } else {
            rootLayout.addView(landscapeLayout);
        }

        // The portrait overlay is kept above textView2.
        if (width < height) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftOverlay.getLayoutParams();
            params.addRule(RelativeLayout.ABOVE, R.id.textView2);
            leftOverlay.setLayoutParams(params);
        }

        // Both layouts use the same ids, and only one is attached now. findViewById therefore
        // returns the newly attached layout's views, and every field must be re-bound before use.
        textA = (TextView) findViewById(R.id.txA);
        textB = (TextView) findViewById(R.id.txB);
        speedLabel = (TextView) findViewById(R.id.txSpeed);
        fontSizeLabel = (TextView) findViewById(R.id.txSubSize);
        bassVoiceLabel = (TextView) findViewById(R.id.txBassVoice);
        tableLayout = (TableLayout) findViewById(R.id.tlButton);

        playPauseToggle  = (ToggleButton) findViewById(R.id.togPlayPause);
        bassVoiceToggle  = (ToggleButton) findViewById(R.id.togBassVoice);
        srtToggle = (ToggleButton) findViewById(R.id.toggleButton1);
        changeSubtitlesToggle = (ToggleButton) findViewById(R.id.toggleButton3);
        repeatToggle = (ToggleButton) findViewById(R.id.toggleButton2);
        plusMinusToggle = (ToggleButton) findViewById(R.id.togPlusMinus);

        actionButton = (Button) findViewById(R.id.button3);
        subSizeUpButton = (Button) findViewById(R.id.btnSubSizeUp);
        subSizeDownButton = (Button) findViewById(R.id.btnSubSizeDown);

        if (viewReferencesValid) {

            textA.setText(textA_string);
            textB.setText(textB_string);

            speedLabel.setText(speedLabel_string);
            fontSizeLabel.setText(fontSizeLabel_string);
            bassVoiceLabel.setText(bassVoiceLabel_string);

            // toggle() is called only when the states differ, so each toggle ends up in its saved
            // state without firing its click handler.
            if(playPauseToggle_state != playPauseToggle.isChecked()) playPauseToggle.toggle();
            if(bassVoiceToggle_state != bassVoiceToggle.isChecked()) bassVoiceToggle.toggle();
            if(srtToggle_state != srtToggle.isChecked()) srtToggle.toggle();
            if(changeSubtitlesToggle_state != changeSubtitlesToggle.isChecked()) changeSubtitlesToggle.toggle();
            if(repeatToggle_state != repeatToggle.isChecked()) repeatToggle.toggle();
            if(plusMinusToggle_state != plusMinusToggle.isChecked()) plusMinusToggle.toggle();

            // Called only when the saved state was restored into the new views.
            updateLoadButton();
        }
    }

}
