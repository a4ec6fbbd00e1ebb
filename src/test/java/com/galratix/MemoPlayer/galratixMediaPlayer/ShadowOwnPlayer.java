/*
 * Each @Implementation method has the name and parameters of a native method of the player's
 * MediaPlayer. It hands its arguments on to the same-named static method of JniMediaPlayer and
 * returns that method's result unchanged. Robolectric matches a shadow method by name and
 * parameter types, so a native whose signature changes must change here too, or its calls no
 * longer reach JniMediaPlayer. The shadow only takes effect where a test lists it in its
 * Robolectric config. @DoNotInstrument keeps Robolectric from rewriting this class itself.
 */
package com.galratix.MemoPlayer.galratixMediaPlayer;

import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * Under Robolectric the own player's natives (libjnimediaplayer, not to be had here) go to its
 * stand-in JniMediaPlayer in stubs/; the class itself runs as written, without loading the libraries.
 */
@DoNotInstrument
@Implements(className = "com.galratix.MemoPlayer.galratixMediaPlayer.MediaPlayer", isInAndroidSdk = false)
public class ShadowOwnPlayer {
	/**
	 * This is the MediaPlayer whose method was called. Only naJavaMethod uses it.
	 */
	@RealObject
	private MediaPlayer player;

	/**
	 * The empty body replaces MediaPlayer's whole static initializer. Static fields it would have
	 * assigned therefore keep their Java default values, except compile-time constants.
	 */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static void naSetSkipSwscale(int i) {
		JniMediaPlayer.naSetSkipSwscale(i);
	}

	/**
	 * This is the only instance method here. It passes the real player on so that JniMediaPlayer's
	 * completion listener can call back its jniOnCompletion when playback ends.
	 */
	@Implementation
	protected void naJavaMethod() {
		JniMediaPlayer.naJavaMethod(player);
	}

	@Implementation
	protected static int naCommonFree() {
		return JniMediaPlayer.naCommonFree();
	}

	@Implementation
	protected static void naFree() {
		JniMediaPlayer.naFree();
	}

	@Implementation
	protected static int naInit(String strPath) {
		return JniMediaPlayer.naInit(strPath);
	}

	@Implementation
	protected static void naSetSurface(Surface surface) {
		JniMediaPlayer.naSetSurface(surface);
	}

	@Implementation
	protected static int naSetWidthHeight(int width, int height) {
		return JniMediaPlayer.naSetWidthHeight(width, height);
	}

	@Implementation
	protected static int naSetWidthHeight2(int width, int height) {
		return JniMediaPlayer.naSetWidthHeight2(width, height);
	}

	@Implementation
	protected static int naGetBmpHeight() {
		return JniMediaPlayer.naGetBmpHeight();
	}

	@Implementation
	protected static int naGetBmpWidth() {
		return JniMediaPlayer.naGetBmpWidth();
	}

	@Implementation
	protected static void naPlay() {
		JniMediaPlayer.naPlay();
	}

	@Implementation
	protected static void naResume() {
		JniMediaPlayer.naResume();
	}

	@Implementation
	protected static void naPause() {
		JniMediaPlayer.naPause();
	}

	@Implementation
	protected static void naPauseOnlyVideo() {
		JniMediaPlayer.naPauseOnlyVideo();
	}

	@Implementation
	protected static void naStop() {
		JniMediaPlayer.naStop();
	}

	@Implementation
	protected static int naGetVideoWidth() {
		return JniMediaPlayer.naGetVideoWidth();
	}

	@Implementation
	protected static int naGetVideoHeight() {
		return JniMediaPlayer.naGetVideoHeight();
	}

	@Implementation
	protected static int naGetCurrentPosition() {
		return JniMediaPlayer.naGetCurrentPosition();
	}

	@Implementation
	protected static int naGetDuration() {
		return JniMediaPlayer.naGetDuration();
	}

	@Implementation
	protected static double naGetSilentTimeMilliSec() {
		return JniMediaPlayer.naGetSilentTimeMilliSec();
	}

	/**
	 * seekTime is passed on unchanged, and JniMediaPlayer takes it as seconds, turning 1.5 into a
	 * seek to 1500 ms.
	 */
	@Implementation
	protected static int naSeekTo(double seekTime) {
		return JniMediaPlayer.naSeekTo(seekTime);
	}

	@Implementation
	protected static void naResetFlag() {
		JniMediaPlayer.naResetFlag();
	}

	/**
	 * The returned value is the speed that JniMediaPlayer stored, even when its player is not
	 * playing and the speed is not yet applied.
	 */
	@Implementation
	protected static float naSetPlaybackSpeed(float speed) {
		return JniMediaPlayer.naSetPlaybackSpeed(speed);
	}

	@Implementation
	protected static void naSetLRVolume(double volumeL, double volumeR) {
		JniMediaPlayer.naSetLRVolume(volumeL, volumeR);
	}

	@Implementation
	protected static void naSetFlagBassVoice(boolean flagBassVoice) {
		JniMediaPlayer.naSetFlagBassVoice(flagBassVoice);
	}

	@Implementation
	protected static boolean naGetSpeedPrepared() {
		return JniMediaPlayer.naGetSpeedPrepared();
	}

	@Implementation
	protected static void naSkipSilence(boolean bSkip, int nSleepMilli, int MyTHRESHOLD_AMP) {
		JniMediaPlayer.naSkipSilence(bSkip, nSleepMilli, MyTHRESHOLD_AMP);
	}

	@Implementation
	protected static void naGetFFT(double[] FFTre,double[] FFTim) {
		JniMediaPlayer.naGetFFT(FFTre, FFTim);
	}

	@Implementation
	protected static void naSetReverbImpulsePathAndLenreverb(String pathWavForReverb, int lenReverb, double volumeScale) {
		JniMediaPlayer.naSetReverbImpulsePathAndLenreverb(pathWavForReverb, lenReverb, volumeScale);
	}

	@Implementation
	protected static void naSetPitchSemiTones(double semiTones) {
		JniMediaPlayer.naSetPitchSemiTones(semiTones);
	}

	@Implementation
	protected static void naSetEqualizer(double a60Hz,double a230Hz,double a910Hz,double a3600Hz,double a14000Hz) {
		JniMediaPlayer.naSetEqualizer(a60Hz, a230Hz, a910Hz, a3600Hz, a14000Hz);
	}
}
