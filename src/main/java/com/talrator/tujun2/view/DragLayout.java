/*
 * The position lives in mPercent, and applyPosition turns it into a translationX of the second
 * child on every change and after each layout or size change. Finger drags, the ValueAnimator from
 * moveTo and direct open or close calls all go through setPercent, so mStatus and the listener
 * callbacks stay in step. onInterceptTouchEvent decides when to take a gesture from the children.
 * onTouchEvent then drags, and on release settles open or closed by fling speed or by the halfway
 * point.
 */
package com.talrator.tujun2.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Side drawer. The first child is the menu lying behind, the second the content in front; the
 * content slides to the right by up to RANGE_RATIO of the width to uncover the menu. The state is
 * kept as a fraction (0 closed, 1 open), so open(false) and close(false) take effect before the
 * first layout too.
 */
public class DragLayout extends FrameLayout {

	/**
	 * With a 1000 px wide layout the range is 600 px, so at mPercent 0.5 the content sits 300 px
	 * to the right.
	 */
	private static final float RANGE_RATIO = 0.6f;
	/**
	 * Milliseconds for a full move from 0 to 1; shorter moves take a proportional share.
	 */
	private static final int ANIM_DURATION = 250;

	public enum Status {
		Drag, Open, Close
	}

	public interface DragListener {
		public void onOpen();

		public void onDrag(float percent);

		public void onClose();
	}

	private DragListener mDragListener;
	private Status mStatus = Status.Close;
	private float mPercent = 0;
	private ValueAnimator mAnimator;

	/**
	 * A gesture that starts on any of these views is left to them to the end; null and duplicates
	 * are not added.
	 */
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private VelocityTracker mVelocityTracker;
	private float mDownX, mDownY;
	private float mDownPercent;
	private boolean mDragging;
	/**
	 * Set on ACTION_DOWN and kept for the whole gesture, so its later events pass through too.
	 */
	private boolean mIgnoring;

	public DragLayout(Context context) {
		this(context, null);
	}

