// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): options of a polyline.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	private final List<LatLng> mPoints = new ArrayList<LatLng>();
	private int mColor = 0xff000000;
	private int mWidth = 5;

	public PolylineOptions points(List<LatLng> points) {
		// In this stub, each call appends to the points from earlier calls, and null throws
		// NullPointerException; the SDK's points() replaces the list.
		mPoints.addAll(points);
		return this;
	}

	public PolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public PolylineOptions width(int width) {
		mWidth = width;
		return this;
	}

	@Override
	Overlay createOverlay(BaiduMap map) {
		Polyline polyline = new Polyline(map);
		polyline.mPoints = new ArrayList<LatLng>(mPoints);
		polyline.mColor = mColor;
		polyline.mWidth = mWidth;
		return polyline;
	}
}
