/*
 * Tests the study graphs. The first test drives the chooser GraphActivity and checks the extras it
 * sends to GraphDrawActivity. The others build GraphDrawActivity directly with a mode and the
 * total flag, read the chart data it set through reflection, and compare the points as "x:value"
 * strings. History files live under MemoPlayer/data in the mounted temporary folder. day builds
 * dates relative to the clock, so the expected x positions hold on any day the tests run.
 */
package com.galratix.MemoPlayer;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GraphActivityTest {

	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	@Test
	public void chooserStartsChartWithModeDaysAndTotal() {
		GraphActivity activity = Robolectric.buildActivity(GraphActivity.class).setup().get();
		activity.findViewById(R.id.rbGraphDays7).performClick();
		activity.findViewById(R.id.cbGraphTotal).performClick();
		// The mode button is found by its tag, and that tag is passed on as the mode extra.
		activity.getWindow().getDecorView().findViewWithTag("playTime").performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(GraphDrawActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("playTime", next.getStringExtra("mode"));
		assertEquals(7, next.getIntExtra("xdays", 0));
		// Checking the total box is what sets flagDoubleYaxis to true.
		assertEquals(true, next.getBooleanExtra("flagDoubleYaxis", false));
	}

	@Test
	public void chartShowsHistoryBarsTodayAndRunningTotal() throws Exception {
		Host.mount(temporaryFolder.getRoot());
		// day(2) has two lines, yet its bar is 3, so only the first line for a date counts.
		// day(40) falls outside the chart's days.
		write("studyHistory.txt", day(40) + " 9 1\n" + day(2) + " 3 120000\n" + day(2) + " 7 1\n" + day(1) + " 5 60000\n");

		CombinedData data = chart("review", true);
		// Today is x 30, yesterday 29 and two days ago 28. Entries start at 28, the first day in
		// range with history, and today appears as 0.
		assertEquals(Arrays.asList("28:3.0", "29:5.0", "30:0.0"), points(data.getBarData().getDataSet().getEntries()));
		// The line is the running sum of the bars: 3, then 3 + 5 = 8, then 8 + 0 = 8.
		assertEquals(Arrays.asList("28:3.0", "29:8.0", "30:8.0"), points(data.getLineData().getDataSet().getEntries()));
	}

	@Test
	public void dayChangeWritesYesterdayBeforeTheChartReadsHistory() throws Exception {
		Host.mount(temporaryFolder.getRoot());
		// Yesterday's counters are still in the preferences under day(1), so the chart must move
		// them into the history files before reading them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("studyCountDay", day(1)).putInt("studyCounter", 4).putInt("studyMiliSecond", 240000)
				.putString("memoCountDay", day(1)).putInt("memoCounter", 6).putInt("playMiliSecond", 600000).commit();

		assertEquals(Arrays.asList("29:4.0", "30:0.0"), points(chart("review", false).getBarData().getDataSet().getEntries()));
		// playMiliSecond 600000 ms is 10 minutes, which gives the bar at 29 the value 10. The
		// review bar takes studyCounter's 4.
		assertEquals(Arrays.asList("29:10.0", "30:0.0"), points(chart("playTime", false).getBarData().getDataSet().getEntries()));
		// The written line holds the date, memoCounter and playMiliSecond, in the same form as the
		// lines the first chart test wrote by hand.
		assertEquals(day(1) + " 6 600000", read("playHistory.txt"));
	}

	private CombinedData chart(String mode, boolean total) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GraphDrawActivity.class)
				.putExtra("mode", mode).putExtra("flagDoubleYaxis", total);
		GraphDrawActivity activity = Robolectric.buildActivity(GraphDrawActivity.class, intent).setup().get();
		// The chart stand-in keeps what it was given in a private field, as the real chart's getData would return it.
		Field field = CombinedChart.class.getDeclaredField("data");
		field.setAccessible(true);
		// The chart view is found by its id, and the field is read from it directly.
		return (CombinedData) field.get(activity.findViewById(R.id.combined_chart));
	}

	private static List<String> points(List<? extends Entry> entries) {
		List<String> out = new ArrayList<>();
		// getXIndex is the day's position on the axis, and getVal is its plotted value.
		for (Entry e : entries) out.add(e.getXIndex() + ":" + e.getVal());
		return out;
	}

	private File file(String name) {
		return new File(temporaryFolder.getRoot(), "MemoPlayer/data/" + name);
	}

	private void write(String name, String text) throws Exception {
		file(name).getParentFile().mkdirs();
		Files.write(file(name).toPath(), text.getBytes("UTF-8"));
	}

	private String read(String name) throws Exception {
		// trim drops the trailing newline, so the whole file can be compared with one line.
		return new String(Files.readAllBytes(file(name).toPath()), "UTF-8").trim();
	}

	private static String day(int daysAgo) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, -daysAgo);
		// Locale.US keeps the digits ASCII whatever the default locale is. The yyyy-MM-dd form
		// matches the dates the app writes to its history files.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
	}
}
