/*
 * Replays one recorded driving segment on a map. The segment passed in the intent is used to fetch
 * its GPS records, which are expanded into a denser list of map points, drawn as a route, and then
 * traced by a moving car marker driven by a seek bar. getTrack's response hands the records to
 * setData, which builds points and pointsLine off the UI thread. Playback setup (handler message
 * 1) runs once both the data (MAX non-zero) and the map (isMapInit) are ready. While the play box
 * is checked, handler message 0 advances the seek bar on a timer until it reaches MAX.
 */
package com.talrator.tujun2.activity;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.MapUtils;
import com.talrator.tujun2.util.MoveSpeed;
import com.talrator.tujun2.view.HintDialog;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyPolyline;
import com.fennovel.map.MyPolylineOptions;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.playback_map_activity)
public class PlaybackMapActivity extends BaseActivity implements View.OnClickListener , OnMapReadyCallback {

    @ViewInject(R.id.titlebar)
    private TitleBarView mTitleBar;

    private Map mMap;
    @ViewInject(R.id.play)
    private CheckBox mPlayCb;
    @ViewInject(R.id.track_hint)
    private TextView mTrackHint;
    @ViewInject(R.id.playback_sb)
    private SeekBar mTrackBar;
    @ViewInject(R.id.sum_tv)
    private TextView mSumTv;
    @ViewInject(R.id.progress_tv)
    private TextView mProgressTv;
    /**
     * Seek-bar progress is 1-based: progress p shows points.get(p - 1), so a progress of 0 is
     * pushed back up to MIN.
     */
    private final int MIN = 1;
    /**
     * Stays 0 until setData's UI runnable sets it to points.size(). onMapReady treats a non-zero
     * value as track data being ready.
     */
    private int MAX = 0;

