/* Stand-in for Vitamio (not served here): a Vitamio-shaped player that hands on to android.media.MediaPlayer. */
package io.vov.vitamio;

import android.content.Context;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

public class MediaPlayer {

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	private final android.media.MediaPlayer player = new android.media.MediaPlayer();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPreparedListener preparedListener;
	private boolean released;
	private float speed = 1f;

	public MediaPlayer(Context context) {
	}

	public void setDataSource(String path) throws IOException {
		player.setDataSource(path);
	}

	/** A null holder detaches the video output. */
	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	/**
	 * Like Vitamio, a finished prepare() is also reported to the prepared listener, posted on the
	 * main looper, so a listener set right after prepare() still hears of it.
	 */
	public void prepare() throws IOException {
		player.prepare();
		mainHandler.post(new Runnable() {
			public void run() {
				if (!released && preparedListener != null) {
					preparedListener.onPrepared(MediaPlayer.this);
				}
			}
		});
	}

	public void start() {
		player.start();
		if (speed != 1f) {
			applySpeed();
		}
	}

	public void pause() {
		player.pause();
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		released = true;
		player.release();
	}

	public void seekTo(long msec) {
		// The android player takes int milliseconds, so positions past Integer.MAX_VALUE (about
		// 24.8 days) wrap.
		player.seekTo((int) msec);
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	/**
	 * Applied at once while playing, otherwise at the next start(), because setting a speed on a
	 * paused android player would start it.
	 */
	public void setPlaybackSpeed(float speed) {
		this.speed = speed;
		try {
			if (player.isPlaying()) {
				applySpeed();
			}
		} catch (IllegalStateException e) {
			// Not prepared yet: start() applies it.
		}
	}

	private void applySpeed() {
		// Below API 23 the android player has no speed control, so the speed is ignored.
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		try {
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		} catch (RuntimeException e) {
			// The player state or the media does not allow this speed.
		}
	}

	public void setOnCompletionListener(final OnCompletionListener listener) {
		if (listener == null) {
			player.setOnCompletionListener(null);
			return;
		}
		player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			public void onCompletion(android.media.MediaPlayer mp) {
				listener.onCompletion(MediaPlayer.this);
			}
		});
	}

	/** Heard only through prepare(); the android player's own prepared event is not passed on, so it never comes twice. */
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	public void setOnInfoListener(final OnInfoListener listener) {
		if (listener == null) {
			player.setOnInfoListener(null);
			return;
		}
		player.setOnInfoListener(new android.media.MediaPlayer.OnInfoListener() {
			public boolean onInfo(android.media.MediaPlayer mp, int what, int extra) {
				return listener.onInfo(MediaPlayer.this, what, extra);
			}
		});
	}

	/** The android player sets up its own audio track, so there is none to hand back. */
	public long audioTrackInit() {
		return 0;
	}

	public void audioInitedOk(long audioTrack) {
	}
}
