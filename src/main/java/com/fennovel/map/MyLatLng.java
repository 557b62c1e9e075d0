package com.fennovel.map;

import com.baidu.mapapi.model.LatLng;

import java.io.Serializable;

/**
 * 经纬度（地图上用 BD-09 坐标）
 * 
 */
public class MyLatLng implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Semi-major axis and eccentricity squared of the Krasovsky 1940 ellipsoid used by GCJ-02. */
	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public double latitude;
	public double longitude;
	/** Address of the point, written by Map.getAddress before its callback runs. */
	public String address;
	/** Index of the track fix this point belongs to (track playback). */
	private int trackIndex;

	public MyLatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	/**
	 * Converts a GPS (WGS-84) point to the map's BD-09 coordinates, through GCJ-02. Returns a new
	 * point; the argument is not changed.
	 */
	public MyLatLng gpsConversion(MyLatLng wgs) {
		double[] gcj = wgs84ToGcj02(wgs.latitude, wgs.longitude);
		double[] bd = gcj02ToBd09(gcj[0], gcj[1]);
		return new MyLatLng(bd[0], bd[1]);
	}

	public MyLatLng setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
		return this;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	LatLng toLatLng() {
		return new LatLng(latitude, longitude);
	}

	static MyLatLng of(LatLng latLng) {
		return new MyLatLng(latLng.latitude, latLng.longitude);
	}

	/** BD-09 back to WGS-84 (GCJ-02 to WGS-84 by one step of the inverse offset, within metres). */
	static double[] bd09ToWgs84(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		double gcjLat = z * Math.sin(theta);
		double gcjLng = z * Math.cos(theta);
		double[] shifted = wgs84ToGcj02(gcjLat, gcjLng);
		return new double[] { 2 * gcjLat - shifted[0], 2 * gcjLng - shifted[1] };
	}

	private static double[] wgs84ToGcj02(double lat, double lng) {
		if (outOfChina(lat, lng)) {
			return new double[] { lat, lng };
		}
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { lat + dLat, lng + dLng };
	}

	private static double[] gcj02ToBd09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065 };
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
