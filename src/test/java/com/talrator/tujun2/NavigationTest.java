/*
 * Exercises the remote navigation screen with a CarFixture that is made fresh for each test and
 * stopped after it. A test places the phone or leaves it without a fix, opens the screen and waits
 * for a list of the current location followed by nearby places. It may search through the search
 * screen, whose chosen place is fed back as an activity result. Pressing a row's OK button sends a
 * navigation target. The tests then read the server's call log, the fixture's navigation map keyed
 * by IMEI, and the toasts to see what was sent, refused or throttled.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.search.PlaceIndex;
import com.fennovel.anbeisi.R;
import com.fennovel.map.LocationResult;
import com.fennovel.map.MyLatLng;
import com.talrator.tujun2.activity.RemoteNavigationActivity;
import com.talrator.tujun2.activity.SertchNearestActivity;
import com.talrator.tujun2.modle.Gps;
import com.talrator.tujun2.util.PositionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Remote navigation (drawer row): places near the phone, place search, the target sent to the car. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    private CarFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new CarFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The shown row of a list position (position 0 is the list's header). */
    private static View row(ListView list, int position) {
        // getChildAt takes an index among the views on screen, so the list position is offset by
        // the first visible one. The result is null when that position is scrolled out of view.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Searches from nav for text, picks the one suggestion and hands it back to nav; returns the suggestion's name. */
    private static TextView searchAndPick(RemoteNavigationActivity nav, String text) throws Exception {
        // Exactly one suggestion is waited for. Its name view is kept before the click so its
        // styled text can still be checked. After the search screen finishes, its result code and
        // intent are fed to nav as if the platform had delivered them.
        nav.findViewById(R.id.search_btn).performClick();
        Intent searchIntent = CarFixture.started(nav, SertchNearestActivity.class);
        SertchNearestActivity search = Cloud.open(SertchNearestActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.actv_sertch_text)).setText(text);
        ListView suggestions = search.findViewById(R.id.lv_sertch);
        Cloud.waitFor(() -> suggestions.getChildCount() == 1);
        TextView name = suggestions.getChildAt(0).findViewById(R.id.tv_address_big);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertTrue(search.isFinishing());
        shadowOf(nav).receiveResult(searchIntent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        return name;
    }

    /**
     * Counts every sendNavigation call in the server log, whatever the car or the outcome.
     */
    private int sent() {
        int n = 0;
        for (Map<String, String> call : fixture.cloud.api.log) {
            n += "sendNavigation".equals(call.get("method")) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void aSearchedPlaceIsListedWithItsNeighboursAndSentToTheCar() throws Exception {
        CarFixture.phoneAt(22.5380, 114.0530);
        MainActivity main = fixture.home();
        ListView menu = main.findViewById(R.id.lv_menu_list);
        // Row 4 of the side menu opens remote navigation. The row's own view from the adapter is
        // passed as the clicked view.
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        RemoteNavigationActivity nav = Cloud.open(RemoteNavigationActivity.class,
                CarFixture.started(main, RemoteNavigationActivity.class));
        ListView list = nav.findViewById(R.id.list);
        // More than two items means the header, the current location and at least one nearby
        // place.
        Cloud.waitFor(() -> list.getAdapter() != null && list.getCount() > 2);

        // My location first, then the places nearest the phone.
        MyLatLng phone = CarFixture.bd(22.5380, 114.0530);
        // Position 1 is always my location, and position 2 is the place that the index reports as
        // nearest to the phone.
        assertEquals(nav.getString(R.string.current_location), ((LocationResult) list.getItemAtPosition(1)).keywords);
        assertEquals(PlaceIndex.nearest(phone.latitude, phone.longitude).get(0).name,
                ((LocationResult) list.getItemAtPosition(2)).keywords);

        // Search: suggestions as you type, the typed part in red; the picked one comes back.
        TextView name = searchAndPick(nav, "Bay");
        assertEquals("Shenzhen Bay Park", name.getText().toString());
        // The suggestion text must carry exactly one red span, and that span must cover exactly
        // the typed "Bay".
        ForegroundColorSpan[] red = ((Spanned) name.getText()).getSpans(0, name.length(), ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(Color.RED, red[0].getForegroundColor());
        assertEquals("Bay", name.getText().subSequence(((Spanned) name.getText()).getSpanStart(red[0]),
                ((Spanned) name.getText()).getSpanEnd(red[0])).toString());

        // The picked place, highlighted with its OK button, then its neighbourhood.
        PlaceIndex.Place bay = PlaceIndex.nameContains("Shenzhen Bay Park").get(0);
        // Each poll first lets pending work run, because the list is rebuilt after the pick
        // arrives. The picked place must then sit at position 2 with its OK button shown.
        Cloud.waitFor(() -> {
            CarFixture.idle(20);
            return row(list, 2) != null
                    && "Shenzhen Bay Park".equals(((TextView) row(list, 2).findViewById(R.id.name)).getText().toString())
                    && View.VISIBLE == row(list, 2).findViewById(R.id.ok).getVisibility();
        });
        assertEquals("Shenzhen Bay Park", ((Button) nav.findViewById(R.id.search_btn)).getText().toString());
        LocationResult picked = (LocationResult) list.getItemAtPosition(2);
        // The picked item keeps the index's coordinates to within 1e-9.
        assertEquals(bay.latitude, picked.latLng.latitude, 1e-9);
        assertEquals(bay.longitude, picked.latLng.longitude, 1e-9);
        assertEquals(PlaceIndex.nearest(bay.latitude, bay.longitude).get(0).name,
                ((LocationResult) list.getItemAtPosition(3)).keywords);
        View ok = row(list, 2).findViewById(R.id.ok);
        // Only the picked row shows OK, and the current-location row hides it.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ok).getVisibility());

        // OK sends it in GCJ-02; a second OK within 5 s is refused.
        ok.performClick();
        Cloud.waitFor(() -> fixture.track.navigation.get(CarFixture.IMEI) != null);
        // The expected request values are the place converted by bd09_To_Gcj02 and narrowed to
        // float. The test therefore compares Float.toString output rather than the double values.
        Gps gcj = PositionUtil.bd09_To_Gcj02(bay.latitude, bay.longitude);
        Map<String, String> call = fixture.cloud.api.lastCall("sendNavigation");
        assertEquals(Float.toString((float) gcj.getWgLat()), call.get("lat"));
        assertEquals(Float.toString((float) gcj.getWgLon()), call.get("lng"));
        assertEquals(CarFixture.IMEI, call.get("imei"));
        Cloud.waitFor(() -> ShadowToast.showedToast(nav.getString(R.string.command_has_sended)));
        ok.performClick();
        assertTrue(ShadowToast.showedToast(nav.getString(R.string.often)));
        // The pause gives a throttled second press time to reach the server if it had been sent,
        // so a count of one proves it was held back.
        Thread.sleep(200);
        assertEquals(1, sent());
    }

    @Test
    public void anOfflineCarRefusesTheTargetWithTheDevicesAnswer() throws Exception {
        CarFixture.phoneAt(22.5380, 114.0530);
        // Status 0 is set before home loads the car, so the car is offline for the whole test.
        fixture.car.addProperty("status", 0);
        fixture.home();
        RemoteNavigationActivity nav = Cloud.open(RemoteNavigationActivity.class, new Intent());
        ListView list = nav.findViewById(R.id.list);
        // Without a search, the current-location row at position 1 is the one that shows OK.
        Cloud.waitFor(() -> {
            CarFixture.idle(20);
            return list.getAdapter() != null && row(list, 1) != null;
        });
        View ok = row(list, 1).findViewById(R.id.ok);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        Cloud.waitFor(() -> ShadowToast.showedToast(nav.getString(R.string.device_interrup)));
        // A refusal stores no target for the car.
        assertEquals(null, fixture.track.navigation.get(CarFixture.IMEI));
        // Refused, so no 5 s wait: OK may be pressed again at once.
        ok.performClick();
        // Two calls show that the second press reached the server at once, without the 5 s wait.
        Cloud.waitFor(() -> sent() == 2);
    }

    @Test
    public void withoutAPhoneFixPlacesAreListedAndASearchedOneCanBePicked() throws Exception {
        // No phoneAt here, so there is no phone fix. The list still fills, and after a pick my
        // location stays at row 1 with the picked place at row 2.
        fixture.home();
        RemoteNavigationActivity nav = Cloud.open(RemoteNavigationActivity.class, new Intent());
        ListView list = nav.findViewById(R.id.list);
        Cloud.waitFor(() -> list.getAdapter() != null && list.getCount() > 2);
        assertEquals(nav.getString(R.string.current_location), ((LocationResult) list.getItemAtPosition(1)).keywords);

        searchAndPick(nav, "Bay");
        Cloud.waitFor(() -> list.getCount() > 3
                && "Shenzhen Bay Park".equals(((LocationResult) list.getItemAtPosition(2)).keywords));
        assertEquals(nav.getString(R.string.current_location), ((LocationResult) list.getItemAtPosition(1)).keywords);
    }
}
