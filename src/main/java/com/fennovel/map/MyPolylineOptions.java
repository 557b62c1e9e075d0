/*
 * Builder that Map.addPolyline reads; the width is rounded to whole pixels there, so 5.5 becomes
 * 6.
 */
package com.fennovel.map;

import java.util.ArrayList;
import java.util.List;

/**
 * 路线选项
 * 
 */
public class MyPolylineOptions {

	float mWidth = 5;
	int mColor = 0xff000000;
	final List<MyLatLng> mPoints = new ArrayList<MyLatLng>();

	public MyPolylineOptions width(float width) {
		mWidth = width;
		return this;
	}

	public MyPolylineOptions color(int color) {
		mColor = color;
		return this;
	}

	public MyPolylineOptions addAll(List<MyLatLng> points) {
		// Appends, so repeated calls join the lists in call order.
		mPoints.addAll(points);
		return this;
	}
}
