// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): something kept on a BaiduMap (a marker
// or a polyline) until it is removed or the map is cleared.
package com.baidu.mapapi.map;

public abstract class Overlay {

	BaiduMap mMap;

	Overlay(BaiduMap map) {
		mMap = map;
	}

	/** Takes the overlay off its map; a second call does nothing. */
	public void remove() {
		if (mMap != null) {
			mMap.mOverlays.remove(this);
			mMap = null;
		}
	}

	/** True once removed or cleared off the map. */
	public boolean isRemoved() {
		return mMap == null;
	}
}
