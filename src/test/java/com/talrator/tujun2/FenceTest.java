/*
 * Robolectric tests of the fence alarm switch on the settings screen and of the fence map: the
 * switch shows the server's state, sends toggles and reverts when refused; the map sets radius and
 * centre through the seek bar, buttons and dragging, saves them and shows the saved fence again;
 * and without a car the map only warns. Each test starts a new CarFixture whose track service
 * already holds one location report for the car. fenceSettings reaches the switch through drawer
 * row 7 and the alarm setting row, and openFenceMap opens the map and waits for the car marker.
 * The getLocation calls in the API log, counted before the map opens, let settle wait until every
 * location request has drawn its marker.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;

import com.baidu.mapapi.model.LatLng;
import com.fennovel.anbeisi.R;
import com.fennovel.map.MyLatLng;
import com.google.gson.JsonObject;
import com.talrator.tujun2.activity.SetFenceAlertMapActivity;
import com.talrator.tujun2.view.FenceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The fence alarm switch (Settings → fence row) and the fence map. */
@RunWith(RobolectricTestRunner.class)
public class FenceTest {

    /**
     * The same point as the location reported in setUp, converted through CarFixture.bd, so
     * markers and map targets can be compared with it.
     */
    private static final MyLatLng CAR = CarFixture.bd(22.5480, 114.0620);
    private CarFixture fixture;
    /**
     * Number of getLocation calls made before the map page opens; settle subtracts it so only the
     * map's own requests are counted.
     */
    private int locationsBefore;

