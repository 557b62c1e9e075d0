/*
 * Immutable centre and zoom that Map builds for each camera-change callback.
 */
package com.fennovel.map;

/**
 * 地图镜头位置（中心点与缩放级别）
 * 
 */
public class MyCameraPosition {

	public final MyLatLng target;
	public final float zoom;

	MyCameraPosition(MyLatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
