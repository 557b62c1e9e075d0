// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): options of a marker.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MarkerOptions extends OverlayOptions {

	private LatLng mPosition;
	private BitmapDescriptor mIcon;

	public MarkerOptions position(LatLng position) {
		mPosition = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		mIcon = icon;
		return this;
	}

	/** Throws IllegalArgumentException without a position, as the SDK does. */
	@Override
	Overlay createOverlay(BaiduMap map) {
		if (mPosition == null) {
			throw new IllegalArgumentException("marker position must not be null");
		}
		Marker marker = new Marker(map);
		marker.mPosition = mPosition;
		marker.mIcon = mIcon;
		return marker;
	}
}
