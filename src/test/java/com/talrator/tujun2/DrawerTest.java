/*
 * Robolectric tests of the main screen's slide-out menu: which screen or activity each row leads
 * to, the redirect to adding a car when the account has none or the car list reply lacks its list,
 * back-button handling, and the return from a device folder page. Each test gets a fresh Cloud in
 * setUp, which tearDown stops. Most tests reach the home screen through Garage.openHome, while the
 * no-car tests sign in and open MainActivity themselves. The helpers open the drawer, tap a menu
 * row and settle, then check either the class of the next started activity or whether a fragment
 * with a given tag is visible.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.fennovel.anbeisi.R;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.activity.FlowQueryActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.activity.RechargeActivity;
import com.talrator.tujun2.activity.RemoteNavigationActivity;
import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.talrator.tujun2.view.DragLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.ApiServer;


/**
 * The fixed 360x800 dp screen gives every test the same layout, tall enough that the menu lays out
 * all its rows as children, which tapRow and the count of 8 depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class DrawerTest {

    private Cloud cloud;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        // isUnreadAlarm is static and outlives a single test, so it is reset here to keep one
        // test's alarm state from reaching the next.
        AlarmMsgListFragment.isUnreadAlarm = false;
    }

    @After
    public void tearDown() {
        // Runs after every test, whether it passed or failed, so the Cloud from setUp is always
        // stopped.
        cloud.stop();
    }

    private static void settle() {
        Garage.settle(500);
    }

    private static void openDrawer(MainActivity main) {
        // The left title-bar button toggles the drawer, and the assertion checks that it ended up
        // open after settling.
        main.mTitleBar.findViewById(R.id.imgbtn_left).performClick();
        settle();
        assertEquals(DragLayout.Status.Open, main.dl.getStatus());
    }

    private static void tapRow(MainActivity main, int row) {
        ListView menu = (ListView) main.findViewById(R.id.lv_menu_list);
        // The child index equals the adapter position only while the list sits at its top, which
        // holds here because every row is laid out; the id is passed as the same number.
        menu.performItemClick(menu.getChildAt(row), row, row);
        settle();
    }

    private static String started(MainActivity main) {
        // getNextStartedActivity takes the intent off the shadow's queue, so each call checks a
        // newer start; calling it twice for one start would return the following one or null.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean shows(MainActivity main, String tag) {
        // A fragment can be added but hidden, so a tag only counts as shown when the fragment
        // exists and is visible.
        return main.getFmgr().findFragmentByTag(tag) != null && main.getFmgr().findFragmentByTag(tag).isVisible();
    }

    @Test
    public void eachDrawerRowOpensItsScreen() throws Exception {
        MainActivity main = new Garage(cloud).openHome();
        openDrawer(main);
        assertEquals(8, ((ListView) main.findViewById(R.id.lv_menu_list)).getChildCount());

        // Flow row: no SIM bound to the car yet leads to SIM binding, with one it shows the flow.
        tapRow(main, 1);
        Intent sim = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), sim.getComponent().getClassName());
        assertEquals("sim", sim.getStringExtra("add_tag"));
        assertEquals(Garage.ONLINE, sim.getStringExtra("imei"));
        // With a default SIM saved in the shared preferences, the same row now opens the flow
        // query for the car instead of SIM binding.
        SharedPref.instance.setDefSIM("1064800000501");
        tapRow(main, 1);
        Intent flow = shadowOf(main).getNextStartedActivity();
        assertEquals(FlowQueryActivity.class.getName(), flow.getComponent().getClassName());
        assertEquals(Garage.ONLINE, flow.getStringExtra("imei"));

        // Fragment rows swap the page and close the drawer. The later taps reach the list through
        // performItemClick even though the drawer stays closed.
        tapRow(main, 2);
        assertTrue(shows(main, "alarm_screen"));
        assertFalse(shows(main, "main_screen"));
        assertEquals(DragLayout.Status.Close, main.dl.getStatus());
        tapRow(main, 3);
        assertTrue(shows(main, "remote_monitoring"));
        tapRow(main, 4);
        assertEquals(RemoteNavigationActivity.class.getName(), started(main));
        tapRow(main, 5);
        assertTrue(shows(main, "remote_sync"));
        tapRow(main, 6);
        assertEquals(RechargeActivity.class.getName(), started(main));
        tapRow(main, 7);
        assertTrue(shows(main, "main_setting"));
        // Row 0 brings the home page back and hides the page that was showing before.
        tapRow(main, 0);
        assertTrue(shows(main, "main_screen"));
        assertFalse(shows(main, "main_setting"));

        main.findViewById(R.id.head_image).performClick();
        assertEquals(AccountActivity.class.getName(), started(main));
    }

    @Test
    public void withoutACarTheAppAndEveryRowLeadToAddingOne() throws Exception {
        // This account has no car bound, so opening MainActivity by itself starts LoginActivity
        // with in_tag 1, the add-car path, once the car list comes back.
        cloud.signIn("13800000511", "pw0511");
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // peek leaves the intent queued, so the next line still reads this same start.
        Cloud.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("in_tag", 0));

        // A fragment row tapped while there is no car also leads to adding one, and the home page
        // stays in place.
        tapRow(main, 3);
        Intent again = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(1, again.getIntExtra("in_tag", 0));
        assertTrue(shows(main, "main_screen"));
    }

    @Test
    public void backClosesTheDrawerReturnsHomeAndTwiceExits() throws Exception {
        MainActivity main = new Garage(cloud).openHome();
        openDrawer(main);
        // With the drawer open, the first back press only closes the drawer.
        main.onBackPressed();
        settle();
        assertEquals(DragLayout.Status.Close, main.dl.getStatus());

        tapRow(main, 3);
        // Back from a page other than home returns to home and does not finish the activity.
        main.onBackPressed();
        settle();
        assertTrue(shows(main, "main_screen"));
        assertFalse(main.isFinishing());

        // On the home page the first back press only shows the exit tip; the second press finishes
        // the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aCarListAnsweredWithoutItsListLeadsToAddingACar() throws Exception {
        cloud.signIn("13800000512", "pw0512");
        // getCarList is answered as a success with a null payload, a reply that carries no list.
        cloud.api.on("getCarList", c -> ApiServer.ok(null));
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // Waits for the request to have been made and for the progress dialog to close, so the
        // redirect has had its chance to run.
        Cloud.waitFor(() -> cloud.api.lastCall("getCarList") != null && !ShadowDialog.getLatestDialog().isShowing());
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(1, add.getIntExtra("in_tag", 0));
    }

    /** The device screen as the firmware page opens it (type 2): no drawer entry under its folder page. */
    @Test
    public void backFromADeviceFolderOpenedWithoutTheDrawerShowsTheDeviceScreenAgain() throws Exception {
        // The device link is made visible and joined before MainActivity opens, so the device
        // screen can report a connection.
        DashcamLink link = new DashcamLink("13800000513", "356000000000513");
        try {
            link.apVisible();
            link.joined();
            MainActivity main = link.openMain();
            // Delivering the intent through the controller runs onNewIntent with type 2, and
            // idling the main looper commits the fragment change before the tag is looked up.
            link.mainController.newIntent(new Intent(main, MainActivity.class).putExtra("type", 2));
            ShadowLooper.idleMainLooper();
            Fragment sync = main.getFmgr().findFragmentByTag("remote_sync");
            // The image folder button is pressed only after the connection label shows the
            // connected text.
            Cloud.waitFor(() -> main.getString(R.string.is_connected).equals(DashcamLink.text(sync.getView(), R.id.connect_state_tv)));
            sync.getView().findViewById(R.id.btn_image).performClick();
            ShadowLooper.idleMainLooper();
            // The folder page is registered under the MEDIA tag followed by its number, here 1.
            assertNotNull(main.getFmgr().findFragmentByTag(DashcamLink.MEDIA + "1"));

            main.onBackPressed();
            // Back removes the folder fragment entirely and shows the device screen again, with
            // the left title-bar button visible.
            assertNull(main.getFmgr().findFragmentByTag(DashcamLink.MEDIA + "1"));
            assertTrue(shows(main, "remote_sync"));
            assertEquals(View.VISIBLE, main.mTitleBar.findViewById(R.id.imgbtn_left).getVisibility());
        } finally {
            // Stopped in finally so the link ends even when an assertion fails.
            link.stop();
        }
    }
}
