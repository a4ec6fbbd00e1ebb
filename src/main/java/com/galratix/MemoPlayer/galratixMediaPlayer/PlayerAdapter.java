/*
 * Gives callers one playback interface over several backends: each call checks playerType and
 * forwards to the backend field set up for it, casting long times to int where needed.
 * setDataSource also derives audioOnly from the MIME type of the path's extension. That flag then
 * short-circuits the display calls and replaces video size with fixed values. The backend is
 * chosen once at construction, and release drops it for types 0 to 2, after which the matching
 * getter returns null.
 */
package com.galratix.MemoPlayer.galratixMediaPlayer;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.webkit.MimeTypeMap;

import com.google.android.youtube.player.YouTubePlayer;

import java.io.IOException;

/**
 * Wraps one backend chosen by playerType: 0 is the Android player, 1 is Vitamio, 2 is the own JNI
 * player and 10 is the YouTubePlayer. Only the matching field is non-null, and calls on other
 * types return defaults or do nothing.
 */
public class PlayerAdapter
{
    /**
     * At most one of these four is set by the constructors, matching playerType, and the rest stay
     * null.
     */
    private android.media.MediaPlayer mplayer_Android = null;
    private io.vov.vitamio.MediaPlayer mplayer_Vitamio = null;
    private MediaPlayer mediaPlayer = null;
    private YouTubePlayer youtubeplayer = null;
    /**
     * Set by setDataSource from the path's extension. YouTube sources leave it as it was, and
     * unknown extensions make it null.
     */
    private String mimeType;
    /**
     * True only when the MIME type's first part is "audio". The display calls and size getters
     * check it before anything else.
     */
    private boolean audioOnly;

    /**
     * Vitamio and YouTube report positions as long, which are cast to int; any type without a
     * branch returns 0.
     */
    public int getCurrentPosition()
    {
        // android
        if ((playerType == 0)) {
            return mplayer_Android.getCurrentPosition();
        }
        // vitamio
        else if ((playerType == 1)) {
            return (int) mplayer_Vitamio.getCurrentPosition();
        }
        // own player
        else if ((playerType == 2)) {
            return mediaPlayer.getCurrentPosition();
        }
        else if ((playerType == 10)) {
            return (int) youtubeplayer.getCurrentTimeMillis();
        }
        else {
            return 0;
        }

    }

    /**
     * Only Vitamio and the own player take the context. A type other than 0, 1 or 2 creates no
     * backend here; type 10 gets its player only from the YouTube constructor.
     */
    public PlayerAdapter(Context context, int playerType)
    {

        if (playerType == 0) {
            mplayer_Android = new android.media.MediaPlayer();
        }
        // vitamio
        else if (playerType == 1) {
            mplayer_Vitamio = new io.vov.vitamio.MediaPlayer(context);
        }
        // own player
        else if (playerType == 2) {
            mediaPlayer = new MediaPlayer(context);
        }
        this.playerType = playerType;
    }

    public PlayerAdapter(YouTubePlayer youtubePlayer) {
        this.youtubeplayer = youtubePlayer;
        this.playerType = 10;
    }

    public int getDuration()
    {

        // android
        if ((playerType == 0)) {
            return mplayer_Android.getDuration();
        }
        // vitamio
        else if ((playerType == 1)) {
            return (int) mplayer_Vitamio.getDuration();
        }
        // own player
        else if ((playerType == 2)) {
            return mediaPlayer.getDuration();
        }
        else if ((playerType == 10)) {
            return (int) youtubeplayer.getDurationMillis();
        }
        else {
            return 0;
        }

    }

