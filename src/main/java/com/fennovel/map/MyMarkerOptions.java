/*
 * Builder that Map.addMarker reads; an unset position or icon reaches the SDK as null.
 */
package com.fennovel.map;

/**
 * 标记选项
 * 
 */
public class MyMarkerOptions {

	MyLatLng mPosition;
	MyBitmapDescriptor mIcon;

	public MyMarkerOptions position(MyLatLng position) {
		mPosition = position;
		return this;
	}

	public MyMarkerOptions icon(MyBitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}
}
