package com.fennovel.map.listener;

import com.fennovel.map.MyMarker;

/**
 * 点击信息窗口中没有自己处理点击的部分
 */
public interface OnInfoWindowClickListener {

	/** marker is the one the window was shown on, or null when shown at a bare point. */
	void onInfoWindowClick(MyMarker marker);
}
