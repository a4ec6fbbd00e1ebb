/*
 * Holds one memo segment: a name, start and end positions, playback speed, repeat count and
 * interval, plus label, comment, body text and a timestamp string. speedUp and speedDown change
 * the speed and then save the record through MemoSaver.writeDiffRecord. It implements
 * Serializable, so it can be written with Java serialization.
 */
package com.galratix.MemoPlayer;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class MemoRecord implements Serializable {
	private String name=""; //録音番号
	private int start; //開始時間
	private int end; //終了時間
	/**
	 * speedUp and speedDown keep it between 1 and 5, but setSpeed stores any value.
	 */
	private int speed; //再生速度
	private int repeat; //繰り返し回数
	private int interval; //繰り返し間隔
	private String label=""; //表記
	private String comment=""; //メモ
	private String body=""; //本文
	private String timestamp=""; //タイムスタンプ
	
    /**
     * @return 録音番号
     */
	public String getName() {
		return name;
	}
	
    /**
     * @param 録音番号
     */
	public void setName(String name) {
		this.name = name;
	}
	
    /**
     * @return 開始時間
     */
	public int getStart() {
		return start;
	}
    /**
     * @param 開始時間
     */
	public void setStart(int start) {
		this.start = start;
	}
    /**
     * @return 終了時間
     */
	public int getEnd() {
		return end;
	}
	
    /**
     * @param 終了時間
     */
	public void setEnd(int end) {
		this.end = end;
	}

    /**
     * @return 再生速度
     */
	public int getSpeed() {
		return speed;
	}
	
    /**
     * @param 再生速度
     */
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	
    /**
     * @return 繰り返し回数
     */
	public int getRepeat() {
		return repeat;
	}
	
    /**
     * @param 繰り返し回数
     */
	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}
	
    /**
     * @return  繰り返し間隔
     */
	public int getInterval() {
		return interval;
	}
	/**
     * @param 繰り返し間隔
     */
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	// レコードを保存する
	private void saveRecord(boolean isVideo, int studyPattern)
	{
		boolean bodyFlg = false; //本文の有無を判断
		if (body != null && !body.equals(""))
			bodyFlg = true;
		// Pattern 1 saves under the name with _0 appended, so "12" becomes "12_0"; any other
		// pattern uses the name unchanged.
		if (studyPattern == 1)
			MemoSaver.writeDiffRecord(name + "_0", start,end, body, body, label, "" , repeat, bodyFlg, speed, !isVideo, studyPattern, "");
		else
			MemoSaver.writeDiffRecord(name, start,end, body, body, label, "" , repeat, bodyFlg, speed, !isVideo, studyPattern, "");
	}
    // 再生スピードを上げる
	public void speedUp(boolean isVideo, int studyMode)
	{
		// At 5 the speed stays 5, yet the record is still saved.
		if (speed < 5)
			speed++;
		saveRecord(isVideo, studyMode);
	}
    // 再生スピードを下げる
	public void speedDown(boolean isVideo, int studyMode)
	{
		if (speed > 1)
			speed--;
		saveRecord(isVideo, studyMode);
	}
	// タイムスタンプの更新
	public void updateTimestamp()
	{
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());  
        // Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so month index
        // 2, day 5 at 9:07 gives year-3-5-9-7.
        timestamp  = cal.get(Calendar.YEAR) + "-"        
         + (cal.get(Calendar.MONTH) + 1) + "-"    
         + cal.get(Calendar.DAY_OF_MONTH) + "-"    
         + cal.get(Calendar.HOUR_OF_DAY)   + "-"    
         + cal.get(Calendar.MINUTE);
	}
    /**
     * @return  labelを取得します。
     */
	public String getLabel() {
		return label;
	}
	 /**
     * @param labelを設定します。
     */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
     * @return  commentを取得します。
     */
	public String getComment() {
		return comment;
	}
	/**
     * @param commentを設定します。
     */
	public void setComment(String comment) {
		this.comment = comment;
	}
	 /**
     * @return bodyを取得します。
     */
	public String getBody() {
		return body;
	}
	 /**
     * @param body を設定します。
     */
	public void setBody(String body) {
		this.body = body;
	}
    /**
     * @return  Timestamp を取得します。
     */
	public String getTimestamp() {
		return timestamp;
	}
    /**
     * @param Timestamp を設定します。
     */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
