/*
 * Shows a map with a circular fence drawn by FenceView, lets the user choose its radius between
 * MIN and MAX metres, and saves the map-center point with that radius as the selected car's
 * geozone. The SeekBar holds the radius as progress equal to radius minus MIN. The buttons, the
 * saved fence and location updates all change it through setFenceRadius, and the progress callback
 * converts metres to screen pixels, redraws the fence and steps the zoom. Once the map is ready it
 * requests the car's location and the saved fence, and camera moves keep currentPt, the point that
 * saveGeoZone sends, at the map target. The change button alternates between centering on the car
 * and on the saved fence.
 */
package com.talrator.tujun2.activity;

import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.SeekBar;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.MapUtils;
import com.talrator.tujun2.view.FenceView;
import com.talrator.tujun2.view.LongClickButton;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.fennovel.map.Map;
import com.fennovel.map.MyBitmapDescriptor;
import com.fennovel.map.MyCameraPosition;
import com.fennovel.map.MyCameraUpdate;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.MyMarker;
import com.fennovel.map.MyMarkerOptions;
import com.fennovel.map.MyProjection;
import com.fennovel.map.listener.OnCameraChangeListener;
import com.fennovel.map.listener.OnMapLoadedCallback;
import com.fennovel.map.listener.OnMapReadyCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * 设置电子围栏
 */

@ContentView(R.layout.fence_alert_map_activity)
public class SetFenceAlertMapActivity extends BaseActivity implements View.OnClickListener, OnMapReadyCallback, OnMapLoadedCallback {

    @ViewInject(R.id.fence_view)
    private FenceView mFenceView;
    private Map mMap;
    /**
     * Fence radius bounds in metres; the SeekBar range and the save checks both use them.
     */
    private final int MIN = 200;
    private final int MAX = 5000;
    /**
     * Marker icon, created in onMapReady before that method starts the location and fence
     * requests.
     */
    MyBitmapDescriptor bd;
    /**
     * Null until the first marker is added; getLocation uses that to tell the first fix from later
     * ones.
     */
    private MyMarker mMarkerStart;
    private LongClickButton mPlusBtn;
    private LongClickButton mMinusBtn;
    private SeekBar mFenceSizeBar;

    /**
     * The change button, kept so that a successful save can reset its icon.
     */
    View mChange;
    /**
     * Saved fence from the last fetch; set to null after a save so the next toggle fetches it
     * again.
     */
    ATParams.Geom mGeom;
    /**
     * False means the next change press centers on the car, true means it shows the saved fence.
     */
    boolean isChange;
    private MyLatLng currentGpsPt;

