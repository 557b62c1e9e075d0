/*
 * Drives the trip screens against the fixture's track server. Each test builds trips by reporting
 * fixes through CarFixture.track and calls fixture.home(). It then opens the history list, the day
 * picker, the trip map or the playback screen with Cloud.open and polls with Cloud.waitFor until
 * the asynchronous loads land. Requests are checked through the server's lastCall record, and
 * screens are chained by reading the intent each one starts. setUp gives every test a fresh
 * CarFixture and tearDown stops it.
 */
package com.talrator.tujun2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.PlaceIndex;
import com.fennovel.anbeisi.R;
import com.fennovel.map.MyLatLng;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.activity.PlaybackMapActivity;
import com.talrator.tujun2.activity.TrackHistoryActivity;
import com.talrator.tujun2.activity.TrackMapActivity;
import com.talrator.tujun2.activity.TrackTimeSelectorActivity;
import com.talrator.tujun2.adapter.TrackWheelViewAdapter;
import com.talrator.tujun2.util.MoveSpeed;
import com.talrator.tujun2.view.HintDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;

/** Trip list, day picker, trip map and playback, on trips the stand-in cuts from reported points. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

    /**
     * Recreated before every test and stopped after it, so each test reports into its own fixture.
     */
    private CarFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new CarFixture();
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** A 4-minute trip of three points 2 minutes and about 220 m apart, northwards from lat. */
    private void trip(String day, int hour, double lat, String startAddr, String endAddr) {
        // Builds the day and hour prefix, so day 2026-12-02 and hour 8 give "2026-12-02 08:", and
        // each fix appends minutes and seconds to it.
        String t = day + String.format(" %02d:", hour);
        // The middle fix never has an address; passing null as startAddr or endAddr gives a trip
        // whose row must be filled by a lookup.
        fixture.track.report(CarFixture.IMEI, t + "00:00", lat, 114.05, 30, 0, startAddr);
        fixture.track.report(CarFixture.IMEI, t + "02:00", lat + 0.002, 114.05, 40, 0, null);
        fixture.track.report(CarFixture.IMEI, t + "04:00", lat + 0.004, 114.05, 35, 0, endAddr);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The car's 09:00 to 09:04 trip of 2026-12-03, as the trip list hands it on. */
    private static ATParams.Segment trip0900(int distance) {
        // Matches the trip() built at hour 9 on 2026-12-03, 240 seconds from start to end; the
        // caller picks the distance so each test controls the figure it expects on screen.
        ATParams.Segment segment = new ATParams.Segment();
        segment.imei = CarFixture.IMEI;
        segment.startTime = "2026-12-03 09:00:00";
        segment.endTime = "2026-12-03 09:04:00";
        segment.distance = distance;
        segment.runTimeSecond = 240;
        return segment;
    }

    /**
     * The extras the trip screens read: a title under top_title and the trip serialized under
     * Segment, the same key the tests read back from playback intents.
     */
    private static Bundle segmentExtras(ATParams.Segment segment) {
        Bundle b = new Bundle();
        b.putString("top_title", "Trip");
        b.putSerializable("Segment", segment);
        return b;
    }

    @Test
    public void tripListPagesTheLatestTripsPicksADayAndOpensPlayback() throws Exception {
        // Ten trips on 2026-12-02 plus two on 2026-12-03 make twelve, more than one page of ten.
        for (int h = 8; h < 18; h++) {
            trip("2026-12-02", h, 22.53, null, null);
        }
        trip("2026-12-03", 9, 22.54, "Shennan Road 1", "Shennan Road 9");
        trip("2026-12-03", 14, 22.55, null, null);
        MainActivity main = fixture.home();

        main.findViewById(R.id.track_btn).performClick();
        TrackHistoryActivity history = Cloud.open(TrackHistoryActivity.class, CarFixture.started(main, TrackHistoryActivity.class));
        ListView list = history.findViewById(R.id.list);
        // The expected text comes from the same place index the app geocodes with, so no address
        // is hard-coded; 22.55 is the start of the 14:00 trip, which has no address.
        String geocoded = PlaceIndex.nearest(22.55, 114.05).get(0).address;
        Cloud.waitFor(() -> list.getChildCount() > 1 && geocoded.equals(text(list.getChildAt(0), R.id.start_address)));

        // Newest first; a missing address is looked up, a server address is shown as it is.
        assertEquals(CarFixture.PLATE, ((TextView) history.findViewById(R.id.car_no)).getText().toString());
        View newest = list.getChildAt(0);
        // Row 0 is the newest trip, 14:00 on 2026-12-03, so its times read 14:00 and 14:04.
        assertEquals(history.getString(R.string.item_start_time_text, "14:00"), text(newest, R.id.start_text_time));
        assertEquals(history.getString(R.string.item_end_time_text, "14:04"), text(newest, R.id.end_text_time));
        // Two 0.002-degree legs make about 445 m, expected through the same format string with 0.4
        // as its kilometre argument.
        assertEquals(history.getString(R.string.item_distance_text, 0.4f), text(newest, R.id.distance_text));
        assertEquals("Shennan Road 1", text(list.getChildAt(1), R.id.start_address));
        assertEquals("Shennan Road 9", text(list.getChildAt(1), R.id.end_address));
        assertEquals(11, list.getCount()); // 10 trips and the loading row

        // Scrolling to the loading row fetches page 2.
        list.setSelection(10);
        // Page 1 held the ten newest trips: both of 2026-12-03 and 17:00 back to 10:00 of
        // 2026-12-02. Page 2 adds the 08:00 and 09:00 trips, so a count of 12 means twelve trips
        // with the loading row gone.
        Cloud.waitFor(() -> list.getCount() == 12);
        assertEquals("2", fixture.cloud.api.lastCall("segmentPage").get("pageNo"));

        // The date wheels pick 2026-12-03: its two trips and their summary.
        history.findViewById(R.id.tv_right).performClick();
        // The wheel indexes are zero-based offsets: year 2026 is 16 after 2010, month 11 is
        // December and date 2 is the third.
        assertEquals(View.VISIBLE, history.findViewById(R.id.ll_time_dialog).getVisibility());
        ((WheelView) history.findViewById(R.id.year)).setCurrentItem(2026 - 2010);
        ((WheelView) history.findViewById(R.id.month)).setCurrentItem(11);
        ((WheelView) history.findViewById(R.id.date)).setCurrentItem(2);
        history.findViewById(R.id.finish).performClick();
        // The day query replaces the paged list with exactly that day's two trips and no loading
        // row.
        Cloud.waitFor(() -> list.getCount() == 2 && list.getChildCount() == 2);
        Map<String, String> byDay = fixture.cloud.api.lastCall("segmentByTime");
        assertEquals("2026-12-03", byDay.get("startTime"));
        assertEquals("2026-12-03", byDay.get("endTime"));
        // Two 240 s trips total 480 s, expected as 0 hours, 8 minutes and 0 seconds.
        assertEquals(history.getString(R.string.run_time_text, 0, 8, 0),
                ((TextView) history.findViewById(R.id.spend)).getText().toString());
        ATParams.Segment a = (ATParams.Segment) list.getItemAtPosition(0);
        ATParams.Segment b = (ATParams.Segment) list.getItemAtPosition(1);
        // The distance summary is checked against the adapter's own two items, summed and divided
        // by 1000, so it does not rely on the exact metres the server computes.
        assertEquals(history.getString(R.string.distance_text, (a.distance + b.distance) / 1000),
                ((TextView) history.findViewById(R.id.distance)).getText().toString());

        // A row opens playback with its trip.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent play = CarFixture.started(history, PlaybackMapActivity.class);
        ATParams.Segment picked = (ATParams.Segment) play.getSerializableExtra("Segment");
        assertEquals("2026-12-03 09:00:00", picked.startTime);
        assertEquals("2026-12-03 09:04:00", picked.endTime);
        assertEquals(CarFixture.IMEI, picked.imei);
    }

    @Test
    public void anEmptyLastPageEndsPagingAndKeepsTheTrips() throws Exception {
        // Exactly ten trips fill the first page, so a loading row appears and page 2 comes back
        // empty.
        for (int h = 8; h < 18; h++) {
            trip("2026-12-02", h, 22.53, "Here", "There");
        }
        MainActivity main = fixture.home();
        main.findViewById(R.id.track_btn).performClick();
        TrackHistoryActivity history = Cloud.open(TrackHistoryActivity.class, CarFixture.started(main, TrackHistoryActivity.class));
        ListView list = history.findViewById(R.id.list);
        Cloud.waitFor(() -> list.getCount() == 11);
        list.setSelection(10);
        // The count drops from 11 to 10 when the empty page removes the loading row, and the ten
        // trips stay.
        Cloud.waitFor(() -> "2".equals(fixture.cloud.api.lastCall("segmentPage").get("pageNo")) && list.getCount() == 10);
        // An empty later page must not switch the screen to its no-data message.
        assertEquals(View.VISIBLE, history.findViewById(R.id.data_layout).getVisibility());
        assertEquals(View.GONE, history.findViewById(R.id.none_msg).getVisibility());
    }

    @Test
    public void dayPickerHandsTheChosenDayToTheTripList() throws Exception {
        // No year wheel is touched in the picker, so the trips are reported in the current year
        // for the picked day to match.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        trip(year + "-03-07", 10, 22.54, "A", "B");
        trip(year + "-03-08", 10, 22.54, "C", "D");
        fixture.home();

        TrackTimeSelectorActivity picker = Cloud.open(TrackTimeSelectorActivity.class, new Intent());
        // Month index 2 and date index 6 pick the 7th of March; the trip on the 8th shows that
        // only the chosen day is listed.
        picker.findViewById(R.id.define_container).performClick();
        ((WheelView) picker.findViewById(R.id.month)).setCurrentItem(2);
        ((WheelView) picker.findViewById(R.id.date)).setCurrentItem(6);
        picker.findViewById(R.id.finish).performClick();
        // The label uses the two-digit year, then month and day without leading zeros.
        assertEquals((year % 100) + "/3/7", ((TextView) picker.findViewById(R.id.define_label)).getText().toString());
        picker.findViewById(R.id.tv_right).performClick();
        // The picker hands the day on as a yyyy-MM-dd string under the day extra, and the history
        // screen queries that day.
        Intent next = CarFixture.started(picker, TrackHistoryActivity.class);
        assertEquals(year + "-03-07", next.getStringExtra("day"));

        TrackHistoryActivity history = Cloud.open(TrackHistoryActivity.class, next);
        ListView list = history.findViewById(R.id.list);
        Cloud.waitFor(() -> list.getCount() == 1);
        assertEquals(year + "-03-07", fixture.cloud.api.lastCall("segmentByTime").get("startTime"));
        assertEquals("A", text(list.getChildAt(0), R.id.start_address));
    }

    @Test
    public void tripMapShowsTheStatsFitsTheTrackAndOpensPlayback() throws Exception {
        trip("2026-12-03", 9, 22.54, "A", "B");
        fixture.home();
        // 12345 m is expected as 12.35 km and the 240 s run as 00:04:00; rapida and speeding show
        // as plain counts.
        ATParams.Segment segment = trip0900(12345);
        segment.rapida = 2;
        segment.speeding = 3;

        TrackMapActivity map = Cloud.open(TrackMapActivity.class, new Intent().putExtras(segmentExtras(segment)));
        // Waits until exactly one polyline is drawn, meaning the track has loaded.
        Cloud.waitFor(() -> CarFixture.lines(map).size() == 1);
        assertEquals(map.getString(R.string.track_mileage, "12.35"), ((TextView) map.findViewById(R.id.mileage_tv)).getText().toString());
        assertEquals(map.getString(R.string.track_time_consuming, "00:04:00"),
                ((TextView) map.findViewById(R.id.time_consuming_tv)).getText().toString());
        assertEquals("2", ((TextView) map.findViewById(R.id.accelerate_tv)).getText().toString());
        assertEquals("3", ((TextView) map.findViewById(R.id.speed_tv)).getText().toString());

        List<LatLng> line = CarFixture.lines(map).get(0);
        // All three fixes are in the line. The last point and the start and end markers are
        // compared through CarFixture.bd with near and has, not as raw coordinates.
        assertEquals(3, line.size());
        assertTrue(CarFixture.near(line.get(2), CarFixture.bd(22.544, 114.05)));
        List<LatLng> markers = CarFixture.markers(map);
        assertTrue(CarFixture.has(markers, CarFixture.bd(22.54, 114.05)) && CarFixture.has(markers, CarFixture.bd(22.544, 114.05)));
        // Lets the map finish its camera move before each track point is projected to screen
        // pixels and checked to lie inside the map view.
        CarFixture.idle(100);
        BaiduMap baidu = CarFixture.map(map);
        for (LatLng p : line) {
            Point s = baidu.getProjection().toScreenLocation(p);
            assertTrue(s.x >= 0 && s.y >= 0 && s.x <= CarFixture.mapView(map).getWidth() && s.y <= CarFixture.mapView(map).getHeight());
        }
        // A zoom above 12 shows the map has zoomed in on the short track rather than merely
        // containing it.
        assertTrue(baidu.getMapStatus().zoom > 12);

        map.findViewById(R.id.tv_right).performClick();
        Intent play = CarFixture.started(map, PlaybackMapActivity.class);
        assertEquals(segment.startTime, ((ATParams.Segment) play.getSerializableExtra("Segment")).startTime);
    }

    @Test
    public void aOneFixTripIsNotPlayedBack() throws Exception {
        // A single fix gives a trip whose start and end times are equal, with nothing to play
        // back.
        fixture.track.report(CarFixture.IMEI, "2026-12-03 09:00:00", 22.54, 114.05, 0, 0, "A");
        fixture.home();
        ATParams.Segment segment = new ATParams.Segment();
        segment.startTime = segment.endTime = "2026-12-03 09:00:00";

        PlaybackMapActivity play = Cloud.open(PlaybackMapActivity.class, new Intent().putExtras(segmentExtras(segment)));
        Cloud.waitFor(() -> ShadowToast.showedToast(play.getString(R.string.check_more_than_two_point)));
        // The loading dialog is the shown dialog whose base context is this playback activity, and
        // it must be dismissed even though the load fails.
        Dialog loading = ShadowDialog.getShownDialogs().stream()
                .filter(d -> ((ContextWrapper) d.getContext()).getBaseContext() == play).findFirst().get();
        assertFalse(loading.isShowing());
        // After 1.5 s of main-looper time the play box is still disabled and no line is drawn.
        CarFixture.idle(1500);
        assertFalse(play.findViewById(R.id.play).isEnabled());
        assertTrue(CarFixture.lines(play).isEmpty());
    }

    @Test
    public void playbackDrawsTheTripSeeksAndPlaysToTheEnd() throws Exception {
        trip("2026-12-03", 9, 22.54, "A", "B");
        fixture.home();
        ATParams.Segment segment = trip0900(445);

        PlaybackMapActivity play = Cloud.open(PlaybackMapActivity.class, new Intent().putExtras(segmentExtras(segment)));
        // Each poll advances the main looper by 50 ms so the posted drawing work runs between
        // checks.
        Cloud.waitFor(() -> {
            CarFixture.idle(50);
            return CarFixture.lines(play).size() == 1;
        });
        // Playback requests the track by IMEI and by the segment's exact start and end times.
        Map<String, String> call = fixture.cloud.api.lastCall("trackByTime");
        assertEquals(CarFixture.IMEI, call.get("imei"));
        assertEquals(segment.startTime, call.get("startTime"));
        assertEquals(segment.endTime, call.get("endTime"));
        assertEquals(3, CarFixture.lines(play).get(0).size());
        assertTrue(CarFixture.has(CarFixture.markers(play), CarFixture.bd(22.54, 114.05)));
        assertTrue(CarFixture.has(CarFixture.markers(play), CarFixture.bd(22.544, 114.05)));

        // Autoplay started; pause it and drag the bar onto the second fix.
        CheckBox playBox = play.findViewById(R.id.play);
        assertTrue(playBox.isChecked());
        playBox.performClick();
        SeekBar bar = play.findViewById(R.id.playback_sb);
        // The bar has one step per 5 m of the first leg. ceil(distance / 5) - 1 counts the steps
        // strictly between the first two fixes, and the test expects position between + 2 to land
        // on the second fix, its marker and its 09:02:00 time.
        int between = (int) Math.ceil(MoveSpeed.getDistance(22.54, 114.05, 22.542, 114.05) / 5) - 1;
        bar.setProgress(between + 2);
        MyLatLng second = CarFixture.bd(22.542, 114.05);
        assertTrue(CarFixture.has(CarFixture.markers(play), second));
        assertTrue(((TextView) play.findViewById(R.id.track_hint)).getText().toString().contains("2026-12-03 09:02:00"));
        // progress_tv shows the raw bar position.
        assertEquals(String.valueOf(between + 2), ((TextView) play.findViewById(R.id.progress_tv)).getText().toString());

        // Speed 3 steps 9 points a tick, on to the end dialog.
        play.findViewById(R.id.play_speed).performClick();
        play.findViewById(R.id.play_speed).performClick();
        playBox.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(between + 2 + 9, bar.getProgress());
        // Three more seconds run playback to the end: the bar is at its max, the play box is
        // unchecked and the end HintDialog is showing.
        CarFixture.idle(3000);
        assertEquals(bar.getMax(), bar.getProgress());
        assertFalse(playBox.isChecked());
        HintDialog end = (HintDialog) ShadowDialog.getLatestDialog();
        assertTrue(end.isShowing());
    }

    @Test
    public void aFailedDayQueryOrATripWithoutCoordinatesStillShowsTheList() throws Exception {
        trip("2026-12-03", 9, 22.54, null, null);
        // A later one-fix trip whose fix came without its latitude.
        fixture.track.report(CarFixture.IMEI, "2026-12-03 12:00:00", 22.55, 114.05, 0, 0, null).remove("lat");
        fixture.home();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network the first day query fails, and the screen must show none_msg
        // rather than an empty list.
        shadowOf(cm).setActiveNetworkInfo(null);
        TrackHistoryActivity history = Cloud.open(TrackHistoryActivity.class, new Intent().putExtra("day", "2026-12-03"));
        assertEquals(View.VISIBLE, history.findViewById(R.id.none_msg).getVisibility());

        // Back online, the user picks the day again.
        shadowOf(cm).setActiveNetworkInfo(net);
        history.findViewById(R.id.tv_right).performClick();
        ((WheelView) history.findViewById(R.id.year)).setCurrentItem(2026 - 2010);
        ((WheelView) history.findViewById(R.id.month)).setCurrentItem(11);
        ((WheelView) history.findViewById(R.id.date)).setCurrentItem(2);
        history.findViewById(R.id.finish).performClick();
        ListView list = history.findViewById(R.id.list);
        String geocoded = PlaceIndex.nearest(22.54, 114.05).get(0).address;
        // Row 1 is the 09:00 trip, geocoded from its 22.54 start. Row 0 is the 12:00 trip, which
        // keeps an empty address without breaking the list.
        Cloud.waitFor(() -> list.getChildCount() == 2 && geocoded.equals(text(list.getChildAt(1), R.id.start_address)));
        assertTrue(list.isShown());
        assertEquals("", text(list.getChildAt(0), R.id.start_address));
    }

    @Test
    public void aWheelLabelShowsItsUnitOnce() {
        // The adapter covers values 1 to 12, so item 2 is value 3; the unit "m" is appended once,
        // giving 3m.
        TrackWheelViewAdapter months = new TrackWheelViewAdapter(RuntimeEnvironment.getApplication(), 1, 12, 0);
        months.setTypeText("m");
        TextView label = (TextView) months.getItem(2, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals("3m", label.getText().toString());
    }
}
