/* Stand-in for the YouTube Android Player API (not served here): the YouTubePlayer interface. */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Cues a video by its id. */
	void cueVideo(String videoId);

	/** Plays. */
	void play();

	/** Pauses. */
	void pause();

	/** Whether it is playing. */
	boolean isPlaying();

	/** Current time in milliseconds. */
	int getCurrentTimeMillis();

	/** Duration in milliseconds. */
	int getDurationMillis();

	/** Seeks to a time in milliseconds. */
	void seekToMillis(int millis);
}
