/*
 * mState moves from DONE to PULL or RELEASE as the finger pulls, from RELEASE to LOADING on lift,
 * and back to DONE through onRefreshComplete. setState maps each state to the header's visible
 * children and its offset. The header is moved through its top padding: at -mHeaderHeight it is
 * hidden above the list, at 0 it is fully shown, and in between it follows the pull.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennovel.anbeisi.R;

/**
 * ListView with a pull-to-refresh header (always list position 0). Pulling the list down from its
 * top beyond the header's height and letting go starts a refresh: the header stays shown as
 * loading and OnRefreshListener.onRefresh is called. onRefreshComplete hides it again. With no
 * listener set, pulling does nothing.
 */
public class PullDownListView extends ListView {

	public interface OnRefreshListener {
		public void onRefresh();
	}

	private static final int DONE = 0;
	private static final int PULL = 1;
	private static final int RELEASE = 2;
	private static final int LOADING = 3;

	/** Finger travel per pixel of header travel. */
	private static final float RATIO = 2f;

	private OnRefreshListener mListener;
	private LinearLayout mHeader;
	private ImageView mArrow;
	private ProgressBar mProgress;
	private TextView mTip;
	private int mHeaderHeight;
	private int mState = DONE;
	private boolean mTracking;
	private float mStartY;

	public PullDownListView(Context context) {
		this(context, null);
	}

	public PullDownListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public PullDownListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initHeader(context);
	}

	private void initHeader(Context context) {
		// 12 dp in pixels, used above, below and beside the tip.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		mHeader = new LinearLayout(context);
		mHeader.setOrientation(LinearLayout.HORIZONTAL);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setPadding(0, pad, 0, pad);

		mArrow = new ImageView(context);
		mArrow.setImageResource(android.R.drawable.arrow_down_float);
		mHeader.addView(mArrow);

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.GONE);
		mHeader.addView(mProgress);

		mTip = new TextView(context);
		mTip.setText(R.string.on_loading);
		mTip.setPadding(pad, 0, 0, 0);
		mTip.setVisibility(View.GONE);
		mHeader.addView(mTip);

		mHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measured once with no limits so its natural height is known before any layout; that
		// height is the pull needed to reach RELEASE.
		mHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeader.getMeasuredHeight();
		// Not selectable, so tapping it makes no item click.
		addHeaderView(mHeader, null, false);
		setHeaderOffset(-mHeaderHeight);
	}

	public void setonRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	/** True while the header shows the loading state, from a pull or from onLoding. */
	public boolean isLoading() {
		return mState == LOADING;
	}

	/** Shows the loading header as a pull would, without calling the listener. */
	public void onLoding() {
		setState(LOADING);
	}

	public void onRefreshComplete() {
		setState(DONE);
	}

	/**
	 * The bottom padding stays at the 12 dp from initHeader and top is added on top of it. A top
	 * of 0 gives the normal padding, and -mHeaderHeight cancels the whole height so nothing shows.
	 */
	private void setHeaderOffset(int top) {
		int pad = mHeader.getPaddingBottom();
		mHeader.setPadding(0, top + pad, 0, pad);
	}

	private void setState(int state) {
		mState = state;
		switch (state) {
		case PULL:
		case RELEASE:
			mProgress.setVisibility(View.GONE);
			mTip.setVisibility(View.GONE);
			mArrow.setVisibility(View.VISIBLE);
			mArrow.setRotation(state == RELEASE ? 180 : 0);
			break;
		case LOADING:
			mArrow.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
			mTip.setVisibility(View.VISIBLE);
			setHeaderOffset(0);
			break;
		default:
			mArrow.setRotation(0);
			setHeaderOffset(-mHeaderHeight);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mListener != null && mState != LOADING) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Tracking starts only while the header row is the first visible item; otherwise
				// it starts once a move brings the list back to the top, measured from that move.
				mTracking = getFirstVisiblePosition() == 0;
				mStartY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mTracking && getFirstVisiblePosition() == 0) {
					mTracking = true;
					mStartY = ev.getY();
				}
				if (mTracking) {
					// Divided by RATIO: with a 60 px header, the finger must travel 120 px before
					// release triggers a refresh.
					int dy = (int) ((ev.getY() - mStartY) / RATIO);
					if (dy > 0) {
						if (mState == DONE) {
							// The list's own handling of this gesture (scroll, tap, long press)
							// stops here.
							cancelSuper(ev);
						}
						setState(dy >= mHeaderHeight ? RELEASE : PULL);
						setHeaderOffset(dy - mHeaderHeight);
						// Keeps the list pinned at the top while the header grows.
						setSelection(0);
						return true;
					} else if (mState != DONE) {
						setState(DONE);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				// Only a real lift in RELEASE refreshes. A cancel, or a lift short of the header
				// height, hides the header and consumes the event.
				if (mState == RELEASE && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(LOADING);
					mListener.onRefresh();
					return true;
				} else if (mState != DONE) {
					setState(DONE);
					return true;
				}
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	private void cancelSuper(MotionEvent ev) {
		// A copy is sent as the cancel, leaving the original event unchanged, and is recycled
		// afterwards.
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.onTouchEvent(cancel);
		cancel.recycle();
	}
}