    public void setDataSource(String str)
    {

        // Backend errors are printed and swallowed, and the MIME check still runs afterwards, so
        // audioOnly reflects the path even when setting the source failed.
        try {
            if (playerType == 0) {
                mplayer_Android.setDataSource(str);
            }
            // vitamio
            else if (playerType == 1) {
                mplayer_Vitamio.setDataSource(str);
            }
            // own player
            else if (playerType == 2) {
                mediaPlayer.setDataSource(str);
            } else if (playerType == 10) {
                // The id follows the 8-character "youtube_" prefix, so "youtube_abc123" cues
                // "abc123", and a string of 8 characters or fewer cues nothing. The early return
                // treats the source as video and skips the MIME check.
                String videoToIndentify;
                if (8 < str.length()) {
                    videoToIndentify = str.substring("youtube_".length());
                    this.youtubeplayer.cueVideo(videoToIndentify);
                }
                this.audioOnly = false;
                return;
            }
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // For "/sd/Song.MP3" the extension is "mp3", whose type starts with "audio", so audioOnly
        // becomes true. An extension that MimeTypeMap does not know gives null and audioOnly
        // false.
        this.mimeType = PlayerAdapter.getMimeType(str);

        String[] mimeTypeParts;
        if (mimeType != null) {
            mimeTypeParts = mimeType.split("/");
        } else {
            mimeTypeParts = null;
        }

        if (mimeTypeParts != null && mimeTypeParts[0].equals("audio")) {
            this.audioOnly = true;
        } else {
            this.audioOnly = false;
        }
    }

    public static boolean isAudioFile(String path)
    {
        String[] mimeTypeParts;
        // Applies the same audio rule as setDataSource without touching any instance.
        String mimeType = PlayerAdapter.getMimeType(path);
        if (mimeType != null) {
            mimeTypeParts = mimeType.split("/");
        } else {
            mimeTypeParts = null;
        }

        if (mimeTypeParts == null) {
            return false;
        }

        if (mimeTypeParts[0].equals("audio")) {
            return true;
        }
        else {
            return false;
        }
    }

    private static String getMimeType(String s)
    {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(PlayerAdapter.getExtension(s));
    }

    private static String getExtension(String s)
    {
        // Takes everything after the last dot, lowercased. With no dot, lastIndexOf gives -1 and
        // the whole string comes back, so "Track" gives "track", while a dot in a folder name
        // gives "b/file" for "/a.b/file".
        return s.substring(s.lastIndexOf('.') + 1).toLowerCase();
    }

    public boolean isAudio()
    {
        return audioOnly;
    }

    public void clearDisplay()
    {
        // Audio-only sources keep their display, and YouTube and unknown types are not touched.
        if (audioOnly) {
            return;
        }

        // android
        if ((playerType == 0)) {
            mplayer_Android.setDisplay(null);
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio.setDisplay(null);
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer.setDisplay(null);
        }
    }

    /**
     * When clear is true, this detaches the player and wipes the surface to transparent.
     * Otherwise it attaches the player to the holder. Does nothing for audio-only sources or a
     * null holder.
     */
    public void setDisplayHolder(boolean clear, SurfaceHolder holder)
    {

        if (audioOnly) {
            return;
        }

        if (holder == null) {
            return;
        }

        // Android
        if (playerType == 0) {
            // In each branch, clearing detaches the player first and then wipes the surface to
            // transparent with PorterDuff CLEAR. lockCanvas can return null, and then nothing is
            // drawn or unlocked.
            if (clear) {
                // The surface type is set only below API level 11. Only the Android player's
                // attach uses PUSH_BUFFERS, and every other case uses NORMAL.
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                if (mplayer_Android != null) {
                    mplayer_Android.setDisplay(null);
                }
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(android.graphics.Color.TRANSPARENT,
                            android.graphics.PorterDuff.Mode.CLEAR);
                    holder.unlockCanvasAndPost(c);
                }

            } else {
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                }
                if (mplayer_Android != null) {
                    mplayer_Android.setDisplay(holder);
                }
            }
        }
        // vitamio
        else if (playerType == 1) {
            if (clear) {
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                if (mplayer_Vitamio != null) {
                    mplayer_Vitamio.setDisplay(null);
                }
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(android.graphics.Color.TRANSPARENT,
                            android.graphics.PorterDuff.Mode.CLEAR);
                    holder.unlockCanvasAndPost(c);
                }

            } else {
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                if (mplayer_Vitamio != null) {
                    mplayer_Vitamio.setDisplay(holder);
                }
            }
        }
        // own player
        else if (playerType == 2) {
            if (clear) {
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(null);
                }
                Canvas c = holder.lockCanvas();
                if (c != null) {
                    c.drawColor(android.graphics.Color.TRANSPARENT,
                            android.graphics.PorterDuff.Mode.CLEAR);
                    holder.unlockCanvasAndPost(c);
                }

            } else {
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(holder);
                }
            }
        }
    }

    public void prepare()
    {
        // YouTube and unknown types do nothing here, and backend exceptions are printed rather
        // than rethrown.
        try {
            // android
            if ((playerType == 0)) {
                mplayer_Android.prepare();
            }
            // vitamio
            else if ((playerType == 1)) {
                mplayer_Vitamio.prepare();
            }
            // own player
            else if ((playerType == 2)) {
                mediaPlayer.prepare();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release()
    {

        // android
        if ((playerType == 0)) {
            // Each backend is released once and its field cleared, so a second call does nothing;
            // a YouTube player is left alone.
            if (mplayer_Android != null) {
                mplayer_Android.release();
                mplayer_Android = null;
            }
        }
        // vitamio
        else if ((playerType == 1)) {
            if (mplayer_Vitamio != null) {
                mplayer_Vitamio.release();
                mplayer_Vitamio = null;
            }
        }
        // own player
        else if ((playerType == 2)) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void start()
    {

        // android
        if ((playerType == 0)) {
            mplayer_Android.start();
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio.start();
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer.start();
        }
        else if ((playerType == 10)) {
            youtubeplayer.play();
        }
    }

    public void pause()
    {

        // android
        if ((playerType == 0)) {
            mplayer_Android.pause();
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio.pause();
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer.pause();
        }
        else if ((playerType == 10)) {
            youtubeplayer.pause();
        }
    }

    public void stop()
    {

        // android
        if ((playerType == 0)) {
            mplayer_Android.stop();
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio.stop();
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer.stop();
        }
        else if ((playerType == 10)) {
            // YouTube has no stop call here, so stop pauses it.
            youtubeplayer.pause();
        }
    }

    public void seekTo(int sec)
    {

        // android
        if ((playerType == 0)) {
            // The value goes unchanged to every backend. The own player divides it by 1000 into
            // seconds and YouTube's seekToMillis takes milliseconds, so callers pass milliseconds.
            mplayer_Android.seekTo(sec);
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio.seekTo(sec);
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer.seekTo(sec);
        }
        else if ((playerType == 10)) {
            youtubeplayer.seekToMillis(sec);
        }
    }

    public boolean isPlaying()
    {
        // android
        if ((playerType == 0)) {
            return mplayer_Android.isPlaying();
        }
        // vitamio
        else if ((playerType == 1)) {
            return mplayer_Vitamio.isPlaying();
        }
        // own player
        else if ((playerType == 2)) {
            return mediaPlayer.isPlaying();
        }
        else if ((playerType == 10)) {
            return youtubeplayer.isPlaying();
        }
        else {
            return false;
        }
    }

    public int getVideoWidth()
    {
        // Audio-only sources and unknown types get a fixed 320 and YouTube a fixed 640, paired
        // with 200, 200 and 360 in getVideoHeight; none of these asks a backend.
        if (audioOnly) {
            return 320;
        }

        // android
        if ((playerType == 0)) {
            return mplayer_Android.getVideoWidth();
        }
        // vitamio
        else if ((playerType == 1)) {
            return mplayer_Vitamio.getVideoWidth();
        }
        // own player
        else if ((playerType == 2)) {
            return mediaPlayer.getVideoWidth();
        }
        else if ((playerType == 10)) {
            return 640;
        }
        else {
            return 320;
        }
    }

    public int getVideoHeight()
    {
        // As in getVideoWidth, these fixed heights apply whenever no backend is asked.
        if (audioOnly) {
            return 200;
        }

        // android
        if ((playerType == 0)) {
            return mplayer_Android.getVideoHeight();
        }
        // vitamio
        else if ((playerType == 1)) {
            return mplayer_Vitamio.getVideoHeight();
        }
        // own player
        else if ((playerType == 2)) {
            return mediaPlayer.getVideoHeight();
        }
        else if ((playerType == 10)) {
            return 360;
        }
        else {
            return 200;
        }
    }

    private int playerType;

    public float setPlaybackSpeed(float speed)
    {
        float appliedSpeed;
        // android
        if ((playerType == 0)) {
            // Clamps to each backend's range and returns the speed actually applied: 3.0 on
            // Vitamio becomes 2.0, and 0.05 on the own player becomes 0.1. Android, YouTube and
            // unknown types leave speed unchanged and return 1.
            return 1;
        }
        // vitamio 0.5〜2.0
        else if ((playerType == 1)) {
            appliedSpeed = speed;
            if (appliedSpeed < 0.5) {
                appliedSpeed = 0.5f;
            }
            if (appliedSpeed > 2.0) {
                appliedSpeed = 2.0f;
            }
            mplayer_Vitamio.setPlaybackSpeed(appliedSpeed);
            return appliedSpeed;
        }
        // own player 0.1〜4.0
        else if ((playerType == 2)) {
            appliedSpeed = speed;
            if (appliedSpeed < 0.1) {
                appliedSpeed = 0.1f;
            }
            if (appliedSpeed > 4.0) {
                appliedSpeed = 4.0f;
            }
            mediaPlayer.setPlaybackSpeed(appliedSpeed);
            return appliedSpeed;
        }
        else if ((playerType == 10)) {
            return 1;
        }
        else {
            return 1;
        }
    }

    public void setOnCompletionListener(Context contextActivity)
    {

        // android
        if ((playerType == 0)) {
            // The context is cast to the chosen backend's listener interface, so it must implement
            // that interface or the cast throws ClassCastException. YouTube and unknown types
            // register nothing.
            mplayer_Android
                    .setOnCompletionListener((android.media.MediaPlayer.OnCompletionListener) contextActivity);
        }
        // vitamio
        else if ((playerType == 1)) {
            mplayer_Vitamio
                    .setOnCompletionListener((io.vov.vitamio.MediaPlayer.OnCompletionListener) contextActivity);
        }
        // own player
        else if ((playerType == 2)) {
            mediaPlayer
                    .setOnCompletionListener((MediaPlayer.OnCompletionListener) contextActivity);
        }
    }

    public android.media.MediaPlayer getAndroidPlayer()
    {
        // These getters return null when another backend is in use or after release.
        return mplayer_Android;
    }

    public io.vov.vitamio.MediaPlayer getVitamioPlayer()
    {
        return mplayer_Vitamio;
    }

    public MediaPlayer getOwnPlayer()
    {
        return mediaPlayer;
    }
}
