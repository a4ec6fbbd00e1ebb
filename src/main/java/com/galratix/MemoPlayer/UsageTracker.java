/*
 * Keeps daily and running totals of memo count and play time in default SharedPreferences. The
 * daily values belong to memoCountDay. When today's stamp differs from it, that day's values are
 * appended as "day count millis" to playHistory.txt and the daily counters reset. On a load where
 * both totals are zero, the totals are rebuilt by summing that file. recordPlayTime adds the time
 * since sessionStart. countMemo changes only memory until the next save.
 */
package com.galratix.MemoPlayer;

import android.content.Context;
import android.content.SharedPreferences;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UsageTracker {
    private Integer memoCount;
    /**
     * Daily play time in milliseconds as an int, so it holds at most about 24.8 days
     * (2,147,483,647 ms). It is reset at each day change.
     */
    private Integer playMillis;
    private String memoCountDay;
    private Long totalMemoCount;
    private Long totalPlayMillis;
    private Long sessionStart; // record current play start time
    private Long tickTime;
    /**
     * Used by resetDailyIfNeeded. The constructor's load uses its parameter, because this field is
     * assigned only after load.
     */
    private Context context;

    public UsageTracker(Context context) {
        load(context);
        // The first recordPlayTime therefore counts time since this tracker was created.
        sessionStart = System.currentTimeMillis();
        this.context = context;
    }

    public void recordPlayTime(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = today();
        Date d1 = null;
        try {
            // If either stamp fails to parse, d1 or d2 stays null, and the subtraction below
            // throws NullPointerException.
            d1 = sdf.parse(today);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date d2 = null;
        try {
            d2 = sdf.parse(memoCountDay);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Divides the millisecond gap by 86,400,000. Any non-zero result, forward or backward,
        // counts as a new day. For example, a stored day two days earlier gives 2.
        int deltaDays = (int) ((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
        if (deltaDays != 0) {
            tickTime= System.currentTimeMillis();
            // The time since the last tick is added to the old day before appendHistory writes it.
            // So the whole interval goes to the previous day, and then the daily counters are
            // reset.
            playMillis += (int)(tickTime - sessionStart);//瞬間の再生時間をミリ秒で出す
            totalPlayMillis += (int)(tickTime - sessionStart); //累積の再生時間もミリ秒で出す
            sessionStart= System.currentTimeMillis();
            appendHistory();
            memoCount = 0;
            playMillis = 0;
            memoCountDay = today;
        }else {
            tickTime = System.currentTimeMillis();
            playMillis+= (int) (tickTime - sessionStart);  //日次の再生記録
            totalPlayMillis += (int) (tickTime - sessionStart); //累積の再生記録
            sessionStart = System.currentTimeMillis();
        }
        // Saves on every call, so the daily and total values persist even when the day has not
        // changed.
        save(context);
    }

    private void load(Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        memoCount = sharedPreferences.getInt("memoCounter", 0);
        playMillis = sharedPreferences.getInt("playMiliSecond", 0);
        // A first run starts on the current day, so no rollover happens right away.
        memoCountDay = sharedPreferences.getString("memoCountDay", today());
        totalMemoCount = sharedPreferences.getLong("totalMakeMemoCounter", 0L);
        totalPlayMillis = sharedPreferences.getLong("totalPlayMiliSecond", 0L);

        // Zero totals are taken to mean the history was never imported. If the file is missing,
        // the totals stay zero and the import is tried again on every load.
        if((0L==totalMemoCount)&&(0L==totalPlayMillis)){
            importHistory();
            save(context);
        }

    }

    private void importHistory(){
        String pathPlayHistory = StorageUtil.getAppDirectory() + "data/playHistory.txt";
        File history = new File(pathPlayHistory);

        if(history.exists()) {
            // File is found
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(history);
                //                    元ファイルの文字コード判定
                BufferedReader bufferedReader = null;
                FileEncodingDetector byteAnalizer = new FileEncodingDetector(pathPlayHistory);
                // A null result from FileEncodingDetector falls back to UTF-8.
                String detectedCharset = byteAnalizer.detectCharset();

                if (detectedCharset == null) {
                    bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, "UTF-8"));
                } else {
                    bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream, detectedCharset));
                }
                String readStr = null;
                String delims = " ";
                while((readStr = bufferedReader.readLine()) != null){
                    if (!readStr.isEmpty()) {
                        String[] tokens = readStr.split(delims);
                        if (tokens != null) {
                            // Only lines with exactly three space-separated tokens count, which is
                            // the "day count millis" shape that appendHistory writes. Tokens 1 and
                            // 2 are added to the totals.
                            if (3 == tokens.length) {
                                totalMemoCount += MemoHelper.parseLongOrDefault(tokens[1], 0L);
                                totalPlayMillis += MemoHelper.parseLongOrDefault(tokens[2], 0L);
                            }
                        }
                    }
                }
                fileInputStream.close();
                bufferedReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void save(Context context){
        SharedPreferences.Editor editor;
        editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("memoCountDay",memoCountDay);
        editor.putInt("memoCounter", memoCount);
        editor.putInt("playMiliSecond", playMillis);
        editor.putLong("totalMakeMemoCounter", totalMemoCount);
        editor.putLong("totalPlayMiliSecond", totalPlayMillis);
        // commit writes at once instead of in the background.
        editor.commit();
    }

    /**
     * Not saved here. The counts last only if a later recordPlayTime or day rollover saves them.
     */
    public void countMemo(){
        memoCount++;
        totalMemoCount++;
    }

    /**
     * Same day check as recordPlayTime, but it adds no play time and leaves sessionStart
     * unchanged.
     */
    public void resetDailyIfNeeded(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = today();
        Date d1 = null;
        try {
            d1 = sdf.parse(today);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Date d2 = null;
        try {
            d2 = sdf.parse(memoCountDay);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        int deltaDays = (int) ((d1.getTime() - d2.getTime()) / (1000 * 60 * 60 * 24));
        if (deltaDays != 0) {
            appendHistory();
            playMillis = 0;
            memoCount = 0;
            memoCountDay = today;
            save(context);
        }
    }

    private boolean appendHistory(){
        boolean isWritable = false;
        String storageState = Environment.getExternalStorageState();

        // Writes only when external storage is MEDIA_MOUNTED. In any other state it returns false
        // and that day's line is lost, though callers still reset the daily counters.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // We can read and write the media
            isWritable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
            // We can only read the media
            isWritable = false;
        }

        if(isWritable){
            try {
                    FileOutputStream fileOutputStream = null;
                    OutputStreamWriter outputStreamWriter = null;
                    File dir = new File(StorageUtil.getAppDirectory()+"data");
                    dir.mkdirs();
                    File file = new File(dir,"playHistory.txt");
                    // true opens the file for appending, so each rollover adds one line. The
                    // writer uses the platform default charset.
                    fileOutputStream = new FileOutputStream(file,true);
                    outputStreamWriter = new OutputStreamWriter(fileOutputStream);
                    StringBuilder sbLog = new StringBuilder();
                    // The field order here must match what importHistory reads: count in token 1
                    // and millis in token 2.
                    sbLog.append(memoCountDay+" "+memoCount+" "+playMillis+"\n" );
                    outputStreamWriter.write(sbLog.toString());
                    outputStreamWriter.flush();
                    outputStreamWriter.close();
                    return true;
            } catch (IOException e) {
                e.printStackTrace();
                }
        }
        return false;
    }
    public Integer getMemoCount(){
        return memoCount;
    }

    public Integer getPlayMillis(){ //再生時間を出す
        return playMillis;
    }

    public Long getTotalMemoCount(){
        return totalMemoCount;
    }

    public Long getTotalPlayMillis(){
        return totalPlayMillis;
    }

    private String today(){

        // The stamp is parsed with the yyyy-MM-dd pattern in both date checks.
        return MemoHelper.getDateStamp();
    }
}
