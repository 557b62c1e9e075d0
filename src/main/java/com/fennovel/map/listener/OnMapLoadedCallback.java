/*
 * Map forwards the Baidu map's loaded callback here, once set through setOnMapLoadedCallback.
 */
package com.fennovel.map.listener;

/**
 * 地图布局完成、可以换算屏幕坐标时回调（主线程）
 */
public interface OnMapLoadedCallback {

	void onMapLoaded();
}
