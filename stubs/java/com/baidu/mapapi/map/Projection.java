// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): converts between latitude/longitude and
// pixels of the MapView with Web-Mercator at the map's current centre and zoom (the world is
// 256 * 2^zoom pixels wide).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	private static final double MAX_LATITUDE = 85.05112878;

	private final BaiduMap mMap;

	Projection(BaiduMap map) {
		mMap = map;
	}

	public Point toScreenLocation(LatLng point) {
		double world = worldSize(mMap.mZoom);
		double x = (mercatorX(point.longitude) - mercatorX(mMap.mTarget.longitude)) * world + mMap.mView.getWidth() / 2.0;
		double y = (mercatorY(point.latitude) - mercatorY(mMap.mTarget.latitude)) * world + mMap.mView.getHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	public LatLng fromScreenLocation(Point point) {
		double world = worldSize(mMap.mZoom);
		double x = mercatorX(mMap.mTarget.longitude) + (point.x - mMap.mView.getWidth() / 2.0) / world;
		double y = mercatorY(mMap.mTarget.latitude) + (point.y - mMap.mView.getHeight() / 2.0) / world;
		return new LatLng(latitudeOf(y), longitudeOf(x));
	}

	/** Width of the whole world in pixels at this zoom. */
	static double worldSize(float zoom) {
		return 256.0 * Math.pow(2, zoom);
	}

	/** Longitude to a 0..1 share of the world width, west to east. */
	static double mercatorX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	/** Latitude to a 0..1 share of the world height, north to south. */
	static double mercatorY(double latitude) {
		double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
		double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static double longitudeOf(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
	}
}
