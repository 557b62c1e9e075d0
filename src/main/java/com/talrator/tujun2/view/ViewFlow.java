/*
 * Children lie side by side, each as wide as the view, and the page shown is chosen by scrollX =
 * mCurrentScreen × width. loadViews rebuilds the child window after setAdapter, setSelection, a
 * buffer change, adapter notifications and every finished snap. During a swipe the view scrolls
 * directly. On release snapToScreen starts the Scroller, and mSnapStep advances it each frame
 * until the page becomes current. The adapter position shown is mFirstLoaded + mCurrentScreen.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over an Adapter, one full-width page per item, switched by swiping. Only the
 * current item and up to mSideBuffer items on each side of it are kept as child views.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Pixels per second a release must exceed to turn a page however far it was dragged.
	 */
	private static final int SNAP_VELOCITY = 1000;
	private static final int INVALID_SCREEN = -1;
	/**
	 * About one frame at 60 Hz between snap steps.
	 */
	private static final long FRAME_DELAY = 16;

	public interface ViewSwitchListener {
		/** Called when the page at adapter position {@code position} has become the current one. */
		void onSwitched(View view, int position);
	}

	private Adapter mAdapter;
	private int mSideBuffer = 2;
	/** Adapter position of child 0. */
	private int mFirstLoaded;
	/** Child index of the page shown. */
	private int mCurrentScreen;
	private int mNextScreen = INVALID_SCREEN;
	private ViewSwitchListener mViewSwitchListener;

	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMaximumVelocity;
	private float mLastMotionX;
	private boolean mDragging;

	private final DataSetObserver mDataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Both notifications rebuild every child with fresh adapter views around the same
			// position, which loadViews clamps if the data shrank.
			loadViews(mFirstLoaded + mCurrentScreen, true);
		}

		@Override
		public void onInvalidated() {
			loadViews(mFirstLoaded + mCurrentScreen, true);
		}
	};

	public ViewFlow(Context context) {
		this(context, null);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ViewFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMaximumVelocity = vc.getScaledMaximumFlingVelocity();
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		mViewSwitchListener = listener;
	}

	/** Number of pages kept loaded on each side of the current one. */
	public void setmSideBuffer(int sideBuffer) {
		// Negative values become 0, keeping only the current page loaded.
		mSideBuffer = Math.max(0, sideBuffer);
		if (mAdapter != null) {
			loadViews(mFirstLoaded + mCurrentScreen, false);
		}
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mFirstLoaded = 0;
		mCurrentScreen = 0;
		loadViews(0, true);
	}

	@Override
	public View getSelectedView() {
		// With no children mCurrentScreen is 0 and equals the child count, so null is returned.
		return mCurrentScreen < getChildCount() ? getChildAt(mCurrentScreen) : null;
	}

	/** Shows the page of the given adapter position at once. */
	@Override
	public void setSelection(int position) {
		if (mAdapter == null) {
			return;
		}
		// The running snap is stopped first, so mSnapStep cannot later complete it and switch
		// pages again.
		mScroller.forceFinished(true);
		removeCallbacks(mSnapStep);
		mNextScreen = INVALID_SCREEN;
		loadViews(position, false);
		notifySwitched();
	}

	/**
	 * Makes the children the pages from position - mSideBuffer to position + mSideBuffer (within
	 * the adapter), with position as the current page. Pages already loaded are kept unless
	 * {@code reload} asks for fresh views.
	 */
	private void loadViews(int position, boolean reload) {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		// Keyed by adapter position so kept pages can be reused after the window shifts; with
		// mFirstLoaded 3, child 2 is stored under 5.
		SparseArray<View> old = new SparseArray<View>();
		if (!reload) {
			for (int i = 0; i < getChildCount(); i++) {
				old.put(mFirstLoaded + i, getChildAt(i));
			}
		}
		removeAllViewsInLayout();
		if (count == 0) {
			mFirstLoaded = 0;
			mCurrentScreen = 0;
			requestLayout();
			invalidate();
			return;
		}
		position = Math.max(0, Math.min(position, count - 1));
		// With 10 items, buffer 2 and position 1, the window is 0 to 3 with current child 1; at
		// position 9 it is 7 to 9 with current child 2.
		int first = Math.max(0, position - mSideBuffer);
		int last = Math.min(count - 1, position + mSideBuffer);
		for (int i = first; i <= last; i++) {
			View child = old.get(i);
			if (child == null) {
				child = mAdapter.getView(i, null, this);
			}
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
		mFirstLoaded = first;
		mCurrentScreen = position - first;
		// A running snap keeps control of the scroll; otherwise the view jumps to the current
		// page, whose child index may have changed with the window.
		if (mScroller.isFinished()) {
			scrollTo(mCurrentScreen * getWidth(), 0);
		}
		requestLayout();
		invalidate();
	}

	private void notifySwitched() {
		if (mViewSwitchListener != null && getChildCount() > 0) {
			mViewSwitchListener.onSwitched(getSelectedView(), mFirstLoaded + mCurrentScreen);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		// Children fill the width exactly; the height is exact unless the parent leaves it
		// unspecified.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED
						: MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
		// Realigns to the current page unless a snap or a drag controls the scroll position.
		if (mScroller.isFinished() && !mDragging) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled()) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch during a snap is taken at once, so the finger can stop the page.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		// Once true, the rest of the gesture goes to onTouchEvent and the children get a cancel.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		int width = getWidth();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				// Caught while snapping: the page stays where the finger holds it.
				mScroller.forceFinished(true);
				removeCallbacks(mSnapStep);
				mNextScreen = INVALID_SCREEN;
			}
			mLastMotionX = ev.getX();
			return true;
		case MotionEvent.ACTION_MOVE:
			float x = ev.getX();
			if (!mDragging && Math.abs(x - mLastMotionX) > mTouchSlop) {
				mDragging = true;
				mLastMotionX = x;
			}
			if (mDragging) {
				// A finger moving left gives a positive delta and scrolls towards later pages,
				// clamped between the first and last loaded page.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				int maxScroll = (getChildCount() - 1) * width;
				int target = Math.max(0, Math.min(getScrollX() + deltaX, maxScroll));
				scrollTo(target, 0);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
				float velocityX = mVelocityTracker.getXVelocity();
				// Positive velocity is a rightward swipe, which goes back one page; a fling turns
				// at most one page.
				if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
					snapToScreen(mCurrentScreen - 1);
				} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
					snapToScreen(mCurrentScreen + 1);
				} else {
					// Otherwise the nearest page wins: at width 1000 and scrollX 1400, (1400 +
					// 500) / 1000 gives page 1, and at 1500 it gives page 2.
					snapToScreen(width == 0 ? mCurrentScreen : (getScrollX() + width / 2) / width);
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				snapToScreen(mCurrentScreen);
			}
			endTouch();
			return true;
		}
		return true;
	}

	private void endTouch() {
		mDragging = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		mNextScreen = whichScreen;
		int delta = whichScreen * getWidth() - getScrollX();
		// 2 ms per pixel, so a 500 px snap takes one second; a zero delta reaches the page switch
		// one frame later.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		removeCallbacks(mSnapStep);
		post(mSnapStep);
	}

	/** Moves the scroll one frame on towards the snap target; at the target the page switches. */
	private final Runnable mSnapStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postDelayed(this, FRAME_DELAY);
			} else if (mNextScreen != INVALID_SCREEN) {
				// Read before loadViews, which recomputes mFirstLoaded.
				int position = mFirstLoaded + mNextScreen;
				boolean changed = mNextScreen != mCurrentScreen;
				mCurrentScreen = mNextScreen;
				mNextScreen = INVALID_SCREEN;
				// Slides the loaded window so the new page again has its side buffer around it.
				loadViews(position, false);
				if (changed) {
					notifySwitched();
				}
			}
		}
	};

	@Override
	protected void onDetachedFromWindow() {
		// Stops the frame loop from reposting itself after the view leaves the window.
		removeCallbacks(mSnapStep);
		super.onDetachedFromWindow();
	}
}
