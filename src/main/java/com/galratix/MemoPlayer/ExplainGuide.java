/*
 * Shows one-time help overlays on top of a RelativeLayout: text tips placed next to a target view,
 * tips that blink in the centre of the layout, full-size image popups, popups that open from a
 * chosen edge, and hint buttons whose image depends on where they sit. Each public show method
 * first checks the audio or video hide preference and then a per-tag character in the
 * "strFlagExplain" preference string, which consumeGuideFlag reads and rewrites. The show methods
 * store their arguments in fields and then post a runnable that reads those fields and does the
 * layout work. A layout that is not measured yet gets a pre-draw listener that posts the runnable
 * later. One instance holds one current tip, hint button and popup, so a later show call
 * overwrites the fields that a pending runnable will read.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.GravityCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Each instance is tied to one Activity, and every view lookup, preference read and inflation goes
 * through that Activity. Subclasses can override onDismiss to react when the user closes any
 * overlay.
 */
public class ExplainGuide {
    /**
     * The current text tip. It is null when no tip is active, and the blink and placement
     * runnables stop working once it is null.
     */
    private TextView tipView = null;
    private Button hintButton = null;
    /**
     * A no-argument Handler binds to the Looper of the thread that builds this object, so every
     * runnable posted here runs on that thread, which is normally the UI thread.
     */
    private Handler handler = new Handler();
    private Activity activity = null;

    /**
     * Stored in place of the preference when none is saved yet and written back by resetFlags.
     * Each character is the state of the tag whose id equals its index, and consumeGuideFlag sets
     * the rules for reading each character.
     */
    private static String defaultFlags = "TTTTTTTTTTTT5TT1T2TTTTTTTTTTTTT2TTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTTT";
    /**
     * Written by markAllDone. Every tag within its length then reads as 'D', so consumeGuideFlag
     * and isFlagPending return false for it.
     */
    private static String doneFlags = "DDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDDD";

    /**
     * Placement code for the tip. showTextTip and showHintButton both write it, and
     * placeTipRunnable reads it.
     */
    private String anchor;
    /**
     * The drawable that showTextTip picks and that blinkRunnable then swaps between its two
     * centre-tip frames.
     */
    private int backgroundRes = 0;
    private String text;
	/**
	 * The hint button's anchor point in layout pixels. placeHintButtonRunnable uses it to centre
	 * the button horizontally above this point.
	 */
	private float anchorX = 0;
    private float anchorY = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    /**
     * The most recent popup window. The touch and click listeners close over this field, not over
     * a local variable, so they act on whatever popup is stored here when they fire.
     */
    private PopupWindow popup;
    private int parentLayoutId = 0;
    private int targetViewId = 0;
    private int portraitImageRes = 0;
    private int landscapeImageRes = 0;
    /**
     * showHintButton sets this to the image chosen for the button's position, and
     * showDirectionalPopup sets it to the popup image.
     */
    private int guideImageRes = 0;
    private int textSize;
    private String direction;

    /**
     * 0 means the next blink shows the first frame and 1 means it shows the second. showTextTip
     * resets it to 0 whenever a centred tip starts.
     */
    private int blinkState = 0;

