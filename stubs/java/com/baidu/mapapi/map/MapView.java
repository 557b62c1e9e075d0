// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map view. It draws only a plain
// background (one colour per map type), shows the info window view at its point, pans the camera
// when dragged and passes taps to BaiduMap for marker clicks.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {

	private static final int COLOR_NORMAL = 0xfff2efe9;
	private static final int COLOR_SATELLITE = 0xff3b4a3a;
	private static final String KEY_LAT = "baidu_map_lat";
	private static final String KEY_LNG = "baidu_map_lng";
	private static final String KEY_ZOOM = "baidu_map_zoom";
	private static final String KEY_TYPE = "baidu_map_type";

	private final BaiduMap mMap;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mDragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mMap = new BaiduMap(this);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		showMapType(BaiduMap.MAP_TYPE_NORMAL);
	}

	public BaiduMap getMap() {
		return mMap;
	}

	/** Restores the camera and map type saved by onSaveInstanceState(Bundle); null does nothing. */
	public void onCreate(Context context, Bundle savedInstanceState) {
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_LAT)) {
			mMap.mTarget = new LatLng(savedInstanceState.getDouble(KEY_LAT), savedInstanceState.getDouble(KEY_LNG));
			mMap.mZoom = savedInstanceState.getFloat(KEY_ZOOM);
			mMap.setMapType(savedInstanceState.getInt(KEY_TYPE, BaiduMap.MAP_TYPE_NORMAL));
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putDouble(KEY_LAT, mMap.mTarget.latitude);
		outState.putDouble(KEY_LNG, mMap.mTarget.longitude);
		outState.putFloat(KEY_ZOOM, mMap.mZoom);
		outState.putInt(KEY_TYPE, mMap.getMapType());
	}

	/** Nothing renders in the stand-in, so there is nothing to resume. */
	public void onResume() {
	}

	/** Nothing renders in the stand-in, so there is nothing to pause. */
	public void onPause() {
	}

	/** The stand-in holds no tiles or caches to give back. */
	public void onLowMemory() {
	}

	public void onDestroy() {
		mMap.destroy();
	}

	void showMapType(int type) {
		setBackgroundColor(type == BaiduMap.MAP_TYPE_SATELLITE ? COLOR_SATELLITE : COLOR_NORMAL);
	}

	/** Lays the info window view out with its bottom centre at its point plus the y offset. */
	void placeInfoWindow(final InfoWindow window) {
		Projection projection = mMap.getProjection();
		if (window.mView.getParent() != this) {
			if (window.mView.getParent() != null) {
				((ViewGroup) window.mView.getParent()).removeView(window.mView);
			}
			addView(window.mView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.LEFT | Gravity.TOP));
		}
		if (projection == null) {
			// Placed once the view has a size (BaiduMap.onViewSized).
			return;
		}
		window.mView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
		Point p = projection.toScreenLocation(window.mPosition);
		LayoutParams lp = (LayoutParams) window.mView.getLayoutParams();
		lp.leftMargin = p.x - window.mView.getMeasuredWidth() / 2;
		lp.topMargin = p.y + window.mYOffset - window.mView.getMeasuredHeight();
		if (isInLayout()) {
			post(new Runnable() {
				@Override
				public void run() {
					window.mView.requestLayout();
				}
			});
		} else {
			window.mView.requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0) {
			post(new Runnable() {
				@Override
				public void run() {
					mMap.onViewSized();
				}
			});
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = event.getX();
			mDownY = mLastY = event.getY();
			mDragging = false;
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				mMap.panBy(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (!mDragging) {
				mMap.tap(event.getX(), event.getY());
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
