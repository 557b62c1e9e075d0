/*
 * Axis-aligned latitude/longitude rectangle that MyCameraUpdate turns into a Baidu LatLngBounds.
 */
package com.fennovel.map;

import com.baidu.mapapi.model.LatLngBounds;

/**
 * 经纬度范围。两个角可以按任意顺序给出，范围取能包含两者的最小矩形。
 * 
 */
public class MyLatLngBounds {

	final MyLatLng mNortheast;
	final MyLatLng mSouthwest;

	/**
	 * Example: (30, 120) and (31, 119) give northeast (31, 120) and southwest (30, 119); both are
	 * new points, so the arguments are not changed.
	 */
	public MyLatLngBounds(MyLatLng northeast, MyLatLng southwest) {
		mNortheast = new MyLatLng(Math.max(northeast.latitude, southwest.latitude),
				Math.max(northeast.longitude, southwest.longitude));
		mSouthwest = new MyLatLng(Math.min(northeast.latitude, southwest.latitude),
				Math.min(northeast.longitude, southwest.longitude));
	}

	LatLngBounds toLatLngBounds() {
		return new LatLngBounds.Builder().include(mNortheast.toLatLng()).include(mSouthwest.toLatLng()).build();
	}
}
