/* Stand-in for the YouTube Android Player API (not served here): cannot stream, it only keeps the playback clock. */
package com.google.android.youtube.player;

import android.os.SystemClock;

public class StandInPlayer implements YouTubePlayer {

	private String videoId;
	private int positionMs;
	private long startedAt = -1;

	/** The cued video, or null before any cue. */
	public String getVideoId() {
		return videoId;
	}

	public void cueVideo(String videoId) {
		this.videoId = videoId;
		positionMs = 0;
		startedAt = -1;
	}

	public void play() {
		if (startedAt < 0) {
			startedAt = SystemClock.uptimeMillis();
		}
	}

	public void pause() {
		positionMs = getCurrentTimeMillis();
		startedAt = -1;
	}

	public boolean isPlaying() {
		return startedAt >= 0;
	}

	public int getCurrentTimeMillis() {
		// With no duration known, playback never ends and the position keeps growing.
		return isPlaying() ? positionMs + (int) (SystemClock.uptimeMillis() - startedAt) : positionMs;
	}

	/** Nothing is streamed, so the length is unknown. */
	public int getDurationMillis() {
		return 0;
	}

	public void seekToMillis(int millis) {
		positionMs = millis;
		if (isPlaying()) {
			startedAt = SystemClock.uptimeMillis();
		}
	}
}
