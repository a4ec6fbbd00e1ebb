package com.galratix.MemoPlayer.galratixChooseFilesPick;

import android.content.Context;

import java.util.ArrayList;

/**
 * Rows of the stream picker: "::" categories as folders and stream items as files, shown and
 * checked as VideoFileAdapter shows local files. A stream's thumbnail needs the network, so its row
 * shows the placeholder icon.
 */
public class YoutubeFileAdapter extends VideoFileAdapter {

    /**
     * Overrides nothing; rows and check states behave exactly as in VideoFileAdapter.
     */
    public YoutubeFileAdapter(Context context, ArrayList<FileItem> files) {
        super(context, files);
    }
}
