// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): a line through points, kept on the map
// (not drawn).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class Polyline extends Overlay {

	List<LatLng> mPoints;
	int mColor;
	int mWidth;

	Polyline(BaiduMap map) {
		super(map);
	}
}
