package com.fennovel.map;

import android.graphics.Point;

import com.baidu.mapapi.map.Projection;

/**
 * 经纬度与屏幕坐标的换算
 * 
 */
public class MyProjection {

	/** Null until the map view has been laid out; check it before converting. */
	public Projection mProjection;

	public Point toScreenLocation(MyLatLng latLng) {
		return mProjection.toScreenLocation(latLng.toLatLng());
	}

	public MyLatLng fromScreenLocation(Point point) {
		return MyLatLng.of(mProjection.fromScreenLocation(point));
	}
}
