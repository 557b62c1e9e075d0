/*
 * Reports the device's active network from the ConnectivityManager: getNetworkState sorts it into
 * none, Wi-Fi or other, while isNetworkAvailable also requires the network to report itself
 * available.
 */
package com.talrator.tujun2.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the device.
 */
public class NetUtil {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * @return 0 when there is no connected network, 1 for Wi-Fi, 2 for any other (mobile) network
     */
    public static int getNetworkState(Context ctx) {
        NetworkInfo info = getActiveInfo(ctx);
        // A known but unconnected network counts as none, and HttpUtils fails a request at once on
        // NETWORK_NONE without sending it.
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // Any connected type other than Wi-Fi falls through to NETWORK_MOBILE.
        return NETWORK_MOBILE;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = getActiveInfo(ctx);
        return info != null && info.isAvailable() && info.isConnected();
    }

    private static NetworkInfo getActiveInfo(Context ctx) {
        // A null context gives null, so both public methods report no network instead of throwing.
        if (ctx == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
