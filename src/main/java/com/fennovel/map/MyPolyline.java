/*
 * Wraps a Baidu map Polyline; remove() throws NullPointerException unless mPolyline was set first.
 */
package com.fennovel.map;

import com.baidu.mapapi.map.Polyline;

/**
 * 我的路线
 * 
 */
public class MyPolyline {

	Polyline mPolyline;

	public void remove() {
		mPolyline.remove();
	}

}
