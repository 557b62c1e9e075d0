/*
 * Lets the user pick the day whose track history is shown. The choices are a list entry (today,
 * yesterday or the day before) or a custom month and day chosen on two wheels for the current
 * year. The choice is kept in selectedTime: DateUtils.longToDateFormat1 output for quick picks and
 * today, or year-mm-dd text for the wheels. The title bar's right text starts TrackHistoryActivity
 * with it as the "day" extra and isHourSelected as "isHour". Tapping the custom container shows
 * the wheels and builds their adapters, finish copies the wheel values into the label and
 * selectedTime, and cancel only hides the picker.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrator.tujun2.adapter.TrackSelectDateAdapter;
import com.talrator.tujun2.adapter.TrackWheelViewAdapter;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

@ContentView(R.layout.activity_track_time_selector)
public class TrackTimeSelectorActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private FrameLayout define_container;
    ImageView define_container_img;
    TextView define_label;
    TextView finish;
    TextView cancel;
    private WheelView monthWheel;
    private WheelView dateWheel;
    private TrackWheelViewAdapter monthAdapter;
    private TrackWheelViewAdapter dateAdapter;

    private TitleBarView mTitleBar = null;
    private TrackSelectDateAdapter mAdapter = null;
    private ListView listView = null;

    private View date_picker = null;

    private String currentDate = null;
    /**
     * Zero-based month as Calendar returns it and one-based day of month, read again each time the
     * picker opens.
     */
    private int mCurMonth = 0;
    private int mCurDay = 0;

    /**
     * Set to today in initView, so the right title text works even when nothing has been picked.
     */
    private String selectedTime = null;
    /**
     * Assigned false on every list pick and never set to true in this class.
     */
    private boolean isHourSelected = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void buildData() {
    }

    private void initView() {
        mAdapter = new TrackSelectDateAdapter(this);
        define_container = (FrameLayout) findViewById(R.id.define_container);
        define_container_img = (ImageView) findViewById(R.id.define_container_img);
        mTitleBar = (TitleBarView) findViewById(R.id.titlebar);
        date_picker = findViewById(R.id.date_picker);
        define_label = (TextView) findViewById(R.id.define_label);

        cancel = (TextView) findViewById(R.id.cancel);
        finish = (TextView) findViewById(R.id.finish);

        // The label shows today through longToDateFormat2, while selectedTime uses
        // longToDateFormat1 of the same instant.
        long millis = System.currentTimeMillis();
        currentDate = DateUtils.longToDateFormat2(millis);
        selectedTime = DateUtils.longToDateFormat1(millis);
        define_label.setText(currentDate);

        listView = (ListView) findViewById(R.id.optionlist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        define_container.setOnClickListener(this);
        cancel.setOnClickListener(this);
        finish.setOnClickListener(this);

        initTitleBar();

    }

    /**
     * Builds both wheels positioned on today. The day adapter is rebuilt by updateDays for the
     * month before and after the day wheel is moved.
     */
    private void initAdapter() {
        monthWheel = (WheelView) findViewById(R.id.month);
        dateWheel = (WheelView) findViewById(R.id.date);

        Calendar calendar = Calendar.getInstance();
        mCurMonth = calendar.get(Calendar.MONTH);
        mCurDay = calendar.get(Calendar.DATE);
        selectedTime =  DateUtils.longToDateFormat1(System.currentTimeMillis());

        OnWheelChangedListener listener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                updateDays(monthWheel, dateWheel);
            }
        };

        // Range 1 to 12, so wheel index 0 is January, matching Calendar.MONTH, and
        // setCurrentItem(mCurMonth) lands on the current month.
        monthAdapter = new TrackWheelViewAdapter(this, 1, 12, 5);
        monthAdapter.setItemResource(R.layout.wheel_hour_layout);
        monthAdapter.setItemTextResource(R.id.hour_text);
        monthAdapter.setTypeText("");
        monthWheel.setViewAdapter(monthAdapter);
        monthWheel.setCurrentItem(mCurMonth);
        monthWheel.addChangingListener(listener);
        monthWheel.setCyclic(true);
        // This must run before the day index is set, so the day wheel already has an adapter
        // covering the month's length.
        updateDays(monthWheel, dateWheel);

        // mCurDay is one-based while wheel items are zero-based, so the 15th is item 14.
        dateWheel.setCurrentItem(mCurDay - 1);
        // Applies the day clamp again, now with the day wheel on today's index.
        updateDays(monthWheel, dateWheel);
        dateWheel.setCyclic(true);
        dateWheel.addChangingListener(listener);

        monthWheel.setViewAdapter(monthAdapter);

        // The month index here is the current month, so the calendar still holds today, and the
        // adapter's initial index is today's day minus one.
        calendar.set(Calendar.MONTH, monthWheel.getCurrentItem());
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dateAdapter = new TrackWheelViewAdapter(this, 1,
                maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dateAdapter.setItemResource(R.layout.wheel_minute_layout);
        dateAdapter.setItemTextResource(R.id.min_text);
        dateAdapter.setTypeText("");
        dateWheel.setViewAdapter(dateAdapter);
    }

    /**
     * Updates day wheel. Sets max days according to selected month
     */
    private void updateDays(WheelView month, WheelView day) {
        // Only the month is changed on a calendar holding today, so the year is always the current
        // one. The day is set to the 1st first, so a 31st does not roll over into the next month.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, month.getCurrentItem());
        // For example, month index 1 gives 29 in a leap year and 28 otherwise.
        int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        dateAdapter = new TrackWheelViewAdapter(this, 1,
                maxDays, calendar.get(Calendar.DAY_OF_MONTH) - 1);
        dateAdapter.setItemResource(R.layout.wheel_minute_layout);
        dateAdapter.setItemTextResource(R.id.min_text);
        dateAdapter.setTypeText("");
        day.setViewAdapter(dateAdapter);
        // Keeps the selected day inside the new month. With the 31st selected and April chosen,
        // min(30, 31) gives 30, so the wheel moves to index 29.
        int curDay = Math.min(maxDays, day.getCurrentItem() + 1);
        day.setCurrentItem(curDay - 1, true);
    }

    private void initTitleBar() {
        mTitleBar.setLeftText(R.string.cancel);
        mTitleBar.setRightText(R.string.determine);
        mTitleBar.setTitleText(R.string.please_select_time);
        mTitleBar.setLeftTextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTitleBar.setRightTextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This activity is not finished here, so going back returns to it with the same
                // selection.
                Intent intent = new Intent(TrackTimeSelectorActivity.this,
                        TrackHistoryActivity.class);
                intent.putExtra("day", selectedTime);
                intent.putExtra("isHour", isHourSelected);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Opening the picker clears the list selection through cancelList and rebuilds both wheels
        // on today, which discards any earlier wheel choice.
        if (define_container == v) {
            define_label.setVisibility(View.GONE);
            date_picker.setVisibility(View.VISIBLE);
            define_container_img.setVisibility(View.GONE);
            finish.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            mAdapter.cancelList();
            initAdapter();
        } else if (finish == v) {
            define_container.setEnabled(true);

            date_picker.setVisibility(View.GONE);
            finish.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);

            // Both values are read back from the adapters' displayed item texts for the current
            // wheel positions.
            String date = dateAdapter.getItemText(
                    dateWheel.getCurrentItem()).toString();
            String month = monthAdapter.getItemText(
                    monthWheel.getCurrentItem()).toString();
            String textLabel = getShowText(month, date);
            selectedTime = getSelectTime(month, date);

            define_label.setText(textLabel);
            define_label.setVisibility(View.VISIBLE);
            define_container_img.setVisibility(View.VISIBLE);
        } else if (cancel == v) {
            define_container.setEnabled(true);

            date_picker.setVisibility(View.GONE);
            finish.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            define_label.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Builds the label as the year modulo 100, then month and date joined by slashes. month and
     * date must be non-empty, because the substring calls use length minus one.
     */
    private String getShowText(String month, String date) {
        String textLabel = "";
        Calendar d = Calendar.getInstance();
        int Y = d.get(Calendar.YEAR);

        String mm = month.substring(0, month.length() - 1);
        String dd = date.substring(0, date.length() - 1);

        textLabel = (Y % 100) + "/" + month + "/" + date;
        return textLabel;
    }

    /**
     * Month and day are zero-padded to two characters, so month "3" and day "7" produce the
     * current year followed by -03-07.
     */
    private String getSelectTime(String month, String date) {
        Calendar d = Calendar.getInstance();
        int Y = d.get(Calendar.YEAR);
        String mm = month;
        String dd = date;
        if (dd.length() < 2) {
            dd = "0" + dd;
        }
        if (mm.length() < 2) {
            mm = "0" + mm;
        }
        String dateTime = Y + "-" + mm + "-" + dd;
        return dateTime;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Marks the tapped row in the adapter and hides every picker control, leaving only the
        // label.
        mAdapter.setItemStatus(position);

        date_picker.setVisibility(View.GONE);
        define_container_img.setVisibility(View.GONE);
        finish.setVisibility(View.GONE);
        cancel.setVisibility(View.GONE);
        define_label.setVisibility(View.VISIBLE);

        // Quick picks subtract whole days of milliseconds from now: 86,400,000 for yesterday and
        // 172,800,000 for the day before. The int products stay below Integer.MAX_VALUE. Positions
        // beyond 2 leave selectedTime unchanged.
        long todayMills = System.currentTimeMillis();
        isHourSelected = false;
        if (position == 0) {// 当前
            String todayStr = DateUtils.longToDateFormat1(todayMills);
            selectedTime = todayStr;
        } else if (position == 1) {// 昨天
            long yestMills = todayMills - 24 * 60 * 60 * 1000;
            String yestStr = DateUtils.longToDateFormat1(yestMills);
            selectedTime = yestStr;
        } else if (position == 2) {// 前天
            long beforeYestMills = todayMills - 2 * 24 * 60 * 60 * 1000;
            String beforYestStr = DateUtils.longToDateFormat1(beforeYestMills);
            selectedTime = beforYestStr;
        }
    }
}
