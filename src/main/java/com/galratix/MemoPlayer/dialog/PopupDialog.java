/*
 * Inflates the layout id passed in the arguments into an untitled, transparent dialog sized to its
 * content, and can let touches pass outside it. A set listener, or else the target fragment, hears
 * onShown from each onStart and onHidden on dismissal. setExpanded switches at runtime between a
 * full-screen, dimmed, focusable window and a compact window at the bottom that leaves the screen
 * behind usable.
 */
package com.galratix.MemoPlayer.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.galratix.MemoPlayer.R;

/*
    引数で受け取ったレイアウトを表示するポップアップ用のDialogFragment。
 */

public class PopupDialog extends DialogFragment {

    /**
     * Holds the mode setExpanded last applied; false matches the content-sized window that
     * onCreateView sets up.
     */
    private boolean expanded = false; //サイズ変更
    private PopupListener listener;

    public interface PopupListener {
        void onShown();
        void onHidden();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Arguments must carry layoutId and may carry flagOutsideTouchable.
        int layoutId = getArguments().getInt("layoutId");

        View v = inflater.inflate(layoutId, container);
        // タイトル非表示
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // 背景非表示
        getDialog().getWindow().setBackgroundDrawable(ResourcesCompat.getDrawable(getResources(), R.color.nothing, null));
        // 認知エリアをある程度小さく
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        if (getArguments().getBoolean("flagOutsideTouchable")) {
            // A window that is not focusable is also not touch-modal, so touches outside it reach
            // the windows behind; without dimming, those windows stay visible.
            Window window = getDialog().getWindow();
            //フォーカス取得不能
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            //背景を暗くしない
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        return v;
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    /**
     * Runs on every start, so onShown can fire again when the dialog returns to the foreground.
     * The listener fallback mirrors onDismiss.
     */
    public void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onShown();
        } else {
            // The target fragment must implement PopupListener; it is kept for onDismiss.
            listener = ((PopupListener) getTargetFragment());
            if (listener != null) {
                listener.onShown();
            }
        }
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onHidden();
        } else {
            listener = ((PopupListener) getTargetFragment());
            if (listener != null) {
                listener.onHidden();
            }
        }
    }

    /**
     * Needs the dialog and its view to exist, so call it only after the dialog is shown.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;

        if (this.expanded) {
            // Full screen, focusable and dimmed; NOT_TOUCH_MODAL still sends touches outside the
            // window to what lies behind it.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            // Returns to content size at the bottom edge, not focusable and not dimmed, as in the
            // outside-touchable setup of onCreateView.
            getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            Window window = getDialog().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            getDialog().getWindow().setGravity(Gravity.BOTTOM);
        }
        getView().invalidate();

    }

    public boolean getExpanded() {
        return this.expanded;
    }

}
