/*
 * Lists the default car's trips as segments, either the latest trips page by page or every trip on
 * one day together with totals for that day. Both request paths fill the shared BaseListAdapter,
 * which draws each row through getView and asks for later pages through nextPage. Segments that
 * arrive without an address have their coordinates reverse-geocoded, and each answer redraws the
 * list through onGetAddress. The title bar's right button opens a year/month/day wheel dialog, and
 * its Finish button stores the chosen day in the day field and reloads the list for that day.
 * Tapping a row copies the segment and opens PlaybackMapActivity.
 */
package com.talrator.tujun2.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.adapter.TrackHistoryListAdapter;
import com.talrator.tujun2.adapter.TrackWheelViewAdapter;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.fennovel.map.Map;
import com.fennovel.map.MyLatLng;
import com.fennovel.map.listener.OnGetAddressCallback;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Calendar;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

/**
 * Serves as its own list row binder, page source, geocode callback and pull-to-refresh listener,
 * and xUtils injects the layout and the annotated views.
 */
@ContentView(R.layout.activity_track_history)
public class TrackHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener,OnGetAddressCallback
        ,BaseListAdapter.IBaseListAdapter<ATParams.Segment>, PullDownListView.OnRefreshListener {
    /**
     * Hidden in initView and again when a day list loads.
     */
    @ViewInject(R.id.ll_track_history_header)
    private LinearLayout llTrackHistoryHeader;
    private TitleBarView mTitleBar = null;
    private TextView car_no = null;
    private TextView distance = null;
    private TextView spend = null;
    private TextView oil_use = null;
    private TextView speed = null;
    private TextView none_msg = null;
    @ViewInject(R.id.list)
    private ListView listview;
    /**
     * Holds the IMEI that every request uses as its key, and the car label shows it when no plate
     * is known.
     */
    private String car_IME;
    private String car_NUM;
    private TrackHistoryListAdapter mAdapter;
    /**
     * Read only on Finish, where false lets the day list load.
     */
    private boolean isHour = false;
    private String selectedTime = null;
    private List<ATParams.Segment> mSegments;
    private int pageSize = 10;
    /**
     * The page number is 1-based and is sent as text; nextPage sets it and onRefresh resets it to
     * 1.
     */
    private int currentPage = 1;
    private ATParams.Car mCar ;
    /**
     * Receives this activity both as context and as the IBaseListAdapter callback, so rows and
     * paging come back here.
     */
    private BaseListAdapter<ATParams.Segment> mNearestAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCar = (ATParams.Car) getIntent().getSerializableExtra("mCar");
        initView();
        initAnimation();
    }

    private void initView() {
        mAdapter = new TrackHistoryListAdapter(this);
        car_NUM = car_IME = GlobalParams.instance.getDefCar().plateNum;
        // car_IME briefly takes the plate as well, but this line replaces it with the default
        // car's IMEI.
        car_IME = GlobalParams.instance.getDefCarIMEI();
        mTitleBar = (TitleBarView) findViewById(R.id.titlebar);
        data_layout = findViewById(R.id.data_layout);
        car_no = (TextView) findViewById(R.id.car_no);
        distance = (TextView) findViewById(R.id.distance);
        spend = (TextView) findViewById(R.id.spend);
        oil_use = (TextView) findViewById(R.id.oil_use);
        speed = (TextView) findViewById(R.id.speed);
        none_msg = (TextView) findViewById(R.id.none_msg);
        initTitleBar();
        mNearestAdapter = new BaseListAdapter<>(TrackHistoryActivity.this, TrackHistoryActivity.this, pageSize, R.layout.track_history_item
                , R.layout.list_loading);
        listview.setAdapter(mNearestAdapter);
        llTrackHistoryHeader.setVisibility(View.GONE);
        // The request started below closes this dialog in both its success and its failure
        // callback.
        showProgressDialog(getString(R.string.loading_data));
        // A day handed on by TrackTimeSelectorActivity lists that day; otherwise the latest trips.
        day = getIntent().getStringExtra("day");
        if (day != null)
            getByDayList();
        else
            getNearestDayList();
        listview.setOnItemClickListener(this);
    }

    /**
     * Loads page currentPage of pageSize segments; page 1 replaces the list and later pages are
     * appended.
     */
    private void getNearestDayList() {
        Request.segmentPage(TrackHistoryActivity.this, car_IME, currentPage + "", pageSize + "", new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Segments>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.Segments> segmentsBaseBean) {
                closeProgressDialog();
                // An empty later page only ends paging; the trips already shown stay.
                if (segmentsBaseBean.data == null || segmentsBaseBean.data.segment.isEmpty() && currentPage == 1) {
                    none_msg.setVisibility(View.VISIBLE);
                    data_layout.setVisibility(View.GONE);
                    return;
                }
                none_msg.setVisibility(View.GONE);
                data_layout.setVisibility(View.VISIBLE);
                // Only the newest page is kept here, so the geocoding loop below walks just the
                // new segments.
                mSegments = segmentsBaseBean.data.segment;

                if (car_NUM != null && car_NUM.length() > 0)
                    car_no.setText(car_NUM);
                else
                    car_no.setText(car_IME);

                // Page 1 comes from the first load or from onRefresh; if setInitData throws, the
                // trace is printed and the adapter keeps what it held before.
                if (currentPage == 1) {
                    try {
                        mNearestAdapter.setInitData(mSegments);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mNearestAdapter.isEmpty())
                        none_msg.setVisibility(View.VISIBLE);
                    else
                        none_msg.setVisibility(View.GONE);
                } else {
                    // Later pages are appended behind the rows already loaded.
                    mNearestAdapter.addData(mSegments);
                }
                // Segments without a server address get their coordinates parsed and a
                // reverse-geocode lookup started. A null or non-numeric coordinate string makes
                // parseDouble throw; that segment keeps no address and the loop goes on.
                for (ATParams.Segment segment : mSegments) {
                    try {
                        if (segment.startAddr == null || segment.startAddr.length() == 0) {
                            // startLatLng is set only when startAddr is empty, and getView falls
                            // back to startLatLng.address when it is set.
                            segment.startLatLng = new MyLatLng(Double.parseDouble(segment.startLat),Double.parseDouble(segment.startLng));
                            // Each lookup reports back through onGetAddress, so a segment missing
                            // both addresses starts two lookups and causes two redraws.
                            Map.getAddress(TrackHistoryActivity.this, segment.startLatLng, TrackHistoryActivity.this);
                        }
                        if (segment.endAddr == null || segment.endAddr.length() == 0) {
                            segment.endLatLng = new MyLatLng(Double.parseDouble(segment.endLat),Double.parseDouble(segment.endLng));
                            Map.getAddress(TrackHistoryActivity.this, segment.endLatLng, TrackHistoryActivity.this);
                        }
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
                data_layout.setVisibility(View.VISIBLE);
                none_msg.setVisibility(View.VISIBLE);
                toast(TujunApp.instance.getString(R.string.send_failure_and_error_code));
            }
        });
    }

    /**
     * Sends the chosen day as both the start and the end of the range, so one call returns the
     * whole day without paging, along with its totals.
     */
    private void getByDayList() {
        String imei = car_IME;
        Request.segmentByTime(TrackHistoryActivity.this, imei, day, day, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Segments>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.Segments> segmentsBaseBean) {
                closeProgressDialog();
                // Unlike the paged load, any empty result hides the data layout, because a day
                // list has no earlier pages to keep.
                if (segmentsBaseBean.data == null || segmentsBaseBean.data.segment.isEmpty()) {
                    none_msg.setVisibility(View.VISIBLE);
                    data_layout.setVisibility(View.GONE);
                    return;
                }
                none_msg.setVisibility(View.GONE);
                data_layout.setVisibility(View.VISIBLE);
                llTrackHistoryHeader.setVisibility(View.GONE);

                mSegments = segmentsBaseBean.data.segment;
                try {
                    mNearestAdapter.setInitData(mSegments);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The day's time is divided by 1000 before it is split into hours, minutes and
                // seconds, so updateTextView receives seconds.
                updateTextView(segmentsBaseBean.data.distance, segmentsBaseBean.data.avgSpeed, segmentsBaseBean.data.avgFuel, segmentsBaseBean.data.time / 1000);
                for (ATParams.Segment segment : mSegments) {
                    try {
                        if (segment.startAddr == null || segment.startAddr.length() == 0) {
                            segment.startLatLng = new MyLatLng(Double.parseDouble(segment.startLat),Double.parseDouble(segment.startLng));
                            Map.getAddress(TrackHistoryActivity.this, segment.startLatLng, TrackHistoryActivity.this);
                        }
                        if (segment.endAddr == null || segment.endAddr.length() == 0) {
                            segment.endLatLng = new MyLatLng(Double.parseDouble(segment.endLat),Double.parseDouble(segment.endLng));
                            Map.getAddress(TrackHistoryActivity.this, segment.endLatLng, TrackHistoryActivity.this);
                        }
                    } catch (NumberFormatException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
                none_msg.setVisibility(View.VISIBLE);
                data_layout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the summary labels. For example, dist 12500 becomes 12.5 through the division by 1000,
     * and runTime 3725 splits into 1 hour (3725/3600), 2 minutes (125/60) and 5 seconds (3725%60).
     */
    private void updateTextView(double dist, double aver_speed, double aver_oil, long runTime) {
        String dis = getString(R.string.distance_text, dist / 1000);
        String speed = getString(R.string.aver_speed_text, aver_speed);
        String oil = getString(R.string.aver_oil_text, aver_oil);

        int times = new Long(runTime).intValue();
        int hour = times / 3600;
        int minute = times % 3600 / 60;
        int second = times % 60;

        String time = getString(R.string.run_time_text, hour, minute, second);
        distance.setText(dis);
        spend.setText(time);
        oil_use.setText(oil);
        this.speed.setText(speed);
    }

    /**
     * Left text closes the screen; right text builds fresh wheels on each tap and slides the
     * dialog in.
     */
    private void initTitleBar() {
        mTitleBar.setRightText(R.string.time);
        mTitleBar.setLeftText(R.string.back);
        mTitleBar.setTitleText(getString(R.string.truck_car_record_list));
        mTitleBar.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mTitleBar.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wheels are rebuilt on each open, so they start at today's date rather than
                // the last choice.
                initWhellViewAdapter();
                showDialogAnimation();
            }
        });
    }

    /**
     * Today's date, read each time the dialog opens; the month is 0-based as Calendar gives it.
     */
    private int mCurYear;
    private int mCurMonth;
    private int mCurDay;
    @ViewInject(R.id.year)
    private WheelView yearWheel;
    @ViewInject(R.id.month)
    private WheelView monthWheel;
    @ViewInject(R.id.date)
    private WheelView dateWheel;

    private TrackWheelViewAdapter yearAdapter;
    private TrackWheelViewAdapter monthAdapter;
    private TrackWheelViewAdapter dateAdapter;
    /**
     * Holds the summary views, and each load result switches it against the empty message.
     */
    View data_layout;

    /**
     * 时间类型选择初始化
     */
    public void initWhellViewAdapter() {
        Calendar calendar = Calendar.getInstance();
        mCurYear = calendar.get(Calendar.YEAR);
        log("AAyear", "" + mCurYear);
        mCurMonth = calendar.get(Calendar.MONTH);
        log("AAmonth", "" + mCurMonth);
        mCurDay = calendar.get(Calendar.DAY_OF_MONTH);
        log("AAday", "" + mCurDay);

        // Preset to today's formatted date and replaced by the wheel date on Finish.
        selectedTime = DateUtils.longToDateFormat1(System.currentTimeMillis());
        // All three wheels share this listener, so any change rebuilds the day wheel and its
        // length always matches the chosen year and month.
        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(yearWheel, monthWheel, dateWheel);
            }
        };

        // updateDays adds a fixed 2010 to the year wheel index, so this minimum and that offset
        // must change together.
        int minYear = 2010;
        int maxYear = 2050;
        yearAdapter = new TrackWheelViewAdapter(this, minYear, maxYear, 2015);
        yearAdapter.setItemResource(R.layout.wheel_year_layout);
        yearAdapter.setItemTextResource(R.id.year_text);
        yearAdapter.setTypeText("");
        yearWheel.setViewAdapter(yearAdapter);
        // The wheel index counts from the minimum year, so 2016 becomes index 6.
        yearWheel.setCurrentItem(mCurYear - minYear);
        yearWheel.addChangingListener(wheelListener);
        yearWheel.setCyclic(true);

        // Month values run from 1 to 12, and index 0 shows 1, which matches the 0-based Calendar
        // month used for the current item.
        monthAdapter = new TrackWheelViewAdapter(this, 1, 12, 5);
        monthAdapter.setItemResource(R.layout.wheel_hour_layout);
        monthAdapter.setItemTextResource(R.id.hour_text);
        monthAdapter.setTypeText("");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCurrentItem(mCurMonth);
        monthWheel.addChangingListener(wheelListener);
        monthWheel.setCyclic(true);

        // The day adapter is sized before today's day is selected, so the index stays inside the
        // month.
        updateDays(yearWheel, monthWheel, dateWheel);
        // The day wheel shows 1 at index 0, so the 15th is index 14.
        dateWheel.setCurrentItem(mCurDay - 1);
        dateWheel.setCyclic(true);
        dateWheel.addChangingListener(wheelListener);

        // Replaces the date adapter that updateDays just set with one sized from the calendar of
        // today's year set to the chosen month.
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dateAdapter = new TrackWheelViewAdapter(this, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dateAdapter.setItemResource(R.layout.wheel_minute_layout);
        dateAdapter.setItemTextResource(R.id.min_text);
        dateAdapter.setTypeText("");
        dateWheel.setViewAdapter(dateAdapter);
    }

    /**
     * 更新日期
     * @param year
     * @param month
     * @param day
     */
    private void updateDays(WheelView year, WheelView month, WheelView day) {
        // Rebuilds the day wheel for the chosen year and month and keeps the selected day within
        // the new month's length.
        Calendar calendar = Calendar.getInstance();
        // The 1st, so that today's 29th to 31st does not roll over into the next month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // the year wheel starts at 2010
        calendar.set(Calendar.YEAR, year.getCurrentItem() + 2010);
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dateAdapter = new TrackWheelViewAdapter(this, 1, maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dateAdapter.setItemResource(R.layout.wheel_minute_layout);
        dateAdapter.setItemTextResource(R.id.min_text);
        dateAdapter.setTypeText("");
        day.setViewAdapter(dateAdapter);
        // Clamps the selection. For example, index 30 (the 31st) after switching to April (30
        // days) gives min(30, 31) = 30, so index 29 is selected.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }

    private String currentDate;
    /**
     * A yyyy-MM-dd day that comes either from the intent or from Finish; getByDayList sends it as
     * both ends of the range.
     */
    private String day;
    /**
     * The dialog's overlay; child 1 is the panel that slides in and out, and a tap on the overlay
     * itself closes the dialog.
     */
    @ViewInject(R.id.ll_time_dialog)
    LinearLayout mTimeDialog;
    /**
     * 展示选择的对话框
     */
    public void showDialogAnimation() {
        // The overlay becomes visible before the slide-in starts and is hidden only when the
        // slide-out ends.
        mTimeDialog.setVisibility(View.VISIBLE);
        mTimeDialog.getChildAt(1).startAnimation(animationIn);
    }

    Animation animationIn;
    Animation animationOut;

    /**
     * Runs in onCreate after initView, and closeTimeDialogAnimation depends on animationOut having
     * been loaded here.
     */
    public void initAnimation() {
        animationIn = AnimationUtils.loadAnimation(this, R.anim.in);
        animationOut = AnimationUtils.loadAnimation(this, R.anim.out);
        animationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding waits for the slide-out to finish, so the panel is seen leaving.
                mTimeDialog.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

    }

    /**
     * 返回键的关闭
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the dialog is open, Back closes it and consumes the key instead of leaving the
        // screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (mTimeDialog.getVisibility() == View.VISIBLE)) {
            closeTimeDialogAnimation();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * xUtils binds these clicks; ll_time_dialog is the dimmed overlay behind the panel.
     */
    @OnClick({R.id.finish, R.id.cancel, R.id.ll_time_dialog})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                closeTimeDialogAnimation();
                break;
            case R.id.finish:
                // The selected item texts are taken from the adapters of the wheels as they are
                // now.
                String year = yearAdapter.getItemText(yearWheel.getCurrentItem()).toString();
                String month = monthAdapter.getItemText(monthWheel.getCurrentItem()).toString();
                String date = dateAdapter.getItemText(dateWheel.getCurrentItem()).toString();
                selectedTime = getSelectTime(year,month,date);
                // getByDayList reads this field, so it must be set before the reload below.
                day = selectedTime;
                if (car_NUM != null && car_NUM.length() > 0)
                    car_no.setText(car_NUM);
                else
                    car_no.setText(car_IME);
                showProgressDialog(getString(R.string.loading_data));

                if (!isHour)
                    getByDayList();
                closeTimeDialogAnimation();
                break;
            case R.id.ll_time_dialog:
                closeTimeDialogAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * Pads single-digit parts with a zero and joins them with dashes; texts "2016", "3" and "7"
     * give "2016-03-07".
     */
    private String getSelectTime(String year,String month,String date) {
        String _date;
        if(month.length() < 2) {
            month = "0" + month;
        }
        if(date.length() < 2) {
            _date = "0" + date;
        } else {
            _date = date;
        }
        String time = year + "-" + month + "-" + _date;
        return time;
    }

    /**
     * 关闭选择时间动画
     */
    public void closeTimeDialogAnimation() {
        // Only the slide-out starts here; the listener set in initAnimation hides the overlay
        // afterwards.
        mTimeDialog.getChildAt(1).startAnimation(animationOut);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The bundle carries the list title for the playback screen.
        Bundle bundle = putTitle(getString(R.string.truck_car_record_list));
        ATParams.Segment segment = (ATParams.Segment) parent.getItemAtPosition(position);
        // A copy is sent rather than the list item; if copying throws, the trace is printed and
        // the copy is sent anyway.
        ATParams.Segment copy = new ATParams.Segment();
        try {
            AppUtil.copyProperties(segment, copy);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bundle.putSerializable("Segment", copy);
        bundle.putString("car", car_IME);
        startActivity(PlaybackMapActivity.class, bundle);
    }

    @Override
    public void onGetAddress(String address) {
        mNearestAdapter.notifyDataSetChanged();
    }

    @Override
    public void nextPage(int start, int size) {
        currentPage = start;
        this.getNearestDayList();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, ATParams.Segment value) {
        Viewholder mHoldler = (Viewholder) convertView.getTag();
        if (mHoldler == null) {
            mHoldler = new Viewholder();
            mHoldler.start_text_time = (TextView) convertView.findViewById(R.id.start_text_time);
            mHoldler.start_address = (TextView) convertView.findViewById(R.id.start_address);
            mHoldler.end_text_time = (TextView) convertView.findViewById(R.id.end_text_time);
            mHoldler.end_address = (TextView) convertView.findViewById(R.id.end_address);
            mHoldler.distance_text = (TextView) convertView.findViewById(R.id.distance_text);
            convertView.setTag(mHoldler);
        } else
            mHoldler = (Viewholder) convertView.getTag();
        // The row's segment is taken from the adapter by position; the value argument is not used.
        ATParams.Segment model = (ATParams.Segment) mNearestAdapter.getItem(position);

        String time = DateUtils.strToHourAndMinStr1(model.startTime);

        mHoldler.start_text_time.setText(getString(R.string.item_start_time_text, time));
        String address;
        // The server address is preferred. Otherwise the geocoded address from the lat/lng object
        // is shown, and that object exists only when the address was empty and the coordinates
        // could be read.
        if (model.startAddr != null && model.startAddr.length() > 0) {
            address = model.startAddr;
        } else {
            address = model.startLatLng == null ? null : model.startLatLng.address;
        }

        mHoldler.start_address.setText(address);
        time = DateUtils.strToHourAndMinStr1(model.endTime);
        mHoldler.end_text_time.setText(getString(R.string.item_end_time_text, time));
        if (model.endAddr != null && model.endAddr.length() > 0) {
            address = model.endAddr;
        } else {
            address = model.endLatLng == null ? null : model.endLatLng.address;
        }

        mHoldler.end_address.setText(address);
        // Converts metres to kilometres, so 2345 is shown as 2.345.
        Float dis = (float) (model.distance / 1000.);
        String result = getString(R.string.item_distance_text, dis);
        mHoldler.distance_text.setText(result);
        return convertView;
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        mNearestAdapter.setStartPosition(currentPage);
        getNearestDayList();
    }

    /**
     * Keeps a row's text views so that recycled rows skip the findViewById lookups.
     */
    static class  Viewholder {
        TextView start_text_time;
        TextView start_address;
        TextView end_text_time;
        TextView end_address;
        TextView distance_text;
    }
}
