/*
 * Shows a titled alert dialog holding a WebView of a bundled HTML asset chosen by locale, and
 * tells the activity, as a LicenseListener, when it closes.
 */
package com.galratix.MemoPlayer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;

import com.galratix.MemoPlayer.R;

import java.util.Locale;

/**
 * ライセンス
 *
 */

public class LicenseDialog extends DialogFragment {

    private Dialog dialog;

    public Dialog onCreateDialog(final Bundle savedInstanceState){
        // Reuses the dialog already built, so the WebView loads only once per fragment instance.
        if(dialog != null) {
            return dialog;
        }
        View view = View.inflate(getActivity(), R.layout.dialog_license, null);
        WebView webView = (WebView) view.findViewById(R.id.web);
        String fileName;
        // Only the exact Japan locale gets the Japanese file; any other default, including
        // Japanese with another country, gets useful.html.
        if(Locale.JAPAN.equals(Locale.getDefault())) {
            fileName = "useful-ja.html";
        } else {
            fileName = "useful.html";
        }
        webView.loadUrl("file:///android_asset/" + fileName);

        dialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.license))
                .setView(view)
                .create();
        return dialog;
    }

    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skipped when the fragment is detached; otherwise the activity must implement
        // LicenseListener.
        if(getActivity() != null) {
            ((LicenseListener) getActivity()).onLicenseDismissed();
        }
    }
}
