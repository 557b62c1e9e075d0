/*
 * Checks that the car details page opens from the home map and from the fence map with the data of
 * the car shown. Garage prepares the server, the signed-in user and the car, and it opens home.
 * Clicking a map's info window starts CarDetailsActivity; openDetails takes that intent from the
 * shadow, checks its target and opens the page through Cloud. Each test then compares the page's
 * texts with the car's data.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.activity.CarDetailsActivity;
import com.talrator.tujun2.activity.SetFenceAlertMapActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarDetailsTest {

    private Cloud cloud;
    private Garage garage;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        // Garage shares this cloud, so stopping it in tearDown ends Garage's server too.
        garage = new Garage(cloud);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static CarDetailsActivity openDetails(Activity from) {
        // Reads the intent the click just started, which fails if the click started another page.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(CarDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Cloud.open(CarDetailsActivity.class, intent);
    }

    @Test
    public void homeInfoWindowOpensTheDetailsOfTheCarShown() throws Exception {
        MainActivity main = garage.openHome();
        Garage.home(main).mMapView.findViewById(R.id.window_ll).performClick();
        CarDetailsActivity page = openDetails(main);
        assertEquals("B-50101", text(page, R.id.No));
        assertEquals("Blue van", text(page, R.id.name));
        assertEquals(Garage.ONLINE, text(page, R.id.imei));
        assertEquals(page.getString(R.string.status_online), text(page, R.id.state));
        assertEquals(page.getString(R.string.status_power_on), text(page, R.id.acc));
        assertEquals("2026-12-16 08:00:00", text(page, R.id.time));
        assertEquals("1 Shennan Road", text(page, R.id.address));
    }

    @Test
    public void fenceMapOpensTheDetailsOfTheCurrentCar() throws Exception {
        MainActivity main = garage.openHome();
        // As the fence alarm page opens it, with its title.
        Intent open = new Intent(main, SetFenceAlertMapActivity.class).putExtra("top_title", main.getString(R.string.fence_setting));
        SetFenceAlertMapActivity fence = Cloud.open(SetFenceAlertMapActivity.class, open);
        // The fence map's info window shows the current car, so the details match the home case.
        fence.findViewById(R.id.window_ll).performClick();
        CarDetailsActivity page = openDetails(fence);
        assertEquals("B-50101", text(page, R.id.No));
        assertEquals(Garage.ONLINE, text(page, R.id.imei));
        assertEquals(page.getString(R.string.status_online), text(page, R.id.state));
    }
}
