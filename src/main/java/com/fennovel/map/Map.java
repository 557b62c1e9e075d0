package com.fennovel.map;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.baidu.lbsapi.panoramaview.PanoramaViewListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.search.PlaceIndex;
import com.fennovel.map.listener.OnCameraChangeListener;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnInfoWindowClickListener;
import com.fennovel.map.listener.OnMapLoadedCallback;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMarkerClickListener;
import com.fennovel.map.listener.OnMyRoutePlanCallback;
import com.fennovel.map.listener.OnPanoramaReadyCallback;
import com.fennovel.map.listener.OnSearchResultListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 地图：包装百度 MapView/BaiduMap 和全景 PanoramaView，并提供地点搜索、地址查询、路线和手机位置。
 * 所有回调都在主线程。
 * 
 */
public class Map {

	private static final String TAG = "Map";
	private static final int ROUTE_COLOR = 0xcc3a7bd5;
	private static final int ROUTE_WIDTH = 8;

	/** Application context from init or getMap; icons are loaded with it. */
	static Context sContext;

	/** The map view returned by getMap. */
	public View mMapView;
	private MapView mBaiduMapView;
	private BaiduMap mBaiduMap;
	private PanoramaView mPanoramaView;
	private final MyProjection mProjection = new MyProjection();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** Markers added through addMarker, for marker click dispatch. */
	final List<MyMarker> mMarkers = new ArrayList<MyMarker>();
	/** The phone's own position; not in mMarkers, so taps on it are not dispatched. */
	private Marker mLocationMarker;
	private MyLatLng mLocation;
	private MyBitmapDescriptor mLocationIcon;
	/** The shown info window (the caller's view in a frame that reports clicks), or null. */
	private View mInfoView;
	private int mInfoYOffset;
	private MyMarker mInfoMarker;
	private OnInfoWindowClickListener mInfoWindowClickListener;
	private boolean mDestroyed;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * Puts a map into container (or uses container when it is a Baidu MapView), restores the camera
	 * from savedInstanceState, and returns the map view.
	 */
	public View getMap(Activity activity, View container, Bundle savedInstanceState) {
		if (sContext == null) {
			init(activity);
		}
		if (container instanceof MapView) {
			mBaiduMapView = (MapView) container;
		} else {
			mBaiduMapView = new MapView(activity);
			if (container instanceof ViewGroup) {
				((ViewGroup) container).addView(mBaiduMapView, 0, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		mBaiduMapView.onCreate(activity, savedInstanceState);
		mBaiduMap = mBaiduMapView.getMap();
		mMapView = mBaiduMapView;
		return mMapView;
	}

	/** Puts a panorama view into container (or uses container when it is one) and returns it. */
	public View getPanorama(Activity activity, View container, Bundle savedInstanceState) {
		if (container instanceof PanoramaView) {
			mPanoramaView = (PanoramaView) container;
		} else {
			mPanoramaView = new PanoramaView(activity);
			if (container instanceof ViewGroup) {
				((ViewGroup) container).addView(mPanoramaView, 0, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}
		return mPanoramaView;
	}

	/** True until getMap has made the map. */
	public boolean isNull() {
		return mBaiduMap == null;
	}

	public void onPause() {
		if (mBaiduMapView != null) {
			mBaiduMapView.onPause();
		}
	}

	public void onResume() {
		if (mBaiduMapView != null) {
			mBaiduMapView.onResume();
		}
	}

	/** Releases the map and panorama; callbacks still pending are not delivered. */
	public void onDestroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
		if (mBaiduMapView != null) {
			mBaiduMapView.onDestroy();
		}
		if (mPanoramaView != null) {
			mPanoramaView.destroy();
		}
		mMarkers.clear();
	}

	public void onLowMemory() {
		if (mBaiduMapView != null) {
			mBaiduMapView.onLowMemory();
		}
	}

	/** Saves the camera and map type; getMap restores them. */
	public void onSaveInstanceState(Bundle outState) {
		if (mBaiduMapView != null) {
			mBaiduMapView.onSaveInstanceState(outState);
		}
	}

	public void moveCamera(MyCameraUpdate update) {
		if (update.mUpdate != null) {
			mBaiduMap.setMapStatus(update.mUpdate);
		}
	}

	public void animateCamera(MyCameraUpdate update) {
		if (update.mUpdate != null) {
			mBaiduMap.animateMapStatus(update.mUpdate);
		}
	}

	public float getMaxZoomLevel() {
		return mBaiduMap.getMaxZoomLevel();
	}

	public float getZoom() {
		return mBaiduMap.getMapStatus().zoom;
	}

	/** The point at the centre of the map. */
	public MyLatLng getTarget() {
		return MyLatLng.of(mBaiduMap.getMapStatus().target);
	}

	/** Never null; its mProjection is null until the map view has been laid out. */
	public MyProjection getProjection() {
		mProjection.mProjection = mBaiduMap == null ? null : mBaiduMap.getProjection();
		return mProjection;
	}

	public boolean isSatellite() {
		return mBaiduMap.getMapType() == BaiduMap.MAP_TYPE_SATELLITE;
	}

	public void setSatellite(boolean satellite) {
		mBaiduMap.setMapType(satellite ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
	}

	public MyMarker addMarker(MyMarkerOptions options) {
		Marker marker = (Marker) mBaiduMap.addOverlay(new MarkerOptions()
				.position(options.mPosition == null ? null : options.mPosition.toLatLng())
				.icon(options.mIcon == null ? null : options.mIcon.get()));
		MyMarker myMarker = new MyMarker(this, marker, options.mPosition);
		mMarkers.add(myMarker);
		return myMarker;
	}

	public MyPolyline addPolyline(MyPolylineOptions options) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (MyLatLng point : options.mPoints) {
			points.add(point.toLatLng());
		}
		MyPolyline polyline = new MyPolyline();
		polyline.mPolyline = (Polyline) mBaiduMap.addOverlay(new PolylineOptions()
				.width(Math.round(options.mWidth)).color(options.mColor).points(points));
		return polyline;
	}

	/** Removes every marker, line, the phone marker and the info window. */
	public void clear() {
		if (mBaiduMap == null) {
			return;
		}
		mBaiduMap.clear();
		mMarkers.clear();
		mLocationMarker = null;
		mInfoView = null;
		mInfoMarker = null;
	}

	/**
	 * Fits the camera to the points that are set (not null, not the (0, 0) of no phone fix): one
	 * point is centred at the current zoom, more are fitted into the view.
	 */
	public void setCenter(List<MyLatLng> points) {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		MyLatLng only = null;
		int count = 0;
		for (MyLatLng point : points) {
			if (isFix(point)) {
				builder.include(point.toLatLng());
				only = point;
				count++;
			}
		}
		if (count == 1) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLng(only.toLatLng()));
		} else if (count > 1) {
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
		}
	}

	/** Shows the phone's position (BD-09) with the phone icon; null or (0, 0), no fix, does nothing. */
	public void location(MyLatLng latLng) {
		if (!isFix(latLng) || mBaiduMap == null) {
			return;
		}
		mLocation = latLng;
		if (mLocationMarker == null || mLocationMarker.isRemoved()) {
			if (mLocationIcon == null) {
				mLocationIcon = new MyBitmapDescriptor(R.drawable.mobile);
			}
			mLocationMarker = (Marker) mBaiduMap.addOverlay(new MarkerOptions().position(latLng.toLatLng())
					.icon(mLocationIcon.get()));
		} else {
			mLocationMarker.setPosition(latLng.toLatLng());
		}
	}

	/** False for null and for (0, 0), the answer of MyLocation without a phone fix. */
	private static boolean isFix(MyLatLng latLng) {
		return latLng != null && (latLng.latitude != 0 || latLng.longitude != 0);
	}

	/** Moves the phone marker to the phone's newest fix, or puts back the last one after clear(). */
	public void myLocation() {
		MyLatLng fix = MyLocation.lastKnown(sContext);
		location(fix != null ? fix : mLocation);
	}

	/**
	 * Shows view above latLng, its bottom yOffset pixels below the point (negative is up). Taps on
	 * parts of the view that do not handle clicks go to the OnInfoWindowClickListener.
	 */
	public void showWindowInfo(MyLatLng latLng, View view, int yOffset) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		FrameLayout frame = new FrameLayout(view.getContext());
		frame.addView(view);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfoWindowClickListener != null) {
					mInfoWindowClickListener.onInfoWindowClick(mInfoMarker);
				}
			}
		});
		mInfoView = frame;
		mInfoYOffset = yOffset;
		mInfoMarker = null;
		mBaiduMap.showInfoWindow(new InfoWindow(frame, latLng.toLatLng(), yOffset));
	}

	/** MyMarker.showInfoWindow: the shown window moves onto marker and belongs to it. */
	void showInfoWindowOn(MyMarker marker) {
		if (mInfoView == null) {
			return;
		}
		mInfoMarker = marker;
		mBaiduMap.showInfoWindow(new InfoWindow(mInfoView, marker.mMyLatLng.toLatLng(), mInfoYOffset));
	}

	/** Calls back once, on the main thread, when the map can be used. */
	public void setOnMapReadyCallback(final OnMapReadyCallback callback) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed) {
					callback.onMapReady();
				}
			}
		});
	}

	/** Calls back once the map view has been laid out, so projections work. */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		mBaiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				callback.onMapLoaded();
			}
		});
	}

	public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
		mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
			@Override
			public void onMapStatusChange(MapStatus status) {
				listener.onCameraChange(new MyCameraPosition(MyLatLng.of(status.target), status.zoom));
			}
		});
	}

	/** Taps on markers added with addMarker go to listener. */
	public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				for (MyMarker myMarker : mMarkers) {
					if (myMarker.mMarker == marker) {
						return listener.onMarkerClick(myMarker);
					}
				}
				return false;
			}
		});
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public void setOnPanoramaReadyCallback(final OnPanoramaReadyCallback callback) {
		mPanoramaView.setPanoramaViewListener(new PanoramaViewListener() {
			@Override
			public void onLoadPanoramaBegin() {
				callback.onLoadPanoramaBegin();
			}

			@Override
			public void onLoadPanoramaEnd(String json) {
				callback.onLoadPanoramaEnd(json);
			}

			@Override
			public void onLoadPanoramaError(String error) {
				callback.onLoadPanoramaError(error);
			}
		});
	}

	/** Loads the panorama nearest to the BD-09 point into the panorama view. */
	public void showPanorama(double latitude, double longitude) {
		mPanoramaView.setPanorama(longitude, latitude);
	}

	/**
	 * Plans a route from start to end: the start and end markers with the given icons and a line
	 * between them, fitted into the view. mode is the travel mode (1 driving); with no routing
	 * service here the route is the straight line for every mode.
	 */
	public void routePlan(MyLatLng start, MyLatLng end, int startIcon, int endIcon, int mode,
			final OnMyRoutePlanCallback callback) {
		if (start == null || end == null) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onFailure();
				}
			});
			return;
		}
		addMarker(new MyMarkerOptions().position(start).icon(new MyBitmapDescriptor(startIcon)));
		addMarker(new MyMarkerOptions().position(end).icon(new MyBitmapDescriptor(endIcon)));
		List<MyLatLng> line = new ArrayList<MyLatLng>();
		line.add(start);
		line.add(end);
		addPolyline(new MyPolylineOptions().width(ROUTE_WIDTH).color(ROUTE_COLOR).addAll(line));
		setCenter(line);
		post(new Runnable() {
			@Override
			public void run() {
				callback.onSuccess();
			}
		});
	}

	/** Places whose name contains text. */
	public void searchSugget(String text, OnSearchResultListener listener) {
		deliver(PlaceIndex.nameContains(text), listener);
	}

	/** Places around latLng, nearest first. */
	public void searchPoi(MyLatLng latLng, OnSearchResultListener listener) {
		deliver(latLng == null ? new ArrayList<PlaceIndex.Place>() : PlaceIndex.nearest(latLng.latitude, latLng.longitude),
				listener);
	}

	private void deliver(List<PlaceIndex.Place> places, final OnSearchResultListener listener) {
		final List<LocationResult> result = new ArrayList<LocationResult>();
		for (PlaceIndex.Place place : places) {
			LocationResult location = new LocationResult();
			location.keywords = place.name;
			location.address = place.address;
			location.latLng = new MyLatLng(place.latitude, place.longitude);
			location.latLng.address = place.address;
			result.add(location);
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onSearchResult(result);
			}
		});
	}

	private void post(final Runnable runnable) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed) {
					runnable.run();
				}
			}
		});
	}

	/**
	 * Looks up the address of a BD-09 point off the main thread: Android's Geocoder when it
	 * answers, else the nearest known place. On the main thread it writes latLng.address, then
	 * calls back with the same (non-null) text.
	 */
	public static void getAddress(Context context, final MyLatLng latLng, final OnGetAddressCallback callback) {
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String address = lookUpAddress(appContext, latLng);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						latLng.address = address;
						callback.onGetAddress(address);
					}
				});
			}
		}, "getAddress").start();
	}

	private static String lookUpAddress(Context context, MyLatLng latLng) {
		if (Geocoder.isPresent()) {
			double[] wgs = MyLatLng.bd09ToWgs84(latLng.latitude, latLng.longitude);
			try {
				List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(wgs[0], wgs[1], 1);
				if (found != null && !found.isEmpty() && found.get(0).getMaxAddressLineIndex() >= 0
						&& found.get(0).getAddressLine(0) != null) {
					return found.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				Log.w(TAG, "geocoder failed", e);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "geocoder refused " + latLng.latitude + "," + latLng.longitude, e);
			}
		}
		return PlaceIndex.nearest(latLng.latitude, latLng.longitude).get(0).address;
	}
}
