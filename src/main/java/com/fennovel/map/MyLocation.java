/*
 * Finds the phone's position: lastKnown takes the newer GPS or network last-known fix and converts
 * it from WGS-84 to BD-09, and onLocation then waits for Map.getAddress before calling the
 * listener. Map.myLocation reuses lastKnown without the address lookup.
 */
package com.fennovel.map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnLocationListener;

/**
 * 手机定位：取系统最近一次的 GPS/网络定位，换算成 BD-09，查出地址后在主线程回调。
 * 没有定位结果时立即回调 (0, 0)、地址为空串，调用方按 (0, 0) 认作定位失败。
 * 
 */
public class MyLocation {

	private static final String TAG = "MyLocation";

	private final Context mContext;
	private final OnLocationListener mListener;

	public MyLocation(Context context, OnLocationListener listener) {
		mContext = context.getApplicationContext();
		mListener = listener;
	}

	public void onLocation() {
		final MyLatLng latLng = lastKnown(mContext);
		if (latLng == null) {
			Log.w(TAG, "no location fix from the GPS or network provider");
			// Runs on the caller's thread and is not posted to the main thread.
			mListener.onLocationResult(new MyLatLng(0, 0), "");
			return;
		}
		Map.getAddress(mContext, latLng, new OnGetAddressCallback() {
			@Override
			public void onGetAddress(String address) {
				mListener.onLocationResult(latLng, address);
			}
		});
	}

	/** The newest last-known fix of the GPS and network providers in BD-09, or null. */
	static MyLatLng lastKnown(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		Location best = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				// Only a strictly newer fix replaces best, so at equal times the GPS fix, checked
				// first, is kept.
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			} catch (SecurityException e) {
				// A provider that lacks permission or does not exist is skipped and the other is
				// still tried; if both fail, the result is null.
				Log.w(TAG, "no permission for " + provider, e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "no provider " + provider, e);
			}
		}
		if (best == null) {
			return null;
		}
		MyLatLng wgs = new MyLatLng(best.getLatitude(), best.getLongitude());
		// gpsConversion only reads its argument; wgs stays WGS-84 and a new BD-09 point is
		// returned.
		return wgs.gpsConversion(wgs);
	}
}
