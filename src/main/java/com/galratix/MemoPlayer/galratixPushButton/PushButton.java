/*
 * Button that shrinks to 95% of its size while pressed and plays a 50 ms scale-up from 0.95 to 1
 * around its centre when released, before passing the pressed state to Button.
 */
package com.galratix.MemoPlayer.galratixPushButton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;

public class PushButton extends Button {

	public PushButton(Context context) {
		super(context);
	}

	public PushButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	public void setPressed(boolean pressed) {
		// setScaleX and setScaleY exist only from Honeycomb, so older versions skip the static
		// shrink and get only the release animation.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (pressed) {
				this.setScaleY(.95f);
				this.setScaleX(.95f);
			} else {
				this.setScaleY(1f);
				this.setScaleX(1f);
			}
		}
		if (!pressed) {
			final ScaleAnimation scale = new ScaleAnimation(.95f, 1f, .95f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			scale.setDuration(50);
			startAnimation(scale);
		}
		super.setPressed(pressed);
	}
}
