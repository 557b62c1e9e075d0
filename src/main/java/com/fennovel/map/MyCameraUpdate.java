/*
 * Wraps one Baidu MapStatusUpdate for Map.moveCamera and Map.animateCamera, which apply mUpdate
 * and skip it while it is still null.
 */
package com.fennovel.map;

import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;

/**
 * 地图镜头变化。每个方法把本对象改成对应的变化并返回本对象，以最后一次调用为准。
 * 
 */
public class MyCameraUpdate {

	/** Null until a method has been called; Map then leaves the camera alone. */
	MapStatusUpdate mUpdate;

	public MyCameraUpdate zoomTo(float zoom) {
		mUpdate = MapStatusUpdateFactory.zoomTo(zoom);
		return this;
	}

	public MyCameraUpdate newLatLng(MyLatLng latLng) {
		// A null latLng throws NullPointerException in toLatLng before mUpdate is assigned, so the
		// previous update stays in place.
		mUpdate = MapStatusUpdateFactory.newLatLng(latLng.toLatLng());
		return this;
	}

	public MyCameraUpdate newLatLngZoom(MyLatLng latLng, float zoom) {
		mUpdate = MapStatusUpdateFactory.newLatLngZoom(latLng.toLatLng(), zoom);
		return this;
	}

	public MyCameraUpdate newLatLngBounds(MyLatLngBounds bounds) {
		// The bounds have already had their corners sorted by MyLatLngBounds, so the order the
		// caller gave them in makes no difference here.
		mUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds.toLatLngBounds());
		return this;
	}

	public MyCameraUpdate zoomIn() {
		mUpdate = MapStatusUpdateFactory.zoomIn();
		return this;
	}

	public MyCameraUpdate zoomOut() {
		mUpdate = MapStatusUpdateFactory.zoomOut();
		return this;
	}
}
