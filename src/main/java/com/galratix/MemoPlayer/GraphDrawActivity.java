/*
 * Shows a chart of one daily metric over the last nDays days plus today, read from a history text
 * file, with an optional running-total line on a second Y axis. onCreate reads the range, the
 * second-axis flag and the mode from the Intent and passes them to setupChart. setupChart styles
 * the chart and sets the captions, and gets its data from createChartData. createChartData builds
 * the labels and fills its entry lists through loadHistoryEntries. The modes "review",
 * "reviewTime" and "reviewAveTime" read study history, and "playMemo" and "playTime" read play
 * history.
 */
package com.galratix.MemoPlayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GraphDrawActivity extends Activity {



	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_graph_draw);
		
		Intent intent = getIntent();
		// The day range falls back to 30 when the Intent has no "xdays" extra.
		int nDays = intent.getIntExtra("xdays", 30);
		boolean flagDoubleYaxis = intent.getBooleanExtra( "flagDoubleYaxis", false); 
		// The mode is matched by exact string in setupChart and loadHistoryEntries to choose the
		// captions, the file and the metric.
		String graphMode = intent.getStringExtra( "mode");

		setupChart( nDays, flagDoubleYaxis, graphMode );
	}

	
	
	
	private void setupChart(int nDays, boolean flagDoubleYaxis, String graphMode)
	{
		CombinedChart chart = (CombinedChart) this.findViewById( R.id.combined_chart);
		chart.setDescription(""); //説明テキスト

		// The right axis is only needed when createChartData adds the running-total line, which is
		// bound to it.
		chart.getAxisRight().setEnabled( flagDoubleYaxis);	//右側のＹ軸の表示
		chart.getAxisLeft().setEnabled( true );		//左側のＹ軸の表示
		
		chart.setDrawGridBackground( true );	//グラフの背景

		chart.setEnabled( true );
		chart.setTouchEnabled( false );
		chart.setPinchZoom( false );		//ピンチズーム
		chart.setDoubleTapToZoomEnabled( false );
		chart.setHighlightEnabled(false);		//ハイライトを消す
		chart.setDrawHighlightArrow(false);

		chart.setScaleEnabled(false);		//拡大縮小を無効化

		chart.getLegend().setEnabled( true ); //凡例の表示
		
		Legend legend = chart.getLegend();
		legend.setPosition(Legend.LegendPosition.ABOVE_CHART_LEFT);
		legend.setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.green));
		
		chart.setBackgroundColor( ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA));
		


		//背景のグレーアウトの色
		chart.getPaint(CombinedChart.PAINT_GRID_BACKGROUND).setColor( ContextCompat.getColor(getApplicationContext(), R.color.darkGrayNoA )  );


		YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setDrawLabels( true );  //Ｙ軸ラベルの表示
		leftAxis.setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.green ));
		
		if(flagDoubleYaxis)
		{
			YAxis rightAxis = chart.getAxisRight();
			// The right axis keeps its colour but draws no numbers, so only the left scale is
			// labelled.
			rightAxis.setDrawLabels( false ); //Ｙ軸ラベルの表示
			rightAxis.setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.yellow ));
		}
	
		
		XAxis xAxis = chart.getXAxis();
		xAxis.setDrawGridLines( true ); //X軸線一覧    
		// One label is drawn, then this many are skipped; for nDays 30 this gives 4, so one of
		// every five of the 31 positions is labelled, about six labels across.
		xAxis.setLabelsToSkip( nDays/6 -1 ); //目盛間隔
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); //X軸線の表示位置
		xAxis.setDrawLabels( true ); //X軸ラベルの表示
		xAxis.setSpaceBetweenLabels( 0 ); //X軸ラベルが目盛位置に揃う
		xAxis.setTextColor( ContextCompat.getColor(getApplicationContext(), R.color.cream));

		TextView textViewX = (TextView)this.findViewById( R.id.xaxis );
		textViewX.setText( this.getString(R.string.graph_review_xaxis));

		// The data is set before invalidate so the first redraw already includes the bars.
		CombinedData data = createChartData(nDays, flagDoubleYaxis, graphMode);
		chart.setData(data);
		chart.invalidate();

		//------
		TextView textViewY = (TextView)this.findViewById( R.id.yaxis );

		// The Y caption is rotated by an animation resource so it reads along the vertical axis.
		final Animation anim = AnimationUtils.loadAnimation(this, R.anim.text_rotate);

		textViewY.setAnimation(anim);
		// A mode matching none of these branches keeps whatever text the layout gives the caption.
		if(graphMode.equals( "review" ))
		{
			textViewY.setText(this.getString(R.string.graph_review_yaxis));
		}
		else if(graphMode.equals( "reviewTime" ))
		{
			textViewY.setText(this.getString(R.string.graph_reviewTime_yaxis));
		}
		else if(graphMode.equals( "reviewAveTime" ))
		{
			textViewY.setText(this.getString(R.string.graph_reviewAveTime_yaxis));
		}
		else if(graphMode.equals( "playMemo" ))
		{
			textViewY.setText(this.getString(R.string.graph_playMemo_yaxis));
		}
		else if(graphMode.equals( "playTime" ))
		{
			textViewY.setText(this.getString(R.string.graph_playTime_yaxis));
		}
		
		

       //------グラフ表示のアニメーション
		//+++++++++++++++++++++++++++
	    chart.animateY( 0, Easing.EasingOption.EaseInBack );	//上昇アニメーション
	    //+++++++++++++++++++++++++++++
		
		//------
		TextView textViewTitle = (TextView)this.findViewById( R.id.title );

		// The title is chosen by the same mode strings as the Y caption.
		if(graphMode.equals( "review" ))
		{
			textViewTitle.setText(this.getString(R.string.graph_review_title));
		}
		else if(graphMode.equals( "reviewTime" ))
		{
			textViewTitle.setText(this.getString(R.string.graph_reviewTime_title));
		}
		else if(graphMode.equals( "reviewAveTime" ))
		{
			textViewTitle.setText(this.getString(R.string.graph_reviewAveTime_title));
		}
		else if(graphMode.equals( "playMemo" ))
		{
			textViewTitle.setText(this.getString(R.string.graph_playMemo_title));
		}
		else if(graphMode.equals( "playTime" ))
		{
			textViewTitle.setText(this.getString(R.string.graph_playTime_title));
		}
		
	}
	
	
	
	/**
	 * Each x index stands for a day: index 0 is labelled "-nDays" and index nDays is labelled "0"
	 * for today, so nDays 30 gives 31 labels. Bars go on the left axis, and a cumulative line goes
	 * on the right axis only when the flag is set.
	 */
	private CombinedData createChartData(int nDays, boolean flagDoubleYaxis, String graphMode)
	{
		ArrayList<String> xLabel = new ArrayList<String>();
		ArrayList<BarEntry> entriesBar = new ArrayList<BarEntry>();		//Bar
		ArrayList<Entry> entriesLine = new ArrayList<Entry>();		//line

		for( int i=nDays * -1; i<=0; i++ )
		{
			xLabel.add( String.valueOf(i));
		}
		
		loadHistoryEntries( entriesBar, entriesLine, nDays, flagDoubleYaxis, graphMode );
		
		BarDataSet barDataSet = new BarDataSet(entriesBar, this.getString( R.string.graph_plotLabel1));
		barDataSet.setColor( ContextCompat.getColor(getApplicationContext(), R.color.green ));
		barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		
		BarData bardata = new BarData(xLabel, barDataSet);  
		bardata.setDrawValues( false ); //(ラベル非表示 )
		
		CombinedData data = new CombinedData(xLabel);
      	data.setData(bardata);
      	if(flagDoubleYaxis)
      	{
          	// The line's legend text is a format string that takes nDays.
          	LineDataSet lineDataSet = new LineDataSet( entriesLine, this.getString( R.string.graph_plotLabel2, nDays ));
          	lineDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
          	lineDataSet.setColor( ContextCompat.getColor(getApplicationContext(), R.color.yellow )); 
          	lineDataSet.setLineWidth( 1.5f );     	
          	lineDataSet.setDrawCircles( false ); //(点線ではなく実線、false==実線)
          	LineData linedata = new LineData(xLabel, lineDataSet);  
        	linedata.setDrawValues( false ); //(ラベル非表示 )
       		data.setData(linedata);
      	}

		return data;
	}

	
	
	
	
	/**
	 * Each non-empty line of the history file is read as three space-separated fields: a
	 * yyyy-MM-dd date, a count and a millisecond total. Bars are added in file order, and one more
	 * bar for today is added at index nDays from the live counters.
	 */
	private void loadHistoryEntries(ArrayList<BarEntry> entriesBar, ArrayList<Entry> entriesLine, int nDays, boolean flagDoubleYaxis, String graphMode )
	{
		String fPath = "";
		StudyStats studyStats = null;
		UsageTracker usageTracker = null;
		// An unknown mode leaves fPath empty, so no history file is read.
		// A day change is closed out first, so the finished day's line is in the history read below.
		if( graphMode.equals( "review" ) || graphMode.equals( "reviewTime" ) || graphMode.equals( "reviewAveTime" ) )
		{
			fPath = StorageUtil.getAppDirectory() + "data/studyHistory.txt";
			studyStats = new StudyStats( this );
			studyStats.checkDayChange();
		}
		else if( graphMode.equals( "playMemo" ) || graphMode.equals( "playTime" ) )
		{
			fPath = StorageUtil.getAppDirectory() + "data/playHistory.txt";
			usageTracker = new UsageTracker( this );
			usageTracker.resetDailyIfNeeded();
		}

		File fileHistory = new File(fPath);
		String strFileHead = "";
		
		if (fileHistory.exists()) 
		{
			try 
			{
				FileInputStream fis = new FileInputStream(fileHistory);
				// When the detector returns no charset, the file is read as UTF-8.
				FileEncodingDetector fe = new FileEncodingDetector( fPath );
				String charset = fe.detectCharset();
				BufferedReader br = null;
				if( charset == null )
				{
					br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
				}
				else
				{
					br = new BufferedReader(new InputStreamReader(fis, charset));
				}
				
				String line;
				while( ( line = br.readLine() ) != null )
				{
					if( !line.isEmpty() )
					{
						// Each kept line is prefixed with a newline, so the joined text always
						// starts with an empty element once split.
						strFileHead += "\n";
						strFileHead += line;
					}
				}

				fis.close();
				br.close();
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		
		
		// The leading empty element, and the single "" from a missing file, both match the initial
		// empty dateOld and are skipped in the loop.
		String[] splStr = strFileHead.split("\n");
		
		SimpleDateFormat sdfmt = new SimpleDateFormat("yyyy-MM-dd");
		Date dateToday = null;
		Date dateRecord = null;
		Date datePrevious = null;
		try 
		{
			// Today is parsed in the same yyyy-MM-dd pattern as the records, so both dates fall on
			// midnight and their difference is a whole number of days.
			dateToday = sdfmt.parse( MemoHelper.getDateStamp() );
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		
		//データプロットの用意
		//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		BarEntry entry;
		Entry lineEntry;
		Float fPlot = 0f;
		Float fPlotLine = 0f;
		// Modes "review" and "playMemo" plot the count, the two time modes plot the millisecond
		// field, and any other mode plots the average.
		int takeMode; //1=value mode 2=time mode 3=average mode
		
		if	( graphMode.equals( "review" ) || graphMode.equals( "playMemo" ) )
		{
			takeMode = 1;	
		}
		else if ( graphMode.equals( "reviewTime" ) || graphMode.equals( "playTime" ) )
		{
			takeMode = 2;
		}
		else
		{
			takeMode = 3;
		}
		//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		
		
		String dateOld = "";
		for(int i=0; i < splStr.length; i++)
		{
			String[] sp = splStr[i].split(" ");

			// A line whose date equals the previous line's date is skipped, so only the first of
			// consecutive same-date lines counts. dateOld is updated before the field-count check,
			// so a malformed line still sets it.
			if( dateOld.equals( sp[0] ) ) {
				continue;
			}
			dateOld = sp[0];
			if( sp.length != 3 )
			{
				continue;
			}
			try 
			{
				dateRecord = sdfmt.parse( sp[0] );
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			
			//日付が読めず前回と同じ日付のままなら飛ばす
			if( dateRecord == datePrevious )
			{
				continue;
			}
			long duration = dateToday.getTime() - dateRecord.getTime();
			// For example, a record three days old gives 259,200,000 ms / 86,400,000 = 3.
			long dateFromToday = duration / ( 24 * 60 * 60 * 1000 );
			//今日からnDays日以内の記録だけをプロットする
			if( dateFromToday <= nDays )
			{
				if( takeMode == 1 )  //value mode
				{
					fPlot = MemoHelper.parseFloatOrDefault(sp[1], 0f);
				}
				else if( takeMode == 2 ) //time mode
				{
					// Milliseconds become minutes; 90000 ms plots as 1.5.
					fPlot = MemoHelper.parseFloatOrDefault(sp[2], 0f) / 60000f;
				}
				else if( takeMode == 3 ) //average mode
				{
					// This gives average seconds per item; 120000 ms over 4 items plots 30. A
					// count of 0 is treated as 1, so the total seconds are plotted.
					Float fTime    = MemoHelper.parseFloatOrDefault(sp[2], 0f) / 1000f;
					Float fCounter = MemoHelper.parseFloatOrDefault(sp[1], 0f);
					fPlot = fTime / Math.max(fCounter, 1f);
				}

				// A record three days old with nDays 30 lands at index 27, under the label "-3".
				int dateFromStart = nDays - (int)(dateFromToday );
				entry = new BarEntry(fPlot, dateFromStart);
				entriesBar.add(entry);
				if( flagDoubleYaxis )
				{
					// The line value is the sum of every bar added so far, in file order.
					fPlotLine += fPlot;
					lineEntry = new Entry(fPlotLine, dateFromStart );
					entriesLine.add( lineEntry );
				}
			}
			// datePrevious only moves forward after a record has been handled, which the
			// unreadable-date check above compares against.
			datePrevious = dateRecord;
		}
		
		//------
		//さらに今日のデータ分もある
		//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
		if	( graphMode.equals( "review" ) || graphMode.equals( "reviewTime" ) || graphMode.equals( "reviewAveTime" ) )
		{
			if ( graphMode.equals( "review" ) )
			{
				fPlot = (float) studyStats.getStudyCounter().intValue();
			}
			else if ( graphMode.equals( "reviewTime" ) )
			{
				fPlot = (float) studyStats.getStudyMiliSecond().intValue() / 60000f;				//msec→分
			}
			else if ( graphMode.equals( "reviewAveTime" ) )
			{
				fPlot = (float) studyStats.getStudyMiliSecond().intValue() / 1000f; //sec
				// As in the file-based average mode, a zero count divides by 1.
				fPlot /= Math.max(studyStats.getStudyCounter().intValue(), 1f);
			}
		}
		else if	( graphMode.equals( "playMemo" ) || graphMode.equals( "playTime" ) )
		{
			if ( graphMode.equals( "playMemo" ) )
			{
				fPlot = (float) usageTracker.getMemoCount().intValue();
			}
			else if ( graphMode.equals( "playTime" ) )
			{
				fPlot = (float) usageTracker.getPlayMillis().intValue() / 60000f;		//msec→分
			}
		}
		
		//データ追加
		entry = new BarEntry(fPlot, nDays );
		entriesBar.add(entry);
		if( flagDoubleYaxis )
		{
			fPlotLine += fPlot;
			lineEntry = new Entry(fPlotLine, nDays );
			entriesLine.add( lineEntry );
		}
		//+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	}
		
	
	
}
