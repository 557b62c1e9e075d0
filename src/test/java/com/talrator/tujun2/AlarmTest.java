/*
 * Drives the app's alarm features end to end under Robolectric, against the in-process API server
 * that Cloud runs. setUp signs a user in, registers one car and resets the push and unread state.
 * Each test then opens MainActivity, waits until that car becomes the default, and works the
 * message centre, the push notifications or the alarm settings pages. Alarms are stored through
 * AlarmApi; push also delivers them as a JPush custom message and idles the main looper. The
 * helpers read back what the screens show and what the app sent, from the server's call log, and
 * tearDown stops the server.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fennovel.anbeisi.R;
import com.google.gson.JsonObject;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.fragment.AlarmMsgListFragment;
import com.talrator.tujun2.util.SharePreferencesUtil;
import com.talrator.tujun2.view.PullDownListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import kankan.wheel.widget.WheelView;
import standin.AlarmApi;
import standin.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    /**
     * Every alarm is raised against this car, and openMain waits until the app picks it as the
     * default car.
     */
    private static final String IMEI = "356000000000071";

    /**
     * All four are rebuilt in setUp, so no test sees another test's server, user or alarms.
     */
    private Cloud cloud;
    private AlarmApi alarms;
    private Application app;
    private JsonObject user;

    @Before
    public void setUp() throws Exception {
        cloud = new Cloud();
        alarms = AlarmApi.of(cloud.api);
        // The returned user JSON's "id" owns the car added on the next line.
        user = cloud.signIn("13800000071", "pw0071");
        cloud.api.addCar(ApiServer.str(user, "id"), IMEI, "B-70001", "Blue car");
        app = RuntimeEnvironment.getApplication();
        // The field is static, so a value left by an earlier test would otherwise carry into this
        // one.
        AlarmMsgListFragment.isUnreadAlarm = false;
        // A settings test stops push by unticking receive, so push is resumed here to let delivery
        // reach the app again.
        JPushInterface.resumePush(app);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private MainActivity openMain() throws Exception {
        MainActivity main = Cloud.open(MainActivity.class, new Intent());
        // The activity opens before auto-login finishes, so the test polls until the server's car
        // list has loaded and this car is the default.
        Cloud.waitFor(() -> IMEI.equals(GlobalParams.instance.getDefCarIMEI()));
        return main;
    }

    /** The server raises an alarm and pushes it; JPush delivers it to the app. */
    private JsonObject push(String type, String status, String time) {
        // The alarm is stored on the server first, so later list fetches include it, and then its
        // extras are sent as the push.
        JsonObject a = alarms.addAlarm(IMEI, type, status, time);
        JPushInterface.deliverCustomMessage(app, status, AlarmApi.pushExtras(a));
        // Runs the receiver's posted work before returning, so callers can assert on the broadcast
        // and notification at once.
        ShadowLooper.idleMainLooper();
        return a;
    }

    private Notification alarmNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app posts under the app_name resource id, so this returns null when nothing is
        // posted or the notification was cancelled.
        return shadowOf(nm).getNotification(com.fennovel.map.R.string.app_name);
    }

    private String content(String status, String time) {
        // The expected row and notification text, built from the same format resource with the
        // car's name.
        return app.getString(R.string.alarm_content, "Blue car", status, time);
    }

    /** Lays the list out at its size, so its rows show the adapter's data now. */
    private static ListView laidOut(ListView list) {
        // Measuring at the current size and laying out again makes the list rebind its child rows,
        // so getChildAt reflects adapter data changed since the last pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list;
    }

    /** The texts of a view in the rows on screen. */
    private static List<String> texts(ListView list, int id) {
        laidOut(list);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(id);
            // Rows without this view, such as the pull list's header and footer, are skipped.
            if (t != null) {
                out.add(t.getText().toString());
            }
        }
        return out;
    }

    /** Alarms the list holds (the screen shows the first few). */
    private static int held(ListView list) {
        // The list has header views, so its adapter is a HeaderViewListAdapter and the count comes
        // from the wrapped BaseListAdapter. That count includes rows off screen, and a null list
        // counts as zero.
        List<?> items = ((BaseListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getList();
        return items == null ? 0 : items.size();
    }

    /** Drawer row 2 opens the message centre. */
    private static ListView openCentre(MainActivity main) {
        shadowOf((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(2);
        ShadowLooper.idleMainLooper();
        return centreList(main);
    }

    /** The unread dot of the drawer's message row, as the drawer shows it when opened. */
    private static int drawerDot(MainActivity main) {
        // Opening the drawer lays out its rows, so the dot's visibility is read as shown.
        main.findViewById(R.id.imgbtn_left).performClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) main.findViewById(R.id.lv_menu_list);
        // Children exist only for visible rows, so the index is the position minus the first
        // visible position; row 2 must be on screen.
        return menu.getChildAt(2 - menu.getFirstVisiblePosition()).findViewById(R.id.imgv_menu_new_notify).getVisibility();
    }

    /** Settings (drawer row 7) -> alarm row: the alarm settings page with the server's configuration. */
    private SettingsActivity openAlarmSettings(MainActivity main) throws Exception {
        shadowOf((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(7);
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.alarm_layout).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Counted before the page opens, so the wait below ends only on this page's own
        // getConfigure reply, with its loading dialog closed.
        int calls = count("getConfigure");
        SettingsActivity settings = Cloud.open(SettingsActivity.class, next);
        Cloud.waitFor(() -> count("getConfigure") > calls && !ShadowDialog.getLatestDialog().isShowing());
        return settings;
    }

    private int count(String method) {
        int n = 0;
        // The server logs calls from other threads, so the log is read under the same lock.
        synchronized (cloud.api) {
            for (Map<String, String> call : cloud.api.log) {
                n += method.equals(call.get("method")) ? 1 : 0;
            }
        }
        return n;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    /** The items of the type detail page, once the n-th getChild reply is shown. */
    private ListView itemList(SettingsActivity settings, int nth) throws Exception {
        // Waits until exactly nth getChild calls are logged and currentFrg reads 19. The nth lets
        // a second visit wait for its own reply, not the first one.
        Cloud.waitFor(() -> count("getChild") == nth && settings.currentFrg == 19);
        ListView items = (ListView) settings.getFmgr().findFragmentByTag("alarm_type_detail").getView()
                .findViewById(R.id.listview);
        // Two rows is what the types opened through this helper hold.
        Cloud.waitFor(() -> items.getVisibility() == View.VISIBLE && items.getChildCount() == 2);
        return items;
    }

    private static List<Boolean> boxes(ListView list) {
        laidOut(list);
        List<Boolean> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((CheckBox) list.getChildAt(i).findViewById(R.id.on_off)).isChecked());
        }
        return out;
    }

    private static ListView centreList(MainActivity main) {
        Fragment centre = main.getFmgr().findFragmentByTag("alarm_screen");
        // Fails fast if another fragment is in front of the centre.
        assertTrue(centre.isVisible());
        return (ListView) centre.getView().findViewById(R.id.alarm_listview);
    }

    /** A finger drags the list down from its top and lets go. */
    private static void pull(ListView list) {
        // One down time serves for all events. The finger moves through y = 40, 70, …, 1000 (33
        // moves), far past the top, and releasing there starts a refresh.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1000; y += 30) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 1000, 0));
    }

    @Test
    public void messageCentreListsTenAPageMoreOnScrollAndRefreshesOnPullAndPush() throws Exception {
        // Twelve alarms, one minute apart, so the newest is fence 11 and the oldest is fence 0.
        for (int i = 0; i < 12; i++) {
            alarms.addAlarm(IMEI, "geozone", "Left fence " + i, String.format("2026-12-01 08:%02d:00", i));
        }
        MainActivity main = openMain();
        ListView list = openCentre(main);
        // Newest first with a page size of 10, so page 1 holds fences 11 down to 2.
        Cloud.waitFor(() -> held(list) == 10);
        assertEquals(content("Left fence 11", "2026-12-01 08:11:00"), texts(list, R.id.msg_content).get(0));
        assertEquals("2026-12-01 08:11:00", texts(list, R.id.sos_time).get(0));
        assertEquals("1", cloud.api.lastCall("getAlertInfo").get("pageNo"));
        assertEquals("10", cloud.api.lastCall("getAlertInfo").get("pageSize"));

        // Scrolling to the last row requests page 2, which adds the remaining two alarms for 12 in
        // all.
        list.setSelection(list.getAdapter().getCount() - 1);
        Cloud.waitFor(() -> held(list) == 12);
        // Scrolls again so the newly appended rows, fence 0 among them, are on screen.
        list.setSelection(list.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        assertTrue(texts(list, R.id.msg_content).contains(content("Left fence 0", "2026-12-01 08:00:00")));
        assertEquals("2", cloud.api.lastCall("getAlertInfo").get("pageNo"));

        // Stored on the server only, with no push, so only the pull refresh can bring it in; the
        // refresh asks for page 1 again.
        alarms.addAlarm(IMEI, "overSpeed", "Over speed", "2026-12-01 09:00:00");
        list.setSelection(0);
        ShadowLooper.idleMainLooper();
        pull(list);
        Cloud.waitFor(() -> content("Over speed", "2026-12-01 09:00:00").equals(texts(list, R.id.msg_content).get(0)));
        assertEquals("1", cloud.api.lastCall("getAlertInfo").get("pageNo"));

        // A push alone puts the alarm at the top, with no scroll or pull.
        push("hditshake", "Vibration", "2026-12-01 10:00:00");
        Cloud.waitFor(() -> content("Vibration", "2026-12-01 10:00:00").equals(texts(list, R.id.msg_content).get(0)));
    }

    @Test
    public void pushAlarmIsBroadcastAndNotifiedAndDotsTheDrawerUntilTheCentreOpens() throws Exception {
        MainActivity main = openMain();
        push("geozone", "Left fence", "2026-12-01 08:00:00");

        Intent alarm = null;
        // Keeps the last matching broadcast if there are several.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (AlarmMsgListFragment.ALARM_ACTION.equals(i.getAction())) {
                alarm = i;
            }
        }
        // The broadcast and the notification carry the content with newlines turned into tabs.
        String msg = content("Left fence", "2026-12-01 08:00:00").replace("\n", "\t");
        assertEquals("geozone", alarm.getStringExtra("type"));
        assertEquals(IMEI, alarm.getStringExtra("imei"));
        assertEquals("2026-12-01 08:00:00", alarm.getStringExtra("time"));
        assertEquals(msg, alarm.getStringExtra("msg"));

        Notification n = alarmNotification();
        assertEquals(app.getString(R.string.jpush_text), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(msg, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Default preferences give sound and no vibrate pattern.
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
        assertNull(n.vibrate);
        assertEquals(View.VISIBLE, drawerDot(main));

        ListView list = openCentre(main);
        Cloud.waitFor(() -> held(list) == 1);
        // Opening the centre cancels the notification and clears the drawer dot.
        assertNull(alarmNotification());
        assertEquals(View.GONE, drawerDot(main));
    }

    @Test
    public void tappingTheNotificationShowsTheMessageCentreOnStartAndWhenRunning() throws Exception {
        // One alarm is already on the server and a second is pushed, so the centre should hold
        // two.
        alarms.addAlarm(IMEI, "geozone", "Left fence", "2026-12-01 08:00:00");
        push("overSpeed", "Over speed", "2026-12-01 09:00:00");
        Intent tap = shadowOf(alarmNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets MainActivity with type 1, which makes a fresh launch show the
        // centre directly.
        assertEquals(1, tap.getIntExtra("type", 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, tap).setup();
        MainActivity main = controller.get();
        Cloud.waitFor(() -> IMEI.equals(GlobalParams.instance.getDefCarIMEI()) && held(centreList(main)) == 2);
        assertEquals(content("Over speed", "2026-12-01 09:00:00"), texts(centreList(main), R.id.msg_content).get(0));

        // Drawer row 0 leaves the centre, so the next tap must bring it back on a running
        // activity.
        shadowOf((ListView) main.findViewById(R.id.lv_menu_list)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertFalse(main.getFmgr().findFragmentByTag("alarm_screen").isVisible());
        push("hditshake", "Vibration", "2026-12-01 10:00:00");
        // Delivers the tap to the running activity as a new intent, and the centre reloads with
        // all three alarms.
        controller.newIntent(shadowOf(alarmNotification().contentIntent).getSavedIntent());
        ShadowLooper.idleMainLooper();
        Cloud.waitFor(() -> held(centreList(main)) == 3);
        assertEquals(content("Vibration", "2026-12-01 10:00:00"), texts(centreList(main), R.id.msg_content).get(0));
    }

    @Test
    public void alarmSettingsShowTheServersWindowAndSaveWhatIsShown() throws Exception {
        // cfg is the configuration object the server holds, so edits here show on the page and the
        // app's saves show back in it.
        JsonObject cfg = alarms.configOf(ApiServer.str(user, "id"));
        cfg.addProperty("shock", "1");
        cfg.addProperty("dayall", "0");
        // An overnight window: it starts at 22:30 and ends at 06:15 on the next day.
        cfg.addProperty("startTime", "22:30");
        cfg.addProperty("endTime", "06:15");
        SettingsActivity settings = openAlarmSettings(openMain());
        assertEquals("06:15", text(settings, R.id.end_time));
        assertTrue(checked(settings, R.id.receive_new_msg));
        assertTrue(checked(settings, R.id.msg_sound));
        assertTrue(checked(settings, R.id.msg_viber));
        assertFalse(checked(settings, R.id.setting_msg_time));

        // The picker's wheel indexes map to the displayed hour and minute: 7 and 5 give 07:05.
        settings.findViewById(R.id.end).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.hour)).setCurrentItem(7);
        ((WheelView) picker.findViewById(R.id.mins)).setCurrentItem(5);
        picker.findViewById(R.id.right_text).performClick();
        assertEquals("07:05", text(settings, R.id.end_time));
        // Unticking sound makes the save send sound "0", while shock, dayall and message keep
        // their values.
        settings.findViewById(R.id.msg_sound).performClick();
        settings.findViewById(R.id.tv_right).performClick();
        Cloud.waitFor(() -> cloud.api.lastCall("editConfigure") != null);

        Map<String, String> sent = cloud.api.lastCall("editConfigure");
        assertEquals(ApiServer.str(cfg, "id"), sent.get("id"));
        assertEquals("22:30", sent.get("startTime"));
        assertEquals("07:05", sent.get("endTime"));
        assertEquals("0", sent.get("sound"));
        assertEquals("1", sent.get("shock"));
        assertEquals("0", sent.get("dayall"));
        assertEquals("1", sent.get("message"));
        SharePreferencesUtil prefs = SharePreferencesUtil.getInstance(app, "tracker_app_info");
        // The preferences are written after the reply arrives, so the test waits for the changed
        // isSound before reading the rest.
        Cloud.waitFor(() -> !prefs.getBoolean("isSound", true));
        assertEquals(22, prefs.getInt("startHour", 0));
        assertEquals(30, prefs.getInt("startMin", 0));
        assertEquals(7, prefs.getInt("endHour", 0));
        // The key is spelled "endtMin", as the app writes it.
        assertEquals(5, prefs.getInt("endtMin", 0));
        assertTrue(prefs.getBoolean("isViber", false));
        assertFalse(prefs.getBoolean("isReceiveMsgAllDay", true));

        // Unticking receive stops JPush right away, before any save.
        settings.findViewById(R.id.receive_new_msg).performClick();
        assertTrue(JPushInterface.isPushStopped(app));
        settings.findViewById(R.id.tv_right).performClick();
        Cloud.waitFor(() -> "0".equals(ApiServer.str(cfg, "message")));
        // With push stopped, a delivered alarm posts no notification.
        push("geozone", "Left fence", "2026-12-01 08:00:00");
        assertNull(alarmNotification());

        // A fresh main and settings page show the saved end time and unticked receive again, read
        // back from the server; ticking receive resumes push.
        SettingsActivity again = openAlarmSettings(Cloud.open(MainActivity.class, new Intent()));
        assertEquals("07:05", text(again, R.id.end_time));
        assertFalse(checked(again, R.id.receive_new_msg));
        again.findViewById(R.id.receive_new_msg).performClick();
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void alarmTypesShowTheirItemsAndSaveTheChosenOnes() throws Exception {
        SettingsActivity settings = openAlarmSettings(openMain());
        settings.findViewById(R.id.setting_msg_type).performClick();
        ShadowLooper.idleMainLooper();
        ListView types = (ListView) settings.getFmgr().findFragmentByTag("alarm_msg_type_receive").getView()
                .findViewById(R.id.listview);
        Cloud.waitFor(() -> types.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("Fence alarms", "Vibration alarms", "Speed alarms", "Data plan messages"),
                texts(types, R.id.msg_alarm_name));
        // The type list is requested for the default car's IMEI.
        assertEquals(IMEI, cloud.api.lastCall("getOneLevelType").get("imei"));

        shadowOf(types).performItemClick(0);
        ListView items = itemList(settings, 1);
        assertEquals(Arrays.asList(true, true), boxes(items));
        // Unticks the second item; saving returns to currentFrg 18 and shows the success toast.
        items.getChildAt(1).findViewById(R.id.on_off).performClick();
        settings.findViewById(R.id.tv_right).performClick();
        Cloud.waitFor(() -> settings.currentFrg == 18);
        assertEquals("1", cloud.api.lastCall("alertgetSetting").get("type"));
        assertEquals("101", cloud.api.lastCall("alertgetSetting").get("val"));
        assertEquals(app.getString(R.string.save_successful), ShadowToast.getTextOfLatestToast());

        shadowOf(types).performItemClick(0);
        // The second getChild reply shows the saved choice: first item on, second off.
        assertEquals(Arrays.asList(true, false), boxes(itemList(settings, 2)));
    }

    /** JPushReceiver instrumented, so that its clock is the one SystemClock sets (its date stays the real one). */
    @Test
    @Config(instrumentedPackages = "com.talrator.tujun2.jpush")
    public void notificationFollowsReceiveSoundVibrateAndTheOvernightWindow() throws Exception {
        SharePreferencesUtil prefs = SharePreferencesUtil.getInstance(app, "tracker_app_info");
        // With receive off, no notification is posted at all.
        prefs.put("isReceiveMsg", false);
        push("geozone", "Left fence", "2026-12-01 08:00:00");
        assertNull(alarmNotification());

        prefs.put("isReceiveMsg", true);
        prefs.put("isSound", false);
        prefs.put("isViber", true);
        push("geozone", "Left fence", "2026-12-01 08:01:00");
        Notification n = alarmNotification();
        // Sound off clears DEFAULT_SOUND, and vibrate on sets a vibrate pattern.
        assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
        assertNotNull(n.vibrate);

        // Not all day: notifications are shown only from 22:00 to 06:00, a window that wraps past
        // midnight.
        prefs.put("isReceiveMsgAllDay", false);
        prefs.put("startHour", 22);
        prefs.put("startMin", 0);
        prefs.put("endHour", 6);
        prefs.put("endtMin", 0);
        // Midnight of today, the base for the clock times set below.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears earlier notifications, so each check below sees only its own push.
        nm.cancelAll();
        // 01:00 falls inside the wrapped window, so a notification is posted.
        SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis() + 60 * 60 * 1000);
        push("geozone", "Left fence", "2026-12-01 01:00:00");
        assertNotNull(alarmNotification());
        nm.cancelAll();
        // Noon falls outside the window, so nothing is posted.
        SystemClock.setCurrentTimeMillis(midnight.getTimeInMillis() + 12 * 60 * 60 * 1000);
        push("geozone", "Left fence", "2026-12-01 12:00:00");
        assertNull(alarmNotification());
    }

    @Test
    public void aRefusedRefreshClosesTheHeader() throws Exception {
        alarms.addAlarm(IMEI, "geozone", "Left fence", "2026-12-01 08:00:00");
        PullDownListView list = (PullDownListView) openCentre(openMain());
        Cloud.waitFor(() -> held(list) == 1);
        // From now on, every list fetch is refused with a data error.
        cloud.api.on("getAlertInfo", c -> ApiServer.reply(AlarmApi.DATA_ERROR, null));
        pull(list);
        // The header is in its loading state right after release.
        assertTrue(list.isLoading());
        // The second getAlertInfo is the refused refresh; once its dialog closes, the header must
        // have closed too.
        Cloud.waitFor(() -> count("getAlertInfo") == 2 && !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(list.isLoading());
    }

    @Test
    public void aTypeWithoutItemsSavesNoneOfTheTypeShownBefore() throws Exception {
        // Adds a fifth type that has no items.
        alarms.addType("Tow alarms", "tow");
        SettingsActivity settings = openAlarmSettings(openMain());
        settings.findViewById(R.id.setting_msg_type).performClick();
        ShadowLooper.idleMainLooper();
        ListView types = (ListView) settings.getFmgr().findFragmentByTag("alarm_msg_type_receive").getView()
                .findViewById(R.id.listview);
        Cloud.waitFor(() -> types.getAdapter().getCount() == 5);
        shadowOf(types).performItemClick(0);
        // Loads the first type's two items (first getChild call), and tv_left then goes back to
        // the type list.
        itemList(settings, 1);
        settings.findViewById(R.id.tv_left).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(types).performItemClick(4);
        Cloud.waitFor(() -> count("getChild") == 2 && settings.currentFrg == 19 && !ShadowDialog.getLatestDialog().isShowing());
        settings.findViewById(R.id.tv_right).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Saving the empty type shows no dialog and sends no alertgetSetting, so the first type's
        // items are not saved under it.
        assertNull(cloud.api.lastCall("alertgetSetting"));
    }
}
