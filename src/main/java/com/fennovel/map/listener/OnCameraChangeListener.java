/*
 * Map calls this on each SDK status change, with a new position object.
 */
package com.fennovel.map.listener;

import com.fennovel.map.MyCameraPosition;

/**
 * 地图镜头变化（移动、缩放、拖动）后回调（主线程）
 */
public interface OnCameraChangeListener {

	void onCameraChange(MyCameraPosition position);
}