    @Before
    public void setUp() throws Exception {
        fixture = new CarFixture();
        fixture.track.report(CarFixture.IMEI, "2026-12-01 09:00:00", 22.5480, 114.0620, 0, 90, null);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** Home → drawer "settings" row → the fence row: FenceAlerFragment. */
    private MainActivity fenceSettings() throws Exception {
        MainActivity main = fixture.home();
        ListView menu = main.findViewById(R.id.lv_menu_list);
        // getView builds a fresh row for position 7 instead of taking a laid-out child, so the tap
        // does not depend on the menu's layout.
        menu.performItemClick(menu.getAdapter().getView(7, null, menu), 7, 7);
        CarFixture.idle(100);
        main.findViewById(R.id.alarm_setting_layout).performClick();
        CarFixture.idle(100);
        return main;
    }

    private SetFenceAlertMapActivity openFenceMap(MainActivity main) throws Exception {
        main.findViewById(R.id.set_fence_alert).performClick();
        SetFenceAlertMapActivity fence = Cloud.open(SetFenceAlertMapActivity.class,
                CarFixture.started(main, SetFenceAlertMapActivity.class));
        Cloud.waitFor(() -> CarFixture.has(CarFixture.markers(fence), CAR));
        return fence;
    }

    private int calls(String method) {
        int n = 0;
        for (Map<String, String> call : fixture.cloud.api.log) {
            // Each log entry is one call's parameter map, with its name stored under "method".
            n += method.equals(call.get("method")) ? 1 : 0;
        }
        return n;
    }

    /**
     * Waits until each getLocation the screen sent has put its car marker; the screen sends a
     * second one when the empty fence reply comes before the first location.
     */
    private void settle(SetFenceAlertMapActivity fence) throws Exception {
        // The check runs three times with pauses, so a second getLocation sent after an earlier
        // check passed is waited for too. For example, if the fence reply comes first, the call
        // count rises by one and the marker count has to catch up again.
        for (int i = 0; i < 3; i++) {
            Cloud.waitFor(() -> CarFixture.markers(fence).size() == calls("getLocation") - locationsBefore);
            Thread.sleep(200);
        }
    }

    private static void drag(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // The drag starts at the view's centre and moves horizontally by dx in two steps; a
        // negative dx drags left.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    private static void assertCircleFitsTheScreen(FenceView circle) {
        // The radius in pixels must lie between an eighth and a quarter of the screen width. With
        // integer division, a width of 1080 allows 135 to 270.
        assertTrue("radius " + circle.radius, circle.radius >= TujunApp.screenWidth / 8
                && circle.radius <= TujunApp.screenWidth / 4);
    }

    @Test
    public void fenceSwitchShowsTheServersStateSendsTogglesAndRevertsOnError() throws Exception {
        // The server starts with this car's fence alarm enabled (1).
        fixture.track.fenceAlarms.put(CarFixture.IMEI, 1);
        MainActivity main = fenceSettings();
        CheckBox box = main.findViewById(R.id.set_open_fend);
        // The box is checked only once the status reply has arrived and reported the alarm as
        // enabled.
        Cloud.waitFor(() -> fixture.cloud.api.lastCall("getGeozoneAlarmStatus") != null && box.isChecked());

        box.performClick();
        // Unchecking sends enable 0, and the server stores 0 for the car.
        Cloud.waitFor(() -> fixture.track.fenceAlarms.get(CarFixture.IMEI) == 0);
        assertEquals("0", fixture.cloud.api.lastCall("enabledGeozone").get("enable"));
        assertFalse(box.isChecked());

        // The car has been unbound meanwhile: the server refuses and the switch goes back.
        fixture.cloud.api.owners.remove(CarFixture.IMEI);
        box.performClick();
        // The box flips as soon as it is clicked, before the reply; after the error it goes back
        // to unchecked.
        assertTrue(box.isChecked());
        Cloud.waitFor(() -> !box.isChecked());
        assertEquals("1", fixture.cloud.api.lastCall("enabledGeozone").get("enable"));
        assertEquals(0, (int) fixture.track.fenceAlarms.get(CarFixture.IMEI));
        // The toast for return code 208 explains the refusal.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.ret_code_208)));
    }

    @Test
    public void fenceMapSetsRadiusAndCentreSavesAndShowsTheSavedFence() throws Exception {
        MainActivity main = fenceSettings();
        locationsBefore = calls("getLocation");
        SetFenceAlertMapActivity fence = openFenceMap(main);
        settle(fence);
        // The location button brings the car into the middle.
        fence.findViewById(R.id.change).performClick();
        Cloud.waitFor(() -> CarFixture.near(CarFixture.map(fence).getMapStatus().target, CAR));
        SeekBar bar = fence.findViewById(R.id.fend_sb);
        FenceView circle = fence.findViewById(R.id.fence_view);

        // The seek bar sets the radius; the map zooms until the circle fits.
        bar.setProgress(1000 - 200);
        CarFixture.idle(3000);
        assertEquals(1000, (int) circle.radiusText);
        assertCircleFitsTheScreen(circle);
        // +10 m, then a long press on − takes 10 m every 100 ms while held.
        fence.findViewById(R.id.plus).performClick();
        View minus = fence.findViewById(R.id.minus);
        minus.setPressed(true);
        minus.performLongClick();
        // Plus gives 1010. Holding minus for about 250 ms removes three 10 m steps, leaving 980,
        // and the bar follows at 980 - 200 = 780.
        CarFixture.idle(250);
        minus.setPressed(false);
        CarFixture.idle(300);
        assertEquals(980, (int) circle.radiusText);
        assertEquals(780, bar.getProgress());

        // Dragging the map moves the centre; Complete saves it.
        LatLng before = CarFixture.map(fence).getMapStatus().target;
        drag(CarFixture.mapView(fence), -120);
        CarFixture.idle(100);
        LatLng centre = CarFixture.map(fence).getMapStatus().target;
        // Dragging the map left by 120 pixels moves its target east, so the longitude grows.
        assertTrue(centre.longitude > before.longitude);
        fence.findViewById(R.id.tv_right).performClick();
        Cloud.waitFor(() -> ShadowToast.showedToast(fence.getString(R.string.save_successful)));
        JsonObject geom = fixture.track.fences.get(CarFixture.IMEI).getAsJsonObject("geom");
        assertEquals("980", geom.get("radius").getAsString());
        JsonObject point = geom.getAsJsonArray("point").get(0).getAsJsonObject();
        // The saved centre is the map target itself, within rounding.
        assertEquals(centre.latitude, point.get("lat").getAsDouble(), 1e-12);
        assertEquals(centre.longitude, point.get("lng").getAsDouble(), 1e-12);

        // Reopened, the screen shows the saved fence.
        fence.finish();
        SetFenceAlertMapActivity again = openFenceMap(main);
        FenceView shown = again.findViewById(R.id.fence_view);
        Cloud.waitFor(() -> {
            // Each poll idles first, so the reopened screen can apply the fence reply before the
            // radius is checked.
            CarFixture.idle(100);
            return shown.radiusText == 980;
        });
        CarFixture.idle(3000);
        // The seek bar is restored from the saved 980 m, which gives progress 780.
        assertEquals(780, ((SeekBar) again.findViewById(R.id.fend_sb)).getProgress());
        assertCircleFitsTheScreen(shown);
        LatLng target = CarFixture.map(again).getMapStatus().target;
        assertEquals(centre.latitude, target.latitude, 1e-9);
        assertEquals(centre.longitude, target.longitude, 1e-9);
    }

    @Test
    public void fenceMapWithoutACarOnlySaysSo() throws Exception {
        fixture.home();
        GlobalParams.instance.car = null;   // e.g. the screen restored after the app was killed
        SetFenceAlertMapActivity fence = Cloud.open(SetFenceAlertMapActivity.class, new Intent().putExtra("top_title", "Fence"));
        fence.findViewById(R.id.change).performClick();
        CarFixture.idle(1000);
        assertTrue(ShadowToast.showedToast(fence.getString(R.string.please_select_car)));
        // Without a car, the map never asks the server for the fence.
        assertEquals(0, calls("getGeozoneInfo"));
    }
}
