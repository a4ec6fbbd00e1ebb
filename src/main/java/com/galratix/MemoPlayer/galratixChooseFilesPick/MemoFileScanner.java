/*
 * Reads the list file data/noMediaStoreList.txt under the app directory and returns media paths
 * from it. One method returns every listed path still on disk. The other returns only the paths
 * that have matching memo text files in the memoAudio or memoVideo folder. Each list line holds
 * fields split by " |@| ": the first is the media path and the second helps build the memo key.
 * Both methods check external storage state first and share no state, and each returns an empty
 * list when the list file is absent.
 */
package com.galratix.MemoPlayer.galratixChooseFilesPick;

import android.os.Environment;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MemoFileScanner
{

    // ------------------
    // public
    // ------------------

    static public ArrayList<String> getNoMediaPaths()
    {

        // Both flags end up true only for MEDIA_MOUNTED. The read below needs both, so a read-only
        // mount or any other state yields an empty list.
        boolean mFlagWriteDevice = false;
        boolean mFlagReadDevice = false;

        String extFileStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extFileStatus)) {
            // フラグを設定（読み取り処理を実践）
            mFlagReadDevice = true;
            // フラグを設定（書き込み処理を実践）
            mFlagWriteDevice = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extFileStatus)) {
            // フラグを設定（読み取り処理を実践）
            mFlagReadDevice = true;
            // フラグを設定（書き込み処理を実践しない）
            mFlagWriteDevice = false;
        } else {
            // フラグを設定（読み取り処理を実践しない）
            mFlagReadDevice = false;
            // フラグを設定（書き込み処理を実践しない）
            mFlagWriteDevice = false;
        }

        ArrayList<String> noMediaList = new ArrayList<String>();

        // mkdirs runs before the existence check, so the data directory is created even when this
        // returns early with no entries.
        File fl = new File(StorageUtil.getAppDirectory() + "data");
        fl.mkdirs();
        File noMediaStoreList = new File(fl, "noMediaStoreList.txt");
        if (!noMediaStoreList.exists()) {
            return noMediaList;
        }

        if (mFlagReadDevice && mFlagWriteDevice) {
            try {
                // ファイル読み込み
                InputStream in = new FileInputStream(noMediaStoreList);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    // Blank lines are skipped. Any other line splits into at least one field, so
                    // fields[0] always exists, and "/sd/a.mp3 |@| x" gives ["/sd/a.mp3", "x"];
                    // limit -1 keeps trailing empty fields.
                    if (line.isEmpty()) {
                        // 空なら
                        continue;
                    }

                    // 区切り文字で分割（先頭はメディアのパス）
                    String[] fields = line.split(" \\|@\\| ", -1);

                    // ファイルなければ
                    if (!new File(fields[0]).exists()) {
                        // Entries whose media file no longer exists are dropped. The result keeps
                        // file order, and duplicate lines stay duplicated.
                        continue;
                    }

                    noMediaList.add(fields[0]);
                }
                br.close();
                in.close();

                return noMediaList;
            } catch (IOException e) {
                // On an IOException the entries gathered before the failure are still returned by
                // the final return.
                e.printStackTrace();
            }
        }

        return noMediaList;
    }

    /**
     * Returns media paths from the no-media list that have a matching memo file. The audio flag
     * selects memoAudio when true and memoVideo when false, and word selects the memoWord suffix
     * family. Returns an empty list if the memo directory is missing or empty.
     */
    static public ArrayList<String> getMemoPaths(boolean audio, boolean word)
    {

        // As in getNoMediaPaths, both flags are true only for MEDIA_MOUNTED, and the list file is
        // read only in that state.
        boolean mFlagWriteDevice = false;
        boolean mFlagReadDevice = false;

        String extFileStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extFileStatus)) {
            // フラグを設定（読み取り処理を実践）
            mFlagReadDevice = true;
            // フラグを設定（書き込み処理を実践）
            mFlagWriteDevice = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extFileStatus)) {
            // フラグを設定（読み取り処理を実践）
            mFlagReadDevice = true;
            // フラグを設定（書き込み処理を実践しない）
            mFlagWriteDevice = false;
        } else {
            // フラグを設定（読み取り処理を実践しない）
            mFlagReadDevice = false;
            // フラグを設定（書き込み処理を実践しない）
            mFlagWriteDevice = false;
        }

        ArrayList<String> memoPathList = new ArrayList<String>();

        File[] files;
        HashMap<String, String> memoMap = new HashMap<String, String>();

        File fl = null;
        if (audio) {
            fl = new File(StorageUtil.getAppDirectory() + "memoAudio");
        } else {
            fl = new File(StorageUtil.getAppDirectory() + "memoVideo");
        }
        files = fl.listFiles();
        if (files == null) {
            return new ArrayList<String>();
        }

        // The files are copied into a mutable list because the loop removes non-matching entries
        // in place.
        List<File> fileList = new ArrayList<File>(Arrays.asList(files));

        for (int i = 0; i < fileList.size(); i++) {

            // lastIndexOf finds the final underscore, so "song_abc_memoWithPlayer1.txt" gives the
            // suffix "_memoWithPlayer1.txt". A name without an underscore gets -1 and is removed.
            int indexUnderBarFirst = fileList.get(i).getName().lastIndexOf('_');

            String suffixVal = "";
            if (indexUnderBarFirst != -1) {
                suffixVal = fileList.get(i).getName().substring(indexUnderBarFirst);
            }

            // word picks which three suffixes count: false accepts _memoWithPlayer0/1/2.txt and
            // true accepts _memoWordWithPlayer0/1/2.txt.
            if (indexUnderBarFirst != -1
                    && ((word == false && (suffixVal.equals("_memoWithPlayer0.txt") || suffixVal
                    .equals("_memoWithPlayer1.txt") || suffixVal
                    .equals("_memoWithPlayer2.txt"))) || (word == true && (suffixVal
                    .equals("_memoWordWithPlayer0.txt")
                    || suffixVal.equals("_memoWordWithPlayer1.txt") || suffixVal
                    .equals("_memoWordWithPlayer2.txt"))))) {
                // For a name like "song_abc_memoWithPlayer0.txt", subb is "song_abc" and the map
                // gets the key "song_abc" with the value "song", so names of one base name with
                // differing second parts keep a key each.
                String subb = fileList.get(i).getName().substring(0, indexUnderBarFirst);
                // 接尾辞を除いた名前をキーに、最後の'_'より前を値に登録
                int index2 = subb.lastIndexOf('_');
                // A stem without a further underscore, such as "song" from
                // "song_memoWithPlayer0.txt", stays in the list but adds no key, so it can never
                // match a line.
                if (index2 != -1) {
                    memoMap.put(subb, subb.substring(0, index2));
                }
            } else {
                // After a removal the next file shifts into slot i, so i-- makes the loop visit
                // it. Emptying the list returns before the list file is opened.
                fileList.remove(i);
                if (fileList.size() == 0) {
                    return new ArrayList<String>();
                }
                i--;
            }
        }

        File dataDir = new File(StorageUtil.getAppDirectory() + "data");
        dataDir.mkdirs();
        File noMediaStoreList = new File(dataDir, "noMediaStoreList.txt");
        if (!noMediaStoreList.exists()) {
            return memoPathList;
        }

        if (mFlagReadDevice && mFlagWriteDevice) {
            try {
                // ファイル読み込み
                InputStream in = new FileInputStream(noMediaStoreList);
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    if (line.isEmpty()) {
                        // 空なら
                        continue;
                    }

                    String[] fields = line.split(" \\|@\\| ", -1);

                    // ファイルなければ
                    if (!new File(fields[0]).exists()) {
                        continue;
                    }

                    // メモファイルが存在するメディアのみ追加
                    String name = org.apache.commons.io.FilenameUtils.getBaseName(fields[0]);
                    // A line matches when "name_" plus the second field is a key. The line must
                    // therefore contain at least two fields, or fields[1] throws.
                    if (memoMap.containsKey(name + "_" + fields[1])) {
                        // For "/sd/song.mp3" with second field "abc", the base name is "song" and
                        // the key "song_abc" matches a memo file named
                        // "song_abc_memoWithPlayer0.txt".
                        memoPathList.add(fields[0]);
                    }
                }
                br.close();
                in.close();

                return memoPathList;
            } catch (IOException e) {
                // As above, an IOException still returns the matches found before it.
                e.printStackTrace();
            }
        }

        return memoPathList;
    }

}
