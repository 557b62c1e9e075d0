package com.talrator.tujun2.util;

import android.graphics.Point;
import android.view.View;

import com.fennovel.map.Map;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyProjection;

import java.util.List;

/**
 * Map helpers shared by the map screens.
 */
public class MapUtils {

    /**
     * Switches between the normal and the satellite map. The button is selected while the
     * satellite map shows, so its selector drawable can show the state.
     */
    public static void changeMapType(Map map, View button) {
        boolean satellite = !map.isSatellite();
        map.setSatellite(satellite);
        if (button != null) {
            button.setSelected(satellite);
        }
    }

    /**
     * Fits the camera to the points, skipping null entries.
     */
    public static void setLatLngBounds(List<MyLatLng> points, Map map) {
        map.setCenter(points);
    }

    /**
     * Moves the camera so that the info window standing above latLng (on a marker markerHeight
     * pixels tall) is in the middle of the map. Before the map is laid out it only centres latLng.
     */
    public static void moveMapWindowCenter(Map map, MyLatLng latLng, View window, int markerHeight) {
        if (latLng == null) {
            return;
        }
        MyProjection projection = map.getProjection();
        if (projection.mProjection == null) {
            map.animateCamera(new MyCameraUpdate().newLatLng(latLng));
            return;
        }
        int windowHeight = window.getHeight();
        if (windowHeight == 0) {
            window.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            windowHeight = window.getMeasuredHeight();
        }
        Point point = projection.toScreenLocation(latLng);
        point.y -= markerHeight + windowHeight / 2;
        map.animateCamera(new MyCameraUpdate().newLatLng(projection.fromScreenLocation(point)));
    }
}
