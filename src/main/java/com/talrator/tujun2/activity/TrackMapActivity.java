/*
 * Shows one recorded trip segment of the selected car: its event counts and totals in text views,
 * and its GPS track drawn on a map. onCreate reads the "Segment" extra, fills the text views and
 * creates the map. Once the map reports ready, onMapReady asks the server for the track points
 * between the segment's start and end times. Each point is converted with gpsConversion and
 * appended to points, and updateTrack then draws markers and a polyline and fits the camera
 * through setCenter. The right title-bar text opens PlaybackMapActivity with the fetched tracks
 * and the segment, and only shows a toast until a request has delivered points.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.fennovel.anbeisi.R;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyLatLngBounds;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyPolylineOptions;
import com.fennovel.map.listener.OnMapLoadedCallback;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.track_map_activity)
public class TrackMapActivity extends BaseActivity implements View.OnClickListener, OnMapLoadedCallback, OnMapReadyCallback {

    @ViewInject(R.id.accelerate_tv)
    private TextView mAccelerateTv;
    @ViewInject(R.id.slow_tv)
    private TextView mSlowTv;
    @ViewInject(R.id.speed_tv)
    private TextView mSpeedTv;
    @ViewInject(R.id.fire_tv)
    private TextView mFireTv;
    @ViewInject(R.id.oil_tv)
    private TextView mOilTv;
    @ViewInject(R.id.mileage_tv)
    private TextView mMileageTv;
    @ViewInject(R.id.average_fuel_tv)
    private TextView mAverageFuelTv;
    @ViewInject(R.id.average_speed_tv)
    private TextView mAverageSpeedTv;
    @ViewInject(R.id.time_consuming_tv)
    private TextView mTimeConsumingTv;

    /**
     * Segment passed in the intent extra. When the extra is missing it stays null, so no text view
     * is filled and no track is requested.
     */
    ATParams.Segment mSegment;
    /**
     * Raw track records from the last successful response. It is non-null only after data arrived,
     * and playback checks it before starting.
     */
    List<ATParams.Track> mTracks;
    private Map mMap;
    private MyMarker mMarkerStart;
    private MyMarker mMarkerEnd;
    /**
     * These four extremes persist across setCenter calls. They are seeded from a point only while
     * latMax is null, so later calls compare against the values found by earlier calls.
     */
    private MyLatLng latMax;//南北方向最北点
    private MyLatLng latMin;//南北方向最南点
    private MyLatLng lngMax;//东西方向最东点
    private MyLatLng lngMin;//东西方向最西点

    int trackColor;


    MyBitmapDescriptor bdA = new MyBitmapDescriptor(R.drawable.start_bubble);
    MyBitmapDescriptor bdB = new MyBitmapDescriptor(R.drawable.end_bubble);

    MyLatLng pA;
    MyLatLng pB;
    /**
     * Converted map coordinates in the order the server returned them. The first is drawn as the
     * start and the last as the end of the trip.
     */
    List<MyLatLng> points;
    ATParams.Car mCar;
    SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * mCar is read once at construction from the global holder. When no car is selected, onCreate
     * builds no map, so getTrack, which dereferences mCar, is never reached.
     */
    public TrackMapActivity() {
        points = new ArrayList<>();
        mCar = GlobalParams.instance.car;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalParams.instance.car == null) {
            toast(getString(R.string.please_select_car));
        } else {
            mSegment = (ATParams.Segment) getIntent().getSerializableExtra("Segment");
            if (mSegment != null) {
                initView();
            }
            // mMap stays null only when no car is selected, which is why every lifecycle hook
            // below checks it.
            mMap = new Map();
            mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
            // The track request is deferred to onMapReady because updateTrack draws on the map and
            // needs it to exist.
            mMap.setOnMapReadyCallback(this);
        }
    }

    private void initView() {
        trackColor = activity.getResources().getColor(R.color.track);
        titleBarModle.setLeftText(R.string.back);
        titleBarModle.setRightText(R.string.playback);
        titleBarModle.setLeftTextClickListener(this);
        titleBarModle.setRightTextClickListener(this);

        mAccelerateTv.setText("" + mSegment.rapida);//急加速
        mSlowTv.setText("" + mSegment.rapidd);//急减速
        mSpeedTv.setText("" + mSegment.speeding);//超速
        mFireTv.setText("" + mSegment.stopacc);//熄火

        mOilTv.setText(getString(R.string.track_oil, mSegment.fuel));//行程油耗

        // distance is divided by 1000.0 before two-decimal formatting, so for example a distance
        // of 12345 is passed on as 12.345.
        mMileageTv.setText(getString(R.string.track_mileage, AppUtil.decimals2(mSegment.distance / 1000.0)));//行驶里程

        mAverageFuelTv.setText(getString(R.string.track_average_fuel, mSegment.avgFuel));//平均油耗

        mAverageSpeedTv.setText(getString(R.string.track_average_speed, AppUtil.decimals2(mSegment.avgSpeed)));//平均速度

        mTimeConsumingTv.setText(getString(R.string.track_time_consuming, AppUtil.secToTime(mSegment.runTimeSecond)));
    }

    private void getTrack() {
        String vImei = mCar.imei;
        // Requests points for the car's IMEI between the segment's start and end times. A wrapper
        // code of 0 is treated as success.
        Request.trackByTime(this, vImei, mSegment.startTime, mSegment.endTime, new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Track>>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<List<ATParams.Track>> bean) {
                // A non-zero code and an empty list both show the server's msg and leave points
                // and mTracks untouched, so the playback button keeps reporting that there is no
                // record.
                if (bean.code == 0) {
                    if (bean.data != null && bean.data.size() > 0) {
                        mTracks = bean.data;
                        for (ATParams.Track vTrack : mTracks) {
                            MyLatLng vLatLng = new MyLatLng(vTrack.lat, vTrack.lng);
                            // Points are appended rather than replaced, so a second successful
                            // response extends the same list.
                            points.add(vLatLng.gpsConversion(vLatLng));
                        }
                        // The size check above guarantees that updateTrack, which reads element 0,
                        // sees at least one point.
                        updateTrack();
                    } else {
                        toast(bean.msg);
                    }
                } else {
                    toast(bean.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {

            }
        });
    }

    /**
     * Handles both title-bar texts. initView registers this listener for the left and right text,
     * and the annotation also binds the tv_right id.
     */
    @Override
    @OnClick(R.id.tv_right)
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_left:
                doFinish();
                break;

            case R.id.tv_right:
                if (mTracks == null || mTracks.size() <= 0 || mSegment == null) {
                    toast(getString(R.string.truck_record_is_null));
                } else {
                    Bundle vB = putTitle(getString(R.string.truck_record_play_start));
                    vB.putSerializable("Tracks", (Serializable) mTracks);
                    vB.putSerializable("Segment", mSegment);
                    startActivity(PlaybackMapActivity.class, vB);
                }
                break;
        }
    }

    /**
     * The map view is paused before super.onPause and resumed before super.onResume. It also
     * receives destroy, low-memory and save-state calls from the hooks below.
     */
    @Override
    public void onPause() {
        if (mMap != null) {
            mMap.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mMap != null) {
            mMap.onResume();
        }
        super.onResume();
    }


    @Override
    public void onDestroy() {
        if (mMap != null) {
            mMap.onDestroy();
        }
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        if (mMap != null) {
            mMap.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMap != null) {
            mMap.onSaveInstanceState(outState);
        }
    }

    /**
     * Always places the start marker. With two or more points it also draws the polyline and the
     * end marker, then fits the camera. A single point only animates the camera to it. Requires
     * points to be non-empty.
     */
    public void updateTrack() {
        pA = points.get(0);

        // Removing the earlier markers first means repeated calls leave a single start marker and
        // a single end marker.
        if (mMarkerStart != null)
            mMarkerStart.remove();

        MyMarkerOptions ooA = new MyMarkerOptions().position(pA).icon(bdA);
        mMarkerStart = mMap.addMarker(ooA);

        if (points.size() > 1) {


            pB = points.get(points.size() - 1);
            MyPolylineOptions ooPolyline = new MyPolylineOptions().width(8).color(trackColor).addAll(points);

            mMap.addPolyline(ooPolyline);

            if (mMarkerEnd != null)
                mMarkerEnd.remove();
            MyMarkerOptions ooB = new MyMarkerOptions().position(pB).icon(bdB);
            mMarkerEnd = mMap.addMarker(ooB);

            // When there is no projection yet, fitting is left to onMapLoaded, which calls
            // setCenter once pA has been set.
            if (mMap.getProjection().mProjection != null)      // map view is ready
            {
                setCenter();
            }
        } else {
            mMap.animateCamera(new MyCameraUpdate().newLatLng(pA));

        }

    }


    /**
     * Scans every point for the extreme latitudes and longitudes, moves the camera to bounds built
     * from them, then zooms out by one further step.
     */
    private void setCenter() {
        for (int i = 0; i < points.size(); i++) {
            MyLatLng vMyLatLng = points.get(i);


            if (latMax == null) {
                latMax = vMyLatLng;
                latMin = vMyLatLng;
                lngMax = vMyLatLng;
                lngMin = vMyLatLng;
            } else {
                if (vMyLatLng.latitude > latMax.latitude) {
                    latMax = vMyLatLng;
                }

                if (vMyLatLng.latitude < latMin.latitude) {
                    latMin = vMyLatLng;
                }

                if (vMyLatLng.longitude > lngMax.longitude) {
                    lngMax = vMyLatLng;
                }

                if (vMyLatLng.longitude < lngMin.longitude) {
                    lngMin = vMyLatLng;
                }
            }
        }

        // Example: for points (30.1, 120.2) and (30.3, 120.0) the corners become (30.1, 120.2) and
        // (30.3, 120.0), taken from the minimum and maximum latitude with the maximum and minimum
        // longitude.
        MyLatLng northeast = new MyLatLng(latMin.latitude, lngMax.longitude);
        MyLatLng southwest = new MyLatLng(latMax.latitude, lngMin.longitude);
        mMap.moveCamera(new MyCameraUpdate()
                .newLatLngBounds(new MyLatLngBounds(northeast, southwest)));
        mMap.moveCamera(new MyCameraUpdate().zoomOut());
    }

    @Override
    public void onMapLoaded() {
        // pA is set only in updateTrack, so tiles that load before the track has arrived trigger
        // no fitting.
        if (pA != null) {
            setCenter();
        }
    }

    @Override
    public void onMapReady() {
        // The camera first centres on the app's stored location. Without a segment the map stays
        // there, because no track is fetched.
        mMap.location(TujunApp.latLng);
        mMap.setOnMapLoadedCallback(this);
        if (mSegment != null) {
            getTrack();
        }
    }
}
