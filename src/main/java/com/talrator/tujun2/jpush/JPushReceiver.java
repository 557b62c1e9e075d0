/*
 * Handles JPush broadcasts: every action is logged, and custom messages carry an alarm payload
 * that drives the rest of the class. onReceive hands such messages to parseJson, which reads the
 * JSON extras, builds the alarm text, sends an ALARM_ACTION broadcast and then calls
 * showNotification. showNotification reads the user's settings from the tracker_app_info
 * preferences (receive switch, all-day flag, receive-time window, vibration, sound) and returns
 * early when they rule the alarm out. Otherwise it posts one notification that opens MainActivity
 * and sets the static AlarmMsgListFragment.isUnreadAlarm flag so the alarm list knows to refresh.
 */
package com.talrator.tujun2.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.SharePreferencesUtil;
import com.fennovel.anbeisi.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JPush用户注册成功后接收推送消息的广播
 *
 */
public class JPushReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Every action is logged with all its extras before dispatch, but only custom messages
		// lead to further work.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		// 用户注册成功
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

			// The registration id is only logged here, not stored or sent anywhere.
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "JPush用户注册成功 [MyReceiver] 接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// Custom messages carry the alarm data as JSON in EXTRA_EXTRA, which parseJson turns
			// into a broadcast and possibly a notification.
			parseJson(context, bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);

		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");

		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if (JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	private void showNotification(Context context,String msg,String type,String time,String imei){
		

		// 获取自定义常量 震动、声音、接收消息开关、接收消息时间、勿扰是否开启设置
		SharePreferencesUtil share = SharePreferencesUtil.getInstance(context,
				"tracker_app_info");
		boolean isviber = share.getBoolean("isViber", false);
		boolean isSound = share.getBoolean("isSound", true);
		boolean isReceiveMsg = share.getBoolean("isReceiveMsg",
				true);
		boolean isRevAllDay = share.getBoolean(
				"isReceiveMsgAllDay", true);
		// With these defaults the receive window runs from 00:00 to 23:59.
		int startHour = share.getInt("startHour", 0);
		int endHour = share.getInt("endHour", 23);
		int startMin = share.getInt("startMin", 0);
		int endMin = share.getInt("endtMin", 59);
		if (isReceiveMsg) {
			/*
			 * 勿扰时间设置
			 */
			if (!isRevAllDay) {
				/*
				 * 算出有效接收消息时间段
				 */
				Calendar calendar = Calendar.getInstance();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int date = calendar.get(Calendar.DATE);
				// The deprecated Date constructor yields local midnight of today, and adding the
				// stored hours and minutes gives the window's start instant.
				Date d1 = new Date(year - 1900, month - 1, date);
				long millis = d1.getTime();
				long startMillis = millis + startHour * 60 * 60 * 1000
						+ startMin * 60 * 1000;
				// A start hour later than the end hour means the window crosses midnight, so its
				// end falls on tomorrow; Date turns a day past the month's end into the next
				// month.
				if (startHour > endHour) {
					date += 1;
				}
				Date d2 = new Date(year - 1900, month - 1, date);
				millis = d2.getTime();
				long endMillis = millis + endHour * 60 * 60 * 1000
						+ endMin * 60 * 1000;
				long nowMillis = System.currentTimeMillis();
				// Before today's end, an overnight window is the one that began yesterday.
				if (startHour > endHour && nowMillis < endMillis - 24 * 60 * 60 * 1000) {
					// Example: a 22:00 to 06:00 window checked at 03:00 first gives today 22:00 to
					// tomorrow 06:00, and since 03:00 is before today 06:00 both move back to
					// yesterday 22:00 to today 06:00, which contains now.
					startMillis -= 24 * 60 * 60 * 1000;
					endMillis -= 24 * 60 * 60 * 1000;
				}
				// Both bounds are strict, so the exact start or end millisecond counts as outside,
				// and then nothing is posted and the unread flag is left unchanged.
				if (!(startMillis < nowMillis && nowMillis < endMillis)) {
					return;
				}
			}

			NotificationManager nm = (NotificationManager) context
					.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			// The ticker here and the title below both come from getNotificationString for the
			// message type.
			Notification n = new Notification(R.drawable.ic_launcher,
					getNotificationString(context, type),
					System.currentTimeMillis());
			if (isviber) {
				long[] vibrate = { 1000, 1000, 1000, 1000, 1000 };
				// 设置震动
				n.vibrate = vibrate;
			}
			if (isSound) {
			// Sound is the only default set; vibration uses the pattern above, whose first entry
			// is a delay followed by alternating on and off durations.
			n.defaults = Notification.DEFAULT_SOUND;
			}
			n.flags = Notification.FLAG_AUTO_CANCEL;

			Intent i = new Intent(context, MainActivity.class);
			// The activity gets type 1 as an int, not the push type string, together with the
			// device imei.
			i.putExtra("type", 1);
			i.putExtra("imei",imei);
			
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
			// its extras with the latest alarm's imei.
			PendingIntent contentIntent = PendingIntent.getActivity(context
					.getApplicationContext(), com.fennovel.map.R.string.app_name, i,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// 最近的通知窗口上点击通知栏信息后的动作
			n.setLatestEventInfo(context.getApplicationContext(),
					getNotificationString(context, type), msg,
					contentIntent);
			// Notifying under the same id each time replaces the previous alarm notification
			// rather than stacking a new one.
			nm.notify(com.fennovel.map.R.string.app_name, n);

			//发出新的报警通知进行消息数刷新
			AlarmMsgListFragment.isUnreadAlarm = true;
		}
	}
	
	private void parseJson(Context context,Bundle bundle){
		String msgStr=bundle.getString(JPushInterface.EXTRA_MESSAGE);
		String extraStr=bundle.getString(JPushInterface.EXTRA_EXTRA);
		
		JSONObject json;
		String time="";
		String imei="";
		String msgContent="";
		try {
			json = new JSONObject(extraStr);
			// A missing type, or for non-obd types a missing pushTime, imei, statusName or
			// devName, throws JSONException, which is caught below so nothing is broadcast or
			// shown.
			String type=json.getString("type");
			Intent intent = new Intent();   
	        intent.setAction("com.talrator.tujun2.jpush.ALARM_ACTION");   
			// Messages of type obd are skipped entirely.
			if(!type.equals("obd")){
				time=json.getString("pushTime");
				imei=json.getString("imei");
				String statusName=json.getString("statusName");
				String devName = json.getString("devName");
				// An empty devName falls back to the imei as the device label in the alarm_content
				// text.
				msgContent=context.getString(R.string.alarm_content, devName.length()>0?devName:imei,statusName,time);
				// Newlines become tabs so the alarm text stays on one line.
				msgContent=msgContent.replaceAll("\n","\t");

	            intent.putExtra("type", type);
	            intent.putExtra("time", time);
	            intent.putExtra("msg", msgContent);
	            intent.putExtra("imei", imei);
				//发出功能键新消息广播
				context.sendBroadcast(intent);
				showNotification(context,msgContent,type,time,imei);
			}
			
		} catch (JSONException e1) {
			LogUtil.log(e1.toString());
		}
	}
	
	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id and connection state are read with int and boolean getters to
			// match their types; every other key is read as a String, which Bundle returns as null
			// for a non-string value.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if (key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}
			else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}

	private String getNotificationString(Context pContext, String pType)
	{
		String vNotifStr;
		// Only the type cardflowsell, matched ignoring case, gets the hint text; every other type
		// gets the generic push text.
		if (pType.equalsIgnoreCase("cardflowsell"))
		{
			vNotifStr = pContext.getString(R.string.jpush_text_hint);
		}
		else
		{
			vNotifStr = pContext.getString(R.string.jpush_text);
		}

		return vNotifStr;
	}
}
