package com.fennovel.map.listener;

import com.fennovel.map.MyMarker;

/**
 * 点击标记
 */
public interface OnMarkerClickListener {

	/** Returns true when the click was handled. */
	boolean onMarkerClick(MyMarker marker);
}
