/*
 * Wraps a JNI media engine behind a MediaPlayer-like API: most public methods forward straight to
 * a native call, and the static block loads the native libraries when the class is first
 * initialized. Most native methods are static, so playback state lives in the native library and
 * not in the instance. The object itself tracks only the stop, play and resize flags, the last
 * speed, the attached surface holder and the completion listener. Usual order is setDataSource,
 * prepare, setDisplay, then start, pause, seekTo or stop, and release last; native code reports
 * end of media through jniOnCompletion.
 */
package com.galratix.MemoPlayer.galratixMediaPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.galratix.MemoPlayer.galratixUtil.StorageUtil;

import java.io.File;
import java.util.EventListener;

public class MediaPlayer implements SurfaceHolder.Callback
{

    // ------------------
    // public
    // ------------------

    public interface OnCompletionListener extends EventListener {
        /**
         * Called when the end of a media source has been reached during playback.
         *
         * @param mp
         *            the MediaPlayer that reached the end of the file
         */
        void onCompletion2(MediaPlayer mp);
    }

    /**
     * Resets native flags and starts with silence skipping off, a zero sleep and a threshold of
     * 100.
     */
    public MediaPlayer(Context context)
    {
        naResetFlag();
        naSkipSilence(false, 0, 100);
    }

    private void setListener(OnCompletionListener listener)
    {
        this.listener = listener;
    }

    private void removeListener()
    {
        listener = null;
    }

    public void setOnCompletionListener(OnCompletionListener listener)
    {
        setListener(listener);
    }

    public void setSkipSilence(boolean bSkip, int nSleepMilli, int MyTHRESHOLD_AMP)
    {
        naSkipSilence(bSkip, nSleepMilli, MyTHRESHOLD_AMP);
    }

    public void getFFT(double[] FFTre, double[] FFTim)
    {
        naGetFFT(FFTre, FFTim);
    }

    public void setReverbImpulsePathAndLenreverb(String name, int lenReverb, double volumeScale)
    {
        naSetReverbImpulsePathAndLenreverb(name, lenReverb, volumeScale);

    }

    public void setEqualizer(double a60Hz,double a230Hz,double a910Hz,double a3600Hz,double a14000Hz)
    {
        naSetEqualizer(a60Hz,a230Hz,a910Hz,a3600Hz,a14000Hz);
    }

    /**
     * Applies stored settings to the player passed in, which need not be this instance. Missing
     * keys give 0 for pitch, balance and every band. The reverb file is WavForReverb/<wavName>
     * under the app directory, and when it does not exist the values "-1", -1 and -1.0 are sent
     * instead.
     */
    public void setInitEqualizerReverb(Context context, MediaPlayer player)
    {
        //設定からレバーブをセット
        SharedPreferences pref1 = PreferenceManager.getDefaultSharedPreferences(context);
        Integer musicPitch = pref1.getInt("sekStatePitch", 0);
        Integer valueSharedL = pref1.getInt("sekStateL", 0);
        Integer valueSharedR = pref1.getInt("sekStateR", 0);

        Integer valueShared60 = pref1.getInt("sekState60Hz", 0);
        Integer valueShared230 = pref1.getInt("sekState230Hz", 0);
        Integer valueShared910 = pref1.getInt("sekState910Hz", 0);
        Integer valueShared3600 = pref1.getInt("sekState3600Hz", 0);
        Integer valueShared14000 = pref1.getInt("sekState14000Hz", 0);
        String wavNameReverb = pref1.getString("wavName", "-1");
        Integer valueLenReverb = pref1.getInt("lenReverb", -1);
        Double volumeScale = (double) pref1.getFloat("volumeScale", -1f);

        String pathWavForReverb = StorageUtil.getAppDirectory() + "WavForReverb";
        pathWavForReverb += "/" + wavNameReverb;
        if (new File(pathWavForReverb).exists()) {
            player.setReverbImpulsePathAndLenreverb(pathWavForReverb, valueLenReverb, volumeScale);
        } else {
            player.setReverbImpulsePathAndLenreverb("-1", -1, -1.0);
        }
        // The Integer values unbox and widen to double for these setters.
        player.setPitchSemiTones(musicPitch);
        player.setLRVolume(valueSharedL,valueSharedR);

        player.setEqualizer(valueShared60,valueShared230,valueShared910,valueShared3600,valueShared14000);
    }

