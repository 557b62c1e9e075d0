// Stand-in for the Baidu map SDK, panorama part (com.baidu.lbsapi.panoramaview): the street-view panorama
// view. Street-view imagery belongs to the map renderer and is not rebuilt here: the view shows its
// plain grey surface as the loaded panorama, and each load ends in onLoadPanoramaEnd.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PanoramaView extends FrameLayout {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private PanoramaViewListener mListener;

	public PanoramaView(Context context) {
		this(context, null);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(0xff808080);
	}

	public void setPanoramaViewListener(PanoramaViewListener listener) {
		mListener = listener;
	}

	/** Starts loading the panorama nearest to lon, lat (BD-09); the listener hears the outcome. */
	public void setPanorama(final double lon, final double lat) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onLoadPanoramaBegin();
				}
			}
		});
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.onLoadPanoramaEnd("{\"x\":" + lon + ",\"y\":" + lat + "}");
				}
			}
		});
	}

	/** Pending callbacks are dropped and the listener released. */
	public void destroy() {
		mHandler.removeCallbacksAndMessages(null);
		mListener = null;
	}
}
