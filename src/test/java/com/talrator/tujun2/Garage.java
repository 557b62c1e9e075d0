package com.talrator.tujun2;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import com.baidu.mapapi.map.MapProbe;
import com.fennovel.map.MyLatLng;
import com.google.gson.JsonObject;
import com.talrator.tujun2.fragment.RecordMapFragment;

import java.time.Duration;

import standin.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/** Test fixture: a signed-in user with an online and an offline car, and the app's home screen. */
class Garage {

    static final String ONLINE = "356000000000501", OFFLINE = "356000000000502";

    final Cloud cloud;
    final JsonObject user, online, offline;

    Garage(Cloud cloud) {
        this.cloud = cloud;
        user = cloud.signIn("13800000501", "pw0501");
        String id = ApiServer.str(user, "id");
        online = cloud.api.addCar(id, ONLINE, "B-50101", "Blue van");
        place(online, 22.5431, 114.0579, "2026-12-16 08:00:00", 1, 1, "1 Shennan Road");
        offline = cloud.api.addCar(id, OFFLINE, "B-50202", "Red car");
        place(offline, 22.5200, 113.9300, "2026-12-15 20:30:00", 0, 0, "8 Keyuan Road");
    }

    /** Sets a car's last fix in the store, as the device reports it (WGS-84). */
    static void place(JsonObject car, double lat, double lng, String time, int status, int acc, String address) {
        car.addProperty("lat", lat);
        car.addProperty("lng", lng);
        car.addProperty("time", time);
        car.addProperty("lastTime", time);
        car.addProperty("status", status);
        car.addProperty("acc", acc);
        car.addProperty("addres", address);
    }

    /** MainActivity started as after sign-in, waited until the home map has placed the car. */
    MainActivity openHome() throws Exception {
        final MainActivity main = Cloud.open(MainActivity.class, new Intent());
        final MyLatLng at = shown(online);
        Cloud.waitFor(() -> home(main) != null && home(main).mMapView != null
                && MapProbe.markerAt(home(main).mMapView, at.latitude, at.longitude) != null);
        return main;
    }

    /** Where the map shows a car: its stored WGS-84 fix converted to the map's datum. */
    static MyLatLng shown(JsonObject car) {
        MyLatLng wgs = new MyLatLng(car.get("lat").getAsDouble(), car.get("lng").getAsDouble());
        return wgs.gpsConversion(wgs);
    }

    static RecordMapFragment home(MainActivity main) {
        return (RecordMapFragment) main.getFmgr().findFragmentByTag("main_screen");
    }

    /** Runs the main looper for the given time (taps, animations, delayed messages). */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger tap near the top left corner of the list's row at the position (headers count). */
    static void tap(ListView list, int position) {
        settle(100);
        android.view.View row = list.getChildAt(position - list.getFirstVisiblePosition());
        touch(list, MotionEvent.ACTION_DOWN, 4, row.getTop() + 4);
        settle(50);
        touch(list, MotionEvent.ACTION_UP, 4, row.getTop() + 4);
        settle(300);
    }

    /** A finger pulling the list down from its top and letting go. */
    static void pull(ListView list) {
        touch(list, MotionEvent.ACTION_DOWN, 20, 10);
        for (int y = 60; y <= 610; y += 50) {
            touch(list, MotionEvent.ACTION_MOVE, 20, y);
        }
        touch(list, MotionEvent.ACTION_UP, 20, 610);
    }

    private static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(e);
        e.recycle();
    }
}
