/*
 * Stand-in for the own player's native library libjnimediaplayer (FFmpeg and SoundTouch based; not
 * to be had here). The natives of galratixMediaPlayer.MediaPlayer (routed here under Robolectric by
 * the test shadow ShadowOwnPlayer) hand on to one shared
 * android.media.MediaPlayer, as the library keeps one shared engine; the sound effects that player
 * has no counterpart for (silence skip, bass voice, pitch, volume, equalizer, reverb, FFT) do nothing.
 */
package com.galratix.MemoPlayer.galratixMediaPlayer;

import android.media.PlaybackParams;
import android.view.Surface;

class JniMediaPlayer {

	private static android.media.MediaPlayer player;
	private static boolean stopped;
	private static float speed = 1f;

	static void naResetFlag() {
	}

	static void naSkipSilence(boolean bSkip, int nSleepMilli, int MyTHRESHOLD_AMP) {
	}

	static int naInit(String strPath) {
		naFree();
		player = new android.media.MediaPlayer();
		try {
			player.setDataSource(strPath);
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	/** Prepares the file; its end is reported to the Java player as the library does, through jniOnCompletion. */
	static void naJavaMethod(final MediaPlayer mediaPlayer) {
		if (player == null) return;
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				mediaPlayer.jniOnCompletion();
			}
		});
		try {
			player.prepare();
			stopped = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void naSetSkipSwscale(int i) {
	}

	static void naSetSurface(Surface surface) {
		if (player != null) player.setSurface(surface);
	}

	static int naSetWidthHeight(int width, int height) {
		return 0;
	}

	static int naSetWidthHeight2(int width, int height) {
		return 0;
	}

	static int naGetBmpHeight() {
		return 0;
	}

	static int naGetBmpWidth() {
		return 0;
	}

	/** Starts from the beginning after a stop, as the library does. */
	static void naPlay() {
		if (player == null) return;
		try {
			if (stopped) {
				player.prepare();
				stopped = false;
			}
			player.start();
			applySpeed();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void naResume() {
		if (player != null) player.start();
	}

	static void naPause() {
		if (player != null && player.isPlaying()) player.pause();
	}

	static void naPauseOnlyVideo() {
		naPause();
	}

	static void naStop() {
		if (player == null) return;
		player.stop();
		stopped = true;
	}

	static int naGetVideoWidth() {
		return player == null ? 0 : player.getVideoWidth();
	}

	static int naGetVideoHeight() {
		return player == null ? 0 : player.getVideoHeight();
	}

	static int naGetCurrentPosition() {
		return player == null ? 0 : player.getCurrentPosition();
	}

	static int naGetDuration() {
		return player == null ? 0 : player.getDuration();
	}

	static double naGetSilentTimeMilliSec() {
		return 0;
	}

	/** The library seeks in seconds. */
	static int naSeekTo(double seekTime) {
		if (player == null) return -1;
		player.seekTo((int) (seekTime * 1000));
		return 0;
	}

	static float naSetPlaybackSpeed(float newSpeed) {
		speed = newSpeed;
		if (player != null && player.isPlaying()) applySpeed();
		return speed;
	}

	static void naSetLRVolume(double volumeL, double volumeR) {
	}

	static void naSetFlagBassVoice(boolean flagBassVoice) {
	}

	/** The speed setup is ready as soon as playback starts. */
	static boolean naGetSpeedPrepared() {
		return true;
	}

	static void naFree() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	static int naCommonFree() {
		return 0;
	}

	static void naGetFFT(double[] FFTre, double[] FFTim) {
	}

	static void naSetReverbImpulsePathAndLenreverb(String pathWavForReverb, int lenReverb, double volumeScale) {
	}

	static void naSetPitchSemiTones(double semiTones) {
	}

	static void naSetEqualizer(double a60Hz, double a230Hz, double a910Hz, double a3600Hz, double a14000Hz) {
	}

	private static void applySpeed() {
		try {
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		} catch (RuntimeException e) {
			// The player state or the media does not allow this speed.
		}
	}
}
