// Stand-in for the Baidu map SDK (com.baidu.mapapi.map): the map controller of a MapView. It keeps
// the overlays, the map type, the camera (centre, zoom) and an info window, answers projections,
// and calls its listeners on the main thread. It renders no map.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	static final float MIN_ZOOM = 3;
	static final float MAX_ZOOM = 21;
	/** Half the size, in pixels, of the tap area of a marker without an icon. */
	private static final int DEFAULT_MARKER_HALF_SIZE = 20;

	public interface OnMarkerClickListener {
		/** Returns true when the click was handled. */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMapStatusChangeListener {
		void onMapStatusChange(MapStatus status);
	}

	final MapView mView;
	final List<Overlay> mOverlays = new ArrayList<Overlay>();
	/** The SDK's starting camera: central Beijing. */
	LatLng mTarget = new LatLng(39.915, 116.404);
	float mZoom = 12;
	private int mMapType = MAP_TYPE_NORMAL;
	InfoWindow mInfoWindow;
	private OnMarkerClickListener mMarkerClickListener;
	private OnMapLoadedCallback mMapLoadedCallback;
	private OnMapStatusChangeListener mStatusChangeListener;
	private boolean mLoaded;
	private boolean mDestroyed;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	BaiduMap(MapView view) {
		mView = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options.createOverlay(this);
		mOverlays.add(overlay);
		return overlay;
	}

	/** Removes every overlay and the info window. */
	public void clear() {
		for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
			overlay.remove();
		}
		hideInfoWindow();
	}

	public void setMapType(int type) {
		mMapType = type;
		mView.showMapType(type);
	}

	public int getMapType() {
		return mMapType;
	}

	public MapStatus getMapStatus() {
		return new MapStatus(mTarget, mZoom);
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.bounds != null) {
			fit(update.bounds);
		}
		if (update.target != null) {
			mTarget = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			mZoom = clampZoom(update.zoom);
		}
		mZoom = clampZoom(mZoom + update.zoomBy);
		cameraChanged();
	}

	/** The stand-in does not animate: the camera jumps to the end state. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	/** Null until the MapView has been laid out with a size. */
	public Projection getProjection() {
		if (mView.getWidth() == 0 || mView.getHeight() == 0) {
			return null;
		}
		return new Projection(this);
	}

	public void showInfoWindow(InfoWindow window) {
		if (mInfoWindow != null && mInfoWindow.mView != window.mView) {
			mView.removeView(mInfoWindow.mView);
		}
		mInfoWindow = window;
		mView.placeInfoWindow(window);
	}

	public void hideInfoWindow() {
		if (mInfoWindow != null) {
			mView.removeView(mInfoWindow.mView);
			mInfoWindow = null;
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
		mStatusChangeListener = listener;
	}

	/** Called once, on the main thread, after the view has first been laid out with a size. */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		mMapLoadedCallback = callback;
		if (mLoaded) {
			postMapLoaded();
		}
	}

	/** MapView reports its first non-empty size. */
	void onViewSized() {
		if (!mLoaded) {
			mLoaded = true;
			postMapLoaded();
		}
		if (mInfoWindow != null) {
			mView.placeInfoWindow(mInfoWindow);
		}
	}

	private void postMapLoaded() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mDestroyed && mMapLoadedCallback != null) {
					mMapLoadedCallback.onMapLoaded();
				}
			}
		});
	}

	/** Drags the map: the content moves by dx, dy pixels. */
	void panBy(float dx, float dy) {
		Projection projection = getProjection();
		if (projection == null) {
			return;
		}
		mTarget = projection.fromScreenLocation(new Point(Math.round(mView.getWidth() / 2f - dx),
				Math.round(mView.getHeight() / 2f - dy)));
		cameraChanged();
	}

	/** A tap at view pixel x, y: the topmost marker whose icon covers it gets the click. */
	void tap(float x, float y) {
		Projection projection = getProjection();
		if (projection == null || mMarkerClickListener == null) {
			return;
		}
		for (int i = mOverlays.size() - 1; i >= 0; i--) {
			if (!(mOverlays.get(i) instanceof Marker)) {
				continue;
			}
			Marker marker = (Marker) mOverlays.get(i);
			Point p = projection.toScreenLocation(marker.mPosition);
			int halfWidth = DEFAULT_MARKER_HALF_SIZE;
			int height = 2 * DEFAULT_MARKER_HALF_SIZE;
			if (marker.mIcon != null && marker.mIcon.mBitmap != null) {
				halfWidth = marker.mIcon.mBitmap.getWidth() / 2;
				height = marker.mIcon.mBitmap.getHeight();
			}
			// The icon stands on the point: its bottom centre is the marker's position.
			if (x >= p.x - halfWidth && x <= p.x + halfWidth && y >= p.y - height && y <= p.y) {
				mMarkerClickListener.onMarkerClick(marker);
				return;
			}
		}
	}

	/** Drops overlays, info window and listeners; pending callbacks are not delivered. */
	void destroy() {
		mDestroyed = true;
		mHandler.removeCallbacksAndMessages(null);
		clear();
		mMarkerClickListener = null;
		mMapLoadedCallback = null;
		mStatusChangeListener = null;
	}

	/** Centres the box and takes the largest zoom at which it fits in the view. */
	private void fit(LatLngBounds bounds) {
		int width = mView.getWidth();
		int height = mView.getHeight();
		if (width == 0 || height == 0) {
			// Not laid out yet: fit to the screen instead.
			DisplayMetrics metrics = mView.getResources().getDisplayMetrics();
			width = metrics.widthPixels;
			height = metrics.heightPixels;
		}
		double west = Projection.mercatorX(bounds.southwest.longitude);
		double east = Projection.mercatorX(bounds.northeast.longitude);
		double north = Projection.mercatorY(bounds.northeast.latitude);
		double south = Projection.mercatorY(bounds.southwest.latitude);
		mTarget = new LatLng(Projection.latitudeOf((north + south) / 2), Projection.longitudeOf((west + east) / 2));
		double zoomX = east > west ? log2(width / (256.0 * (east - west))) : MAX_ZOOM;
		double zoomY = south > north ? log2(height / (256.0 * (south - north))) : MAX_ZOOM;
		mZoom = clampZoom((float) Math.min(zoomX, zoomY));
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private void cameraChanged() {
		if (mInfoWindow != null) {
			mView.placeInfoWindow(mInfoWindow);
		}
		if (mStatusChangeListener != null) {
			final MapStatus status = getMapStatus();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!mDestroyed && mStatusChangeListener != null) {
						mStatusChangeListener.onMapStatusChange(status);
					}
				}
			});
		}
	}
}
