/*
 * Drives the flow-query and mall screens under Robolectric against a local mall server, whose URL
 * replaces both the mall and flow hosts before each test. Each test signs in through Cloud, gives
 * the user one car bound to a fixed SIM, opens a drawer row from the main screen, and then checks
 * the started intent, the requests in the mall's log and the views that were filled. The mall
 * tests replay by hand what the recharge WebView's page would do: fetch the page with the app's
 * header, make an order and pass the result to the JavaScript bridge. They then follow the
 * hand-off to the pay screen and back, and a QR scan back into a page callback.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.fennovel.anbeisi.wxapi.WXPayEntryActivity;
import com.fennovel.houshijing2.utils.Constant;
import com.google.gson.JsonObject;
import com.talrator.tujun2.activity.FlowQueryActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.activity.RechargeActivity;
import com.talrator.tujun2.zxing.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.ApiServer;
import standin.MallServer;

@RunWith(RobolectricTestRunner.class)
public class MallTest {

    /**
     * Every car the tests add carries this SIM. Plans are added against it, and the flow query and
     * orders are expected to name it.
     */
    private static final String SIM = "89860000000000000811";
    private Cloud cloud;
    private MallServer mall;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        // Both hosts point at the same server so that the flow query and the mall page requests
        // land in one log. They are set here, before any screen of the test opens.
        mall = new MallServer().start(0);
        Constant.MALL_HOST = mall.url();
        Constant.FLOW_HOST = mall.url();
    }

    @After
    public void tearDown() {
        mall.stop();
        cloud.stop();
    }

    /** Signs in with one car whose SIM is bound on the server; returns the main screen. */
    private MainActivity signedIn(String imei) throws Exception {
        JsonObject user = cloud.signIn("13800000811", "pw0811");
        // The sim property is set on the object that addCar returns, so the car record holds SIM
        // by the time the main screen loads its cars.
        cloud.api.addCar(ApiServer.str(user, "id"), imei, "B-00811", "Car 811").addProperty("sim", SIM);
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // Later screens take the IMEI from the default car, so a drawer row opened before the car
        // list arrived would not show this car.
        Cloud.waitFor(() -> imei.equals(GlobalParams.instance.getDefCarIMEI()));
        return main;
    }

    /**
     * Clicks a side-menu row by position, with a null view and an id equal to the position. It
     * then runs pending main-thread work and returns the next intent the main screen started, or
     * null if none. Here row 1 opens the flow query and row 6 opens the recharge screen.
     */
    private static Intent drawerRow(MainActivity main, int row) {
        ((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(null, row, row);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /** The list's own adapter, without the pull-down header. */
    private static ListAdapter plans(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // After unwrapping, getCount and the getView positions start at the first plan rather than
        // at the header.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void flowQueryShowsTheSimsPlansAndOpensAddSimAndRecharge() throws Exception {
        // One plan for SIM with a total of 1024 and 300 used, so the expected remaining value is
        // 1024 - 300 = 724.
        mall.addPlan(SIM, "Monthly 1G", 1024, 300, "2027-01-31", 1);
        MainActivity main = signedIn("356000000000811");
        Intent intent = drawerRow(main, 1);
        assertEquals(FlowQueryActivity.class.getName(), intent.getComponent().getClassName());
        FlowQueryActivity flow = Cloud.open(FlowQueryActivity.class, intent);
        ListView list = (ListView) flow.findViewById(R.id.plan_list);
        // no_Data turning GONE shows that a reply with plans has been shown, so the list can be
        // read.
        Cloud.waitFor(() -> flow.findViewById(R.id.no_Data).getVisibility() == View.GONE);
        assertTrue(mall.log.contains("/app/queryImeiFlow2?simNo=" + SIM));
        assertTrue(text(flow.getWindow().getDecorView(), R.id.sim_no).contains(SIM));

        ListAdapter adapter = plans(list);
        assertEquals(1, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Monthly 1G", text(row, R.id.flow_size));
        // 724 is the total 1024 minus the 300 used. The progress bar below shows the same value
        // against a max of 1024.
        assertEquals("724", text(row, R.id.flow_overplus));
        assertEquals(flow.getString(R.string.month_overplus), text(row, R.id.flow_overplus_hint));
        assertEquals("300M", text(row, R.id.flow_used));
        assertEquals("1024M", text(row, R.id.flow_all));
        assertEquals("2027-01-31", text(row, R.id.end_time));
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.progress_flow);
        assertEquals(1024, bar.getMax());
        assertEquals(724, bar.getProgress());

        // The add-SIM button opens LoginActivity with add_tag "sim" and the default car's IMEI
        // that signedIn waited for.
        flow.findViewById(R.id.tv_right).performClick();
        Intent addSim = shadowOf(flow).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), addSim.getComponent().getClassName());
        assertEquals("sim", addSim.getStringExtra("add_tag"));
        assertEquals("356000000000811", addSim.getStringExtra("imei"));
        flow.findViewById(R.id.recharge).performClick();
        assertEquals(RechargeActivity.class.getName(),
                shadowOf(flow).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void flowQueryWithoutPlansKeepsTheNoDataHint() throws Exception {
        MainActivity main = signedIn("356000000000812");
        FlowQueryActivity flow = Cloud.open(FlowQueryActivity.class, drawerRow(main, 1));
        // With no plans there is no view change to wait for, so the test waits for the loading
        // dialog to close instead.
        Cloud.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(mall.log.contains("/app/queryImeiFlow2?simNo=" + SIM));
        assertEquals(View.VISIBLE, flow.findViewById(R.id.no_Data).getVisibility());
        assertEquals(0, plans((ListView) flow.findViewById(R.id.plan_list)).getCount());
    }

    /**
     * Sends a GET, or a POST for order URLs, with one request header, and returns the body. When
     * the reply sets a cookie, its first name=value pair comes before the body on its own line;
     * for example "Set-Cookie: s=1; Path=/" gives "s=1\n" followed by the body.
     */
    private static String fetch(String url, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty(header, value);
        if (url.contains("/app/order?")) {
            c.setRequestMethod("POST");
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            String body = out.toString(StandardCharsets.UTF_8.name());
            String cookie = c.getHeaderField("Set-Cookie");
            return cookie == null ? body : cookie.split(";")[0] + "\n" + body;
        }
    }

    @Test
    public void mallPayAttemptEndsOnTheOrderCentreWithTheUnpaidStatus() throws Exception {
        String product = ApiServer.str(mall.addProduct("Data pack 1G", 1024, 2000), "id");
        MainActivity main = signedIn("356000000000813");
        // Row 6 opens the recharge screen. It is built with a controller rather than Cloud.open so
        // the test can later pause, stop, restart and resume it around the pay screen.
        Intent intent = drawerRow(main, 6);
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class, intent).setup();
        RechargeActivity recharge = controller.get();
        ShadowWebView web = shadowOf((WebView) recharge.findViewById(R.id.id_web));
        assertEquals(mall.url() + "/app/index", web.getLastLoadedUrl());

        // What the WebView fetches with the app's userinfo header: the mall knows the user.
        String index = fetch(web.getLastLoadedUrl(), "userinfo", web.getLastAdditionalHttpHeaders().get("userinfo"));
        // Only the cookie line is kept, so the order and the order-centre requests use the same
        // mall session as the page.
        String cookie = index.substring(0, index.indexOf('\n'));
        assertTrue(index.contains("Hello Driver 0811"));
        assertTrue(index.contains("JimiApi.wechatpay"));
        // The page's buy(): the mall makes the order, and the page hands its pay fields to the bridge.
        String pay = fetch(mall.url() + "/app/order?product=" + product + "&simNo=" + SIM, "Cookie", cookie);
        ((RechargeActivity.JsBind) web.getJavascriptInterface("JimiApi")).wechatpay(pay);

        Intent wx = shadowOf(recharge).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
        // The recharge screen is paused and stopped, as it would be while the pay screen covers
        // it. The pay entry activity finishes on its own, and restarting the recharge screen makes
        // it load the order centre with status=-2.
        controller.pause().stop();
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get().isFinishing());
        controller.restart().resume();
        assertEquals(mall.url() + "/app/orderCenter?status=-2", web.getLastLoadedUrl());
        assertEquals("", GlobalParams.instance.mRespCode);
        String orders = fetch(web.getLastLoadedUrl(), "Cookie", cookie);
        assertTrue(orders.contains("Payment cancelled, not paid"));
        assertTrue(orders.contains("Data pack 1G unpaid"));
        // The same answer again, from outside the app: refused.
        assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, new Intent(wx)).setup().get().isFinishing());
        // The replayed intent also leaves mRespCode empty.
        assertEquals("", GlobalParams.instance.mRespCode);
    }

    @Test
    public void mallScannerHandsTheScannedTextToThePagesCallback() throws Exception {
        signedIn("356000000000814");
        RechargeActivity recharge = Cloud.open(RechargeActivity.class, new Intent());
        ShadowWebView web = shadowOf((WebView) recharge.findViewById(R.id.id_web));
        ((RechargeActivity.JsBind) web.getJavascriptInterface("JimiApi")).openQrCode("onScan");
        ShadowActivity.IntentForResult scan = shadowOf(recharge).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result travels under the "result" extra. Once the looper runs, the screen calls
        // the named page function with the text as a quoted JavaScript string, such as
        // javascript:onScan("89860000000000000811");.
        shadowOf(recharge).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", SIM));
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:onScan(\"" + SIM + "\");", web.getLastLoadedUrl());
    }
}
