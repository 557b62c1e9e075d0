/*
 * Runs the find-car flow under Robolectric. A CarFixture gives each test a cloud and a car that
 * reports its position. Each test taps the home screen's find-car button and opens the
 * FindCarMapActivity that the tap started. It then waits for what the map or a toast shows. One
 * test checks the route from the phone to the car, both markers, the IMEI sent with the location
 * request and that the route fits on screen. The other two check that a missing phone position or
 * a refused request ends the wait dialog with a toast.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Point;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.fennovel.anbeisi.R;
import com.fennovel.map.MyLatLng;
import com.talrator.tujun2.activity.FindCarMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FindCarTest {

    /**
     * A new fixture is built for each test and stopped after it, so no cloud or car state carries
     * into the next test.
     */
    private CarFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new CarFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    @Test
    public void findCarShowsThePhoneTheCarAndTheRouteBetweenThem() throws Exception {
        // The phone's position is set before the tap. The next test leaves it out and gets the
        // location_fail toast instead of a route.
        CarFixture.phoneAt(22.5380, 114.0530);
        // These raw coordinates are reported for the car, then converted with bd below so they can
        // be compared with points the map holds.
        fixture.track.report(CarFixture.IMEI, "2026-12-01 09:00:00", 22.5480, 114.0620, 0, 90, null);
        MainActivity main = fixture.home();

        main.findViewById(R.id.findcar).performClick();
        // started(main, ...) returns the intent that the click started, and Cloud.open builds the
        // activity from it.
        FindCarMapActivity find = Cloud.open(FindCarMapActivity.class, CarFixture.started(main, FindCarMapActivity.class));
        // The route arrives asynchronously, so the test waits until exactly one polyline is on the
        // map.
        Cloud.waitFor(() -> CarFixture.lines(find).size() == 1);

        MyLatLng phone = CarFixture.bd(22.5380, 114.0530);
        MyLatLng car = CarFixture.bd(22.5480, 114.0620);
        List<LatLng> route = CarFixture.lines(find).get(0);
        assertEquals(2, route.size());
        // near is used instead of equality, so each route end only has to lie close to the
        // converted phone and car positions.
        assertTrue(CarFixture.near(route.get(0), phone) && CarFixture.near(route.get(1), car));
        List<LatLng> markers = CarFixture.markers(find);
        assertTrue(CarFixture.has(markers, phone) && CarFixture.has(markers, car));
        assertEquals(CarFixture.IMEI, fixture.cloud.api.lastCall("getLocation").get("imei"));
        // The route is fitted into the view: both ends are on screen.
        BaiduMap map = CarFixture.map(find);
        for (LatLng end : route) {
            // The projection turns each route end into pixels, and each pixel must fall inside the
            // map view's width and height.
            Point p = map.getProjection().toScreenLocation(end);
            assertTrue(p.x >= 0 && p.y >= 0 && p.x <= CarFixture.mapView(find).getWidth() && p.y <= CarFixture.mapView(find).getHeight());
        }
    }

    @Test
    public void withoutAPhoneFixTheUserIsToldAndNoRouteIsPlanned() throws Exception {
        fixture.track.report(CarFixture.IMEI, "2026-12-01 09:00:00", 22.5480, 114.0620, 0, 90, null);
        MainActivity main = fixture.home();

        main.findViewById(R.id.findcar).performClick();
        FindCarMapActivity find = Cloud.open(FindCarMapActivity.class, CarFixture.started(main, FindCarMapActivity.class));
        Cloud.waitFor(() -> ShadowToast.showedToast(find.getString(R.string.location_fail)));
        // Besides the toast, the wait dialog must be closed rather than left showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, CarFixture.lines(find).size());
    }

    @Test
    public void aRefusedLocationRequestClosesTheDialog() throws Exception {
        fixture.track.report(CarFixture.IMEI, "2026-12-01 09:00:00", 22.5480, 114.0620, 0, 90, null);
        MainActivity main = fixture.home();
        // This happens after home() has loaded, so only the find-car request meets the refusal.
        fixture.cloud.api.owners.remove(CarFixture.IMEI);   // unbound meanwhile: the server refuses

        main.findViewById(R.id.findcar).performClick();
        FindCarMapActivity find = Cloud.open(FindCarMapActivity.class, CarFixture.started(main, FindCarMapActivity.class));
        // The refusal reaches the user as the ret_code_208 string.
        Cloud.waitFor(() -> ShadowToast.showedToast(find.getString(R.string.ret_code_208)));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
