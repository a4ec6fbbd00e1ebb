/* Stand-in for the YouTube Android Player API (not served here): cannot stream, it only keeps the playback clock. */
package com.google.android.youtube.player;

import android.os.SystemClock;

public class StandInPlayer implements c {

	private String videoId;
	private int positionMs;
	private long startedAt = -1;

	/** The cued video, or null before any cue. */
	public String getVideoId() {
		return videoId;
	}

	public void a(String videoId) {
		this.videoId = videoId;
		positionMs = 0;
		startedAt = -1;
	}

	public void b() {
		if (startedAt < 0) {
			startedAt = SystemClock.uptimeMillis();
		}
	}

	public void c() {
		positionMs = e();
		startedAt = -1;
	}

	public boolean d() {
		return startedAt >= 0;
	}

	public int e() {
		return d() ? positionMs + (int) (SystemClock.uptimeMillis() - startedAt) : positionMs;
	}

	/** Nothing is streamed, so the length is unknown. */
	public int f() {
		return 0;
	}

	public void a(int millis) {
		positionMs = millis;
		if (d()) {
			startedAt = SystemClock.uptimeMillis();
		}
	}
}
