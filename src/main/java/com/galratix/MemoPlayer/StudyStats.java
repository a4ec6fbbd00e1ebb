/*
 * Tracks today's study count and study time plus running totals, persisted in the default
 * SharedPreferences. Each finished day is also written to data/studyHistory.txt as a line "day
 * count milliseconds". The constructor loads the values and starts the session clock. recordStudy
 * counts one study, and checkDayChange rolls over without counting. On rollover the old day's line
 * is appended before the daily fields are reset, so the history holds the finished day's values.
 * saveStats credits the time elapsed since sessionStart and writes the preferences.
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

public class StudyStats {
	/**
	 * Compared with today by parsing both as yyyy-MM-dd, so it must stay in that format.
	 */
	private String studyDay;
	private Integer studyCounter;
	private Integer studyMiliSecond;
	private Long totalStudyCounter;
	private Long totalStudyMiliSecond;
	/**
	 * Start of the interval not yet credited. It is moved forward after each credit so no time is
	 * counted twice.
	 */
	private Long sessionStart;
	private Long lastCheckTime;
	private Context context;
	/**
	 * Stays false until recordStudy is called; before that, saveStats adds no elapsed time.
	 */
	private boolean studying = false;

	public StudyStats(Context context) {
		// Loads before starting the clock. The context is kept for checkDayChange, which saves
		// without being passed one.
		this.loadStats(context);
		sessionStart = System.currentTimeMillis();
		this.context = context;
	}

	public void saveStats(Context context) {
		if (studying) {
			lastCheckTime = System.currentTimeMillis();
			// The elapsed time is cast to int and added to both the daily and the total figure.
			// For example, 90,000 ms since sessionStart adds 90000 to each.
			studyMiliSecond += ((int) (lastCheckTime - sessionStart));
			totalStudyMiliSecond += ((int) (lastCheckTime - sessionStart));
			sessionStart = System.currentTimeMillis();
		}

		// A day with a counter of 0, such as just after checkDayChange, keeps no daily time, but
		// the total keeps whatever was added.
		if (studyCounter == 0) {
			studyMiliSecond = 0;
		}
		this.saveToPreferences(context);
	}

	private void loadStats(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.studyCounter = prefs.getInt("studyCounter", 0);
		this.studyMiliSecond = prefs.getInt("studyMiliSecond", 0);
		// Defaults to today, so a first run starts on the current day with no rollover.
		this.studyDay = prefs.getString("studyCountDay", today());
		this.totalStudyCounter = prefs.getLong("totalStudyCounter", 0L);
		this.totalStudyMiliSecond = prefs.getLong("totalStudyMiliSecond", 0L);

		// 累計が0のときは履歴ファイルから累計を読み込む
		if (totalStudyCounter == 0 && totalStudyMiliSecond == 0) {
			// Only adds into totals that are both zero. The rebuilt totals reach the preferences
			// at the next save.
			importHistory();
		}
	}

	private void importHistory() {
		BufferedReader br;
		FileInputStream inputStream;
		String readLine;

		String filePath = StorageUtil.getAppDirectory() + "data/studyHistory.txt";
		File targetFile = new File(filePath);
		if (targetFile.exists()) {
			try {
				inputStream = new FileInputStream(targetFile);
				FileEncodingDetector encodingDetector = new FileEncodingDetector(filePath);

				// Falls back to UTF-8 when no charset is detected.
				String charset = encodingDetector.detectCharset();
				if(charset == null){
					br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				}else{
					br = new BufferedReader(new InputStreamReader(inputStream, charset));
				}

				while ((readLine = br.readLine()) != null) { // 「日付 回数 ミリ秒」の形式で記録される
					if (!readLine.isEmpty()) {
						String[] data = readLine.split(" ");
						// Only lines that split into exactly three space-separated fields count.
						// "D 3 120000" adds 3 to the total counter and 120000 to the total
						// milliseconds; fields that fail to parse add the default 0.
						if(data != null && data.length == 3){
							totalStudyCounter += MemoHelper.parseLongOrDefault(data[1], 0L);
							totalStudyMiliSecond += MemoHelper.parseLongOrDefault(data[2], 0L);
						}
					}
				}
				inputStream.close();
				br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	 private void saveToPreferences(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("studyCountDay", this.studyDay);
		editor.putInt("studyCounter", this.studyCounter);
		editor.putInt("studyMiliSecond", this.studyMiliSecond);
		editor.putLong("totalStudyCounter", this.totalStudyCounter);
		editor.putLong("totalStudyMiliSecond", this.totalStudyMiliSecond);
		// commit writes synchronously; its boolean result is ignored.
		editor.commit();
	}

	public void recordStudy() {
		studying = true;
		String dateFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String today = this.today();
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(today);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			date2 = sdf.parse(this.studyDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Whole days between the stored day and today, with truncating division. Yesterday gives
		// 1; any non-zero value, including a negative one, triggers rollover.
		long days = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24);
		if (0 == days) {
			// 同じ日なので回数を増やすだけ
			studyCounter++;
		} else {
			// Credits the time elapsed up to now to the old day before it is written out.
			lastCheckTime = System.currentTimeMillis();
			studyMiliSecond += ((int) (lastCheckTime - sessionStart));
			totalStudyMiliSecond += ((int) (lastCheckTime - sessionStart));
			sessionStart = System.currentTimeMillis();

			// Appends using the old day's values, then starts the new day at 1 so this study is
			// counted there.
			appendHistoryFile();
			studyCounter = 1;
			studyMiliSecond = 0;
			this.studyDay = today;
		}
		// The total grows in both branches.
		totalStudyCounter++;
	}

	public void checkDayChange() {
		String dateFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		String today = this.today();
		Date date1 = null;
		Date date2 = null;
		try {
			date1 = sdf.parse(today);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		try {
			date2 = sdf.parse(this.studyDay);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long days = (date1.getTime() - date2.getTime()) / (1000 * 60 * 60 * 24);
		// Unlike recordStudy, this does not credit elapsed time before appending. It resets the
		// counter to 0 and saves right away.
		if (0 != days) {
			appendHistoryFile();
			studyMiliSecond = 0;
			studyCounter = 0;
			this.studyDay = today;

			saveToPreferences(context);
		}
	}

	private boolean appendHistoryFile() {
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();
		// Writes only when storage is MEDIA_MOUNTED. A read-only or any other state returns false
		// with nothing written.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to Know is we can neither read nor write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}

		if (mExternalStorageAvailable && mExternalStorageWriteable) {
			try {
				File extPath = new File(StorageUtil.getAppDirectory() + "data");
				extPath.mkdirs();
				File file1 = new File(extPath, "studyHistory.txt");
				// Append mode, so each rollover adds one line after the existing ones.
				FileOutputStream fos = new FileOutputStream(file1, true);
				OutputStreamWriter out = new OutputStreamWriter(fos);
				// Same three-field layout that importHistory parses.
				out.write(this.studyDay + " " + this.studyCounter + " " + this.studyMiliSecond + "\n");
				out.flush();
				out.close();
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public Integer getStudyCounter() {
		return this.studyCounter;
	}

	public Long getTotalCounter() {
		return this.totalStudyCounter;
	}

	public Long getTotalMiliSecond() {
		return this.totalStudyMiliSecond;
	}

	public Integer getStudyMiliSecond() {
		return this.studyMiliSecond;
	}

	public static boolean hasHistoryFile() {
		File file = new File(StorageUtil.getAppDirectory() + "data/studyHistory.txt");
		return file.exists();
	}

	private String today() {
		return MemoHelper.getDateStamp();
	}
}
