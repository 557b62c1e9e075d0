package com.talrator.tujun2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.fragment.FtpSelectDirFragment;
import com.talrator.tujun2.socket.UDPClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.ArrayList;
import java.util.Collections;

import standin.ApiServer;
import standin.Dashcam;

/**
 * Test helper: a signed-in user with an online car whose dashcam (the device stand-in) is within
 * Wi-Fi reach. Android's Wi-Fi is Robolectric's shadow and the test plays the radio: it makes the
 * car's access point (SSID = IMEI) visible, joins it, and gives the connection the device's address
 * (127.0.0.1) as gateway, where the app's discovery goes.
 */
public class DashcamLink {

    public static final String MEDIA = "com.talrator.tujun2.fragment.MediaSyncFragment";

    public final Cloud cloud;
    public final Dashcam cam;
    public final String imei;
    public final JsonObject car;
    public MainActivity main;
    public ActivityController<MainActivity> mainController;
    public FtpSelectDirFragment sync;

    public DashcamLink(String account, String imei) throws Exception {
        cloud = new Cloud();
        this.imei = imei;
        JsonObject user = cloud.signIn(account, "pw" + account.substring(account.length() - 4));
        car = cloud.api.addCar(ApiServer.str(user, "id"), imei, "B-" + imei.substring(imei.length() - 5), "Dash car");
        car.addProperty("status", 1);
        cam = new Dashcam().start();
        UDPClient.DISCOVERY_PORT = cam.discoveryPort();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007f; // 127.0.0.1, first octet in the lowest byte
        wifi().setDhcpInfo(dhcp);
    }

    public static WifiManager wifiManager() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    public static ShadowWifiManager wifi() {
        return shadowOf(wifiManager());
    }

    /** The car's access point shows in the scan results. */
    public void apVisible() {
        ScanResult ap = new ScanResult();
        ap.SSID = imei;
        ap.BSSID = "02:00:00:00:00:01";
        wifi().setScanResults(new ArrayList<>(Collections.singletonList(ap)));
    }

    /** The phone is on the car's access point. */
    public void joined() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(imei);
        wifi().setConnectionInfo(info);
    }

    /** The network the app saved to join the car's access point, or null. */
    public WifiConfiguration savedNetwork() {
        for (WifiConfiguration c : wifiManager().getConfiguredNetworks()) {
            if (("\"" + imei + "\"").equals(c.SSID)) {
                return c;
            }
        }
        return null;
    }

    /** MainActivity signed in, with the car as default. */
    public MainActivity openMain() throws Exception {
        mainController = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        main = mainController.get();
        Cloud.waitFor(() -> imei.equals(GlobalParams.instance.getDefCarIMEI()));
        return main;
    }

    /** Drawer row 5 (remote sync): the device connection screen. */
    public FtpSelectDirFragment openSync() {
        ListView menu = main.findViewById(R.id.lv_menu_list);
        menu.performItemClick(menu.getChildAt(5), 5, 5);
        ShadowLooper.idleMainLooper();
        sync = (FtpSelectDirFragment) main.getFmgr().findFragmentByTag("remote_sync");
        return sync;
    }

    /** With the phone already on the car's access point: opens the sync screen and waits until it is connected. */
    public FtpSelectDirFragment connect() throws Exception {
        apVisible();
        joined();
        openMain();
        openSync();
        Cloud.waitFor(() -> text(sync.getView(), R.id.connect_state_tv).equals(main.getString(R.string.is_connected)));
        return sync;
    }

    /** The photo (btn_image) or video (btn_vedio) list of the device, once it shows the named row. */
    public ListView media(int button, String firstRow) throws Exception {
        sync.getView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        String tag = MEDIA + (button == R.id.btn_image ? "1" : "2");
        return list(tag, firstRow);
    }

    /** Taps a folder row and returns the folder's list once it shows the named row. */
    public ListView open(ListView list, String folder, String devicePath, String firstRow) throws Exception {
        int pos = list.indexOfChild(row(list, folder)) + list.getFirstVisiblePosition();
        list.performItemClick(row(list, folder), pos, pos);
        ShadowLooper.idleMainLooper();
        return list(devicePath, firstRow);
    }

    private ListView list(String tag, String firstRow) throws Exception {
        Cloud.waitFor(() -> main.getFmgr().findFragmentByTag(tag) != null);
        ListView list = main.getFmgr().findFragmentByTag(tag).getView().findViewById(R.id.file_list_view);
        Cloud.waitFor(() -> row(list, firstRow) != null);
        return list;
    }

    /** The shown row whose file name is name, or null. */
    public static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.file_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The file names the list shows, in order. */
    public static java.util.List<String> names(ListView list) {
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.file_name);
            if (t != null) {
                names.add(t.getText().toString());
            }
        }
        return names;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The download task for a device path, or null. */
    public static DownloadManager.DownloadListenerImpl task(String devicePath) {
        return DownloadManager.getIntance().getDownloadInfo(devicePath);
    }

    /** Tasks for a device path (the app must keep one). */
    public static int tasks(String devicePath) {
        int n = 0;
        for (DownloadManager.DownloadListenerImpl t : DownloadManager.getIntance().getDownloadInfoList()) {
            n += t.url.equals(devicePath) ? 1 : 0;
        }
        return n;
    }

    public void stop() throws Exception {
        // The screens end with the test, so that no retry of theirs runs into the next test.
        if (main != null && !main.isDestroyed()) {
            mainController.pause().stop().destroy();
        }
        // The download manager outlives a test: its tasks and their files go with the test.
        DownloadManager.getIntance().pauseAll();
        DownloadManager.getIntance().delAll();
        cam.stop();
        cloud.stop();
    }
}