    /**
     * Converted car position from the first fix, where the location marker is placed.
     */
    private MyLatLng currentLocationPt;
    /**
     * Fence center used for drawing and saving; it follows the camera target once the fence has
     * been drawn.
     */
    private MyLatLng currentPt;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMap = new Map();
        mMap.getMap(this, findViewById(R.id.map), savedInstanceState);
        mMap.setOnMapReadyCallback(this);
        initView();
        if (GlobalParams.instance.car == null) {
            toast(getString(R.string.please_select_car));
        }
    }

    private void initView() {
        titleBarModle.setLeftText(R.string.back);
        titleBarModle.setRightText(R.string.complete);
        titleBarModle.setLeftTextClickListener(this);
        titleBarModle.setRightTextClickListener(this);
        mPlusBtn = (LongClickButton) findViewById(R.id.plus);
        mMinusBtn = (LongClickButton) findViewById(R.id.minus);
        mPlusBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {
            @Override
            public void repeatAction() {
                // Each repeat adds 10 m and caps at MAX, so 4995 becomes 5000 rather than 5005.
                int progress = getFanceRadius() + 10;
                if (progress > MAX) {
                    progress = MAX;
                }
                setFenceRadius(progress);
            }
        });
        mMinusBtn.setLongClickRepeatListener(new LongClickButton.LongClickRepeatListener() {
            @Override
            public void repeatAction() {
                int progress = getFanceRadius() - 10;
                if (progress < MIN) {
                    progress = MIN;
                }
                setFenceRadius(progress);
            }
        });

        mPlusBtn.setOnClickListener(this);
        mMinusBtn.setOnClickListener(this);

        mFenceSizeBar = (SeekBar) findViewById(R.id.fend_sb);
        // Progress 0..4800 stands for 200..5000 m, so the bar alone cannot leave the allowed
        // range.
        mFenceSizeBar.setMax(MAX - MIN);
        mFenceSizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The pixel conversion needs a loaded map, its projection and a center, so changes
                // before then are only stored in the bar.
                if (!mMap.isNull() && mMap.getProjection().mProjection != null && currentPt != null) {
                    // Adding MIN turns progress back into metres, for example progress 300 gives
                    // 500 m.
                    zoom(updateFence(currentPt, progress + MIN));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Keeps the fence's pixel radius between an eighth and a quarter of the screen width by
     * stepping one zoom level and then rechecking after 100 ms through vHandler, which repeats
     * until the radius falls inside that band. With a 1080 px screen the band is 135..270 px, so a
     * 400 px radius zooms out and is checked again.
     */
    private void zoom(float vRadius) {
        //半径为0时不调整缩放级别
        if (vRadius != 0) {
            //当半径大于屏幕宽度的四分之一时  缩小一级
            if (vRadius > TujunApp.screenWidth / 4) {
                MyCameraUpdate zoom = new MyCameraUpdate();
                mMap.moveCamera(zoom.zoomOut());
                sendMessageDelayed(vHandler, 0, 100);

                //当半径小于屏幕宽度的八分之一时  放大一级
            } else if (vRadius < TujunApp.screenWidth / 8) {
                MyCameraUpdate zoom = new MyCameraUpdate();
                mMap.moveCamera(zoom.zoomIn());
                sendMessageDelayed(vHandler, 0, 100);
            }
        }
    }

    /**
     * Callers only reach this with mGeom set. The fence center is the first geom point, and the
     * radius is applied 500 ms after the camera move, from a new Handler, so its pixel conversion
     * runs after the move has been issued.
     */
    public void setWeilan() {
        if (mGeom.point != null && mGeom.point.size() > 0) {
            if (currentLocationPt != null) {
                initOverlay(currentLocationPt);
            }

            ATParams.GeomPoint vGeomPoint = mGeom.point.get(0);
            // The stored point is used as the center without the gpsConversion that getLocation
            // applies to the car position.
            currentGpsPt = new MyLatLng(vGeomPoint.lat, vGeomPoint.lng);
            currentPt = currentGpsPt;
            //移动地图到围栏中心
            MyCameraUpdate u = new MyCameraUpdate();
            u.newLatLng(currentPt);
            mMap.moveCamera(u);
            //设置电子围栏半径
            sendMessageDelayed(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    try {
                        // The radius arrives as a string; parsing as double and casting truncates,
                        // so "350.7" becomes 350, and unparsable text falls back to MIN. SeekBar
                        // clamps any value outside MIN..MAX.
                        setFenceRadius((int) Double.parseDouble(mGeom.radius));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        setFenceRadius(MIN);
                    }
                }
            }, 0, 500);

        }
    }

    private void getGeoZoneInfo() {
        // Without a car (onCreate has told the user) there is nothing to ask for.
        if (GlobalParams.instance.car == null) {
            return;
        }
        showProgressDialog(getString(R.string.operation_loading));
        Request.getGeoZoneInfo(this, GlobalParams.instance.user.id, GlobalParams.instance.car.imei, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.GEOBean>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.GEOBean> bean) {
                closeProgressDialog();
                // Code 0 with a fence draws it; any other code clears the center so that the check
                // below falls back to the car's location.
                if (bean.code == 0) {
                    if (bean.data != null && bean.data.geom != null) {
                        mGeom = bean.data.geom;
                        setWeilan();
                    }
                } else {
                    currentPt = null;
                    toast(bean.msg);
                }
                // The car location is requested when neither this response nor an earlier fix gave
                // a center.
                if (currentPt == null) {
                    getLocation();
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }


        });
    }

    Handler vHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops any queued zoom rechecks so only the one running now takes effect.
            removeMessages(0);
            //Activity未结束时  按当前半径重新检查缩放级别
            if (!isFinishing()) {
                // The radius in metres is converted again at the new zoom, because the stored
                // pixel radius is from before the zoom step.
                zoom(metersToEquatorPixels(mMap, currentPt, mFenceView.radiusText));
            }
        }
    };

    private void getLocation() {
        if (GlobalParams.instance.car == null) {
            return;
        }
        // Only later requests show a dialog; the first call from onMapReady is followed at once by
        // getGeoZoneInfo, which shows its own.
        if (mMarkerStart != null) {
            showProgressDialog(getString(R.string.obtaining_location));
        }
        Request.getLocation(this, GlobalParams.instance.user.id, GlobalParams.instance.car.imei, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Car>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.Car> bean) {
                closeProgressDialog();
                if (bean.code != 0) {
                    toast(bean.msg);
                } else {
                    currentGpsPt = new MyLatLng(bean.data.lat, bean.data.lng);
                    MyLatLng vCarPt = currentGpsPt.gpsConversion(currentGpsPt);
                    // The first fix leaves a center that is already set, such as a saved fence's
                    // that arrived before it.
                    if (mMarkerStart != null || currentPt == null) {
                        currentPt = vCarPt;
                    }
                    //首次只记录位置  否则移动地图并重置半径
                    if (mMarkerStart == null) {
                        // The first fix only records the position for the marker below, without
                        // moving the camera or the radius.
                        currentLocationPt = new MyLatLng(vCarPt.latitude, vCarPt.longitude);
                    } else {
                        MyCameraUpdate u = new MyCameraUpdate();
                        u.newLatLng(currentPt);
                        mMap.moveCamera(u);
                        // Resetting to MIN also runs the progress callback, which redraws the
                        // fence around the new center.
                        setFenceRadius(MIN);
                    }
                    //添加位置标记
                    if (currentLocationPt != null) {
                        initOverlay(currentLocationPt);
                    }

                }


            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }
        });
    }

    private void saveGeoZone() {
        if (currentPt == null) {
            toast(getString(R.string.none_latlng));
        } else {
            // The center saved is the current map-center point, not the last position received
            // from the server.
            currentGpsPt = currentPt;
            if (getFanceRadius() < MIN) {
                toast(getString(R.string.check_fence_large_range, MIN));
                return;
            }
            if (getFanceRadius() > MAX) {
                toast(getString(R.string.check_fence_small_range, MAX));
                return;
            }
            showProgressDialog("");
            // The point is sent as "(lat,lng)" text, for example "(31.2,121.5)", and the radius as
            // integer text.
            Request.saveGeoZone(this, GlobalParams.instance.user.id, GlobalParams.instance.car.imei,
                    Constant.MAP_TYPE, getFanceRadius() + "", "(" + currentGpsPt.latitude + "," + currentGpsPt.longitude + ")", "geozone",
                    new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                // Clearing mGeom and isChange means the next change press centers
                                // on the car, and the press after that fetches the just-saved
                                // fence.
                                mGeom = null;
                                isChange = false;
                                if (mChange != null) {
                                    mChange.setBackgroundResource(R.drawable.location_car);
                                }
                                toast(getString(R.string.save_successful));
                            } else {
                                toast(bean.msg);
                            }

                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            closeProgressDialog();
                        }
                    });
        }
    }

    @Override
    @OnClick({R.id.window_ll, R.id.change, R.id.changeMapType})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.window_ll:
                Bundle vB = putTitle(getString(R.string.truck_car_detail));
                vB.putSerializable("car", GlobalParams.instance.car);
                startActivity(CarDetailsActivity.class, vB);
                break;
            // The plus and minus buttons reach this method through the listeners set in initView,
            // as they are not in the annotation's list.
            case R.id.minus:
                int progress = getFanceRadius() - 10;
                if (progress < MIN) {
                    progress = MIN;
                }
                setFenceRadius(progress);
                break;
            case R.id.plus:
                progress = getFanceRadius() + 10;
                if (progress > MAX) {
                    progress = MAX;
                }
                setFenceRadius(progress);
                break;
            case R.id.changeMapType:
                MapUtils.changeMapType(mMap, findViewById(R.id.changeMapType));
                break;
            case R.id.change:
                mChange = view;
                // Adding 1 m changes the bar's progress, which runs the progress callback and
                // redraws the fence before the view is switched.
                setFenceRadius(getFanceRadius() + 1);
                if (!isChange) {
                    getLocation();
                    mChange.setBackgroundResource(R.drawable.location_weilan);
                } else {
                    if (mGeom == null) {
                        getGeoZoneInfo();
                    } else {
                        setWeilan();
                    }
                    mChange.setBackgroundResource(R.drawable.location_car);
                }
                // The state flips after the action, so each press does the opposite of the
                // previous one.
                isChange = !isChange;
                break;
            // tv_left and tv_right are the title bar texts, routed here by the listeners
            // registered in initView.
            case R.id.tv_left:
                doFinish();
                break;
            case R.id.tv_right:
                saveGeoZone();
                break;
            default:
                break;
        }
    }

    /**
     * 初始化覆盖物
     */
    public void initOverlay(MyLatLng llA) {

        // 构建MarkerOption，用于在地图上添加Marker
        MyMarkerOptions ooA = new MyMarkerOptions().position(llA).icon(bd);
        // 在地图上添加Marker，并显示
        mMarkerStart = mMap.addMarker(ooA);

    }

    @Override
    public void onPause() {
        mMap.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mMap.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Removes pending zoom rechecks so that vHandler does not touch the map after it is
        // destroyed.
        vHandler.removeMessages(0);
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

    /**
     * Finds the metres per degree of longitude at the base latitude from the distance of a point
     * 0.5 degrees east, scales that to the requested metres, projects both points and returns
     * their horizontal pixel distance. At the equator 0.5 degrees is about 55,660 m, so 500 m
     * becomes about 0.0045 degrees of longitude before projection.
     */
    private int metersToEquatorPixels(Map map, MyLatLng base, float meters) {

        // 在基准点纬度上把米数换算为经度差，再投影为屏幕横向像素距离

        Location baseLoc = new Location("");
        baseLoc.setLatitude(base.latitude);
        baseLoc.setLongitude(base.longitude);

        Location dest = new Location("");
        dest.setLatitude(base.latitude);
        dest.setLongitude(base.longitude + 0.5);

        double metersToDegrees = 0.5 / baseLoc.distanceTo(dest);
        double destDegrees = metersToDegrees * meters;

        MyProjection proj = map.getProjection();

        Point basePt = proj.toScreenLocation(base);
        Point destPt = proj.toScreenLocation(new MyLatLng(base.latitude, base.longitude + destDegrees));

        return Math.abs(destPt.x - basePt.x);


    }

    /**
     * 按半径更新电子围栏视图
     *
     * @param pLatLng
     * @return 围栏的像素半径，围栏未变化时为0
     */
    private float updateFence(MyLatLng pLatLng, int radius) {
        // Converts the radius at currentPt and returns the new pixel radius, or 0 when the fence
        // was already drawn with the same metre and pixel radius.
        float vRadius = 0;
        int meters = metersToEquatorPixels(mMap, currentPt, radius);
        // The pixel radius changes with zoom, so a zoom step still redraws even when the metre
        // radius is unchanged.
        if (!(mFenceView.cx > 0 && mFenceView.radiusText == radius && mFenceView.radius == meters)) {
            Point vPoint = mMap.getProjection().toScreenLocation(mMap.getTarget());
            // The center is set only while cx and cy are both 0, so the first draw fixes the
            // circle's screen position and later calls change only its radius.
            if (mFenceView.cx == 0 && mFenceView.cy == 0) {
                mFenceView.cx = vPoint.x;
                mFenceView.cy = vPoint.y;
                mFenceView.setXY();
            }
            mFenceView.radiusText = radius;
            mFenceView.radius = meters;
            mFenceView.postInvalidate();
            vRadius = mFenceView.radius;
        }
        return vRadius;
    }

    private void setFenceRadius(int value) {
        // For example 500 m becomes progress 300; a changed progress runs onProgressChanged, which
        // does the redraw.
        mFenceSizeBar.setProgress(value - MIN);
    }

    private int getFanceRadius() {
        return mFenceSizeBar.getProgress() + MIN;
    }

    @Override
    public void onMapReady() {

        //初始化Marker  我的位置
        bd = new MyBitmapDescriptor(R.drawable.record_location);

        mMap.location(TujunApp.latLng);

        //监听地图加载完成
        mMap.setOnMapLoadedCallback(this);

        //地图位置移动监听
        mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
            @Override
            public void onCameraChange(MyCameraPosition pMyCameraPosition) {
                //围栏视图尚未初始化时不处理
                if (0 != mFenceView.cx) {
                    // Dragging the map moves the center that saveGeoZone will send.
                    currentPt = mMap.getTarget();
                    if (mMap.getProjection().mProjection != null && currentPt != null) {
                        //修改电子围栏位置
                        updateFence(currentPt, getFanceRadius());
                    }
                }
            }
        });
        // Both requests start together; either callback may set currentPt, and the getLocation
        // callback's first fix does not replace a center that is already set.
        getLocation();
        getGeoZoneInfo();
    }


    /**
     * 地图加载完成监听回调
     */
    @Override
    public void onMapLoaded() {
        // Draws the first fence and fits the zoom if a center arrived before the map finished
        // loading.
        if (mMap.getProjection().mProjection != null && currentPt != null) {
            zoom(updateFence(currentPt, getFanceRadius()));
        }
    }
}
