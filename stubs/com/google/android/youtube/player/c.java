/* Stand-in for the YouTube Android Player API (not served here): the obfuscated YouTubePlayer interface. */
package com.google.android.youtube.player;

public interface c {

	/** Cues a video by its id. */
	void a(String videoId);

	/** Plays. */
	void b();

	/** Pauses. */
	void c();

	/** Whether it is playing. */
	boolean d();

	/** Current time in milliseconds. */
	int e();

	/** Duration in milliseconds. */
	int f();

	/** Seeks to a time in milliseconds. */
	void a(int millis);
}
