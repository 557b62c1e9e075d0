/*
 * Checks the home map that RecordMapFragment draws inside MainActivity, against a Garage of one
 * online and one offline car served by a Cloud. The tests cover centring the default car with its
 * info window and following its next position. They also cover the map type and panorama toggles,
 * the navigation buttons, and tracing with a line and a turned car icon. Further cases are
 * skipping an older position, keeping the user's zoom and tapping a newly chosen car. MapProbe
 * reads markers, polylines, icons, rotation and camera off the map view. The main looper is
 * advanced in time to reach each poll, and calls() counts logged requests.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapProbe;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.fennovel.anbeisi.R;
import com.fennovel.map.MyLatLng;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.FindCarMapActivity;
import com.talrator.tujun2.activity.TrackHistoryActivity;
import com.talrator.tujun2.fragment.RecordMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMapTest {

    private Cloud cloud;
    private Garage garage;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        garage = new Garage(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void assertAt(MyLatLng expected, LatLng actual) {
        // A tolerance of 1e-9 means the map must hold the converted position itself, not an
        // approximation.
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    /** The camera over the car, moved up a little so the info window above it is in the middle. */
    private static void assertCentredAbove(MyLatLng car, LatLng camera) {
        assertEquals(car.longitude, camera.longitude, 1e-9);
        // Longitude must match, and latitude may sit up to 0.01 above the car.
        assertTrue(camera.latitude >= car.latitude && camera.latitude < car.latitude + 0.01);
    }

    private int calls(String method) {
        // The log is read while holding cloud.api's lock, since the server may log requests while
        // the loop runs.
        synchronized (cloud.api) {
            int n = 0;
            for (java.util.Map<String, String> call : cloud.api.log) {
                // Counts log entries whose "method" equals the name given.
                n += method.equals(call.get("method")) ? 1 : 0;
            }
            return n;
        }
    }

    @Test
    public void homeMapCentresTheDefaultCarAndShowsItsWindowAndFollowsIt() throws Exception {
        MainActivity main = garage.openHome();
        View map = Garage.home(main).mMapView;
        MyLatLng at = Garage.shown(garage.online);
        // The online car is the default one whose location is requested.
        assertEquals(Garage.ONLINE, cloud.api.lastCall("getLocation").get("imei"));
        // The shown position differs from the stored one by more than 0.001 in both axes, which
        // shows the datum conversion was applied.
        assertTrue(Math.abs(at.latitude - 22.5431) > 0.001 && Math.abs(at.longitude - 114.0579) > 0.001);

        MapStatus camera = MapProbe.map(map).getMapStatus();
        assertCentredAbove(at, camera.target);
        // The initial zoom is two steps below the map's maximum.
        assertEquals(MapProbe.map(map).getMaxZoomLevel() - 2, camera.zoom, 0.001);
        Marker marker = MapProbe.markerAt(map, at.latitude, at.longitude);
        // Outside tracing, the car uses the record_location icon. While tracing it becomes
        // marker_car.
        assertTrue(MapProbe.icon(marker).sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.record_location)));

        assertEquals("B-50101", text(map, R.id.name));
        // car_info is filled with the online and power-on texts and the same time twice, since
        // place() sets both time and lastTime.
        assertEquals(main.getString(R.string.car_info, main.getString(R.string.status_online),
                main.getString(R.string.status_power_on), "2026-12-16 08:00:00", "2026-12-16 08:00:00"), text(map, R.id.info));
        assertEquals(main.getString(R.string.address) + ":1 Shennan Road", text(map, R.id.address));

        // The next poll, 30 s later, moves the marker to the car's new fix.
        int polls = calls("getLocation");
        // The new position has acc 0 and an empty address.
        Garage.place(garage.online, 22.5500, 114.0600, "2026-12-16 08:05:00", 1, 0, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MyLatLng moved = Garage.shown(garage.online);
        Cloud.waitFor(() -> MapProbe.markerAt(map, moved.latitude, moved.longitude) != null);
        // Exactly one more getLocation call is made after the 30 s advance.
        assertEquals(polls + 1, calls("getLocation"));
        // The marker moves rather than a second one being added.
        assertNull(MapProbe.markerAt(map, at.latitude, at.longitude));
        assertCentredAbove(moved, MapProbe.map(map).getMapStatus().target);
    }

    @Test
    public void homeControlsToggleTheMapAndOpenTheirScreens() throws Exception {
        MainActivity main = garage.openHome();
        RecordMapFragment home = Garage.home(main);
        BaiduMap map = MapProbe.map(home.mMapView);

        main.findViewById(R.id.changeMapType).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, map.getMapType());
        main.findViewById(R.id.changeMapType).performClick();
        assertEquals(BaiduMap.MAP_TYPE_NORMAL, map.getMapType());

        // The panorama opens and stays open once its load has ended; the next tap closes it.
        main.findViewById(R.id.changeMapOrPanorama).performClick();
        // Idling lets the panorama load end, and its dialog must then be closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, home.mPanorama.getVisibility());
        assertFalse(ShadowToast.showedToast(main.getString(R.string.no_panoramic_image)));
        main.findViewById(R.id.changeMapOrPanorama).performClick();
        assertEquals(View.GONE, home.mPanorama.getVisibility());

        main.mTitleBar.findViewById(R.id.tv_right).performClick();
        assertEquals(CarListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.findcar).performClick();
        assertEquals(FindCarMapActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.track_btn).performClick();
        Intent trips = shadowOf(main).getNextStartedActivity();
        assertEquals(TrackHistoryActivity.class.getName(), trips.getComponent().getClassName());
        // The trip screen receives the default car as an ATParams.Car under "car".
        assertEquals(Garage.ONLINE, ((ATParams.Car) trips.getSerializableExtra("car")).imei);

    }

    @Test
    public void traceDrawsTheRouteWithATurnedCarUntilCancelled() throws Exception {
        MainActivity main = garage.openHome();
        View map = Garage.home(main).mMapView;
        MyLatLng from = Garage.shown(garage.online);
        TextView trace = (TextView) main.findViewById(R.id.trace_btn);
        trace.performClick();
        assertEquals(main.getString(R.string.cancel_trace), trace.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint).getVisibility());

        Garage.place(garage.online, 22.5450, 114.0610, "2026-12-16 08:01:00", 1, 1, "2 Shennan Road");
        // A direction of 90 is expected back as a marker rotation of 270.
        garage.online.addProperty("direction", 90);
        // Only 5 s are advanced here, and the new point must appear within that time while
        // tracing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        MyLatLng to = Garage.shown(garage.online);
        Cloud.waitFor(() -> MapProbe.polylines(map).size() > 0);
        // The newest polyline runs from the earlier position to the new one, with exactly two
        // points.
        List<LatLng> line = MapProbe.polylines(map).get(MapProbe.polylines(map).size() - 1);
        assertEquals(2, line.size());
        assertAt(from, line.get(0));
        assertAt(to, line.get(1));
        Marker car = MapProbe.markerAt(map, to.latitude, to.longitude);
        assertTrue(MapProbe.icon(car).sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.marker_car)));
        assertEquals(270f, MapProbe.rotation(car), 0.001);

        trace.performClick();
        assertEquals(main.getString(R.string.trace), trace.getText().toString());
        // Cancelling clears the lines but keeps the car's marker at its last position.
        assertTrue(MapProbe.polylines(map).isEmpty());
        assertNotNull(MapProbe.markerAt(map, to.latitude, to.longitude));
    }

    @Test
    public void carWithoutPlateShowsItsImeiAndAnOlderFixIsDropped() throws Exception {
        // With no plate number, the info window's name falls back to the IMEI.
        garage.online.remove("plateNum");
        MainActivity main = garage.openHome();
        View map = Garage.home(main).mMapView;
        MyLatLng at = Garage.shown(garage.online);
        assertEquals(Garage.ONLINE, text(map, R.id.name));

        // A fix uploaded late (older than the one shown) must not move the car back.
        int polls = calls("getLocation");
        // This position's time is an hour older than the one shown.
        Garage.place(garage.online, 22.5000, 114.0000, "2026-12-16 07:00:00", 1, 1, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Cloud.waitFor(() -> calls("getLocation") > polls);
        // The reply comes back asynchronously and an unchanged map gives nothing to wait for, so
        // the test sleeps and idles a fixed number of times.
        for (int i = 0; i < 20; i++) {     // give the reply time to arrive and be handled
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(MapProbe.markerAt(map, at.latitude, at.longitude));
        // The map still holds only the original marker.
        assertEquals(1, MapProbe.markers(map).size());
    }

    @Test
    public void aLaterFixKeepsTheUsersZoomWhenThePhoneIsKnown() throws Exception {
        // Setting TujunApp.latLng before the screen opens gives the app a known phone position.
        TujunApp.latLng = CarFixture.bd(22.5380, 114.0530);
        MainActivity main = garage.openHome();
        View map = Garage.home(main).mMapView;
        float zoom = MapProbe.map(map).getMaxZoomLevel() - 1;
        // The zoom is changed directly on the map, one step below the maximum.
        MapProbe.map(map).setMapStatus(MapStatusUpdateFactory.zoomTo(zoom));   // the user zooms in

        Garage.place(garage.online, 22.5500, 114.0600, "2026-12-16 08:05:00", 1, 0, "3 Shennan Road");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        MyLatLng moved = Garage.shown(garage.online);
        Cloud.waitFor(() -> MapProbe.markerAt(map, moved.latitude, moved.longitude) != null);
        // The moved car keeps the user's zoom instead of returning to maximum minus two.
        assertEquals(zoom, MapProbe.map(map).getMapStatus().zoom, 0.001);
    }

    @Test
    public void theTraceStartOfANewlyChosenCarCanBeTapped() throws Exception {
        MainActivity main = garage.openHome();
        View map = Garage.home(main).mMapView;
        // Tracing is switched on before another car is chosen.
        main.findViewById(R.id.trace_btn).performClick();
        main.mTitleBar.findViewById(R.id.tv_right).performClick();
        Intent listIntent = shadowOf(main).getNextStartedActivity();
        CarListActivity list = Cloud.open(CarListActivity.class, listIntent);
        ListView rows = list.findViewById(R.id.list);
        // Position headers + 1 is the second car row, which must be present before it is tapped.
        Cloud.waitFor(() -> rows.getCount() > rows.getHeaderViewsCount() + 1);
        Garage.tap(rows, rows.getHeaderViewsCount() + 1);
        list.findViewById(R.id.switchover).performClick();
        // Result code 100 is delivered to MainActivity as the car list would deliver it after the
        // switch.
        shadowOf(main).receiveResult(listIntent, 100, null);
        MyLatLng start = Garage.shown(garage.offline);
        Cloud.waitFor(() -> MapProbe.markerAt(map, start.latitude, start.longitude) != null);

        // The chosen car's start marker is turned into screen pixels, and the tap lands 2 px above
        // it.
        Point p = MapProbe.map(map).getProjection().toScreenLocation(new LatLng(start.latitude, start.longitude));
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 2, 0));
        // Settling 500 ms lets the tap be handled and the info window drawn.
        Garage.settle(500);
        // The info window now names the offline car by its plate.
        assertEquals("B-50202", text(map, R.id.name));
    }
}
