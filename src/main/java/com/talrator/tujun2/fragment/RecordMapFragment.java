/*
 * Shows the selected car on a map, polling the server on a timer and drawing a status marker, an
 * optional live trace polyline, an info window with car details and an optional street panorama.
 * Lifecycle callbacks and onHiddenChanged start and stop the poll loop in mHandler. Each poll runs
 * getLocation, whose success callback updates mCar, moves the camera and then calls either
 * initOverlay or updateTrack, depending on isTrace. Address lookups return through onGetAddress,
 * which may show the info window and, for the "baidu" map type, open the panorama. Panorama load
 * events go through mPanoramaHandler. The map, currentPt, points, mMarkerStart and mMarkerEnd are
 * reset together whenever the map is cleared.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.CarDetailsActivity;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.FindCarMapActivity;
import com.talrator.tujun2.activity.TrackHistoryActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.MapUtils;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.view.DragLayout;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyPolylineOptions;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.fennovel.map.listener.OnInfoWindowClickListener;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.fennovel.map.listener.OnMarkerClickListener;
import com.fennovel.map.listener.OnPanoramaReadyCallback;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;
import java.util.List;

public class RecordMapFragment extends BaseFragment implements View.OnClickListener,
        OnMapReadyCallback, OnGetAddressCallback, OnPanoramaReadyCallback {
    private Map mMap;
    /**
     * Set in onCreateView, so it refers to whichever instance last inflated this layout.
     */
    public static RecordMapFragment instance;

    /**
     * True only for the poll that produced the car's first fix, when currentPt was still null;
     * initOverlay fits bounds only in that case.
     */
    boolean isFirst;
    /**
     * True while live tracing. It makes getLocation call updateTrack instead of initOverlay and
     * goes with the shorter poll interval.
     */
    boolean isTrace;
    MainActivity mainActivity;
    /**
     * Pixel height of the record_location drawable, measured in initView. It is used as the
     * vertical offset that places the info window above the marker.
     */
    int mMarkerHeight;
    @ViewInject(R.id.findcar)
    Button mFindcarButton;
    @ViewInject(R.id.changeMapOrPanorama)
    Button mShowPanorama;
    public View mPanorama;
    public View mMapView;
    TextView mTraceBtn;
    MyBitmapDescriptor record_offline;
    MyBitmapDescriptor record_online;
    MyBitmapDescriptor start;
    MyBitmapDescriptor car;
    MyBitmapDescriptor mobile;
    Animation animationIn;
    Animation animationOut;
    /**
     * Set while hidden, paused during a trace or destroyed. mHandler stops rescheduling polls once
     * it is set, and the panorama error toast is skipped.
     */
    boolean isPause;
    /**
     * Two-element list reused by initOverlay for bounds fitting, with the phone location first and
     * the car position second.
     */
    private List<MyLatLng> mpoints;
    View mWindow;
    /**
     * Message codes posted by the three panorama load callbacks and read by mPanoramaHandler.
     */
    private static final int PAN_BEGIN = 10;
    private static final int PAN_END = 11;
    private static final int PAN_ERRO = 12;
    @ViewInject(R.id.hint)
    TextView mHintTv;
    /**
     * True while the panorama is open.
     */
    private boolean mIsShowPanoramaing = false;
    /**
     * Remembers across trips to the car list that the panorama was open, so onGetAddress reopens
     * it.
     */
    private boolean mGloableIsShowPanorama = false;
    /**
     * True until the first address callback for "baidu"; only that branch of onGetAddress clears
     * it. While it is set, initOverlay may fit bounds and onGetAddress opens the panorama
     * automatically.
     */
    private boolean mIsFirstComming = true;

    /**
     * Trace vertices in arrival order. updateTrack adds one per call, and the list is cleared
     * whenever the map is cleared.
     */
    List<MyLatLng> points = new ArrayList<MyLatLng>();
    /**
     * Holds the same object as GlobalParams.instance.car, so the field writes in getLocation
     * change the global car too. It is re-read in onHiddenChanged whenever a car is selected.
     */
    ATParams.Car mCar = GlobalParams.instance.car;
    /**
     * Last drawn car position, already converted by gpsConversion. Null means no fix yet, which
     * triggers the progress dialog, the first-fix zoom and the no-position toast.
     */
    private MyLatLng currentPt;
    /**
     * Poll interval in milliseconds. It is 30 * 1000 = 30000 ms normally, 5000 ms while tracing,
     * and cancelTrack sets it back to 30000.
     */
    int delayed = 30 * 1000;
    /**
     * Set after a car is chosen in the list. It makes the next updateTrack that has two or more
     * points add a new end marker instead of moving the old one.
     */
    boolean isChangeCar;
    int trackColor;
    /**
     * IMEI of the last request. onHiddenChanged compares it with the global car's IMEI to clear
     * the overlays of a previously shown car.
     */
    String imei;
    private MyLatLng mMobileLatLng;

    /**
     * Poll loop: each message runs getLocation, drops any other queued what-0 messages so only one
     * loop runs, and reschedules itself after delayed. Once isPause is set or the fragment is
     * detached, nothing reschedules and the loop ends.
     */
    Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isPause && !isDetached()) {
                getLocation();
                removeMessages(0);
                sendEmptyMessageDelayed(0, delayed);
            }
        }

        ;
    };

    DragLayout dl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        instance = this;
        View view = inflater.inflate(R.layout.record_map_activity, null);
        // Binds the @ViewInject fields and @OnClick handlers against the inflated view, which is
        // inflated with a null parent.
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host is cached only when it is a MainActivity. The title bar, map creation and dl
        // all come from it.
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
            dl = mainActivity.dl;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The Map wrapper creates both the map view and the panorama view. This fragment is
        // registered for the map-ready and panorama-load callbacks.
        mMap = new Map();
        mpoints = new ArrayList<MyLatLng>();

        mMapView = mMap.getMap(mainActivity, findViewById(R.id.map), savedInstanceState);
        mMap.setOnMapReadyCallback(this);

        mPanorama = mMap.getPanorama(mainActivity, findViewById(R.id.panorama), savedInstanceState);
        mMap.setOnPanoramaReadyCallback(this);

        // The map-and-panorama container is put into dl's ignored views while shown, and
        // onHiddenChanged(true) takes it out again.
        if (dl != null && mMapView != null) {
            dl.addIgnoredView(findViewById(R.id.map_and_panorama));
        }

        initView();
        // Runs the shown branch once at creation, so the title is set and polling starts without
        // waiting for a visibility change.
        onHiddenChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // isPause follows hidden, which stops mHandler's loop while hidden. An active trace is
        // cancelled, which also restores the 30000 ms interval.
        isPause = hidden;
        if (isPause && isTrace)
            cancelTrack();
        if (!hidden) {
            if (dl != null && mMapView != null)
                dl.addIgnoredView(findViewById(R.id.map_and_panorama));
            mMapView.setVisibility(View.VISIBLE);
            this.setTitle();
            if (!mMap.isNull()) {
                // An empty default IMEI means no car is selected, so all overlays and the trace
                // are wiped and no poll starts.
                if (GlobalParams.instance.getDefCarIMEI().length() == 0) {
                    mMap.clear();
                    mMarkerStart = null;
                    mMarkerEnd = null;
                    points.clear();
                    currentPt = null;
                } else {
                    mCar = GlobalParams.instance.car;
                    // Switching cars clears the old car's overlays before polling. For example, if
                    // "A" was last polled and the global car is now "B", the map is cleared and
                    // currentPt is nulled, so B's first fix zooms in as a first fix.
                    if (imei != null
                            && imei.length() > 0
                            && !imei.equals(GlobalParams.instance.car.imei)) {
                        mMap.clear();
                        mMarkerStart = null;
                        mMarkerEnd = null;
                        points.clear();
                        currentPt = null;
                    }
                    if (GlobalParams.instance.getDefCarIMEI().length() > 0) {
                        sendMessage(mHandler, 0);
                    }
                }
            }
        } else {
            // Hiding only makes the map view invisible. Polling stops because isPause was set
            // above.
            mMapView.setVisibility(View.INVISIBLE);
            if (dl != null && mMapView != null) {
                dl.removeIgnoredView(findViewById(R.id.map_and_panorama));
            }
        }
    }

    /**
     * Writes this screen's title and right-hand action to the activity's shared title bar and
     * routes the right text's clicks to this fragment. It runs on every show.
     */
    private void setTitle() {
        mainActivity.mTitleBar.setTitleText(getResources().getString(
                R.string.indexpage));
        mainActivity.mTitleBar.setRightText(R.string.truck_title_right_btn);
        mainActivity.mTitleBar.setRightTextClickListener(this);
    }

    private void initView() {
        // Read once; updateTrack draws each polyline with this color and width 8.
        trackColor = activity.getResources().getColor(R.color.track);
        mTraceBtn = (TextView) findViewById(R.id.trace_btn);
        mTraceBtn.setOnClickListener(this);

        // The bitmap is decoded only to measure the marker height.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(),
                R.drawable.record_location);
        mMarkerHeight = bmp.getHeight();
        setTitle();
    }

    private void getLocation() {
        // If the "baidu" map type has no user, or there is no car or no map, the panorama and
        // find-car controls are hidden and the status marker and position are dropped. The next
        // fix is then handled as a first fix.
        if ((Constant.MAP_TYPE.equals("baidu") && GlobalParams.instance.user == null)
                || GlobalParams.instance.car == null || mMap.isNull()) {
            mPanorama.setVisibility(View.GONE);
            mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
            mShowPanorama.setVisibility(View.GONE);
            mFindcarButton.setVisibility(View.GONE);

            mMap.clear();
            mMarkerStart = null;
            currentPt = null;
        } else {
            // The progress dialog appears only before the first fix, so later polls run without
            // it.
            if (currentPt == null)
                showProgressDialog(getString(R.string.obtaining_location));
            imei = GlobalParams.instance.car.imei;
            Request.getLocation(activity, GlobalParams.instance.user.id, imei,
                    new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Car>>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean<ATParams.Car> bean) {
                            // The response can arrive after the fragment is detached, and all UI
                            // work is skipped then.
                            if (!isDetached()) {
                                closeProgressDialog();
                                // A non-zero code is an error. Its message is toasted only while
                                // isShowWindow is set, and for "baidu" the panorama and find-car
                                // controls are hidden too.
                                if (bean.code != 0) {
                                    if (GlobalParams.instance.isShowWindow) {
                                        toast(bean.msg);
                                        if (Constant.MAP_TYPE.equals("baidu")) {
                                            mPanorama
                                                    .setVisibility(View.GONE);
                                            mShowPanorama
                                                    .setBackgroundResource(R.drawable.panorama_close);
                                            mShowPanorama
                                                    .setVisibility(View.GONE);
                                            mFindcarButton.setVisibility(View.GONE);
                                        }
                                    }

                                } else {
                                    if (Constant.MAP_TYPE.equals("baidu")) {
                                        mShowPanorama.setVisibility(View.VISIBLE);
                                        mFindcarButton.setVisibility(View.VISIBLE);
                                    }

                                    // Drops out-of-order data. If the cached time is later than
                                    // the response time, the response is only logged; mCar and the
                                    // map stay unchanged. For example, cached 12:05 and received
                                    // 12:03 is ignored, while equal times pass.
                                    if (mCar.time != null
                                            && mCar.time.length() > 0
                                            && DateUtils.DateStr2Long(mCar.time) > DateUtils
                                            .DateStr2Long(bean.data.time)) {

                                        log("过滤补传数据");
                                    } else {
                                        mCar.acc = bean.data.acc;
                                        mCar.time = bean.data.time;
                                        mCar.lastTime = bean.data.lastTime;
                                        // An empty server address keeps the last known address.
                                        if (bean.data.addres != null
                                                && bean.data.addres.length() > 0)
                                            mCar.addres = bean.data.addres;
                                        mCar.status = bean.data.status;
                                        mCar.gpsSpeed = bean.data.gpsSpeed;
                                        mCar.direction = bean.data.direction;
                                        // Server coordinates go through gpsConversion before they
                                        // are stored in mCar and drawn, so the panorama also uses
                                        // converted coordinates.
                                        MyLatLng mOldLatLng = new MyLatLng(bean.data.lat, bean.data.lng);
                                        mOldLatLng = mOldLatLng.gpsConversion(mOldLatLng);
                                        mCar.lat = mOldLatLng.latitude;
                                        mCar.lng = mOldLatLng.longitude;
                                        // Map work runs only for a new or changed position. An
                                        // identical fix refreshes mCar's fields but not the
                                        // camera, markers or address.
                                        if (currentPt == null
                                                || currentPt.latitude != mOldLatLng.latitude
                                                || currentPt.longitude != mOldLatLng.longitude) {
                                            isFirst = currentPt == null;
                                            currentPt = mOldLatLng;
                                            MyCameraUpdate mMyCameraUpdate = new MyCameraUpdate().zoomTo(4f);
                                            // A first fix zooms to the map's maximum level minus 2
                                            // (for example 21 gives 19). Later fixes only pan,
                                            // which keeps the user's zoom.
                                            if (isFirst) {
                                                mMyCameraUpdate = mMyCameraUpdate.newLatLngZoom(currentPt, mMap.getMaxZoomLevel() - 2);
                                            } else {
                                                mMyCameraUpdate = mMyCameraUpdate.newLatLng(currentPt);
                                            }
                                            mMap.moveCamera(mMyCameraUpdate);
                                            mMap.myLocation();

                                            // Either the status marker is redrawn or the trace is
                                            // extended, never both.
                                            if (!isTrace)
                                                initOverlay(currentPt);
                                            if (isTrace)
                                                updateTrack(currentPt,
                                                        mCar.direction);

                                            // With a server address the info window is shown
                                            // directly, if requested. Otherwise reverse geocoding
                                            // is started and onGetAddress continues the flow.
                                            if (bean.data.addres != null
                                                    && bean.data.addres
                                                    .length() != 0) {
                                                mCar.addres = bean.data.addres;
                                                if (GlobalParams.instance.isShowWindow)
                                                    showWindowInfo(currentPt);
                                            } else {
                                                mMap.getAddress(getActivity(), currentPt, RecordMapFragment.this);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp,
                                              Throwable throwable) {
                            // On failure the panorama controls are hidden while currentPt is kept.
                            // Polling goes on, because mHandler has already rescheduled before the
                            // request returns.
                            closeProgressDialog();

                            mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                            mPanorama.setVisibility(View.GONE);
                            mShowPanorama.setVisibility(View.GONE);
                            mFindcarButton.setVisibility(View.GONE);
                        }
                    });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only requestCode 111, which is used for the CarListActivity launch in onClick, together
        // with resultCode 100 is handled. It reruns the show logic with isShowWindow and
        // isChangeCar set.
        switch (requestCode) {
            case 111:
                if (resultCode == 100) {
                    GlobalParams.instance.isShowWindow = true;
                    isChangeCar = true;
                    this.onHiddenChanged(false);
                }
                break;
            default:
                break;
        }
    }

    @Override
    @OnClick({R.id.window_ll, R.id.tv_left, R.id.tv_right, R.id.changeMapOrPanorama, R.id.changeMapType, R.id.findcar, R.id.track_btn})
    public void onClick(View v) {
        // Besides the annotated ids, this also receives clicks from the trace button and the info
        // window views registered with setOnClickListener(this).
        switch (v.getId()) {
            case R.id.window_ll:
                Bundle bundle = putTitle(getString(R.string.truck_car_detail));
                bundle.putSerializable("car", mCar);
                startActivity(CarDetailsActivity.class, bundle);
                break;
            case R.id.changeMapType:
                MapUtils.changeMapType(mMap, findViewById(R.id.changeMapType));
                break;
            case R.id.tv_left:
                doFinish();
                break;
            case R.id.tv_right:
                // Same as mGloableIsShowPanorama = mIsShowPanoramaing || mGloableIsShowPanorama.
                // An open panorama is remembered, and onGetAddress reopens it after the list
                // returns.
                if (mIsShowPanoramaing || mGloableIsShowPanorama) {
                    mGloableIsShowPanorama = true;
                } else {
                    mGloableIsShowPanorama = false;
                }
                startActivity(CarListActivity.class, putTitle(getString(R.string.truck_car_list_title)), 111);
                break;
            case R.id.changeMapOrPanorama:
                // Closing clears both flags. Opening needs a network connection and uses mCar's
                // converted coordinates; mPanoramaHandler later confirms the panorama or reverts
                // the toggle.
                if (mIsShowPanoramaing) {
                    mIsShowPanoramaing = false;
                    mGloableIsShowPanorama = false;
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    mPanorama.setVisibility(View.GONE);
                } else {
                    // 0 means no network connection
                    if (NetUtil.getNetworkState(getActivity()) != NetUtil.NETWORK_NONE) {
                        mIsShowPanoramaing = true;
                        mGloableIsShowPanorama = true;
                        mMap.showPanorama(mCar.lat, mCar.lng);
                        mPanorama.setVisibility(View.VISIBLE);
                        mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                    } else {
                        toast(R.string.check_no_network);
                    }
                }
                break;
            case R.id.findcar:
                startActivity(FindCarMapActivity.class, putTitle("导航寻车"));
                break;
            case R.id.track_btn:
                // Opens the track history only when a map exists and a car object is held.
                if (!mMap.isNull() && !isNoCar()) {
                    Bundle bundleTitle = putTitle(getString(R.string.truck_car_record_list));
                    bundleTitle.putSerializable("car", mCar);
                    startActivity(TrackHistoryActivity.class, bundleTitle);
                }
                break;
            case R.id.trace_btn:
                // Tracing needs a known position. Either toggle direction restarts polling at
                // once, so the new interval of 5000 or 30000 ms takes effect immediately.
                if (currentPt != null) {
                    if (!isTrace) {
                        isTrace = true;
                        // Starting a trace turns the status marker into the start bubble. This
                        // first updateTrack only records a vertex, because a polyline needs two.
                        mMarkerStart.setIcon(start);
                        mTraceBtn.setText(R.string.cancel_trace);
                        delayed = 5 * 1000;
                        mHintTv.setVisibility(View.VISIBLE);
                        updateTrack(currentPt, mCar.direction);
                    } else {
                        cancelTrack();
                    }
                    // Pending messages are removed first so only one poll loop exists.
                    mHandler.removeMessages(0);
                    sendMessage(mHandler, 0);
                } else {
                    toast(R.string.none_car_position);
                }
                break;
            default:
                break;
        }
    }

    private void cancelTrack() {
        // Status 0 selects the offline icon and any other status the online one.
        if (mCar.status == 0) {
            mMarkerStart.setIcon(record_offline);
        } else {
            mMarkerStart.setIcon(record_online);
        }
        mTraceBtn.setText(R.string.trace);
        isTrace = false;
        // Clearing removes every polyline and the end marker. initOverlay then redraws the status
        // marker at currentPt, and the interval goes back to 30000 ms.
        mMap.clear();
        mMarkerStart = null;
        mMarkerEnd = null;
        points.clear();
        initOverlay(currentPt);
        delayed = 30 * 1000;
        mHintTv.setVisibility(View.GONE);
    }

    private boolean isNoCar() {
        // Toasts the no-position message and reports true when no car object is held.
        if (mCar == null) {
            toast(R.string.none_car_position);
            return true;
        }
        return false;
    }

    /**
     * Reuses the status marker or creates one tagged "marker"=0, which the marker click handler
     * uses. Bounds are fitted to the phone location (TujunApp.latLng) and currentPt only for a
     * car's first fix and until the first address callback, so later polls do not re-zoom.
     */
    public void initOverlay(MyLatLng pos) {
        // Status 0 selects the offline icon and any other value the online icon, the same rule as
        // cancelTrack.
        MyBitmapDescriptor icon = mCar.status == 0 ? record_offline : record_online;
        if (mMarkerStart != null) {
            mMarkerStart.setIcon(icon);
            mMarkerStart.setPosition(pos);
        } else {
            MyMarkerOptions ooStart = new MyMarkerOptions().position(pos).icon(icon);
            mMarkerStart = mMap.addMarker(ooStart);
            Bundle bundle = new Bundle();
            bundle.putInt("marker", 0);
            mMarkerStart.setExtraInfo(bundle);
        }
        // The bounds list is rebuilt on every call, even when no fitting happens.
        mpoints.clear();
        mpoints.add(TujunApp.latLng);
        mpoints.add(currentPt);
        if (mIsFirstComming && isFirst) {
            MapUtils.setLatLngBounds(mpoints, mMap);
        }
    }

    @Override
    public void onPause() {
        // Only an active trace stops polling on pause. Otherwise isPause stays false and the loop
        // keeps running.
        if (isTrace) {
            isPause = true;
            mHandler.removeMessages(0);
        }
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // Polling restarts when the fragment is visible or tracing. The handler removes duplicate
        // messages, so only one loop runs.
        isPause = false;
        mMap.onResume();
        if (!isHidden() || isTrace)
            sendMessage(mHandler, 0);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Setting isPause and removing queued messages ends the poll loop before the map is
        // destroyed.
        isPause = true;
        mHandler.removeMessages(0);
        mMap.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        mMap.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMap.onSaveInstanceState(outState);
    }

    private MyMarker mMarkerEnd;
    private MyMarker mMarkerStart;

    /**
     * Adds one vertex per call. From the second vertex on, it adds a polyline through all vertices
     * so far, moves or creates the end marker tagged 2, rotates it to pAngle and pans the camera.
     * For example, the third fix gives a polyline with three vertices.
     */
    public void updateTrack(MyLatLng pLatLng, int pAngle) {
        if (mMarkerStart == null) {
            // Starting from no status marker, the start marker is placed at currentPt, not at
            // pLatLng.
            MyMarkerOptions ooStart = new MyMarkerOptions().position(currentPt).icon(start);
            mMarkerStart = mMap.addMarker(ooStart);
            // Tagged as the status marker it stands in for, which the marker click handler reads.
            Bundle bundle = new Bundle();
            bundle.putInt("marker", 0);
            mMarkerStart.setExtraInfo(bundle);
        }
        points.add(pLatLng);
        // The hint shows the latest time, the direction text, the longitude, the latitude and the
        // speed for each vertex.
        mHintTv.setText(getString(R.string.track_hint, mCar.time,
                AppUtil.getDirection(mCar.direction), pLatLng.longitude,
                pLatLng.latitude, mCar.gpsSpeed));
        if (points.size() >= 2) {
            MyPolylineOptions polylineOptions = new MyPolylineOptions().width(8).color(trackColor).addAll(points);
            mMap.addPolyline(polylineOptions);
            // isChangeCar forces a new end marker after a car switch and is cleared here.
            if (mMarkerEnd != null && !isChangeCar) {
                mMarkerEnd.setPosition(pLatLng);
            } else {
                isChangeCar = false;
                MyMarkerOptions endMarkerOptions = new MyMarkerOptions().position(pLatLng).icon(car);
                mMarkerEnd = mMap.addMarker(endMarkerOptions);
                Bundle bundle = new Bundle();
                bundle.putInt("marker", 2);
                mMarkerEnd.setExtraInfo(bundle);
            }
            mMarkerEnd.setRotation(pAngle);
            MyCameraUpdate factory = new MyCameraUpdate();
            factory = factory.newLatLng(pLatLng);
            mMap.animateCamera(factory);
        }
    }

    @Override
    public void onMapReady() {
        // Marker icons are built only here, so initOverlay and updateTrack rely on onMapReady
        // having run.
        record_online = new MyBitmapDescriptor(R.drawable.record_location);
        record_offline = new MyBitmapDescriptor(R.drawable.track_offline);
        start = new MyBitmapDescriptor(R.drawable.start_bubble);
        car = new MyBitmapDescriptor(R.drawable.marker_car);
        mobile = new MyBitmapDescriptor(R.drawable.mobile);
        mMap.location(TujunApp.latLng);
        mMap.setOnMarkerClickListener(new OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(MyMarker pMarker) {
                // For "baidu" only markers tagged 0 (status or start) open the info window, while
                // the end marker tagged 2 does not. For "google" any marker opens it.
                if (Constant.MAP_TYPE.equals("baidu")) {
                    Bundle extraInfo = pMarker.getExtraInfo();
                    int markerType = (Integer) extraInfo.get("marker");

                    if (markerType == 0) {
                        showWindowInfo(pMarker.mMyLatLng);
                    }
                } else if (Constant.MAP_TYPE.equals("google")) {
                    showWindowInfo(pMarker.mMyLatLng);
                }

                return false;
            }

        });
    }

    @Override
    public void onGetAddress(String pAddress) {
        // Stores the geocoded address. For "baidu" the window is shown only after the first
        // address callback; for "google" it is shown whenever isShowWindow is set and a status
        // marker exists.
        mCar.addres = pAddress;
        if (Constant.MAP_TYPE.equals("baidu") && !mIsFirstComming && GlobalParams.instance.isShowWindow && mMarkerStart != null) {
            showWindowInfo(currentPt);
        } else if (Constant.MAP_TYPE.equals("google") && GlobalParams.instance.isShowWindow && mMarkerStart != null) {
            showWindowInfo(currentPt);
        }

        if (Constant.MAP_TYPE.equals("baidu")) {
            // The first "baidu" address callback opens the panorama automatically and clears
            // mIsFirstComming, which also ends initOverlay's bounds fitting.
            if (mIsFirstComming && mCar != null) {
                mIsFirstComming = false;
                mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                mPanorama.setVisibility(View.VISIBLE);
                mIsShowPanoramaing = true;
                mMap.showPanorama(mCar.lat, mCar.lng);
            }

            // A remembered panorama is reopened at the car's position on later address callbacks.
            if (mGloableIsShowPanorama) {
                mShowPanorama.setBackgroundResource(R.drawable.panorama_open);
                mPanorama.setVisibility(View.VISIBLE);
                mMap.showPanorama(mCar.lat, mCar.lng);
            }
        }
    }

    private void showWindowInfo(final MyLatLng pMyLatLng) {
        // Builds a new view from the current mCar and offsets it by -mMarkerHeight (a 48 px marker
        // gives -48). Clearing isShowWindow means the window is shown automatically only once per
        // request. Needs a non-null mMarkerStart.
        View mWindowView = getWindowInfoView();
        mMap.showWindowInfo(pMyLatLng, mWindowView, -mMarkerHeight);
        mMarkerStart.showInfoWindow();
        GlobalParams.instance.isShowWindow = false;

        mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {

            @Override
            public void onInfoWindowClick(MyMarker marker) {
                Bundle bundle = putTitle(getString(R.string.truck_car_detail));
                bundle.putSerializable("car", mCar);
                startActivity(CarDetailsActivity.class, bundle);
            }
        });

        // Pans the map so the window and marker fit on screen, using the same marker height.
        MapUtils.moveMapWindowCenter(mMap, pMyLatLng, mWindowView, mMarkerHeight);
    }

    public View getWindowInfoView() {
        View view = getLayout(R.layout.car_record_window);
        view.findViewById(R.id.close).setOnClickListener(this);
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView info = (TextView) view.findViewById(R.id.info);
        TextView address = (TextView) view.findViewById(R.id.address);
        ATParams.Car car = mCar;
        // The status and acc flags map 0 to offline and power off and any other value to online
        // and power on. car.time and car.lastTime fill the car_info text.
        if (car != null) {
            // Falls back to the IMEI when the plate number is missing or empty.
            name.setText(car.plateNum == null || car.plateNum.length() == 0 ? car.imei : car.plateNum);
            info.setText(getString(R.string.car_info, car.status == 0 ? getString(R.string.status_offline) : getString(R.string.status_online),
                    car.acc == 0 ? getString(R.string.status_power_off) : getString(R.string.status_power_on), car.time, car.lastTime));
            address.setText(getString(R.string.address) + ":" + car.addres);
            view.setOnClickListener(this);
        }
        return view;
    }

    @Override
    public void onLoadPanoramaBegin() {
        // Panorama callbacks only post a code. mPanoramaHandler does the UI work on the looper of
        // the thread that created it.
        Message message = new Message();
        message.what = PAN_BEGIN;
        mPanoramaHandler.sendMessage(message);
    }

    @Override
    public void onLoadPanoramaEnd(String json) {
        LogUtils.e("[loadPanorama_Json]: " + json);
        Message message = new Message();
        message.what = PAN_END;
        mPanoramaHandler.sendMessage(message);
    }

    @Override
    public void onLoadPanoramaError(String error) {
        LogUtils.e("[loadPanorama_Erro]: " + error);
        Message message = new Message();
        message.what = PAN_ERRO;
        mPanoramaHandler.sendMessage(message);
    }

    Handler mPanoramaHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // PAN_END records the panorama as open for later reopening. PAN_ERRO resets the toggle
            // and hides the view, and toasts only when the fragment is not paused.
            switch (msg.what) {
                case PAN_BEGIN:
                    showProgressDialog(getString(R.string.loading_panoramic_image));
                    break;
                case PAN_END:
                    mGloableIsShowPanorama = true;
                    closeProgressDialog();
                    break;
                case PAN_ERRO:
                    closeProgressDialog();
                    mIsShowPanoramaing = false;

                    mPanorama.setVisibility(View.GONE);
                    mShowPanorama.setBackgroundResource(R.drawable.panorama_close);
                    if (!isPause) {
                        toast(R.string.no_panoramic_image);
                    }
                    break;

                default:
                    break;
            }

        }

        ;
    };
}
