/*
 * Robolectric tests of the car list screen as the home screen opens it. Each test builds a fresh
 * Cloud and a Garage on it, opens the list from the home title bar, drives it by clicks, and
 * checks the rows, tab labels, started intents and the global default-car state. Rows are read by
 * asking the list's adapter for each view, so they reflect what the adapter holds rather than what
 * happens to be drawn. Waits go through Cloud.waitFor, which keeps running the main looper until
 * the server's replies have been applied.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.DownloadFirmwareListActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.activity.OnlineVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class CarListTest {

    private Cloud cloud;
    private Garage garage;
    /**
     * Kept so that the switch test can hand the list's result back to the activity that started
     * it.
     */
    private MainActivity main;
    /**
     * The intent that started the list; the switch test passes it back as the request when it
     * delivers the result to main.
     */
    private Intent listIntent;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        // The Garage is given this test's server, so the home screen and user it opens come from
        // that server.
        garage = new Garage(cloud);
    }

    @After
    public void tearDown() {
        // Stops the server so it does not outlive its test.
        cloud.stop();
    }

    /** The car list as the home screen's title-right button opens it. */
    private CarListActivity openList() throws Exception {
        main = garage.openHome();
        // Robolectric only records the start request, so the next line takes the intent and the
        // list is built from it by hand.
        main.mTitleBar.findViewById(R.id.tv_right).performClick();
        listIntent = shadowOf(main).getNextStartedActivity();
        CarListActivity list = Cloud.open(CarListActivity.class, listIntent);
        // The cars arrive from the server asynchronously, so the list is returned only once at
        // least one row exists.
        Cloud.waitFor(() -> rows(list).size() > 0);
        return list;
    }

    static ListView listView(CarListActivity list) {
        return (ListView) list.findViewById(R.id.list);
    }

    /** The plate and state text each car row shows. */
    static List<String> rows(CarListActivity list) {
        ListView lv = listView(list);
        List<String> rows = new ArrayList<String>();
        // With header views the adapter's count includes them, so counting starts after the
        // headers and only car rows are read.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = lv.getAdapter().getView(i, null, lv);
            // Each row reads as plate and state joined by one space, for example "B-50101 Online".
            rows.add(((TextView) row.findViewById(R.id.No)).getText() + " " + ((TextView) row.findViewById(R.id.state)).getText());
        }
        return rows;
    }

    private static String tab(CarListActivity list, int id) {
        // The tab label carries its count, for example "All(2)" with two cars.
        return ((RadioButton) list.findViewById(id)).getText().toString();
    }

    /** Taps the car row (0 = first car) and checks that its panel opened. */
    private static void openPanel(CarListActivity list, int car) {
        // The tap takes a list position, so the header count is added to the car index.
        Garage.tap(listView(list), listView(list).getHeaderViewsCount() + car);
        assertEquals(View.VISIBLE, list.findViewById(R.id.dialog).getVisibility());
    }

    @Test
    public void tabsSplitOnlineAndOfflineCarsAndPullRefreshes() throws Exception {
        CarListActivity list = openList();
        assertEquals("All(2)", tab(list, R.id.all));
        assertEquals("Online(1)", tab(list, R.id.online));
        assertEquals("Offline(1)", tab(list, R.id.offline));
        // Two cars: the first is online and the second offline, and the counts above add up to the
        // All count.
        assertEquals("[B-50101 Online, B-50202 Offline]", rows(list).toString());

        ((RadioButton) list.findViewById(R.id.online)).setChecked(true);
        // The filter applies as soon as the radio button is checked, without waiting for the
        // server.
        assertEquals("[B-50101 Online]", rows(list).toString());
        ((RadioButton) list.findViewById(R.id.offline)).setChecked(true);
        assertEquals("[B-50202 Offline]", rows(list).toString());

        // A car bound meanwhile shows after a pull, under the tab that stays chosen.
        cloud.api.addCar(ApiServer.str(garage.user, "id"), "356000000000503", "", "Spare");
        Garage.pull(listView(list));
        // The refresh reply is asynchronous, so the test waits for the All count to reach three.
        Cloud.waitFor(() -> "All(3)".equals(tab(list, R.id.all)));
        // The Offline tab stays chosen through the refresh, so only the two offline cars show.
        assertEquals("[B-50202 Offline, " + list.getString(R.string.input_name_carnums) + " Offline]", rows(list).toString());
    }

    @Test
    public void switchMakesTheCarCurrentAndDefaultAndTheHomeMapFollows() throws Exception {
        CarListActivity list = openList();
        // Index 1 is the offline car.
        openPanel(list, 1);
        list.findViewById(R.id.switchover).performClick();
        assertEquals(Garage.OFFLINE, GlobalParams.instance.car.imei);
        assertEquals(Garage.OFFLINE, GlobalParams.instance.getDefCarIMEI());
        // The default is also saved per account in SharedPref, not only in GlobalParams.
        assertEquals(Garage.OFFLINE, SharedPref.instance.getCurUserDefCar("13800000501"));
        assertEquals(100, shadowOf(list).getResultCode());
        assertTrue(list.isFinishing());

        // Robolectric does not route results between activities, so the list's result code 100 is
        // delivered to main by hand.
        shadowOf(main).receiveResult(listIntent, 100, null);
        View map = Garage.home(main).mMapView;
        // The map is redrawn asynchronously, so the test waits until its name view shows the
        // switched car's plate.
        Cloud.waitFor(() -> map.findViewById(R.id.name) != null
                && "B-50202".equals(((TextView) map.findViewById(R.id.name)).getText().toString()));
        // The home screen asked the server for the switched car's location.
        assertEquals(Garage.OFFLINE, cloud.api.lastCall("getLocation").get("imei"));
        assertTrue(((TextView) map.findViewById(R.id.info)).getText().toString()
                .contains(list.getString(R.string.status_offline)));
    }

    @Test
    public void panelButtonsAndAddOpenTheirPages() throws Exception {
        CarListActivity list = openList();
        openPanel(list, 0);
        list.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(AddOrEditCarActivity.class.getName(), edit.getComponent().getClassName());
        // Type 1 is the value the edit button sends, and the car object goes along as a
        // serializable extra.
        assertEquals(1, edit.getIntExtra("type", 0));
        assertEquals(Garage.ONLINE, ((ATParams.Car) edit.getSerializableExtra("car")).imei);

        openPanel(list, 1);
        list.findViewById(R.id.online_video).performClick();
        assertEquals(OnlineVideoActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        openPanel(list, 1);
        list.findViewById(R.id.check_update).performClick();
        Intent update = shadowOf(list).getNextStartedActivity();
        assertEquals(DownloadFirmwareListActivity.class.getName(), update.getComponent().getClassName());
        // The firmware screen gets the single car's IMEI in the imeis extra.
        assertEquals(Garage.OFFLINE, update.getStringExtra("imeis"));

        // The list's own title-bar button starts adding a car.
        list.findViewById(R.id.tv_right).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("in_tag", 0));
        assertEquals("imei", add.getStringExtra("add_tag"));
    }

    @Test
    public void unbindingTheDefaultCarRemovesItsRowAndMovesTheDefault() throws Exception {
        CarListActivity list = openList();
        openPanel(list, 0);
        list.findViewById(R.id.del).performClick();
        // Unbinding happens only after the confirmation dialog's ok button is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        Cloud.waitFor(() -> "All(1)".equals(tab(list, R.id.all)));
        assertEquals(Garage.ONLINE, cloud.api.lastCall("unbindDevice").get("imei"));
        // The server no longer lists an owner for the unbound car.
        assertFalse(cloud.api.owners.containsKey(Garage.ONLINE));
        assertEquals("[B-50202 Offline]", rows(list).toString());
        assertEquals(list.getString(R.string.unbind_successful), ShadowToast.getTextOfLatestToast());
        // With the default car removed, the default moves to the one car left.
        assertEquals(Garage.OFFLINE, GlobalParams.instance.getDefCarIMEI());
    }
}
