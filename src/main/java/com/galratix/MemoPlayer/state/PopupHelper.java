/*
 * Shows one PopupWindow over a RelativeLayout found by id in the activity. The popup is sized as
 * fractions of that layout, with separate ratios for portrait (width less than height) and
 * landscape. showWhenLaidOut waits until the layout has a size, then posts showPopupRunnable,
 * which applies content, background and size and shows the window, so setters must run before it
 * fires. A dismiss listener can hand over to an AlertDialog when showDialogOnDismiss is set, and
 * subclasses can override onDismissed.
 */
package com.galratix.MemoPlayer.state;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.galratix.MemoPlayer.R;

public class PopupHelper
{
    /**
     * Static, so every instance shares this one flag; dismissAll and switchToDialog clear it.
     */
    public static boolean popupVisible = false;
    /**
     * Created on the thread that constructs the helper, so posted shows run on that thread's
     * looper.
     */
    private Handler handler = new Handler();

    private Activity activity;

    private View contentView;

    private int gravity = Gravity.BOTTOM;

    private PopupWindow popupWindow;

    private int anchorId;

    /**
     * If any of the four ratios is 0 or less, the popup wraps its content instead; a portrait
     * height ratio of exactly -1 also dims the screen behind it.
     */
    private double portraitHeightRatio = 0.9;
    private double landscapeHeightRatio = 0.9;

    private double portraitWidthRatio = 0.9;
    private double landscapeWidthRatio = 0.9;

    private boolean focusable = false;

    private boolean showDialogOnDismiss = false;

    private AlertDialog dialog;

