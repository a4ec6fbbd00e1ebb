/*
 * Shows a simple alert dialog whose results go back to a host that implements DialogCallback. A
 * caller fills in a Builder, and show() packs the settings into the fragment's argument Bundle
 * under fixed keys. onCreateDialog reads those same keys back, so the keys written in show() and
 * the keys read there must stay in step. The host is found in onAttach and kept in listener.
 * Button clicks, item clicks and cancels are all passed to it, together with a request code and an
 * optional params Bundle.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

public final class AlertDialogFragment extends DialogFragment {

    /**
     * Set while the fragment is attached and cleared in onDetach. The click and cancel handlers
     * use it without a null check, so they depend on being called while attached.
     */
    private DialogCallback listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Above API 22 this overload returns without finding the host and leaves that work to
        // onAttach(Context).
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return;
        }
        // A parent fragment wins over the activity. It is cast without an instanceof check, so a
        // parent that is not a DialogCallback fails with ClassCastException instead of
        // IllegalStateException.
        Object targetFragment = getParentFragment();
        if (targetFragment == null) {
            targetFragment = getActivity();
            if (targetFragment == null || !(targetFragment instanceof DialogCallback)) {
                throw new IllegalStateException();
            }
        }
        listener = (DialogCallback) targetFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object targetFragment = getParentFragment();
        if (targetFragment == null) {
            targetFragment = getActivity();
            if (targetFragment == null || !(targetFragment instanceof DialogCallback)) {
                throw new IllegalStateException();
            }
        }
        listener = (DialogCallback) targetFragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding on to a host it is no longer
        // attached to.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One listener serves items and both buttons. For an item, which is its index from 0 up.
        // For a button, it is a negative DialogInterface.BUTTON_* constant, so the host can tell
        // the two apart.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                listener.onDialogButtonClick(getRequestCode(), which, getArguments().getBundle("params"));
            }
        };
        String title = getArguments().getString("title");
        String message = getArguments().getString("message");
        String[] items = getArguments().getStringArray("items");
        String positiveLabel = getArguments().getString("positive_label");
        String negativeLabel = getArguments().getString("negative_label");
        // A missing key would read as false, but Builder.show() always writes it, and Builder's
        // default is true.
        setCancelable(getArguments().getBoolean("cancelable"));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        // Each part is added only when present. A null or empty title, message, label or item
        // array leaves that part out.
        if (items != null && items.length > 0) {
            builder.setItems(items, clickListener);
        }
        if (!TextUtils.isEmpty(positiveLabel)) {
            builder.setPositiveButton(positiveLabel, clickListener);
        }
        if (!TextUtils.isEmpty(negativeLabel)) {
            builder.setNegativeButton(negativeLabel, clickListener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs only when the dialog is cancelled, for example by back or an outside touch, not
        // when a button dismisses it. params is null when none was stored.
        listener.onDialogCancel(getRequestCode(), getArguments().getBundle("params"));
    }

    private int getRequestCode() {
        // Builder always stores request_code, -1 by default, so the target request code is only
        // used for dialogs made without the Builder.
        return getArguments().containsKey("request_code") ?
                getArguments().getInt("request_code") : getTargetRequestCode();
    }

    public interface DialogCallback {
        void onDialogButtonClick(int requestCode, int which, Bundle params);

        void onDialogCancel(int requestCode, Bundle params);
    }

    public static class Builder {
        final FragmentActivity activity;
        int requestCode = -1;
        String tag = "default";
        boolean cancelable = true;
        Bundle params;
        String title;
        String message;
        String[] items;
        String positiveLabel;
        String negativeLabel;

        /**
         * The bound on the generic type makes the compiler check the same rule that onAttach
         * checks at run time: the host must be a FragmentActivity and a DialogCallback.
         */
        public <F extends FragmentActivity & DialogCallback> Builder(F f) {
            activity = f;
        }

        public Builder setTitle(String t) {
            title = t;
            return this;
        }

        public Builder setMessage(String m) {
            message = m;
            return this;
        }

        public Builder setPositiveLabel(String l) {
            positiveLabel = l;
            return this;
        }

        public Builder setNegativeLabel(String l) {
            negativeLabel = l;
            return this;
        }

        public Builder setRequestCode(int r) {
            requestCode = r;
            return this;
        }

        public void show() {
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putString("message", message);
            args.putStringArray("items", items);
            args.putString("positive_label", positiveLabel);
            args.putString("negative_label", negativeLabel);
            args.putBoolean("cancelable", cancelable);
            // params is stored only when set, so the callbacks receive null otherwise.
            if (params != null) {
                args.putBundle("params", params);
            }
            AlertDialogFragment f =new AlertDialogFragment();
            args.putInt("request_code", requestCode);
            f.setArguments(args);
            // The dialog is added through the activity's support FragmentManager under tag, which
            // is "default" unless changed.
            f.show(activity.getSupportFragmentManager(), tag);
        }
    }
}
