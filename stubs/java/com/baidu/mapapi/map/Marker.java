// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a marker kept on the map. It is not
// drawn; BaiduMap uses its position and icon size to dispatch taps to OnMarkerClickListener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	LatLng mPosition;
	BitmapDescriptor mIcon;
	/** Degrees, anticlockwise, as the SDK counts them. */
	float mRotate;

	Marker(BaiduMap map) {
		super(map);
	}

	public void setPosition(LatLng position) {
		if (position == null) {
			throw new IllegalArgumentException("marker position must not be null");
		}
		mPosition = position;
	}

	public void setIcon(BitmapDescriptor icon) {
		mIcon = icon;
	}

	public void setRotate(float rotate) {
		mRotate = rotate;
	}
}
