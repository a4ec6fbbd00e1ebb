/*
 * Static helpers for the memo player: a two-hour memo window and a usage counter kept in default
 * SharedPreferences, network and external-storage checks, text-file writing, reading and listing
 * under the app directory from StorageUtil, character trimming, date stamps, dp conversion and
 * lenient number parsing. saveMemoStartTime stores the window start under
 * "memoInfStartMilliSecond", which both isMemoAllowed and getRemainingTimeText read. writeTextFile
 * and readTextLines take paths relative to the app directory, and saveFileListing uses the strip
 * helpers and writeTextFile to store a listing in tmp/forLv.txt. The class itself holds no state.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MemoHelper {
    
    /**残り時間の文字列を取得する */
    public static String getRemainingTimeText(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // 値を取得
        Long nowMilliSec = System.currentTimeMillis();
        Long memoInfStartTime = sp.getLong("memoInfStartMilliSecond", 0L);
        // A start time of 0 means saveMemoStartTime has never run, so no time is shown as left.
        if (memoInfStartTime == 0L) return "00:00:00";
        
        // 残り時間を計算
        Long remainingTime = Math.max(
            TimeUnit.HOURS.toMillis(2) - (nowMilliSec - memoInfStartTime),
            0
        );
        
        // HH:MM:SS形式の文字列にする
        return String.format("%02d:%02d:%02d",
            TimeUnit.MILLISECONDS.toHours(remainingTime),
            TimeUnit.MILLISECONDS.toMinutes(remainingTime) -
            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
            TimeUnit.MILLISECONDS.toSeconds(remainingTime) -
            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime))
        );
    }
    
    /**メモ作成が許可されているか */
    public static boolean isMemoAllowed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    
        // 100回未満か
        if (sp.getLong("totalMakeMemoCounter", 0L) < 100)
            return true;
        
        // 値を取得
        Long nowMilliSec = System.currentTimeMillis();
        Long memoInfStartTime = sp.getLong("memoInfStartMilliSecond", 0L);
        
        // 2時間以内か
        if (memoInfStartTime == 0) return false;
        if (nowMilliSec - memoInfStartTime
            < TimeUnit.HOURS.toMillis(2)) return true;
        
        return false;
    }
    
    /**メモ作成開始時刻を保存 */
    public static void saveMemoStartTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = sp.edit();
        
        // 保存
        ed.putLong("memoInfStartMilliSecond", System.currentTimeMillis());
        // commit writes synchronously, so a following isMemoAllowed call on this thread sees the
        // new start time.
        ed.commit();
    }
    
    /**ネットワークに接続しているか */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm
        = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as not
        // connected.
        if (ni != null) return ni.isConnected();
        else            return false;
    }
    
    /**アプリの外部ストレージディレクトリのパスを取得 */
    public static String getAppExternalDir(Context context) {
        // The result always ends with "/", so callers append a relative name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath()
               + "/Android/data/" + context.getPackageName() + "/";
    }
    
    /**外部ストレージが利用可能か */
    public static boolean isExternalStorageAvailable() {
        boolean mExternalStorageWriteable, mExternalStorageReadable;
        String state = Environment.getExternalStorageState();
        
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageReadable = true;
            mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            mExternalStorageReadable = true;
            mExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            mExternalStorageReadable = false;
            mExternalStorageWriteable = false;
        }
        
        // A read-only mount returns false, since callers here need to write.
        if (mExternalStorageReadable && mExternalStorageWriteable)
            return true;
        else
            return false;
    }
    
    /**ファイルに書き込む(引数パスはアプリディレクトリ内から続く部分) */
    public static boolean writeTextFile(String path, String text, boolean openAppend) {
        // パスの分解
        String[] filePathes;
        String fileName;
        String directoryPath = "";
        
        // パス文字列を取得、ファイル名がない場合はデフォルトファイル名をセット
        filePathes = path.split("/", -1);
        // The -1 limit keeps trailing empty parts, so a path ending in "/" yields an empty last
        // part and the default name "tmpFile.txt".
        fileName = filePathes[filePathes.length-1].isEmpty() ? "tmpFile.txt" : filePathes[filePathes.length-1];
        // A leading "/" gives an empty first part that is skipped; e.g. "/logs/a/b.txt" and
        // "logs/a/b.txt" both give directoryPath "/logs/a" and fileName "b.txt", while "b.txt"
        // gives an empty directoryPath.
        if (filePathes[0].isEmpty()) {
            for (int i = 1;i < filePathes.length - 1;i++) {
                directoryPath += ("/" + filePathes[i]);
            }
        } else {
            for (int i = 0;i < filePathes.length - 1;i++) {
                directoryPath += ("/" + filePathes[i]);
            }
        }
        
        // 外部ストレージに対して書き込み
        try {
            if (isExternalStorageAvailable()) {
                // ディレクトリを取得し作成
                File directory = new File(StorageUtil.getAppDirectory() + directoryPath);
                // mkdirs creates any missing parent folders; its result is not checked, so a
                // failure shows up as an IOException when the stream opens.
                directory.mkdirs();
                
                // ファイルを取得し、書き込む
                File fileToWrite = new File(directory, fileName);
                // openAppend true adds to the end of an existing file; false replaces its
                // contents.
                FileOutputStream fileOutputStream = new FileOutputStream(fileToWrite, openAppend);
                // No charset is given, so the platform default encoding is used.
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                outputStreamWriter.write(text);
                outputStreamWriter.flush();
                outputStreamWriter.close();
                return true;
            } else {
                // 外部ストレージ書き込みができない
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure is reported as false rather than thrown.
            return false;
        }
    }
    
    /**ファイルを読み込む */
    public static String[] readTextLines(String filepath) {
        // パス文字列の整形
        String fileName, directoryPath = "";
        // E.g. "/logs/a/b.txt" becomes "logs/a/b.txt", then directoryPath "logs/a" and fileName
        // "b.txt"; with no "/" the directory part stays empty.
        filepath = stripLeading(filepath, "/");
        int idx = filepath.lastIndexOf('/');
        if (idx != -1) {
            directoryPath = filepath.substring(0,idx);
            filepath = filepath.substring(idx + 1);
        }
        fileName = filepath.isEmpty() ? "tmpFile.txt" : filepath;
        
        // 外部ストレージの状態を取得
        String state = Environment.getExternalStorageState();

        
        // ファイルを開いて読み込み
        File fileToRead;
        // A missing file skips reading and returns null.
        fileToRead = new File(StorageUtil.getAppDirectory() + directoryPath + "/" + fileName);
        if (fileToRead.exists()) {
            // 外部ストレージを読み書き可能か
            boolean mExternalStorageWriteable, mExternalStorageReadable;
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // We can read and write the media
                mExternalStorageReadable = true;
                mExternalStorageWriteable = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                // We can only read the media
                mExternalStorageReadable = true;
                mExternalStorageWriteable = false;
            } else {
                // Something else is wrong. It may be one of many other states, but all we need
                //  to know is we can neither read nor write
                mExternalStorageReadable = false;
                mExternalStorageWriteable = false;
            }
            
            // 読み込み
            StringBuilder sb = new StringBuilder();
            // Reading needs a read-write mount here, so a read-only mount also returns null.
            if (mExternalStorageReadable && mExternalStorageWriteable) {
                try {
                    FileInputStream in = new FileInputStream(fileToRead);
                    // When FileEncodingDetector finds no charset, UTF-8 is used.
                    String encode = new FileEncodingDetector(fileToRead.getPath()).detectCharset();
                    BufferedReader reader;
                    if (encode == null) {
                        reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    }
                    else {
                        reader = new BufferedReader(new InputStreamReader(in, encode));
                    }
                    
                    // 1行ずつ空白行以外を読み込み
                    String str;
                    while((str = reader.readLine()) != null) {
                        // Blank lines are dropped and the rest are joined with "\n", so a file
                        // with lines "a", "", "b" returns {"a", "b"}; a file of only blank lines
                        // returns one empty string.
                        if (!str.equals("")) {
                            if (sb.length() > 0)   sb.append("\n");
                            sb.append(str);
                        }
                    }
                    
                    // ストリームなどを閉じる
                    in.close();
                    reader.close();
                    return sb.toString().split("\n", -1);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // null covers a missing file, unusable storage and read errors.
        return null;
    }
    
    /**ファイル一覧を取得し保存 */
    public static boolean saveFileListing(String directoryPath) {
        // パスを整形
        directoryPath = stripLeading(directoryPath, "/");
        directoryPath = stripTrailing(directoryPath, "/");
        String absPath = StorageUtil.getAppDirectory() + directoryPath;
        
        // ファイル一覧を取得
        File files[] = new File(absPath).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read.
        if (files == null)   return false;
        List<File> filelist = new ArrayList<>(Arrays.asList(files));
        
        // 1行ずつ書き込む
        StringBuilder sb = new StringBuilder();
        for (int i = 0, j = filelist.size();i < j;i++) {
            String fileName = filelist.get(i).getName();
            // The two tmpLastList files are left out; every other entry, folders included, is
            // written one per line with a trailing newline.
            if (!fileName.equals("tmpLastList_play.txt") && !fileName.equals("tmpLastList_sleep.txt")) {
                sb.append(fileName);
                sb.append("\n");
            }
        }
        // Overwrites any earlier listing, so the file always reflects the latest call.
        return writeTextFile("tmp/forLv.txt", sb.toString(), false);
    }
    
    /**ファイル一覧を取得しArrayListを返す */
    static public ArrayList<String> listFileNames(String absPath) {
        // ファイル一覧を取得
        File files[] = new File(absPath).listFiles();
        // A missing or unreadable directory gives an empty list rather than null.
        if (files == null)   return new ArrayList<>();
        List<File> filelist = new ArrayList<>(Arrays.asList(files));
        
        ArrayList<String> filenames = new ArrayList<>();
        for (int i = 0, j = filelist.size();i < j;i++)
            if (filelist.get(i).isFile())   filenames.add(filelist.get(i).getName());
        return filenames;
    }
    
    /** 文字列の先頭のstrに含まれる文字を削除する。 */
    public static String stripLeading(String text, String str) {
        // null and empty text are returned unchanged.
        if (text == null || text.length() == 0)   return text;
        
        int start = 0;
        int end = text.length();
        
        if (str == null) {
            // With a null str, whitespace is stripped instead of listed characters.
            while ((end - 1 - start != 0) && Character.isWhitespace(text.charAt(start)))
                start++;
        } else if (str.length() == 0) {
            return text;
        } else {
            // The loop stops with one character left, so "///" becomes "/" while "//a" becomes
            // "a".
            while ((end - 1 - start != 0) && str.indexOf(text.charAt(start)) != -1)
                start++;
        }
        return text.substring(start, end);
    }
    
    /** 文字列の末尾のstrに含まれる文字を削除する。 */
    public static String stripTrailing(String text, String str) {
        if (text == null || text.length() == 0)   return text;
        
        int start = 0;
        int end = text.length();
        
        if (str == null) {
            while (end != 0 && Character.isWhitespace(text.charAt(end - 1)))
                end--;
        } else if (str.length() == 0) {
            return text;
        } else {
            // Unlike stripLeading this can strip everything, so "///" becomes "" and "a//" becomes
            // "a".
            while (end != 0 && str.indexOf(text.charAt(end - 1)) != -1)
                end--;
        }
        return text.substring(start, end);
    }
    
    /**現在時刻の取得(YYYY-MM-DD--HH-MM形式) */
    public static String getDateTimeStamp() {
        // Uses the device's default time zone, so the stamp is local time.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        // Calendar.MONTH is zero-based, hence the +1; Locale.US keeps ASCII digits, and the dashes
        // keep the stamp usable in file names.
        return String.format(Locale.US, "%04d-%02d-%02d--%02d-%02d",
                             calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                             calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY),
                             calendar.get(Calendar.MINUTE));
    }
    
    /**現在日付の取得(YYYY-MM-DD形式) */
    public static String getDateStamp() {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        return String.format(Locale.US, "%04d-%02d-%02d",
                             calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                             calendar.get(Calendar.DATE));
    }
    
    /**dpをpxに変換する */
    public static float dpToPx(float dp, Context context){
        // density is the display's scale factor, e.g. 2.0 turns 16 dp into 32 px; the result is
        // not rounded.
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }
    
    /**decimal文字列をint型に変換する。エラーならdefaultValueを返す。 */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Integer.parseInt does not trim, so " 12" or "1.5" return defaultValue, as does a
            // null value.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static Long parseLongOrDefault(String value, Long defaultValue) {
        try {
            // Values outside the long range also fail to parse and return defaultValue.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static Double parseDoubleOrDefault(String value, Double defaultValue) {
        try {
            // Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3" or
            // "NaN".
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
    
    public static Float parseFloatOrDefault(String value, Float defaultValue) {
        try {
            // Float.parseFloat accepts the same forms as Double.parseDouble, and values beyond
            // float range become infinity rather than defaultValue.
            return Float.parseFloat(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