    public PopupHelper(Activity activity)
    {
        this.activity = activity;
        // With a null activity no PopupWindow is created, so later calls that use popupWindow need
        // a non-null activity.
        if(this.activity == null)
            return;
        // popupWindow and dialog are still null here, so this call only clears showDialogOnDismiss
        // and the shared popupVisible flag.
        dismissAll();

        showDialogOnDismiss = false;
        popupWindow = new PopupWindow(this.activity);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                // switchToDialog calls dismiss again on the window that is already closing, then
                // shows the dialog if one is set.
                if(showDialogOnDismiss)
                {
                    switchToDialog();
                    popupVisible = false;
                    showDialogOnDismiss = false;
                }

                onDismissed();
            }
        });

        return;
    }

    public boolean isFocusable()
    {
        return focusable;
    }
    public PopupWindow getPopupWindow()
    {
        return popupWindow;
    }

    public void setContentView(View contentView)
    {
        this.contentView = contentView;
    }
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
    public void setPortraitHeightRatio(double portraitHeightRatio)
    {
        this.portraitHeightRatio = portraitHeightRatio;
    }
    public void setLandscapeHeightRatio(double landscapeHeightRatio)
    {
        this.landscapeHeightRatio = landscapeHeightRatio;
    }
    public void setPortraitWidthRatio(double portraitWidthRatio)
    {
        this.portraitWidthRatio = portraitWidthRatio;
    }
    public void setLandscapeWidthRatio(double landscapeWidthRatio)
    {
        this.landscapeWidthRatio = landscapeWidthRatio;
    }

    public void setShowDialogOnDismiss(boolean showDialogOnDismiss)
    {
        this.showDialogOnDismiss = showDialogOnDismiss;
    }

    /**
     * Hook for subclasses; it runs on every dismiss, after any switch to the dialog.
     */
    public void onDismissed()
    {}

    public void dismissAll()
    {
        if(popupWindow != null)
        {
            popupWindow.dismiss();
        }
        if(dialog != null)
        {
            dialog.dismiss();
        }
        showDialogOnDismiss = false;
        popupVisible = false;

        return;
    }

    public void switchToDialog()
    {
        if(popupWindow != null)
        {
            popupWindow.dismiss();
        }
        if(dialog != null)
        {
            dialog.show();
        }
        showDialogOnDismiss = false;
        popupVisible = false;

        return;
    }

    public void showWhenLaidOut(int anchorId)
    {
        if(activity == null)
            return;

        this.anchorId = anchorId;
        final RelativeLayout root = activity.findViewById(this.anchorId);
        if(root == null)
            return;

        // A layout that has zero size or is not shown yet cannot place the popup, so that case
        // waits for the next pre-draw pass.
        if(root.getWidth() != 0 && root.getHeight() != 0 && root.isShown())
        {
            // Removing any pending run first means repeated calls show the popup once; a zero
            // delay still defers the show to a later message.
            handler.removeCallbacks(showPopupRunnable);
            handler.postDelayed(showPopupRunnable, 0);
        }
        else
        {
            // Show the popup once the anchor layout is about to be drawn
            root.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener()
                    {
                        @Override
                        public boolean onPreDraw()
                        {
                            handler.removeCallbacks(showPopupRunnable);
                            handler.postDelayed(showPopupRunnable, 0);

                            // The layout is looked up again rather than reusing root; if it is
                            // gone, the listener stays registered. Returning true lets the draw go
                            // ahead.
                            RelativeLayout root = activity.findViewById(PopupHelper.this.anchorId);
                            if(root == null)
                                return true;
                            ViewTreeObserver observer = root.getViewTreeObserver();
                            observer.removeOnPreDrawListener(this);

                            return true;
                        }
                    });

        }
    }

    /**
     * Uses the anchor id from the last showWhenLaidOut or showBelowView call; dismissing first
     * lets an open window move to the new gravity.
     */
    public void showAtGravity(int gravity)
    {
        final RelativeLayout root = activity.findViewById(anchorId);
        if(root == null)
            return;

        if(popupWindow != null)
        {
            popupWindow.dismiss();
            popupWindow.showAtLocation(root, gravity, 0, 0);
        }
    }

    public void setFocusable(boolean focusable)
    {
        this.focusable = focusable;
        // Outside touch and focus are switched together; popupWindow must exist, so the helper
        // needs to have been built with an activity.
        if(this.focusable)
        {
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
        }
        else
        {
            popupWindow.setOutsideTouchable(false);
            popupWindow.setFocusable(false);
        }
    }

    public void setSize(double portraitHeightRatio, double portraitWidthRatio, double landscapeHeightRatio, double landscapeWidthRatio)
    {
        popupWindow.setHeight((int)portraitHeightRatio);
        popupWindow.setWidth((int)portraitWidthRatio);
        popupWindow.setHeight((int)landscapeHeightRatio);
        popupWindow.setWidth((int)landscapeWidthRatio);
    }

    public void dimBehind(PopupWindow popupWindow) {
        View container;

        try
        {
            // PopupWindow wraps the content in extra views depending on the background and the API
            // level; the parent chain is walked to reach the view that holds the window's layout
            // params.
            if (popupWindow.getBackground() == null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    container = (View) popupWindow.getContentView().getParent();
                else
                    container = popupWindow.getContentView();
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    container = (View) popupWindow.getContentView().getParent().getParent();
                else
                    container = (View) popupWindow.getContentView().getParent();
            }

            WindowManager wm = (WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE);
            // If the chosen view's params are not window layout params, the cast fails and the
            // window is simply left undimmed.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();

            p.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // dimAmount runs from 0.0 (no dim) to 1.0 (fully dark).
            p.dimAmount = 0.7f;
            wm.updateViewLayout(container, p);
        }
        catch (ClassCastException ex)
        {}
    }

    public void showBelowView(View contentView, View rootLayout, int anchorId, int anchorViewId, double widthRatio, double heightRatio)
    {
        // Stores the anchor id, so a later showAtGravity uses this anchor.
        this.anchorId = anchorId;
        this.contentView = contentView;

        View anchorView = rootLayout.findViewById(anchorViewId);

        // Example: widthRatio 0.5 with a 400 px anchor at screen x 100 in a 1080 px root gives
        // popupWidth 200 and xpos 100 - 540 + 100 = -340; ypos is the anchor's top plus its
        // height, just below it.
        int popupWidth = (int) (widthRatio * anchorView.getWidth());
        int popupHeight = (int) (heightRatio * anchorView.getHeight());

        int[] location = new int[2];
        location[0] = location[1] = 0;
        anchorView.getLocationOnScreen(location);
        int xpos = location[0] - rootLayout.getWidth() / 2 + popupWidth / 2;
        int ypos = location[1] + anchorView.getHeight();

        popupWindow.setWidth(popupWidth);
        popupWindow.setHeight(popupHeight);
        popupWindow.setContentView(contentView);

        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation((View) activity.findViewById(anchorId), Gravity.TOP, xpos, ypos);
    }

    private Runnable showPopupRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The size is read when the runnable runs, after layout, not when showWhenLaidOut was
            // called.
            RelativeLayout root = activity.findViewById(anchorId);
            if(root == null)
                return;
            int width = root.getWidth();
            int height = root.getHeight();

            // A background is set here on every run, so dimBehind takes its background branch for
            // this window.
            popupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.nothing, null));

            popupWindow.setContentView(contentView);

            if(0.0 < landscapeHeightRatio && 0.0 < landscapeWidthRatio && 0.0 < portraitHeightRatio && 0.0 < portraitWidthRatio)
            {
                // Example: a 1080x1920 root with 0.9 ratios is portrait and gets a 972x1728 popup;
                // a square root uses the landscape ratios.
                if(width < height)
                {
                    popupWindow.setHeight((int)(height * portraitHeightRatio));
                    popupWindow.setWidth((int)(width * portraitWidthRatio));
                }
                else
                {
                    popupWindow.setHeight((int)(height * landscapeHeightRatio));
                    popupWindow.setWidth((int)(width * landscapeWidthRatio));
                }
            }
            else
            {
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            popupWindow.showAtLocation(root, gravity, 0 ,0);

            // -1 fails the positive-ratio check above, so a dimmed popup always wraps its content.
            if(portraitHeightRatio == -1)
            {
                dimBehind(popupWindow);
            }
        }
    };
}
