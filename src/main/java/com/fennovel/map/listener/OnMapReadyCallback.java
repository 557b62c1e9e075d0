/*
 * Map.setOnMapReadyCallback posts this and skips it once Map.onDestroy has run.
 */
package com.fennovel.map.listener;

/**
 * 地图可以使用时回调（主线程）
 */
public interface OnMapReadyCallback {

	void onMapReady();
}
