package com.fennovel.map;

import android.os.Bundle;

import com.baidu.mapapi.map.Marker;

/**
 * 我的标记
 * 
 */
public class MyMarker {

	/** Where the marker stands now. */
	public MyLatLng mMyLatLng;
	private final Map mMap;
	final Marker mMarker;
	private Bundle mExtraInfo;

	MyMarker(Map map, Marker marker, MyLatLng position) {
		mMap = map;
		mMarker = marker;
		mMyLatLng = position;
	}

	public void setPosition(MyLatLng position) {
		mMarker.setPosition(position.toLatLng());
		mMyLatLng = position;
	}

	/** Heading in degrees clockwise from north; the SDK turns markers anticlockwise. */
	public void setRotation(int degrees) {
		mMarker.setRotate((360 - degrees % 360) % 360);
	}

	public void setIcon(MyBitmapDescriptor icon) {
		mMarker.setIcon(icon == null ? null : icon.get());
	}

	public void remove() {
		mMarker.remove();
		mMap.mMarkers.remove(this);
	}

	public void setExtraInfo(Bundle extraInfo) {
		mExtraInfo = extraInfo;
	}

	public Bundle getExtraInfo() {
		return mExtraInfo;
	}

	/** Anchors the window last given to Map.showWindowInfo on this marker. */
	public void showInfoWindow() {
		mMap.showInfoWindowOn(this);
	}
}
