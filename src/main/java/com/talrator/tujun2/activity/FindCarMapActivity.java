/*
 * Shows the tracked car's position on a map and plans a route to it from the phone. Once the map
 * is ready, and whenever the screen resumes, a handler polls the car's location every 30 seconds
 * while the activity is neither paused nor finishing. Each successful reply is written into the
 * shared car object, and a changed position moves the camera and asks for the phone's location.
 * The first usable phone fix triggers a single route plan from phone to car. The lifecycle methods
 * forward to the map and stop the polling.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.MapUtils;
import com.fennovel.anbeisi.R;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLocation;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnLocationListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMyRoutePlanCallback;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class FindCarMapActivity extends BaseActivity implements OnMapReadyCallback,View.OnClickListener, OnGetAddressCallback , OnLocationListener{
	/**
	 * Last converted car position. It stays null until the first successful reply, and that
	 * decides whether the progress dialog is shown and whether the camera zooms in.
	 */
	private MyLatLng mCarLatLng;
	private Map mMap;
	public  View mMapView;
	ATParams.Car mCar;

	MyBitmapDescriptor record_online, record_offline, mobile;
	int trackColor;
	List<MyLatLng> points = new ArrayList<MyLatLng>();
	/** 判断车是不是第一次出现在地图上 */
	boolean isFirst;
	/**
	 * Set in onPause and onDestroy so that a message already being handled does not start a new
	 * poll.
	 */
	boolean isPause;
	/** 在线刷新时间间隔 */
	int delayed = 30 * 1000;
	String imei;
	/**
	 * Phone position from the first usable location result. Once it is set, later results are
	 * ignored, so the route is planned only once.
	 */
	MyLatLng mMobileLatLng;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findViewById(R.id.map) below can find the map container.
		setContentView(R.layout.find_car_map_activity);
		super.onCreate(savedInstanceState);

		// This object is shared with the rest of the app, and the location replies below overwrite
		// its fields in place.
		mCar = GlobalParams.instance.car;

		mMap = new Map();
		mMapView = mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
		// The first poll starts from onMapReady, so no request is sent before the map exists.
		mMap.setOnMapReadyCallback(this);

		initView();
	}

	private void initView() {
		trackColor = activity.getResources().getColor(R.color.track);
		titleBarModle.setLeftText(R.string.back);
	}

	/**
	 * Each message runs one poll and schedules the next after delayed ms. Removing any pending
	 * message 0 first keeps a single poll queued, even when onResume and onMapReady both trigger
	 * one.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (!isPause && !isFinishing()) {
				getLocation();
				removeMessages(0);
				sendEmptyMessageDelayed(0, delayed);
			}
		};
	};

	/**
	 * 位置请求
	 */
	private void getLocation() {
		// Only the first request shows the dialog. It is closed on an error code, on failure, or
		// when the phone location result arrives.
		if (mCarLatLng == null) {
			showProgressDialog(getString(R.string.obtaining_location));
		}
		imei = mCar.imei;
		// 位置请求
		Request.getLocation(activity, GlobalParams.instance.user.id,
				imei, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Car>>() {
					@Override
					public void onSuccess(ATParams.BaseBean<ATParams.Car> bean) {
						if (!isFinishing()) {
							if (bean.code != 0) {
								closeProgressDialog();
								toast(bean.msg);
							}else {
								mCar.acc = bean.data.acc;
								mCar.time = bean.data.time;
								if (bean.data.addres != null && bean.data.addres.length() > 0) {
									mCar.addres = bean.data.addres;
								}
								mCar.status = bean.data.status;
								mCar.gpsSpeed = bean.data.gpsSpeed;
								mCar.direction = bean.data.direction;

								MyLatLng vLatLng = new MyLatLng(bean.data.lat, bean.data.lng);
								// Raw GPS coordinates are converted before being stored and drawn,
								// so mCar.lat and mCar.lng hold the converted values.
								vLatLng = vLatLng.gpsConversion(vLatLng);
								mCar.lat = vLatLng.latitude;
								mCar.lng = vLatLng.longitude;

								// An unchanged position, compared exactly, does nothing further,
								// so the camera move and the phone lookup run only when the car
								// has moved.
								if (mCarLatLng == null || mCarLatLng.latitude != vLatLng.latitude || mCarLatLng.longitude != vLatLng.longitude) {// 如果新地址和旧的不同
									isFirst = mCarLatLng == null;
									mCarLatLng = vLatLng;

									MyCameraUpdate zoom = new MyCameraUpdate().zoomTo(4);
									// 定位到中心点
									if (isFirst) {
										// The first fix zooms in to two levels below the map's
										// maximum (a maximum of 21 gives 19). Later fixes only pan
										// and keep the user's zoom.
										zoom = zoom.newLatLngZoom(mCarLatLng, mMap.getMaxZoomLevel() - 2);
									} else {
										zoom = zoom.newLatLng(mCarLatLng);
									}
									mMap.moveCamera(zoom);
									// Asks for the phone's position; the result comes back through
									// onLocationResult.
									new MyLocation(FindCarMapActivity.this, FindCarMapActivity.this).onLocation();

									// 如果请求回来的地址不为空
									if (bean.data.addres != null && bean.data.addres.length() != 0) {
										mCar.addres = bean.data.addres;
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode, String content, Throwable error) {
						// Nothing is retried here, because the next scheduled handler message
						// still polls.
						closeProgressDialog();
					}
				});
	}

	@Override
	@OnClick({ R.id.changeMapType, R.id.tv_left })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.changeMapType:
			MapUtils.changeMapType(mMap, findViewById(R.id.changeMapType));
			break;
		case R.id.tv_left:
			doFinish();
			break;
		}
	}

	@Override
	public void onPause() {
		isPause = true;
		// Drops the pending poll, while isPause stops a poll already in flight from rescheduling.
		mHandler.removeMessages(0);
		mMap.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		isPause = false;
		mMap.onResume();
		if (mCar != null) {
			sendMessage(mHandler, 0);
		}

		super.onResume();
	}

	@Override
	public void onDestroy() {
		isPause = true;
		mHandler.removeMessages(0);
		mMap.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		mMap.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMap.onSaveInstanceState(outState);
	}


	@Override
	public void onMapReady() {
		record_online = new MyBitmapDescriptor(R.drawable.record_location);
		record_offline = new MyBitmapDescriptor(R.drawable.track_offline);
		mobile = new MyBitmapDescriptor(R.drawable.mobile);
		if (mCar != null) {
			sendMessage(mHandler, 0);
		}
		
		mMap.location(TujunApp.latLng);
	}

	@Override
	public void onGetAddress(String address) {}


	@Override
	public void onLocationResult(MyLatLng pMyLatLng, String pAddress) {
		if(mMobileLatLng == null) {
			closeProgressDialog();
			// A null or (0,0) position counts as a failed fix and leaves mMobileLatLng null, so a
			// later result can still plan the route.
			if (pMyLatLng != null && (pMyLatLng.latitude != 0 || pMyLatLng.longitude != 0)) {
				mMobileLatLng = pMyLatLng;
				showProgressDialog("路径规划中");
				// Plans the route from the phone to the car, with the phone and car icons as the
				// start and end markers.
				mMap.routePlan(mMobileLatLng, mCarLatLng, R.drawable.mobile, R.drawable.record_location, 1, new OnMyRoutePlanCallback() {
					@Override
					public void onSuccess() {
						closeProgressDialog();
					}

					@Override
					public void onFailure() {
						closeProgressDialog();
						toast("shibai");
					}
				});
			} else {
				toast(R.string.location_fail);
			}
		}
	}
}
