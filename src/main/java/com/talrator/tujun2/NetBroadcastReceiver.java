package com.talrator.tujun2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talrator.tujun2.download.DownloadManager;
import com.talrator.tujun2.util.NetUtil;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;

/**
 * Monitor Internet changes.
 * <p>
 * Use {@link android.content.BroadcastReceiver} to monitor Internet changes.<br>
 * If the network state is not 1, all downloads are paused.
 * 
 * @see android.content.BroadcastReceiver
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
	private static String NET_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	private static ArrayList<netEventHandler> mListeners = new ArrayList<netEventHandler>();

	/**
	 * API to notify the network status.
	 * 
	 */
	public interface netEventHandler { 
		public void onNetChange(boolean state); 
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(NET_CHANGE_ACTION)) {
			int state = NetUtil.getNetworkState(context);

			TujunApp.mNetWorkState = state;
			// 网络状态不为 1 时暂停全部下载
			if (state != NetUtil.NETWORK_WIFI) {
				try {
					DownloadManager.getIntance().pauseAll();
				} catch (DbException e) {
					e.printStackTrace();
				}
			}

			if (mListeners.size() > 0) {
				for (netEventHandler event : mListeners) {
					event.onNetChange(state != 0);
				}
			}
		}

	}

	/**
	 * Register to monitor network.
	 * <p>
	 * How to use the API
	 * <p>
	 * 1.Implement the interface {@link com.talrator.tujun2.NetBroadcastReceiver.netEventHandler}
	 * <p>
	 * 2.Use registerStateChangeListener() to transfer instance for monitoring changes after registering.
	 */
	public static void registerStateChangeListener(netEventHandler listener) {
		mListeners.add(listener);
	}

	/**
	 * Unregister to monitor radio changes, such as in onDestroy().
	 */
	public static void unregisterStateChangeListener(netEventHandler listener) {
		mListeners.remove(listener);
	}
}