    /**
     * The route drawn by message 1. It is kept so that a repeated setup removes the old line
     * before adding a new one.
     */
    MyPolyline mLineOverlay;
    @ViewInject(R.id.play_speed)
    private ImageButton mPlaySpeed;
    ATParams.Segment mSegment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Keeps the display on while this screen is shown, so a long replay is not cut off by the
        // screen turning off.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // The Segment extra supplies startTime and endTime for the request, and distance and
        // runTimeSecond for the hint texts.
        mSegment = (ATParams.Segment) getIntent().getSerializableExtra("Segment");
        getTrack();
        initView();
        mMap = new Map();
        mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
        mMap.setOnMapReadyCallback(this);
    }

    /**
     * Set only by onMapReady. setData's runnable reads it on the UI thread to decide whether it
     * must start setup itself.
     */
    boolean isMapInit;
    @Nullable
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {

        return super.onCreateView(name, context, attrs);
    }


    /**
     * Raw records from the last successful request. Entries in points refer back into this list by
     * track index.
     */
    List<ATParams.Track> mTracks;

    /**
     * Builds points and pointsLine from mTracks on a worker thread. pointsLine gets one converted
     * point per record and is used for the drawn route. points gets each record, followed by the
     * intermediate points calcContinuityPoint returns between it and the next record, all tagged
     * with the earlier record's index, and finally the last record. With 3 records and k1 and k2
     * intermediates, points holds 3 + k1 + k2 entries and pointsLine holds 3. A single record
     * yields one point, which the check below reports as too few.
     */
    public void setData() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mTracks.size() - 1; i++) {
                    ATParams.Track vTrack = mTracks.get(i);
                    ATParams.Track vTrack2 = mTracks.get(i + 1);
                    // FYPoint takes longitude as x and latitude as y, so interpolated points are
                    // turned back with MyLatLng(f.y, f.x).
                    MoveSpeed.FYPoint start = new MoveSpeed.FYPoint(vTrack.lng, vTrack.lat);
                    MoveSpeed.FYPoint end = new MoveSpeed.FYPoint(vTrack2.lng, vTrack2.lat);
                    MyLatLng vLatLng1 = new MyLatLng(vTrack.lat, vTrack.lng);
                    points.add(vLatLng1.gpsConversion(vLatLng1).setTrackIndex(i));
                    pointsLine.add(vLatLng1.gpsConversion(vLatLng1));
                    // The distance between the two records and the value 5 are passed along.
                    // Whatever points come back are inserted between the two records.
                    MoveSpeed.FYPoint[] continuityPoints = MoveSpeed.calcContinuityPoint(start, end, 5, (float) MoveSpeed.getDistance(vTrack.lat, vTrack.lng, vTrack2.lat, vTrack2.lng));
                    for (MoveSpeed.FYPoint f : continuityPoints) {
                        MyLatLng vLatLng = new MyLatLng(f.y, f.x);
                        points.add(vLatLng.gpsConversion(vLatLng).setTrackIndex(i));
                    }
                }

                // The loop stops one short so that each record has a successor. The final record
                // is appended here with its own index.
                ATParams.Track vTrack = mTracks.get(mTracks.size() - 1);
                MyLatLng vLatLng1 = new MyLatLng(vTrack.lat, vTrack.lng);
                points.add(vLatLng1.gpsConversion(vLatLng1).setTrackIndex(mTracks.size() - 1));
                pointsLine.add(vLatLng1.gpsConversion(vLatLng1));

                // Track data and the map arrive in either order. The rest runs on the UI thread, as
                // onMapReady does, so views are touched there and the two checks cannot miss each
                // other: playback setup (message 1) is posted here only if the map is ready.
                // Otherwise onMapReady posts it once MAX is non-zero.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        MAX = points.size();
                        // Fewer than two points cannot be played back, for example when only one
                        // record arrived.
                        if (points.size() < 2) {
                            closeProgressDialog();
                            toast(getString(R.string.check_more_than_two_point));
                        } else {
                            if (isMapInit){
                                mTrackBar.setProgress(MIN);
                                mHandler.sendEmptyMessageDelayed(1, 1000);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Returns a new list holding the first progress entries of points. A value of 0 gives an empty
     * list, and a value above points.size() throws IndexOutOfBoundsException.
     */
    public List<MyLatLng> getProList(int progress) {
        List<MyLatLng> result = new ArrayList<MyLatLng>();
        for (int i = 0; i < progress; i++) {
            result.add(points.get(i));
        }
        return result;
    }

    private void initView() {
        titleBarModle.setTitleText(R.string.truck_record_play_start);
        titleBarModle.setLeftText(R.string.back);
        titleBarModle.setLeftTextClickListener(this);
        trackColor = activity.getResources().getColor(R.color.track);
        mTrackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar pSeekBar, int progress, boolean fromUser) {
                // Ignores changes while the activity is finishing, so no marker or dialog work
                // starts during teardown.
                if (isFinishing()){
                    return;
                }
                // setProgress(MIN) calls this listener again with 1, so the point display only
                // runs for valid values.
                if (progress < MIN) {
                    pSeekBar.setProgress(MIN);
                } else {
                    // Reaching MAX ends playback: pending ticks are dropped, and unchecking the
                    // box sets isplay to false.
                    if (progress == MAX) {
                        mHandler.removeMessages(0);
                        mPlayCb.setChecked(false);
                    }
                    // Interpolated points carry the index of the record before them, so the hint
                    // shows that record's time, direction and speed. The speed zeroing below
                    // writes into the record object in mTracks itself.
                    ATParams.Track vTrack = mTracks.get(points.get(progress - 1).getTrackIndex());
                    if (progress==1 || progress ==MAX){
                        //最后和开始的时候速度要显示0
                        vTrack.gpsSpeed=0;
                    }
                    mTrackHint.setText(getString(R.string.track_playback_hint, vTrack.gpsTime, AppUtil.getDirection(vTrack.direction), AppUtil.decimals2(mSegment.distance / 1000.0), AppUtil.secToTime(mSegment.runTimeSecond), AppUtil.decimals2(vTrack.gpsSpeed)));
                    update(points.get(progress - 1), vTrack.direction);
                    mProgressTv.setText(progress + "");
                    mSumTv.setText("/" + MAX);
                    // The finish dialog appears each time progress lands on MAX, including when
                    // the user drags to the end by hand.
                    if (progress == MAX){
                        HintDialog vDialog = new HintDialog(PlaybackMapActivity.this).createHint();
                        vDialog.setTitle(R.string.truck_record_play_finish);
                        vDialog.setMsg(getString(R.string.track_dialog_hint, AppUtil.decimals2(mSegment.distance / 1000.0), AppUtil.secToTime(mSegment.runTimeSecond)));
                        vDialog.show();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        // Play stays disabled until message 1 has set up the route.
        mPlayCb.setEnabled(false);
        mPlayCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isplay = isChecked;
                if (isChecked) {
                    // Starting from either end centres the camera on the first point at two levels
                    // below maximum zoom. That zoom is stored in initZoom, the baseline for the
                    // tick step size.
                    if (mTrackBar.getProgress() == 1 || mTrackBar.getProgress() == MAX) {
                        MyLatLng pStartLatLng = points.get(0);
                        mMap.moveCamera(new MyCameraUpdate().newLatLngZoom(pStartLatLng,mMap.getMaxZoomLevel()-2));
                        initZoom = mMap.getZoom();
                    }
                    // Playing again after the end rewinds to the first point.
                    if (mTrackBar.getProgress()==MAX){
                        mTrackBar.setProgress(MIN);
                    }
                    // Passes message code 0 to sendMessage. Handler case 0 then reschedules itself
                    // every delayed ms while isplay holds.
                    sendMessage(mHandler, 0);
                }else {
                    // Unchecking drops the pending tick. isplay being false also stops a tick that
                    // has already been dispatched.
                    mHandler.removeMessages(0);
                }
            }
        });
    }

    float initZoom;
    private boolean isplay;

    @OnClick({R.id.changeMapType,R.id.tv_left,R.id.play_speed})
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.changeMapType:
                MapUtils.changeMapType(mMap, findViewById(R.id.changeMapType));
                break;
            // Cycles speed 1 to 2 to 3 and back to 1, swapping the icon each time. The value feeds
            // the tick step in handler case 0.
            case R.id.play_speed:
                switch (speed) {
                    case 1:
                        speed = 2;
                        mPlaySpeed.setImageResource(R.drawable.zhong);
                        break;
                    case 2:
                        speed = 3;
                        mPlaySpeed.setImageResource(R.drawable.kuai);
                        break;
                    case 3:
                        speed = 1;
                        mPlaySpeed.setImageResource(R.drawable.man);
                        break;
                }
                break;
            case R.id.tv_left:
                doFinish();
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mMap.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMap.onResume();
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed before teardown so that none runs against a destroyed map.
        mHandler.removeMessages(0);
        super.onDestroy();
        mMap.onDestroy();
    }

    private MyMarker mMarkerCar, mMarkerStart, mMarkerEnd;

    /**
     * Moves the car marker to the given point, creating it on the first call, where no rotation is
     * applied. When the map has a projection and the point falls outside the map view, the camera
     * pans to it. So the view follows the car only when the car leaves the screen.
     */
    public void update(MyLatLng vLatLngs, int pAngle) {
        if (mMarkerCar == null) {
            MyMarkerOptions ooAStart = new MyMarkerOptions().position(vLatLngs).icon(car);
            mMarkerCar = mMap.addMarker(ooAStart);
        } else {
            mMarkerCar.setPosition(vLatLngs);
            mMarkerCar.setRotation(pAngle);
        }

        //在地图中心显示
        if (mMap.getProjection().mProjection!=null) {
            Point vPoint = mMap.getProjection().toScreenLocation(vLatLngs);
            if (isOutScreen(vPoint)){
                mMap.animateCamera(new MyCameraUpdate().newLatLng(vLatLngs));
            }
        }
    }

    MyBitmapDescriptor bd = new MyBitmapDescriptor(R.drawable.record_location);
    /**
     * Marker icons: start and end mark the two ends of the route, and car follows playback.
     */
    MyBitmapDescriptor start = new MyBitmapDescriptor(R.drawable.start_bubble);
    MyBitmapDescriptor car = new MyBitmapDescriptor(R.drawable.marker_car);
    MyBitmapDescriptor end = new MyBitmapDescriptor(R.drawable.end_bubble);

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return super.onCreatePanelMenu(featureId, menu);
    }

    /**
     * Shows a progress dialog, then requests the default car's records between the segment's start
     * and end times. Any outcome other than non-empty data closes the dialog, and a failed request
     * does so without a message.
     */
    private void getTrack() {
        showProgressDialog(getString(R.string.init_data));
        String vImei = GlobalParams.instance.getDefCarIMEI();

        Request.trackByTime(this, vImei, mSegment.startTime, mSegment.endTime, new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Track>>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<List<ATParams.Track>> bean) {
                if (bean.code == 0) {
                    // On success the progress dialog stays open. Message 1 closes it, or setData
                    // when there are too few points to play back.
                    if (bean.data != null && bean.data.size() > 0) {
                        mTracks = bean.data;
                        setData();
                    } else {
                        toast(getString(R.string.truck_record_is_null));
                        closeProgressDialog();
                    }
                } else {
                    toast(bean.msg);
                    closeProgressDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }
        });

    }

    //判断点是否在地图视图之外
    private boolean isOutScreen(Point pPoint) {
        View vView = mMap.mMapView;
        // A point exactly on an edge (x == width) counts as on screen. Only coordinates strictly
        // outside the view return true.
        if (pPoint.x < 0 || pPoint.y < 0 || pPoint.x >  vView.getWidth() || pPoint.y > vView.getHeight() ) {
            return true;
        } else {
            return false;
        }
    }

    List<MyLatLng> points = new ArrayList<MyLatLng>();
    List<MyLatLng> pointsLine = new ArrayList<MyLatLng>();

    @Override
    public void onMapReady() {
        // Centres the map on TujunApp.latLng before possibly starting setup. The flag is set after
        // the check, and both this method and setData's runnable run on the UI thread.
        mMap.location(TujunApp.latLng);
        if (MAX != 0) {
            mTrackBar.setProgress(MIN);
            mHandler.sendEmptyMessageDelayed(1, 1000);
        }
        isMapInit = true;
    }

    /**
     * Interval in ms between playback ticks.
     */
    int delayed = 80;
    int plus = -2;
    SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Case 0 is the playback tick. Case 1 is the one-time route setup that runs once both data and
     * map are ready.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (isplay && !isFinishing()) {
                        // The step grows with zoom-out since play started and with speed: vPlus =
                        // (int)(initZoom - zoom) + speed, and the step is vPlus squared when vPlus
                        // is above 1, otherwise 1. At initZoom, speed 1 steps 1 point per tick and
                        // speed 3 steps 9. Zoomed out two levels at speed 2, vPlus is 4 and the
                        // step is 16.
                        int vPlus = (int) (initZoom - mMap.getZoom()) + speed;
                        int progress = vPlus > 1 ? vPlus * vPlus : 1;
                        // SeekBar clamps any value past its max to MAX, so the last tick lands
                        // exactly on MAX and the listener stops playback.
                        mTrackBar.setProgress(progress + mTrackBar.getProgress());
                        sendEmptyMessageDelayed(0, delayed);
                    }
                    break;
                case 1:
                    closeProgressDialog();
                    mPlayCb.setEnabled(true);
                    // The max must equal MAX before playing, so that clamping stops at the last
                    // point.
                    mTrackBar.setMax(MAX);
                    // The route uses pointsLine, with one vertex per record, not the interpolated
                    // points.
                    MyPolylineOptions ooPolyline = new MyPolylineOptions().width(8f).color(trackColor).addAll(pointsLine);
                    if (mLineOverlay != null) {
                        mLineOverlay.remove();
                    }
                    mLineOverlay = mMap.addPolyline(ooPolyline);
                    if (mMap.getProjection().mProjection!=null){
                        mMap.setCenter(points);
                    }
                    MyMarkerOptions ooAStart = new MyMarkerOptions().position(points.get(0)).icon(start);
                    mMarkerStart = mMap.addMarker(ooAStart);
                    MyMarkerOptions ooAEnd = new MyMarkerOptions().position(points.get(points.size() - 1)).icon(end);
                    mMarkerEnd = mMap.addMarker(ooAEnd);
                    // Checking the box runs onCheckedChanged, which starts playback automatically.
                    mPlayCb.setChecked(true);
                    break;
            }
        }
    };

    /**
     * Read from R.color.track in initView and used for the route line.
     */
    int trackColor;

    int speed = 1;//1 2 3
}
