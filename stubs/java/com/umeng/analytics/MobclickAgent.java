// Stand-in for the Umeng analytics SDK (com.umeng.analytics): nothing is collected or sent;
// in debug mode the session calls are logged.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";
	private static boolean sDebug;

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void onResume(Context context) {
		if (sDebug) {
			Log.d(TAG, "onResume " + context.getClass().getName());
		}
	}

	public static void onPause(Context context) {
		if (sDebug) {
			Log.d(TAG, "onPause " + context.getClass().getName());
		}
	}
}
