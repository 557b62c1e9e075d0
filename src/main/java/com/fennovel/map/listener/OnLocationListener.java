/*
 * MyLocation calls this; (0, 0) with an empty address means no fix.
 */
package com.fennovel.map.listener;

import com.fennovel.map.MyLatLng;

/**
 * 手机定位结果（主线程），坐标为 BD-09，两个参数都不为 null
 */
public interface OnLocationListener {

	void onLocationResult(MyLatLng latLng, String address);
}
