/*
 * Implemented by the activity; ImagePageFragment casts its activity to this when an image is
 * tapped.
 */
package com.galratix.MemoPlayer.dialog;

/**
 * ダイアログ内のページFragmentから、ホストActivity経由で
 * ImageViewerDialogを取得するためのインターフェース。
 */
public interface ImageViewerHost {
    public ImageViewerDialog getViewer();
}
