// Stand-in for the JPush SDK (cn.jpush.android.api): no push service here; it keeps the tags and
// the stopped flag, and deliverCustomMessage plays the part of the push service's delivery.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.intent.CONNECTION";

	public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
	public static final String EXTRA_CONNECTION_CHANGE = "cn.jpush.android.CONNECTION_CHANGE";

	private static final String TAG = "JPushInterface";
	private static boolean sDebug;
	private static volatile boolean sStopped;
	private static Set<String> sTags = Collections.emptySet();

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	/** There is no push service to start; this only logs in debug mode. */
	public static void init(Context context) {
		if (sDebug) {
			Log.d(TAG, "init " + context.getPackageName());
		}
	}

	/** Keeps the tags (null clears them) and answers 0 on the main thread. */
	public static void setTags(Context context, Set<String> tags, final TagAliasCallback callback) {
		final Set<String> kept = tags == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new LinkedHashSet<String>(tags));
		sTags = kept;
		if (sDebug) {
			Log.d(TAG, "setTags " + kept);
		}
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.gotResult(0, null, kept);
				}
			});
		}
	}

	/** The tags last set. */
	public static Set<String> getTags() {
		return sTags;
	}

	public static void stopPush(Context context) {
		sStopped = true;
	}

	public static void resumePush(Context context) {
		sStopped = false;
	}

	public static boolean isPushStopped(Context context) {
		return sStopped;
	}

	public static void clearAllNotifications(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null) {
			nm.cancelAll();
		}
	}

	/**
	 * Delivery of a custom message, as the push service does it: unless push is stopped, broadcasts
	 * ACTION_MESSAGE_RECEIVED to the app's own receiver (package-restricted, category = package).
	 *
	 * @return whether the message was delivered
	 */
	public static boolean deliverCustomMessage(Context context, String message, String extrasJson) {
		if (sStopped) {
			return false;
		}
		Intent intent = new Intent(ACTION_MESSAGE_RECEIVED);
		intent.putExtra(EXTRA_MESSAGE, message);
		intent.putExtra(EXTRA_EXTRA, extrasJson);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		context.sendBroadcast(intent);
		return true;
	}
}
