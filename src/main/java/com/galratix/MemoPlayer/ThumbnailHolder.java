/*
 * Holds a Bitmap thumbnail and a text label through plain getters and setters with no checks; both
 * start null.
 */
package com.galratix.MemoPlayer;

import android.graphics.Bitmap;

public class ThumbnailHolder {

    private Bitmap thumbnail;

    private String label;

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

}
