/*
 * Reports developer flags by checking for marker files in the app directory.
 */
package com.galratix.MemoPlayer.state;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;

/**
 * 開発用フラグ
 * アプリのディレクトリに目印ファイルがあるかどうかで判定する
 */
public class DevFlags {

    public static boolean hasMainFlag() {
        // The file name is appended with no separator, so the directory string must end with one.
        File file = new File(StorageUtil.getAppDirectory() + "devflag.txt");
        if(file.exists()) {
            return true;
        }
        return false;
    }

    public static boolean hasSecondFlag() {
        File file = new File(StorageUtil.getAppDirectory() + "devflag2.txt");
        if(file.exists()) {
            return true;
        }
        return false;
    }

}
