/*
 * Holds one caption: its text, a StringBuilder for assembling text, and start and end times. It
 * implements Parcelable so it can be carried in an Intent or Bundle and rebuilt through CREATOR.
 */
package com.galratix.MemoPlayer;

import android.os.Parcel;
import android.os.Parcelable;

public class MyClsCaption implements Parcelable
{
	public String text;
	public StringBuilder textBuilder = new StringBuilder();

	/**
	 * Both times start at the same negative value until they are assigned.
	 */
	public double startTime = -7777777.0;
	public double endTime   = -7777777.0;
	
	
	public MyClsCaption(){}
	
	
	// ParcelableなCreatorを生成
	// Parcelからプロパティを復元(読み込み)時に使用する
	public static final Creator<MyClsCaption> CREATOR = new Creator<MyClsCaption>() 
	{
		@Override
		public MyClsCaption createFromParcel(Parcel in) 
		{
			return new MyClsCaption(in);
		}

		@Override
		public MyClsCaption[] newArray(int size)
		{
			return new MyClsCaption[size];
		}
	};

	// Parcelに保持した値から、文字列、数値を再生成、設定する
	private MyClsCaption(Parcel in) 
	{
		text 		 = in.readString();
		// The fields must be read in the same order writeToParcel writes them. The builder travels
		// as a Serializable, and the result is cast back to StringBuilder.
		textBuilder   = (StringBuilder) in.readSerializable();
		startTime    = in.readDouble();
		endTime      = in.readDouble();
	}

	@Override
	public int describeContents() 
	{
		return 0;
	}

	// Parcelableに値を保存(書き込み)
	// プロパティを保存(書き込み)するには、Parcelに書き込み
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeString (text);
		dest.writeSerializable (textBuilder);
		dest.writeDouble (startTime);
		dest.writeDouble (endTime);
	}

}
