package com.talrator.tujun2;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.fennovel.map.Map;
import com.fennovel.map.MyLatLng;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import standin.TrackApi;

/**
 * Test helper for the find-car, trip, fence and navigation tests: a signed-in driver with one online
 * car on the API stand-in, the phone's last fix, and what a screen's map holds.
 */
class CarFixture {

    static final String IMEI = "356000000000061";
    static final String PLATE = "B-60061";

    final Cloud cloud;
    final TrackApi track;
    final JsonObject car;

    CarFixture() throws Exception {
        cloud = new Cloud();
        track = TrackApi.of(cloud.api);
        JsonObject user = cloud.signIn("13800000061", "secret61");
        car = cloud.api.addCar(ApiServer.str(user, "id"), IMEI, PLATE, "Car 61");
        car.addProperty("status", 1);
        TujunApp.latLng = null;
    }

    /** Home (MainActivity) after auto-login, with the car as the default car. */
    MainActivity home() throws Exception {
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        Cloud.waitFor(() -> IMEI.equals(GlobalParams.instance.getDefCarIMEI()));
        return main;
    }

    /** The phone's last GPS fix (WGS-84) in Android's location service. */
    static void phoneAt(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /** A WGS-84 point as the app shows it (BD-09). */
    static MyLatLng bd(double lat, double lng) {
        MyLatLng p = new MyLatLng(lat, lng);
        return p.gpsConversion(p);
    }

    /** The next started activity of the given class (others before it are skipped). */
    static Intent started(Activity from, Class<?> cls) {
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        assertNotNull(cls.getSimpleName() + " was not started", next);
        return null;
    }

    /** Runs the main looper for the given time, as the clock moves on. */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // ---- the map of a screen (its private Map field mMap) ----

    static BaiduMap map(Activity screen) {
        Map map = ReflectionHelpers.getField(screen, "mMap");
        return ((MapView) map.mMapView).getMap();
    }

    static View mapView(Activity screen) {
        return ((Map) ReflectionHelpers.getField(screen, "mMap")).mMapView;
    }

    static List<LatLng> markers(Activity screen) {
        List<LatLng> list = new ArrayList<>();
        for (Overlay o : overlays(screen)) {
            if (o instanceof Marker) {
                list.add(ReflectionHelpers.<LatLng>getField(o, "mPosition"));
            }
        }
        return list;
    }

    static List<List<LatLng>> lines(Activity screen) {
        List<List<LatLng>> list = new ArrayList<>();
        for (Overlay o : overlays(screen)) {
            if (o instanceof Polyline) {
                list.add(ReflectionHelpers.<List<LatLng>>getField(o, "mPoints"));
            }
        }
        return list;
    }

    private static List<Overlay> overlays(Activity screen) {
        return new ArrayList<>(ReflectionHelpers.<List<Overlay>>getField(map(screen), "mOverlays"));
    }

    static boolean near(LatLng a, MyLatLng b) {
        return Math.abs(a.latitude - b.latitude) < 1e-9 && Math.abs(a.longitude - b.longitude) < 1e-9;
    }

    static boolean has(List<LatLng> list, MyLatLng p) {
        for (LatLng l : list) {
            if (near(l, p)) {
                return true;
            }
        }
        return false;
    }

    void stop() {
        cloud.stop();
    }
}
