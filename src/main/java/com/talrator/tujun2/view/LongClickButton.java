/*
 * Long-click detection starts the repeat. The handler posts mRepeat, which calls the listener and
 * posts itself again while the button stays pressed, so the chain ends on the first run after
 * release. With no listener the long click returns false and gets default handling.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

/**
 * Button that, once long-pressed, calls its LongClickRepeatListener again and again, every
 * REPEAT_INTERVAL ms, for as long as it stays pressed. A short press is a normal click.
 */
public class LongClickButton extends Button {

	private static final long REPEAT_INTERVAL = 100;

	public interface LongClickRepeatListener {
		public void repeatAction();
	}

	private LongClickRepeatListener mRepeatListener;

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			if (isPressed() && mRepeatListener != null) {
				mRepeatListener.repeatAction();
				postDelayed(this, REPEAT_INTERVAL);
			}
		}
	};

	public LongClickButton(Context context) {
		this(context, null);
	}

	public LongClickButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public LongClickButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mRepeatListener == null) {
					return false;
				}
				// Removing first stops a second long click from starting a second chain.
				removeCallbacks(mRepeat);
				post(mRepeat);
				return true;
			}
		});
	}

	public void setLongClickRepeatListener(LongClickRepeatListener listener) {
		mRepeatListener = listener;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Drops any queued repeat when the view leaves the window.
		removeCallbacks(mRepeat);
		super.onDetachedFromWindow();
	}
}
