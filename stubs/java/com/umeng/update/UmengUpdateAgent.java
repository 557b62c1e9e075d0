// Stand-in for the Umeng update SDK (com.umeng.update): there is no update server, so every check
// answers "no newer version" (status 1) to the listener on the main thread.
package com.umeng.update;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengUpdateAgent {
	private static final String TAG = "UmengUpdateAgent";
	private static final int STATUS_NO = 1;
	private static final int STATUS_NONE_WIFI = 2;

	private static UmengUpdateListener sListener;
	private static boolean sOnlyWifi = true;
	private static boolean sCheckConfig = true;

	public static void setUpdateListener(UmengUpdateListener listener) {
		sListener = listener;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		sOnlyWifi = onlyWifi;
	}

	/** With true, each check logs a warning when the manifest has no UMENG_APPKEY meta-data. */
	public static void setUpdateCheckConfig(boolean check) {
		sCheckConfig = check;
	}

	/** Automatic check: honours the only-Wi-Fi setting. */
	public static void update(Context context) {
		if (sOnlyWifi && !onWifi(context)) {
			report(STATUS_NONE_WIFI);
		} else {
			check(context);
		}
	}

	/** Check started by the user: runs over any network. */
	public static void forceUpdate(Context context) {
		check(context);
	}

	private static void check(Context context) {
		if (sCheckConfig) {
			try {
				Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
						PackageManager.GET_META_DATA).metaData;
				if (meta == null || meta.get("UMENG_APPKEY") == null) {
					Log.w(TAG, "no UMENG_APPKEY in the manifest");
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(TAG, e);
			}
		}
		report(STATUS_NO);
	}

	private static boolean onWifi(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static void report(final int status) {
		if (UpdateConfig.sDebug) {
			Log.d(TAG, "update check: status " + status);
		}
		final UmengUpdateListener listener = sListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(status, new UpdateResponse(false));
			}
		});
	}
}
