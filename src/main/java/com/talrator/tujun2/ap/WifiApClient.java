/*
 * Joins a device access point from a background thread and tells the handler given to the
 * constructor when it succeeds. connectAp records the network in use, turns Wi-Fi on and starts a
 * loop. Each pass checks the current SSID; if it does not match, the loop adds a config for
 * sApName and waits five seconds. On success the loop posts AutoSyncFile.UDP_COMM_START and ends.
 * destroy stops the loop, and disconnectAp then removes that config and re-enables the recorded
 * network.
 */
package com.talrator.tujun2.ap;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.talrator.tujun2.AutoSyncFile;
import com.talrator.tujun2.AutoSyncParams;

import java.util.ArrayList;

public class WifiApClient {

    private static final String TAG = "BLE";
    private Handler mHandler;
    private WifiUtils mWifiUtils;

    /**
     * Failed passes per Wi-Fi restart: with 3, passes 1 and 2 raise nRetys to 1 and 2, and pass 3
     * sees 2+1>=3, resets it to 0 and turns Wi-Fi off and on.
     */
    private static final int CONN_MAX = 3;

    private int nRetys = 0;

    // -1 until connectAp remembers the network in use, so disconnectAp enables none before that
    private int netWorkID = -1;

    private Thread mThread;

    public WifiApClient(Context ctx, Handler handler) {
        mHandler = handler;
        mWifiUtils = WifiUtils.getInstance(ctx);
    }

    public void destroy() {
        if (mThread != null) {
            mThread.interrupt();
        }
        disconnectAp();
    }

    /**
     * Static, so a later connectAp on any instance changes the name that a running loop and
     * disconnectAp use.
     */
    public static String sApName;

    /**
     * Starts a background thread that keeps trying to join the access point named name. The loop
     * ends once the current SSID starts with AutoSyncParams.AUTO_AP_HEAD, or when it is interrupted
     * by destroy() or by the next connectAp.
     */
    public void connectAp(String name) {
        nRetys = 0;
        sApName = name;
        // Recorded before the loop changes networks, so disconnectAp can return to this one.
        netWorkID = mWifiUtils.getWifiInfo().getNetworkId();
        log(" connectAp netWorkID=" + netWorkID);
        mWifiUtils.OpenWifi();// 打开wifi
        // The old loop stops only when the interrupt reaches one of its sleeps, which happens at
        // the latest in its next five-second wait.
        if (mThread != null) {
            mThread.interrupt();
        }
        // 根据设备的名称 直接连接自定义规则ssid
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    log("openAP runnable");
                    // Quotes are stripped before the check, and success means any SSID with the
                    // AUTO_AP_HEAD prefix, not sApName itself.
                    if (getSSID() != null && getSSID().replace("\"", "").startsWith(AutoSyncParams.AUTO_AP_HEAD)) {
                        log("ap connect ~~~");
                        mHandler.obtainMessage(AutoSyncFile.UDP_COMM_START).sendToTarget();
                        log("openAP runnable end");
                        return;
                    } else {
                        if ((nRetys + 1) >= CONN_MAX) {
                            nRetys = 0;
                            log("closeWifi ~~~");
                            mWifiUtils.closeWifi();
                            // Wi-Fi must finish turning off before it is turned on again.
                            while (mWifiUtils.mWifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLING) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    return;
                                }
                            }
                            log("OpenWifi ~~~");
                            mWifiUtils.OpenWifi();
                        } else {
                            nRetys++;
                        }
                        // Runs on every failed pass, so the config is added only after Wi-Fi has
                        // left the enabling state.
                        while (mWifiUtils.mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                        WifiConfiguration wifiConfig = mWifiUtils.createWifiInfo(sApName,
                                AutoSyncParams.AUTO_AP_PSWD,
                                3, "wt");
                        mWifiUtils.addNetwork(wifiConfig);
                        try {
                            // Gives the join time to complete before the next SSID check.
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        });
        mThread.start();
    }

    private void disconnectAp() {
        // Runs even if connectAp was never called, in which case sApName may still be null.
        final WifiConfiguration tempConfig = mWifiUtils.isExsits(sApName);
        if (tempConfig != null) {
            mWifiUtils.mWifiManager.removeNetwork(tempConfig.networkId);
        }
        if (netWorkID != -1) {
            mWifiUtils.mWifiManager.enableNetwork(netWorkID, true);
        }
        mWifiUtils.mWifiManager.saveConfiguration();
    }

    public String getSSID() {
        return mWifiUtils.getSSID();
    }

    public boolean isSSidExist(String ssid) {
        // Exact, case-sensitive match against the last scan results; a null list gives false.
        ArrayList<ScanResult> vScanResults = (ArrayList<ScanResult>) mWifiUtils.mWifiManager.getScanResults();
        if (vScanResults != null) {
            for (ScanResult vScanResult : vScanResults) {
                if (ssid.equals(vScanResult.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void log(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }

    private void logE(String msg) {
        Log.e(TAG, this.toString() + "=>" + msg);
    }
}
