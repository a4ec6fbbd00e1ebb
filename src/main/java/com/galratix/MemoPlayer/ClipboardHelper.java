/*
 * Copies plain text to the system clipboard, choosing at construction the clipboard service class
 * that fits the running API level and using whichever one was set on each copy.
 */
package com.galratix.MemoPlayer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;

public class ClipboardHelper {
    /** class variable */
    private android.content.ClipboardManager clipboardManager  = null;
    private android.text.ClipboardManager legacyClipboard = null;
    private Activity activity;
    
    public ClipboardHelper (Activity activity) {
        // ClipBoardManagerを取得
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && clipboardManager == null) {
            clipboardManager = (android.content.ClipboardManager)activity.getSystemService(activity.getApplicationContext().CLIPBOARD_SERVICE);
        } else if (legacyClipboard == null) {
            legacyClipboard = (android.text.ClipboardManager)activity.getSystemService(activity.getApplicationContext().CLIPBOARD_SERVICE);
        }
        this.activity = activity;
    }
    
    /** テキストをコピー */
    @SuppressLint("NewApi")
    public void copyText(String title, String content) {
        // The constructor sets only one of the two managers, so a non-null modern one means API 11
        // or later; the legacy one takes only the text and drops the title.
        if (clipboardManager != null) {
            android.content.ClipData clipData = android.content.ClipData.newPlainText(title, content);
            clipboardManager.setPrimaryClip(clipData);
        } else {
            legacyClipboard.setText(content);
        }
    }
}