    public void setLRVolume(double left,double right)
    {
        naSetLRVolume(left,right);
    }

    public void setPitchSemiTones(double semiTones)
    {
        naSetPitchSemiTones(semiTones);
    }

    public void setFlagBassVoice(boolean flagBassVoice)
    {
        naSetFlagBassVoice(flagBassVoice);
    }

    /**
     * ユーザーコードはこのメソッドをコールしないでください
     */
    public void jniOnCompletion()
    {
        // Completion is ignored while not playing or with no listener. Otherwise the player pauses
        // first, so isPlaying is false inside the callback, and because flagStop stays false a
        // later start resumes rather than calling naPlay.
        if ((flagPlay == false) || (listener == null)) {
            return;
        }
        pause();
        listener.onCompletion2(this);
    }

    public void setDataSource(String path)
    {
        naInit(path);
    }

    public void prepare()
    {
        naJavaMethod();
        naSetSkipSwscale(0);
    }

    public void setDisplay(SurfaceHolder holder)
    {
        // A null holder only detaches the native surface and keeps the stored holder. A non-null
        // holder is taken only when none is stored, so later ones are ignored until release clears
        // the field. The taken holder registers this object as its callback and sends its frame
        // size to native code.
        if (holder == null) {
            naSetSurface(null);
        } else {
            if (surfaceHolder == null) {
                surfaceHolder = holder;
                naSetSurface(holder.getSurface());
                holder.addCallback(this);
                naSetWidthHeight(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            }
        }
    }

    public int getCurrentPosition()
    {
        return naGetCurrentPosition();
    }

    public int getDuration()
    {
        return naGetDuration();
    }

    public double getSilentTimeMilliSec()
    {
        return naGetSilentTimeMilliSec();
    }

    public void release()
    {
        // naStop runs only while playing, so a paused player is freed without it. The callback and
        // listener are dropped afterwards, so no resize or completion reaches this object.
        if (flagPlay) {
            naStop();
        }
        naFree();
        naSetSurface(null);

        if (surfaceHolder != null) {
            surfaceHolder.removeCallback(this);
        }
        surfaceHolder = null;

        removeListener();
    }

    public void start()
    {
        // From the stopped state this calls naPlay, waits for speed setup, applies the stored
        // speed and, if surfaceChanged has not resized yet, sizes video to the holder. From a
        // paused state it resumes, and while already playing it does nothing.
        if (flagStop) {
            naPlay();
            flagStop = false;
            flagPlay = true;
            // Busy-waits until native speed setup is ready. Thread.sleep(0, 10) asks for 10
            // nanoseconds, and an interrupt ends the wait early.
            while (naGetSpeedPrepared() == false) {
                try {
                    Thread.sleep(0, 10);
                } catch (Exception e) {
                    break;
                }
            }

            naSetPlaybackSpeed(speedInit);
            if (flagSetWHok == false && surfaceHolder != null) {
                setWidthHeight(surfaceHolder);
            }
        } else {
            if (flagPlay == false) {
                naResume();
                flagPlay = true;
            }
        }
    }

    public void pause()
    {
        if (flagPlay) {
            naPause();
        }
        flagPlay = false;
    }

    private void pauseOnlyVideo()
    {

        // Called only from setWidthHeight. Like pause it clears flagPlay, so the start that
        // follows resumes.
        if (flagPlay) {
            naPauseOnlyVideo();
        }
        flagPlay = false;
    }

    public void stop()
    {
        // naStop is sent once per stop. Setting flagStop makes the next start go through naPlay
        // again.
        if (flagStop == false) {
            naStop();
        }
        flagStop = true;
        flagPlay = false;
    }

    public void seekTo(int msec)//MILLI SEC. to SEC.
    {
        // Native code takes seconds, so 2500 ms becomes 2.5.
        naSeekTo(msec / 1000.0);
    }

    public boolean isPlaying()
    {
        return flagPlay;
    }

    public int getVideoWidth()
    {
        return naGetVideoWidth();
    }

    public int getVideoHeight()
    {
        return naGetVideoHeight();
    }

    public void setPlaybackSpeed(float speed)
    {
        // The speed is kept so that start can reapply it after naPlay.
        speedInit = speed;
        naSetPlaybackSpeed(speed);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Ignored while stopped. Otherwise it resizes and sets flagSetWHok so that start skips its
        // own resize.
        if (flagStop == false) {
            setWidthHeight(holder);
            flagSetWHok = true;
        }
    }

    int getBmpHeight()
    {
        return naGetBmpHeight();
    }

    int getBmpWidth()
    {
        return naGetBmpWidth();
    }

    public void setWidthHeight(SurfaceHolder holder)
    {
        // No work is done when the native bitmap already matches the surface frame. While playing,
        // only video is paused and then resized, and start sees flagStop and flagPlay both false
        // and calls naResume.
        if (getBmpHeight() == holder.getSurfaceFrame().height()
                && getBmpWidth() == holder.getSurfaceFrame().width()) {
            return;
        }

        if (isPlaying()) {
            pauseOnlyVideo();
            naSetWidthHeight2(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
            start();
        } else {
            naSetWidthHeight2(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
        }
    }

    public int commonFree()
    {
        return naCommonFree();
    }

    // ------------------
    // private
    // ------------------

    private OnCompletionListener listener = null;

    private SurfaceHolder surfaceHolder = null;
    private boolean flagStop = true;
    private boolean flagPlay = false;
    private boolean flagSetWHok = false;
    private float speedInit;

    private static native void naSetSkipSwscale(int i);

    private native void naJavaMethod();

    private static native int naCommonFree();

    private static native void naFree();

    private static native int naInit(String strPath);

    private static native void naSetSurface(Surface surface);

    private static native int naSetWidthHeight(int width, int height);

    private static native int naSetWidthHeight2(int width, int height);

    private static native int naGetBmpHeight();

    private static native int naGetBmpWidth();


    private static native void naPlay();

    private static native void naResume();

    private static native void naPause();

    private static native void naPauseOnlyVideo();

    private static native void naStop();

    private static native int naGetVideoWidth();

    private static native int naGetVideoHeight();

    private static native int naGetCurrentPosition();

    private static native int naGetDuration();

    private static native double naGetSilentTimeMilliSec();

    private static native int naSeekTo(double seekTime);

    private static native void naResetFlag();

    private static native float naSetPlaybackSpeed(float speed);

    private static native void naSetLRVolume(double volumeL, double volumeR);

    private static native void naSetFlagBassVoice(boolean flagBassVoice);

    private static native boolean naGetSpeedPrepared();

    private static native void naSkipSilence(boolean bSkip, int nSleepMilli, int MyTHRESHOLD_AMP);

    private static native void naGetFFT(double[] FFTre,double[] FFTim);

    private static native void naSetReverbImpulsePathAndLenreverb(String pathWavForReverb, int lenReverb, double volumeScale);

    private static native void naSetPitchSemiTones(double semiTones);
    private static native void naSetEqualizer(double a60Hz,double a230Hz,double a910Hz,double a3600Hz,double a14000Hz);

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }

    static {
        // This reads NativeLibLoader.nativeLibDir, so NativeLibLoader.init must have set it before
        // this class is first initialized. A non-empty directory loads each library by full path,
        // otherwise by name from the default path, FFmpeg libraries first and jnimediaplayer last.
        // A failed load is swallowed, so it shows up as UnsatisfiedLinkError only when a native
        // method is first called.
        try {
            if (NativeLibLoader.nativeLibDir.trim().isEmpty() == false) {
                Log.i("hogehoge", "pp:" + NativeLibLoader.nativeLibDir);
                System.load(NativeLibLoader.nativeLibDir + "/libavutil-54.so");
                System.load(NativeLibLoader.nativeLibDir + "/libswresample-1.so");
                System.load(NativeLibLoader.nativeLibDir + "/libavcodec-56.so");
                System.load(NativeLibLoader.nativeLibDir + "/libavformat-56.so");
                System.load(NativeLibLoader.nativeLibDir + "/libswscale-3.so");

                System.load(NativeLibLoader.nativeLibDir + "/libsoundtouch.so");
                System.load(NativeLibLoader.nativeLibDir + "/libjnimediaplayer.so");
            } else {

                System.loadLibrary("avutil-54");
                System.loadLibrary("swresample-1");
                System.loadLibrary("avcodec-56");
                System.loadLibrary("avformat-56");
                System.loadLibrary("swscale-3");

                System.loadLibrary("soundtouch");
                System.loadLibrary("jnimediaplayer");
            }
        }

        catch (UnsatisfiedLinkError e) {

        }
    }
}
