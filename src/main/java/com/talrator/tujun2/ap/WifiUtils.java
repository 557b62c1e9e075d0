package com.talrator.tujun2.ap;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

/**
 * Thin wrapper over the system WifiManager, shared by the whole app. Callers may also use
 * mWifiManager directly.
 */
public class WifiUtils {

    private static final String TAG = "BLE";
    private static WifiUtils instance;

    private final Context mContext;
    public WifiManager mWifiManager;

    private WifiUtils(Context appContext) {
        mContext = appContext;
        mWifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * One instance per application context (a new application, as in each test, gets a new one).
     */
    public static synchronized WifiUtils getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.mContext != app) {
            instance = new WifiUtils(app);
        }
        return instance;
    }

    /**
     * Turns Wi-Fi on when it is not already on or turning on.
     */
    public void OpenWifi() {
        int state = mWifiManager.getWifiState();
        if (state != WifiManager.WIFI_STATE_ENABLED && state != WifiManager.WIFI_STATE_ENABLING) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    public void closeWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    public WifiInfo getWifiInfo() {
        return mWifiManager.getConnectionInfo();
    }

    /**
     * The SSID of the current connection as the system reports it, usually in double quotes, or
     * null when there is no connection information.
     */
    public String getSSID() {
        WifiInfo info = getWifiInfo();
        return info == null ? null : info.getSSID();
    }

    /**
     * The saved configuration for the SSID (given without quotes), or null.
     */
    public WifiConfiguration isExsits(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null || ssid == null) {
            return null;
        }
        String quoted = "\"" + ssid + "\"";
        for (WifiConfiguration config : configs) {
            if (quoted.equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /**
     * Builds a configuration for the SSID. type 1 is an open network, 2 WEP, 3 WPA/WPA2-PSK. A
     * configuration already saved for the SSID is removed first, so repeated calls do not pile up
     * entries. tag names the caller in the log.
     */
    public WifiConfiguration createWifiInfo(String ssid, String password, int type, String tag) {
        Log.d(TAG, tag + " createWifiInfo ssid=" + ssid + ", type=" + type);
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        config.SSID = "\"" + ssid + "\"";

        WifiConfiguration old = isExsits(ssid);
        if (old != null) {
            mWifiManager.removeNetwork(old.networkId);
        }

        if (type == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (type == 2) {
            config.hiddenSSID = true;
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        } else if (type == 3) {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        return config;
    }

    /**
     * Saves the configuration and asks the system to connect to it. Returns false when the system
     * refuses the network.
     */
    public boolean addNetwork(WifiConfiguration config) {
        int netId = mWifiManager.addNetwork(config);
        if (netId == -1) {
            Log.e(TAG, "addNetwork refused " + config.SSID);
            return false;
        }
        return mWifiManager.enableNetwork(netId, true);
    }
}