    public ExplainGuide(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity(){
        return activity;
    }

    /**
     * Adds tipView to the parent layout, positioned next to targetView according to anchor. Screen
     * coordinates of the target are converted to offsets inside the parent. Margins are then
     * measured from the parent edge that the anchor code names.
     */
    private Runnable placeTipRunnable = new Runnable() {
        @Override
        public void run() {
            RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(parentLayoutId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            View targetView = activity.findViewById(targetViewId);
            // If the target, the tip or the parent has gone, this drops the tip and stops
            // blinking, so nothing keeps rescheduling a tip that can't be shown.
            if(targetView == null || tipView == null || uiLayout == null) {
                handler.removeCallbacks(blinkRunnable);
                tipView = null;
                return;
            } else {
                int[] coordinates = new int[]{0, 0};
                int[] coordinates_l = new int[]{0, 0};
                targetView.getLocationOnScreen(coordinates);
                uiLayout.getLocationOnScreen(coordinates_l);
                // Subtracting the parent's screen position gives the target's offset inside the
                // parent. For example, a target at screen (100, 300) in a parent at screen (0,
                // 100) is at (100, 200) in the parent.
                coordinates[0] -= coordinates_l[0];
                coordinates[1] -= coordinates_l[1];

                // "4m" centres the tip in the parent and ignores the target position. For any
                // anchor not listed below, no rule is added and RelativeLayout places the tip at
                // the top left.
                if (anchor.equals("4m")) {
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                } else if (anchor.equals("lt")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(coordinates[0] + targetView.getWidth(), coordinates[1] + (int)(targetView.getHeight() * 0.3), 0, 0);
                } else if (anchor.equals("tl")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(coordinates[0] + (int)(targetView.getWidth() * 0.3), coordinates[1] + targetView.getHeight(), 0, 0);
                } else if (anchor.equals("tr")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(0, coordinates[1] + targetView.getHeight(),
                            uiLayout.getWidth() - coordinates[0] - targetView.getWidth() + (int)(targetView.getWidth() * 0.3), 0);
                } else if (anchor.equals("rt")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.setMargins(0, coordinates[1] + (int)(targetView.getHeight() * 0.3), uiLayout.getWidth() - coordinates[0], 0);
                } else if (anchor.equals("rb")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins(0, 0, uiLayout.getWidth() - coordinates[0],
                            uiLayout.getHeight() - coordinates[1] - targetView.getHeight() + (int)(targetView.getHeight() * 0.3));
                } else if (anchor.equals("br")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins(0, 0, uiLayout.getWidth() - coordinates[0] - targetView.getWidth() + (int)(targetView.getWidth() * 0.3), uiLayout.getHeight() - coordinates[1]);
                } else if (anchor.equals("bl")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins(coordinates[0] + (int)(targetView.getWidth() * 0.3), 0, 0, uiLayout.getHeight() - coordinates[1]);
                } else if (anchor.equals("lb")) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.setMargins(coordinates[0] + targetView.getWidth(), 0, 0,
                            uiLayout.getHeight() - coordinates[1] - targetView.getHeight() + (int)(targetView.getHeight() * 0.3));
                }

                // Removing before adding lets repeated runs move the same tip. Adding a view that
                // already has a parent throws IllegalStateException.
                uiLayout.removeView(tipView);
                uiLayout.addView(tipView, params);
            }
        }
    };

    // blinking
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends by itself once tipView becomes null. It happens because this runnable
            // only reposts itself while a tip exists.
            if(tipView != null) {
                int interval;
                // The two frames alternate, the first for 1000 ms and the second for 400 ms.
                // Starting from state 0, the first run shows the first frame, sets the state to 1
                // and waits 1000 ms.
                if (blinkState == 1) {
                    backgroundRes = R.drawable.explain999_util_4m_a2;
                    interval = 400;
                    blinkState = 0;
                } else {
                    backgroundRes = R.drawable.explain999_util_4m_a1;
                    interval = 1000;
                    blinkState = 1;
                }
                try {
                    tipView.setBackgroundResource(backgroundRes);
                } catch(Exception e) {
                    e.printStackTrace();
                }
                // The runnable reposts itself, so every path that ends a centred tip must call
                // removeCallbacks with blinkRunnable to stop the loop.
                handler.postDelayed(this, interval);
            }
        }
    };

    /**
     * Shows a popup at the bottom of the parent holding the portrait or landscape image. The popup
     * is scaled down to the image's aspect ratio within the parent's size.
     */
    private Runnable showPopupImageRunnable = new Runnable() {
        @Override
        public void run() {
            RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(parentLayoutId);
            if(uiLayout == null) return;

            int width = uiLayout.getWidth();
            int height = uiLayout.getHeight();

            // popupwindow setting
            popup = new PopupWindow(activity);
            View layout = activity.getLayoutInflater().inflate(R.layout.explain_popup, null);
            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            // Any touch that reaches the popup's window closes it and reports onDismiss. Returning
            // true consumes the touch in every case.
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                        onDismiss();
                    }
                    return true;
                }
            });

            //image setting
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no bitmap
            // is allocated. Only their ratio is used below.
            options.inJustDecodeBounds = true;
            int imageRes = 0;
            // A parent narrower than it is tall counts as portrait. Equal sides count as
            // landscape.
            if (width < height) {
                imageRes = portraitImageRes;
                BitmapFactory.decodeResource(activity.getResources(), portraitImageRes, options);
            } else {
                imageRes = landscapeImageRes;
                BitmapFactory.decodeResource(activity.getResources(), landscapeImageRes, options);
            }

            // Keeps the image's aspect ratio inside the parent. Example: a parent of 1080x1920
            // (ratio 1.78) and an image of 720x1080 (ratio 1.5): the parent is relatively taller,
            // so the height becomes 1080 * 1080 / 720 = 1620 and the width stays 1080.
            if (((double) height / (double) width) > ((double) options.outHeight / (double) options.outWidth)) {
                height = (int) ((double) width * (double) options.outHeight / (double) options.outWidth);
            } else {
                width = (int) ((double) height * (double) options.outWidth / (double) options.outHeight);
            }

            Button popupButton = (Button) layout.findViewById(R.id.bPopupExplain);
            // Tapping the image closes the popup. onDismiss runs even if the popup was already
            // closed.
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    onDismiss();
                }
            });

            // showing popup
            popup.setContentView(layout);
            popup.setHeight(height);
            popup.setWidth(width);
            popupButton.setBackgroundResource(imageRes);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            popupButton.setLayoutParams(params);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setAnimationStyle(R.style.PopupAnimation);
            // Gravity.BOTTOM with zero offsets centres the popup horizontally against the bottom
            // of the parent's window.
            popup.showAtLocation(uiLayout, Gravity.BOTTOM, 0, 0);
        }
    };

    /**
     * Shows guideImageRes in a popup attached to one edge of the parent. Along the axis of that
     * edge the popup takes the parent's full size. Across it, the popup takes the image's size.
     */
    private Runnable showDirectionalPopupRunnable = new Runnable() {
        @Override
        public void run() {
            RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(parentLayoutId);
            if(uiLayout == null) return;

            int width = uiLayout.getWidth();
            int height = uiLayout.getHeight();

            // popupwindow setting
            popup = new PopupWindow(activity);
            View layout = activity.getLayoutInflater().inflate(R.layout.explain_popup, null);
            popup.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                        onDismiss();
                    }
                    return true;
                }
            });

            //image setting
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), guideImageRes, options);
            // "t" and "b" replace only the height, and "r" and "l" replace only the width, using
            // the image's bounds passed through MemoHelper.dpToPx. For any other direction, both
            // sides stay at the parent's size.
            if (direction.equals("t")) {
                height = (int)(MemoHelper.dpToPx(options.outHeight, activity));
            } else if (direction.equals("r")) {
                width = (int)(MemoHelper.dpToPx(options.outWidth, activity));
            } else if (direction.equals("b")) {
                height = (int)(MemoHelper.dpToPx(options.outHeight, activity));
            } else if (direction.equals("l")) {
                width = (int)(MemoHelper.dpToPx(options.outWidth, activity));
            }

            Button popupButton = (Button) layout.findViewById(R.id.bPopupExplain);
            popupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popup.isShowing()) {
                        popup.dismiss();
                    }
                    onDismiss();
                }
            });

            // showing popup
            popup.setContentView(layout);
            popup.setHeight(height);
            popup.setWidth(width);
            popupButton.setBackgroundResource(guideImageRes);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            popupButton.setLayoutParams(params);
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setAnimationStyle(R.style.PopupAnimation);
            // The popup appears only for "t", "r", "b" or "l". For any other value it is built but
            // never shown.
            if (direction.equals("t")) {
                popup.showAtLocation(uiLayout, Gravity.TOP, 0, 0);
            } else if (direction.equals("r")) {
                popup.showAtLocation(uiLayout, Gravity.RIGHT, 0, 0);
            } else if (direction.equals("b")) {
                popup.showAtLocation(uiLayout, Gravity.BOTTOM, 0, 0);
            } else if (direction.equals("l")) {
                popup.showAtLocation(uiLayout, Gravity.LEFT, 0, 0);
            }
        }
    };

    /**
     * Puts hintButton at the anchor point, sized imageWidth by imageHeight and measured from the
     * parent's top left.
     */
    private Runnable placeHintButtonRunnable = new Runnable() {
        @Override
        public void run() {
            RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(parentLayoutId);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(imageWidth, imageHeight));
            if(hintButton == null || uiLayout == null) {
                hintButton = null;
                return;
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                // The button is centred horizontally on anchorX, and its bottom edge is 100 px
                // above anchorY. For anchorX 500, anchorY 900 and an image of 200x300, the margins
                // are left 400 and top 500.
                params.setMargins((int) (anchorX - (double) imageWidth / 2d), (int) (anchorY - imageHeight - 100), 0, 0);
                uiLayout.removeView(hintButton);
                uiLayout.addView(hintButton, params);
            }
        }

    };

    // public interfaces

    public static boolean removeTaggedView(Activity activity, int parentLayoutId, int tagId) {
        // findViewWithTag compares tags with equals, so the boxed tagId matches views tagged with
        // setTag(tagId) by the show methods. Returns true only when a view was found and removed.
        RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(parentLayoutId);
        if (uiLayout == null) return false;
        View taggedView = uiLayout.findViewWithTag(tagId);
        if (taggedView == null) return false;
        uiLayout.removeView(taggedView);
        return true;
    }

    /**
     * Marks one tag as finished so that it never shows again, without showing anything. Nothing is
     * written if the tag is past the end of the string or already 'D'.
     */
    public static void markFlagDone(int tagId, Activity activity) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings.getString("strFlagExplain", ExplainGuide.defaultFlags);
        if (flags.length() <= tagId) {
            return;
        }
        String stateChar = flags.substring(tagId, tagId + 1);
        if (stateChar.equals("D")) {
            return;
        }

        SharedPreferences.Editor settingsEd = settings.edit();
        // For tagId 0, Math.max takes one character, and the substring(0, tagId) call on the next
        // line cuts it back to empty. For any other tag, prev is exactly the characters before the
        // tag.
        String prev = flags.substring(0, Math.max(tagId, 1));
        String next = flags.substring(tagId + 1);
        String newFlags = prev.substring(0, tagId) + "D" + next.substring(0);
        settingsEd.putString("strFlagExplain", newFlags);
        settingsEd.commit();
    }

    /**
     * Reports whether a tag may still show, without changing it. Any character other than 'D'
     * counts as pending, so a countdown digit returns true even though consumeGuideFlag would not
     * show it yet.
     */
    public static boolean isFlagPending(int tagId, Activity activity) {
        if (activity == null) return false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings.getString("strFlagExplain", ExplainGuide.defaultFlags);
        // A tag past the end of the string returns false here, whereas consumeGuideFlag returns
        // true for the same tag.
        if (flags.length() <= tagId) {
            return false;
        }
        String stateChar = flags.substring(tagId, tagId + 1);
        if (stateChar.equals("D")) {
            return false;
        }
        return true;
    }

    /**
     * Shows a text tip beside targetViewId. It returns early when guides are hidden for the
     * current mode or when the tag's flag says not yet. alwaysShow skips the flag check and
     * leaves the flag unchanged.
     */
    public void showTextTip(String anchor, String alignment, String text, int parentLayoutId, int targetViewId, int textSize, boolean alwaysShow, int tagId) {
        if(activity == null) {
            return;
        }
        if (activity != null) {
            // The hide preference is chosen by the "flagAudio" mode. It is checked before
            // consumeGuideFlag, so a hidden guide leaves its countdown unchanged.
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isAudio = settings.getBoolean("flagAudio", false);
            String flagname;
            if (isAudio) {
                flagname = "hideGuideAudio";
            } else {
                flagname = "hideGuideVideo";
            }
            boolean isHidden = settings.getBoolean(flagname, false);
            if(isHidden) return;
        }
        if (!alwaysShow && !consumeGuideFlag(tagId)) return;

        // These fields must be set before posting, because placeTipRunnable reads them when it
        // runs, not when it is posted.
        this.text = text;
        this.anchor = anchor;
        this.targetViewId = targetViewId;
        this.parentLayoutId = parentLayoutId;
        this.textSize = textSize;

        // Each known anchor has its own bubble drawable. "4m" starts on the first blink frame.
        if (anchor.equals("4m")) {
            backgroundRes = R.drawable.explain999_util_4m_a1;
        } else if (anchor.equals("lt")) {
            backgroundRes = R.drawable.explain999_util_lt;
        } else if (anchor.equals("tl")) {
            backgroundRes = R.drawable.explain999_util_tl;
        } else if (anchor.equals("tr")) {
            backgroundRes = R.drawable.explain999_util_tr;
        } else if (anchor.equals("rt")) {
            backgroundRes = R.drawable.explain999_util_rt;
        } else if (anchor.equals("rb")) {
            backgroundRes = R.drawable.explain999_util_rb;
        } else if (anchor.equals("br")) {
            backgroundRes = R.drawable.explain999_util_br;
        } else if (anchor.equals("bl")) {
            backgroundRes = R.drawable.explain999_util_bl;
        } else if (anchor.equals("lb")) {
            backgroundRes = R.drawable.explain999_util_lb;
        } else {
            // An unknown anchor removes any current tip and shows nothing. The flag has already
            // been consumed at this point, unless alwaysShow was set.
            if (tipView != null) {
                RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(this.parentLayoutId);
                uiLayout.removeView(tipView);
            }
            return;
        }

        // A new TextView is built on every call. The tag set here is what removeTaggedView
        // searches for.
        tipView = new TextView(activity);
        tipView.setTag(tagId);
        tipView.setTextSize(this.textSize);
        tipView.setText(this.text);
        if(alignment.equals("center")) {
            tipView.setGravity(Gravity.CENTER);
        } else if(alignment.equals("left")) {
            tipView.setGravity(Gravity.CENTER_VERTICAL);
            tipView.setGravity(GravityCompat.START);
        }
        tipView.setTextColor(ContextCompat.getColor(activity, R.color.black));
        tipView.setBackgroundResource(backgroundRes);
        tipView.setClickable(true);
        // A tap removes the tip and stops the blink loop before reporting onDismiss.
        tipView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(ExplainGuide.this.parentLayoutId);
                uiLayout.removeView(tipView);
                handler.removeCallbacks(blinkRunnable);
                onDismiss();
            }
        });

        // Any earlier blink loop is cancelled. Only a centred tip starts a new one, after 100 ms,
        // from state 0.
        if(anchor.equals("4m")) {
            blinkState = 0;
            handler.removeCallbacks(blinkRunnable);
            handler.postDelayed(blinkRunnable, 100);
        } else {
            handler.removeCallbacks(blinkRunnable);
        }
        View targetView = activity.findViewById(this.targetViewId);
        // A target that has no size yet or is not shown can't be measured. In that case, placement
        // waits for the next pre-draw pass.
        if(targetView.getWidth() == 0 || targetView.getHeight() == 0 || !targetView.isShown()) {
            ViewTreeObserver vto = targetView.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    handler.removeCallbacks(placeTipRunnable);
                    handler.postDelayed(placeTipRunnable, 0);
                    View view = activity.findViewById(ExplainGuide.this.targetViewId);
                    if (view == null || tipView == null) {
                        handler.removeCallbacks(blinkRunnable);
                        tipView = null;
                    } else {
                        ViewTreeObserver obs = view.getViewTreeObserver();
                        obs.removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            // Posting with delay 0, even when laid out, puts placement after the current message,
            // and removeCallbacks keeps just one placement pending.
            handler.removeCallbacks(placeTipRunnable);
            handler.postDelayed(placeTipRunnable, 0);
        }
    }

    /**
     * Shows a full-size portrait or landscape image as a popup. The same hide check and flag
     * consumption as showTextTip come first.
     */
    public void showPopupImage(int parentLayoutId, int portraitImageRes, int landscapeImageRes, boolean alwaysShow, int tagId) {
        if(activity == null) {
            return;
        }
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isAudio = settings.getBoolean("flagAudio", false);
            String flagname;
            if (isAudio) {
                flagname = "hideGuideAudio";
            } else {
                flagname = "hideGuideVideo";
            }
            boolean isHidden = settings.getBoolean(flagname, false);
            if (isHidden) return;
        }
        if (!alwaysShow && !consumeGuideFlag(tagId)) return;

        this.parentLayoutId = parentLayoutId;
        this.portraitImageRes = portraitImageRes;
        this.landscapeImageRes = landscapeImageRes;
        // If the parent is missing, the method returns without showing anything, even though the
        // flag was already consumed above.
        RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(this.parentLayoutId);

        if(uiLayout == null) return;
        // The popup size comes from the parent's size, so a parent that is not measured yet makes
        // the method wait for a pre-draw pass. The listener stays registered while the parent
        // can't be found.
        if(uiLayout.getWidth() == 0 || uiLayout.getHeight() == 0 || !uiLayout.isShown()) {
            ViewTreeObserver vto = uiLayout.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    handler.removeCallbacks(showPopupImageRunnable);
                    handler.postDelayed(showPopupImageRunnable, 0);
                    RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(ExplainGuide.this.parentLayoutId);
                    if (uiLayout == null) {
                        return true;
                    } else {
                        ViewTreeObserver obs = uiLayout.getViewTreeObserver();
                        obs.removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            handler.removeCallbacks(showPopupImageRunnable);
            handler.postDelayed(showPopupImageRunnable, 0);
        }
    }

    /**
     * Shows guideImageRes in a popup attached to the edge named by direction. The guard checks and
     * the wait for layout match showPopupImage.
     */
    public void showDirectionalPopup(int parentLayoutId, int guideImageRes, String direction, boolean alwaysShow, int tagId) {
        if(activity == null) {
            return;
        }
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isAudio = settings.getBoolean("flagAudio", false);
            String flagname;
            if (isAudio) {
                flagname = "hideGuideAudio";
            } else {
                flagname = "hideGuideVideo";
            }
            boolean isHidden = settings.getBoolean(flagname, false);
            if (isHidden) return;
        }
        if (!alwaysShow && !consumeGuideFlag(tagId)) return;

        this.parentLayoutId = parentLayoutId;
        this.guideImageRes = guideImageRes;
        this.direction = direction;

        RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(this.parentLayoutId);

        if(uiLayout == null) return;
        if(uiLayout.getWidth() == 0 || uiLayout.getHeight() == 0 || !uiLayout.isShown()) {
            ViewTreeObserver vto = uiLayout.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    handler.removeCallbacks(showDirectionalPopupRunnable);
                    handler.postDelayed(showDirectionalPopupRunnable, 0);
                    RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(ExplainGuide.this.parentLayoutId);
                    if (uiLayout == null) {
                        return true;
                    } else {
                        ViewTreeObserver obs = uiLayout.getViewTreeObserver();
                        obs.removeOnPreDrawListener(this);
                    }
                    return true;
                }
            });
        } else {
            handler.removeCallbacks(showDirectionalPopupRunnable);
            handler.postDelayed(showDirectionalPopupRunnable, 0);
        }
    }

    /**
     * Adds a hint button near (anchorX, anchorY). Its image is picked from the anchor kind ("play"
     * or "review"), its position in the parent, and which of the speed and subtitle features are
     * available. Any other anchor removes the current hint button and returns.
     */
    public void showHintButton(final String anchor, int parentLayoutId, float anchorX, float anchorY, final int imageWidth, final int imageHeight, boolean alwaysShow, int tagId, boolean isSpeedAvail, boolean isSubtitleAvail) {
        if(activity == null) {
            return;
        }
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isAudio = settings.getBoolean("flagAudio", false);
            String flagname;
            if (isAudio) {
                flagname = "hideGuideAudio";
            } else {
                flagname = "hideGuideVideo";
            }
            boolean isHidden = settings.getBoolean(flagname, false);
            if (isHidden) return;
        }
        if (!alwaysShow && !consumeGuideFlag(tagId)) return;

        this.anchor = anchor;
        this.parentLayoutId = parentLayoutId;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.anchorX = anchorX;
        this.anchorY = anchorY;

        RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(this.parentLayoutId);
        if(uiLayout == null) return;

        int width = uiLayout.getWidth();
        int height = uiLayout.getHeight();
        // The horizontal position as a fraction of the parent's real width. It is taken before
        // width may be replaced below.
        float offsetFactor = (float)anchorX / (float)width;
        int requiredLen = 0;
        // In landscape, width is set to the shorter side (the height), and the bottom band
        // threshold becomes 0.1. In portrait it is 0.2 of the width.
        if (width < height) {
            requiredLen = 2;
        } else {
            requiredLen = 1;
            width = height;
        }
        // The distance from the anchor to the bottom, as a fraction of the shorter side. For a
        // portrait parent of 1080x1920 with anchorY 1800, (1920 - 1800) / 1080 ≈ 0.11, which is
        // below 0.2, so the bottom image is used.
        float bottomFactor = (height - anchorY) / (float)width;

        if (anchor.equals("play")) {
            // The bottom band is checked first, so it takes precedence over the horizontal
            // quarters. In the quarters, the four feature checks cover each combination once, so
            // exactly one image is set.
            if(bottomFactor < 0.1 * (double)requiredLen) {
                guideImageRes = R.drawable.explain017_play_seek_next_prev;
            } else if( offsetFactor < 0.25 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play1;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play1_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play1_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play1_nosubspeed;
                }
            } else if( offsetFactor <= 0.5 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play2;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play2_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play2_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play2_nosubspeed;
                }
            } else if( offsetFactor <= 0.75 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play3;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play3_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play3_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play3_nosubspeed;
                }
            } else if( 0.75 < offsetFactor ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play4;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play4_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play4_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_play4_nosubspeed;
                }
            } else {
                if (hintButton != null) {
                    uiLayout.removeView(hintButton);
                }
                return;
            }
        } else if (anchor.equals("review")) {
            if(bottomFactor < 0.1 * (double)requiredLen) {
                guideImageRes = R.drawable.comp50_guide_review5;
            } else if( offsetFactor < 0.25 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review1;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review1_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review1_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review1_nosubspeed;
                }
            } else if( offsetFactor <= 0.5 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review2;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review2_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review2_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review2_nosubspeed;
                }
            } else if( offsetFactor <= 0.75 ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review3;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review3_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review3_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review3_nosubspeed;
                }
            } else if( 0.75 < offsetFactor ) {
                if(isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review4;
                }
                if(!isSpeedAvail && isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review4_nospeed;
                }
                if(isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review4_nosubtitle;
                }
                if(!isSpeedAvail && !isSubtitleAvail) {
                    guideImageRes = R.drawable.comp50_guide_review4_nosubspeed;
                }
            } else {
                if (hintButton != null) {
                    uiLayout.removeView(hintButton);
                }
                return;
            }
        } else {
            if (hintButton != null) {
                uiLayout.removeView(hintButton);
            }
            return;
        }

        // A new button is made on every call and tagged with tagId for removeTaggedView. It is not
        // removed from the parent here, so placeHintButtonRunnable adds it.
        hintButton = new Button(activity);
        hintButton.setTag(tagId);
        hintButton.setBackgroundResource(guideImageRes);
        hintButton.setClickable(true);
        hintButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                RelativeLayout uiLayout = (RelativeLayout) activity.findViewById(ExplainGuide.this.parentLayoutId);
                uiLayout.removeView(hintButton);
                onDismiss();
            }
        });

        // Placement is posted, not done directly, so it runs after this call returns. Only the
        // latest post stays queued.
        handler.removeCallbacks(placeHintButtonRunnable);
        handler.postDelayed(placeHintButtonRunnable, 0);
    }

    // flag consumption
    // return value : true if the guide should be shown now
    private boolean consumeGuideFlag(int tagId) {
        // Reads the tag's character and advances its state. A tag at or past the end of the string
        // always shows and is not recorded. 'D' never shows. 'T' shows once and becomes 'D'.
        if(activity == null) return false;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        String flags = settings.getString("strFlagExplain", ExplainGuide.defaultFlags);
        if (flags.length() <= tagId) {
            return true;
        }
        String stateChar = flags.substring(tagId, tagId + 1);
        if (stateChar.equals("D")) {
            return false;
        }

        SharedPreferences.Editor settingsEd = settings.edit();
        // The string is rebuilt with one character replaced, and commit writes it at once, before
        // the guide is shown.
        if (stateChar.equals("T")) {
            String prev = flags.substring(0, tagId);
            String next = flags.substring(tagId + 1);
            String newFlags = prev.substring(0, tagId) + "D" + next.substring(0);
            settingsEd.putString("strFlagExplain", newFlags);
            settingsEd.commit();
            return true;
        } else if (stateChar.equals("2") || stateChar.equals("3") || stateChar.equals("4") || stateChar.equals("5")) {
            int count = MemoHelper.parseIntOrDefault(stateChar, 2);
            count--;
            String prev = flags.substring(0, tagId);
            String next = flags.substring(tagId + 1);
            String newFlags = prev.substring(0, tagId) + String.valueOf(count) + next.substring(0);
            settingsEd.putString("strFlagExplain", newFlags);
            settingsEd.commit();
            return false;
        } else if (stateChar.equals("1")) {
            String prev = flags.substring(0, tagId);
            String next = flags.substring(tagId + 1);
            String newFlags = prev.substring(0, tagId) + "T" + next.substring(0);
            settingsEd.putString("strFlagExplain", newFlags);
            settingsEd.commit();
            return false;
        } else {
            return false;
        }
    }

    /**
     * Rewrites the whole flag string, so every guide shows again according to the starting states.
     */
    public void resetFlags() {
        if(activity == null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor settingsEd = settings.edit();
        settingsEd.putString("strFlagExplain", ExplainGuide.defaultFlags);
        settingsEd.commit();
    }

    /**
     * Writes the all-'D' string, so every tag within its length stops showing.
     */
    public void markAllDone() {
        if(activity == null) return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor settingsEd = settings.edit();
        settingsEd.putString("strFlagExplain", ExplainGuide.doneFlags);
        settingsEd.commit();
    }

    /**
     * Called after the user closes a text tip, a hint button or a popup. It does nothing here and
     * is meant to be overridden.
     */
    public void onDismiss() {}
}
