// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): one camera change, made by
// MapStatusUpdateFactory and applied by BaiduMap.setMapStatus/animateMapStatus.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	/** New centre, or null to keep the current one. */
	final LatLng target;
	/** New zoom level, or NaN to keep the current one. */
	final float zoom;
	/** Levels added to the current zoom. */
	final float zoomBy;
	/** Box to fit into the view, or null. */
	final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, float zoom, float zoomBy, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.zoomBy = zoomBy;
		this.bounds = bounds;
	}
}
