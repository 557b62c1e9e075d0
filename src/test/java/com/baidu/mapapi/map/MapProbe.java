/*
 * Reads back, for test assertions, what a MapView's BaiduMap holds. Sharing the map package lets
 * it reach the package-private overlay list, points, icon and rotation. Markers and polylines are
 * filtered from one overlay list and keep its order. markerAt matches a position within 1e-9 on
 * both latitude and longitude.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/** Test helper: what the Baidu map stand-in keeps for a MapView (its overlays are package-private). */
public class MapProbe {

    public static BaiduMap map(View mapView) {
        // Throws ClassCastException if the view is not a MapView.
        return ((MapView) mapView).getMap();
    }

    public static List<Marker> markers(View mapView) {
        List<Marker> list = new ArrayList<Marker>();
        for (Overlay o : map(mapView).mOverlays) {
            if (o instanceof Marker) {
                list.add((Marker) o);
            }
        }
        return list;
    }

    public static List<List<LatLng>> polylines(View mapView) {
        List<List<LatLng>> list = new ArrayList<List<LatLng>>();
        for (Overlay o : map(mapView).mOverlays) {
            if (o instanceof Polyline) {
                // Adds the polyline's own point list object rather than a new list.
                list.add(((Polyline) o).mPoints);
            }
        }
        return list;
    }

    /** The marker standing at the point, or null. */
    public static Marker markerAt(View mapView, double lat, double lng) {
        // If several markers share a point, the first in overlay order is returned.
        for (Marker m : markers(mapView)) {
            if (Math.abs(m.mPosition.latitude - lat) < 1e-9 && Math.abs(m.mPosition.longitude - lng) < 1e-9) {
                return m;
            }
        }
        return null;
    }

    public static Bitmap icon(Marker marker) {
        // Null when the marker has no icon descriptor.
        return marker.mIcon == null ? null : marker.mIcon.mBitmap;
    }

    public static float rotation(Marker marker) {
        return marker.mRotate;
    }
}