	public DragLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		// Four times the system minimum, so only a clear flick settles the drawer by direction;
		// slower releases settle by position.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
	}

	public void setDragListener(DragListener listener) {
		mDragListener = listener;
	}

	public Status getStatus() {
		return mStatus;
	}

	public void addIgnoredView(View v) {
		if (v != null && !mIgnoredViews.contains(v)) {
			mIgnoredViews.add(v);
		}
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	public void open(boolean animate) {
		moveTo(1, animate);
	}

	public void close() {
		close(true);
	}

	public void close(boolean animate) {
		moveTo(0, animate);
	}

	private View getContent() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int getRange() {
		return (int) (getWidth() * RANGE_RATIO);
	}

	private void moveTo(float target, boolean animate) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		// Jumps without animating when not asked to, when the range is 0 before the first layout,
		// or when already at the target.
		if (!animate || getRange() == 0 || mPercent == target) {
			setPercent(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mPercent, target);
		// Scaled by distance: moving from 0.3 to 1 takes 250 × 0.7 = 175 ms, and the extra 1 ms
		// keeps the duration above zero.
		mAnimator.setDuration((long) (ANIM_DURATION * Math.abs(target - mPercent)) + 1);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setPercent((Float) animation.getAnimatedValue());
			}
		});
		final float end = target;
		// A cancelled animation still gets onAnimationEnd. The flag stops it from jumping to the
		// abandoned end, since whatever cancelled it (a new moveTo or a drag) sets the position
		// itself.
		mAnimator.addListener(new AnimatorListenerAdapter() {
			private boolean cancelled;

			@Override
			public void onAnimationCancel(Animator animation) {
				cancelled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!cancelled) {
					setPercent(end);
				}
			}
		});
		mAnimator.start();
	}

	/**
	 * Moves the content to the given fraction of the range and reports the change: onDrag on every
	 * move, onOpen or onClose when an end is reached from elsewhere.
	 */
	private void setPercent(float percent) {
		// Drag arithmetic can overshoot: mDownPercent 0.9 plus a 120 px move over a 600 px range
		// gives 1.1, stored as 1.
		if (percent < 0) {
			percent = 0;
		} else if (percent > 1) {
			percent = 1;
		}
		mPercent = percent;
		applyPosition();
		Status old = mStatus;
		// Exact comparisons hold because the clamp and the targets of open and close give exactly
		// 0 and 1.
		mStatus = percent == 0 ? Status.Close : (percent == 1 ? Status.Open : Status.Drag);
		if (mDragListener != null) {
			mDragListener.onDrag(percent);
			if (mStatus != old) {
				if (mStatus == Status.Open) {
					mDragListener.onOpen();
				} else if (mStatus == Status.Close) {
					mDragListener.onClose();
				}
			}
		}
	}

	private void applyPosition() {
		View content = getContent();
		if (content != null) {
			content.setTranslationX(mPercent * getRange());
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyPosition();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		applyPosition();
	}

	/**
	 * Whether the event, in this layout's coordinates, falls on one of the ignored views, which may
	 * sit anywhere below this layout.
	 */
	private boolean isInIgnoredView(MotionEvent ev) {
		if (mIgnoredViews.isEmpty()) {
			return false;
		}
		// ev is in this layout's coordinates, so it is moved into window coordinates to compare
		// with each view's window location.
		int[] self = new int[2];
		getLocationInWindow(self);
		float x = ev.getX() + self[0];
		float y = ev.getY() + self[1];
		int[] loc = new int[2];
		for (View v : mIgnoredViews) {
			if (!v.isShown()) {
				continue;
			}
			v.getLocationInWindow(loc);
			if (x >= loc[0] && x < loc[0] + v.getWidth() && y >= loc[1] && y < loc[1] + v.getHeight()) {
				return true;
			}
		}
		return false;
	}

	private boolean isOnContent(float x) {
		View content = getContent();
		return content != null && x >= content.getLeft() + content.getTranslationX();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (getContent() == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mIgnoring = isInIgnoredView(ev);
			if (mIgnoring) {
				return false;
			}
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			resetVelocity();
			mVelocityTracker.addMovement(ev);
			// While not closed, a touch on the uncovered content belongs to the drawer.
			return mStatus != Status.Close && isOnContent(mDownX);
		case MotionEvent.ACTION_MOVE:
			if (mIgnoring) {
				return false;
			}
			if (mVelocityTracker != null) {
				mVelocityTracker.addMovement(ev);
			}
			float dx = ev.getX() - mDownX;
			float dy = ev.getY() - mDownY;
			// A drag starts only past the touch slop, mostly sideways, and towards an end not yet
			// reached: rightward when not fully open, leftward when not fully closed.
			if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
					&& (dx > 0 ? mPercent < 1 : mPercent > 0)) {
				startDrag(ev.getX());
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mIgnoring || getContent() == null) {
			return false;
		}
		// The tracker is recycled at the end of each gesture, so one is obtained here if this
		// gesture has none yet.
		if (mVelocityTracker == null) {
			resetVelocity();
		}
		mVelocityTracker.addMovement(ev);
		int range = getRange();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mDragging = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			// startDrag moves mDownX to the current x, so dx is zeroed to avoid a jump by the slop
			// distance.
			if (!mDragging && Math.abs(dx) > mTouchSlop) {
				startDrag(ev.getX());
				dx = 0;
			}
			if (mDragging && range > 0) {
				// Starting at 0 with a range of 600, a 150 px move to the right sets percent 0.25.
				setPercent(mDownPercent + dx / range);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				// A tap on the uncovered content closes the drawer.
				if (mStatus != Status.Close && isOnContent(ev.getX())) {
					close(true);
				}
			} else {
				mVelocityTracker.computeCurrentVelocity(1000);
				float xv = mVelocityTracker.getXVelocity();
				// Positive velocity is rightward and opens; a fast flick wins over position, so a
				// leftward flick at 0.8 still closes.
				if (xv > mMinFlingVelocity) {
					open(true);
				} else if (xv < -mMinFlingVelocity) {
					close(true);
				} else if (mPercent > 0.5f) {
					open(true);
				} else {
					close(true);
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				// A cancelled drag settles at the nearer end, without regard to velocity.
				moveTo(mPercent > 0.5f ? 1 : 0, true);
			}
			endTouch();
			return true;
		default:
			return true;
		}
	}

	/** The drag takes over from a running animation, from where the content is now. */
	private void startDrag(float x) {
		if (mAnimator != null) {
			mAnimator.cancel();
			mAnimator = null;
		}
		mDragging = true;
		// Later moves are measured from where the drag began, not from the original touch.
		mDownX = x;
		mDownPercent = mPercent;
	}

	private void resetVelocity() {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		} else {
			mVelocityTracker.clear();
		}
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
