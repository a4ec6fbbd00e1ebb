package com.galratix.MemoPlayer;

import android.content.Intent;
import android.view.View;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * reviewActivity_listMemoMediaFilter over the stream memos: memoStream/<youtube id>_0_memo[Word]WithPlayer10.txt,
 * titled from the url list, with the Stream keys.
 */
public class reviewActivityStream_listMemoMediaFilter extends reviewActivity_listMemoMediaFilter {

    @Override
    protected String mediaType() {
        return "Stream";
    }

    @Override
    protected String pickFlagKey() {
        return "flagReviewMemoPickStream";
    }

    /** The stream memo files of this kind (FlagWord: word memos); streams have the one player 10. */
    @Override
    public void loadMemoFiles() {
        memoFiles = new ArrayList<>();
        File[] memoList = new File(StorageUtil.getAppDirectory() + "memoStream").listFiles();
        if (memoList != null) {
            for (File file : memoList) {
                if (file.getName().endsWith(flagWord ? "_memoWordWithPlayer10.txt" : "_memoWithPlayer10.txt")) {
                    memoFiles.add(file);
                }
            }
        }
        items = new ArrayList<>();
        buildItems();
    }

    /** "<youtube id>_0" to the stream's title, for the streams outside the deactivated categories. */
    @Override
    protected HashMap<String, String> loadMediaMap() {
        HashMap<String, String> mediaMap = new HashMap<>();
        for (UrlEntry entry : UrlEntry.loadEntries(deactivatedFullPaths)) {
            mediaMap.put(entry.youtubeId + "_0", entry.title);
        }
        return mediaMap;
    }

    @Override
    public void btnClick_folderFilter(View v) {
        Intent intent = new Intent(this, playActivityStream_listFolderFilter.class);
        intent.putExtra("mode", "review");
        intent.putExtra("flagWord", flagWord);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }
}
