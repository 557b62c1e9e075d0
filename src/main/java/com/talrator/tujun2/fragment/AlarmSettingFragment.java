/*
 * Lets the user edit message alert settings: whether new messages are received, sound, vibration,
 * and an all-day or start/end reminder window. It keeps them in step with local preferences and
 * with a server configuration. On creation the fields are filled from preferences first, then
 * replaced by the server copy that getCfg fetches. Checkbox changes are written as "1"/"0" strings
 * into mCfg, while the boolean fields keep the last confirmed state, and refreshCheckboxState
 * redraws the controls from those booleans. The title bar's right text sends mCfg through editCfg;
 * a reply with data 1 copies mCfg into the booleans and preferences, while another data value or a
 * failed request redraws the boxes from the old values.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.SettingsActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.SharePreferencesUtil;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelClickedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Serves as the listener for all four checkboxes and the three clickable rows, and tells them
 * apart by comparing the source view with the stored fields.
 */
public class AlarmSettingFragment extends BaseFragment implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * Layout inflated in onCreateView; it is the view that getView() hands to initView.
     */
    private View rootView = null;
    /**
     * Host activity, set in onAttach only when it is a SettingsActivity; title bar setup,
     * preferences, dialogs and navigation all dereference it, so the fragment must be hosted
     * there.
     */
    SettingsActivity alarmActivity = null;
    private CheckBox mReceiveNewMsgCb, mSoundCb, mVirberCB, mRemindTimeCb;
    private FrameLayout mSettingMsgTypeFl,startLayout,endLayout;
    private View sub_settting_layout;
    private TextView startTime,endTime,typeText,timeText,soundText,viberText;
    /**
     * Last confirmed state of each switch: loaded from preferences, then overwritten by getCfg and
     * by a successful editCfg. refreshCheckboxState redraws the boxes from these, which is how
     * unconfirmed toggles are undone; isReceiveNewMsg alone also changes the moment its box is
     * toggled.
     */
    private boolean isReceiveNewMsg,isSound,isVirber,isRemindAllDay;
    /**
     * Hour 0 to 23 and minute 0 to 59 of the reminder window; the defaults give 0:00 to 23:59,
     * getCfg and the time dialog replace them, and editCfg formats them into the times it sends.
     */
    private int startHourNo,endHourNo,startMinuteNo,endMinuteNo;
    /**
     * Pending configuration sent to the server; its flag fields hold "1" or "0" strings and change
     * as soon as a box is toggled, before anything is confirmed.
     */
    ATParams.Configure mCfg = new ATParams.Configure();
    /**
     * Server id of the configuration, taken from getCfg and passed to editCfg; it stays empty if
     * getCfg never delivers data.
     */
    private String cfgId = "";
    private boolean timeChanged = false;
    private boolean timeScrolled = false;
    /**
     * Time dialog last built; showDialog creates a new one on each call, so closeOptDialog reaches
     * only the latest.
     */
    private Dialog optionsDialog = null;
    /**
     * Preferences store named "tracker_app_info", opened in initView; it must be set before
     * getPreferenceParams or the complete button use it.
     */
    private SharePreferencesUtil preferenceUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters: initialTitle needs alarmActivity from onAttach, and initView sets
        // preferenceUtil and the views. Only then may getCfg start, because its callback writes
        // into those views; both branches of that callback close the progress dialog shown here.
        super.onActivityCreated(savedInstanceState);
        initialTitle();
        initView(getView());
        showProgressDialog(getString(R.string.operation_loading));
        getCfg();
    }

    /**
     * Configures the activity's title bar for this screen: the left text finishes the whole
     * activity, and the right text saves the window and submits. It runs again from
     * onHiddenChanged, so the bar is reset whenever this fragment is shown again.
     */
    private void initialTitle() {
        alarmActivity.currentFrg = FragID.FRG_ALARM_SETTING_SCREEN;
        alarmActivity.mTitleBar.setVisibility(View.VISIBLE);
        alarmActivity.mTitleBar.setLeftText(R.string.back);
        alarmActivity.mTitleBar.setTitleText(R.string.setting);
        alarmActivity.mTitleBar.setRightText(R.string.complete);
        alarmActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alarmActivity.finish();
            }
        });
        alarmActivity.mTitleBar.setRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The times are stored here, before the request, so they persist whatever the
                // server replies; the switch flags are stored only after editCfg gets data 1. The
                // key "endtMin" matches the one getPreferenceParams reads.
                preferenceUtil.put("startHour",startHourNo);
                preferenceUtil.put("endHour",endHourNo);
                preferenceUtil.put("startMin",startMinuteNo);
                preferenceUtil.put("endtMin",endMinuteNo);
                showProgressDialog(getString(R.string.sending_request));
                // editCfg closes this progress dialog on every path, including when no network is
                // available.
                editCfg();
            }
        });

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SettingsActivity) {
            alarmActivity = (SettingsActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.alarm_setting, container, false);
        return rootView;
    }

    /**
     * Looks up all controls, loads the saved values and only then attaches the listeners. Because
     * no listener is set yet, the setChecked calls made during the load do not reach
     * onCheckedChanged, so mCfg is left untouched by it.
     */
    private void initView(View rootView) {
        preferenceUtil = SharePreferencesUtil.getInstance(alarmActivity, "tracker_app_info");
        mReceiveNewMsgCb = (CheckBox) rootView.findViewById(R.id.receive_new_msg);
        sub_settting_layout = rootView.findViewById(R.id.sub_settting_layout);
        mSoundCb = (CheckBox) rootView.findViewById(R.id.msg_sound);
        mVirberCB = (CheckBox) rootView.findViewById(R.id.msg_viber);
        mRemindTimeCb = (CheckBox) rootView.findViewById(R.id.setting_msg_time);
        mSettingMsgTypeFl = (FrameLayout) rootView.findViewById(R.id.setting_msg_type);
        //各设置项的文字
        soundText = (TextView) rootView.findViewById(R.id.msg_sound_text);
        viberText = (TextView) rootView.findViewById(R.id.msg_viber_text);
        typeText = (TextView) rootView.findViewById(R.id.msg_type_text);
        timeText = (TextView) rootView.findViewById(R.id.msg_time_text);
        //两个点击区域
        startLayout = (FrameLayout) rootView.findViewById(R.id.start);
        endLayout = (FrameLayout) rootView.findViewById(R.id.end);
        //开始时间和结束时间
        startTime = (TextView) rootView.findViewById(R.id.start_time);
        endTime = (TextView) rootView.findViewById(R.id.end_time);
        // Must come before the two setText calls, which read the hour and minute fields it loads;
        // with nothing saved they format 0, 0 and 23, 59 through setting_time_text.
        getPreferenceParams();
        startTime.setText(getString(R.string.setting_time_text,startHourNo,startMinuteNo));
        endTime.setText(getString(R.string.setting_time_text,endHourNo,endMinuteNo));
        //listener
        mReceiveNewMsgCb.setOnCheckedChangeListener(this);
        mSoundCb.setOnCheckedChangeListener(this);
        mVirberCB.setOnCheckedChangeListener(this);
        mRemindTimeCb.setOnCheckedChangeListener(this);
        mSettingMsgTypeFl.setOnClickListener(this);
        startLayout.setOnClickListener(this);
        endLayout.setOnClickListener(this);
    }

    private void getPreferenceParams(){
        // Defaults when nothing is saved: receive on, sound on, vibration off, all day on, and a
        // window from hour 0 minute 0 to hour 23 minute 59.
        isReceiveNewMsg = preferenceUtil.getBoolean("isReceiveMsg",true);
        isSound = preferenceUtil.getBoolean("isSound",true);
        isVirber = preferenceUtil.getBoolean("isViber",false);
        isRemindAllDay = preferenceUtil.getBoolean("isReceiveMsgAllDay",true);
        startHourNo = preferenceUtil.getInt("startHour",0);
        endHourNo = preferenceUtil.getInt("endHour",23);
        startMinuteNo = preferenceUtil.getInt("startMin",0);
        endMinuteNo = preferenceUtil.getInt("endtMin",59);
        mReceiveNewMsgCb.setChecked(isReceiveNewMsg);
        refreshCheckboxState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Acts only on the change to visible; hiding does nothing here.
        if(!hidden){
            initialTitle();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
        // Fires for user taps and for any setChecked call that changes a box, including those from
        // refreshCheckboxState once the listeners are attached. Each box writes "1" or "0" into
        // its mCfg field; only the receive box also updates its boolean and redraws, while sound,
        // vibration and all-day keep their booleans until editCfg confirms.
        if(mReceiveNewMsgCb == checkbox){
            isReceiveNewMsg = isChecked;
            if(isChecked){
                mCfg.message = "1";
            }else{
                mCfg.message = "0";
            }
            // Re-enters refreshCheckboxState, whose first setChecked on the receive box sees no
            // change and so fires no further event.
            refreshCheckboxState();
        }else if(mSoundCb == checkbox){
            if(isChecked){//有提示声音
                mCfg.sound = "1";
            }else{//无提示声音
                mCfg.sound = "0";
            }
        }
        else if(mVirberCB == checkbox){
            if(isChecked){//有震动提示
                mCfg.shock = "1";
            }else{//无震动提示
                mCfg.shock = "0";
            }
        }else if(mRemindTimeCb == checkbox){
            if(isChecked){//全天提示
                mCfg.dayall = "1";
            }else{//按照点击的时间进行提示
                mCfg.dayall = "0";
            }
            // Checked means all day, so the start and end rows hide; unchecked shows them so that
            // a window can be picked.
            if(isChecked){//全天提示
                startLayout.setVisibility(View.GONE);
                endLayout.setVisibility(View.GONE);
            }else{//按照点击的时间进行提示
                startLayout.setVisibility(View.VISIBLE);
                endLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * 根据当前状态刷新各checkbox及相关控件的显示
     */
    private void refreshCheckboxState(){
        // Sets the receive box first, so calls from getCfg or editCfg also align it with
        // isReceiveNewMsg. Every call stops or resumes the push service, so the service follows
        // isReceiveNewMsg on each redraw.
        mReceiveNewMsgCb.setChecked(isReceiveNewMsg);
        // Disabled mode: the sub-switches still show their values but cannot be tapped, their
        // labels take the muted colour, the type row stops responding, and the time rows hide
        // whatever isRemindAllDay holds.
        if(!isReceiveNewMsg){
            sub_settting_layout.setVisibility(View.GONE);//如果没有接收新消息，就隐藏剩下的那些与权限有关的设置
            //停止极光推送
            JPushInterface.stopPush(alarmActivity.getApplicationContext());
            soundText.setTextColor(Color.parseColor("#bebdbd"));
            viberText.setTextColor(Color.parseColor("#bebdbd"));
            typeText.setTextColor(Color.parseColor("#bebdbd"));
            timeText.setTextColor(Color.parseColor("#bebdbd"));
            mSettingMsgTypeFl.setEnabled(false);
            // Only a checked box is given setting_disable_on; an unchecked box keeps whatever
            // drawable it last had.
            if(isSound) {//checkbox是灰度的
                Drawable drawable = getResources().getDrawable(R.drawable.setting_disable_on);
                mSoundCb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            mSoundCb.setClickable(false);
            mSoundCb.setChecked(isSound);
            if(isVirber) {//checkbox是灰度的
                Drawable drawable = getResources().getDrawable(R.drawable.setting_disable_on);
                mVirberCB.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            mVirberCB.setClickable(false);
            mVirberCB.setChecked(isVirber);
            if(isRemindAllDay) {//checkbox是灰度的
                Drawable drawable = getResources().getDrawable(R.drawable.setting_disable_on);
                mRemindTimeCb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
            mRemindTimeCb.setClickable(false);
            mRemindTimeCb.setChecked(isRemindAllDay);
            startLayout.setVisibility(View.GONE);
            endLayout.setVisibility(View.GONE);
        }else{//都设置为真的效果
            // Enabled mode puts the selector drawable back on all three sub-switches and makes
            // them tappable again; the time rows show only when the reminder is not all day.
            sub_settting_layout.setVisibility(View.VISIBLE);
            mSettingMsgTypeFl.setVisibility(View.VISIBLE);
            //开启极光推送
            JPushInterface.resumePush(alarmActivity.getApplicationContext());
            soundText.setTextColor(Color.parseColor("#676767"));
            viberText.setTextColor(Color.parseColor("#676767"));
            typeText.setTextColor(Color.parseColor("#676767"));
            timeText.setTextColor(Color.parseColor("#676767"));
            mSettingMsgTypeFl.setEnabled(true);
            mSoundCb.setClickable(true);
            mSoundCb.setChecked(isSound);
            Drawable drawable = getResources().getDrawable(R.drawable.alarm_setting_checkbox_selector);
            mSoundCb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            mVirberCB.setClickable(true);
            mVirberCB.setChecked(isVirber);
            Drawable drawable1 = getResources().getDrawable(R.drawable.alarm_setting_checkbox_selector);
            mVirberCB.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable1, null);
            mRemindTimeCb.setClickable(true);
            mRemindTimeCb.setChecked(isRemindAllDay);
            Drawable drawable2 = getResources().getDrawable(R.drawable.alarm_setting_checkbox_selector);
            mRemindTimeCb.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable2, null);
            if(!isRemindAllDay){//按照点击的时间进行提示
                startLayout.setVisibility(View.VISIBLE);
                endLayout.setVisibility(View.VISIBLE);
            }else{//全天提示
                startLayout.setVisibility(View.GONE);
                endLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showPicker(final boolean isStart){
        int width = alarmActivity.getWindowManager().getDefaultDisplay().getWidth();
        int height = alarmActivity.getWindowManager().getDefaultDisplay().getHeight();
        final PopupWindow popu = new PopupWindow(width,height);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(alarmActivity, 0, 23,"%02d");
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(alarmActivity, 0, 59);
        View view = LayoutInflater.from(alarmActivity).inflate(R.layout.timepicker_popu,null);
        TextView leftText = (TextView) view.findViewById(R.id.left_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView rightText = (TextView) view.findViewById(R.id.right_text);
        if(isStart){
            titleText.setText("开始时间");
        }else{
            titleText.setText("结束时间");
        }
        final WheelView hours = (WheelView) view.findViewById(R.id.hour);
        hours.setCyclic(true);
        hourAdapter.setItemResource(R.layout.wheel_hour_layout);
        hourAdapter.setItemTextResource(R.id.hour_text);
        hours.setViewAdapter(hourAdapter);
        final WheelView mins = (WheelView) view.findViewById(R.id.mins);
        minuteAdapter.setItemResource(R.layout.wheel_minute_layout);
        minuteAdapter.setItemTextResource(R.id.min_text);
        mins.setCyclic(true);
        mins.setViewAdapter(minuteAdapter);
        final Calendar c = Calendar.getInstance();
        int curHours = c.get(Calendar.HOUR_OF_DAY);
        int curMinutes = c.get(Calendar.MINUTE);
        hours.setCurrentItem(curHours);
        mins.setCurrentItem(curMinutes);
        addChangingListener(mins, "min");
        addChangingListener(hours, "hour");

        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!timeScrolled) {
                    timeChanged = true;
                }
            }
        };
        hours.addChangingListener(wheelListener);
        mins.addChangingListener(wheelListener);

        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        hours.addClickingListener(click);
        mins.addClickingListener(click);

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                timeScrolled = true;
            }
            public void onScrollingFinished(WheelView wheel) {
                timeScrolled = false;
                timeChanged = true;
            }
        };

        hours.addScrollingListener(scrollListener);
        mins.addScrollingListener(scrollListener);

        //add event listener
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                popu.dismiss();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(isStart){
                    startHourNo = hours.getCurrentItem();
                    startMinuteNo = mins.getCurrentItem();
                    startTime.setText(getString(R.string.setting_time_text,startHourNo,startMinuteNo));
                }else{
                    endHourNo = hours.getCurrentItem();
                    endMinuteNo = mins.getCurrentItem();
                    endTime.setText(getString(R.string.setting_time_text,endHourNo,endMinuteNo));
                }
                popu.dismiss();
            }
        });

        popu.setContentView(view);
        popu.setBackgroundDrawable(new BitmapDrawable());
        popu.setOutsideTouchable(false);
        popu.showAtLocation(rootView,Gravity.CENTER_HORIZONTAL,width/2,height - 269);
    }

    /**
     * Builds the hour and minute wheels and shows them in a bottom dialog; isStart chooses the
     * title and whether confirming writes the start fields or the end fields. Nothing changes
     * until the right text is tapped; the left text or a touch outside closes the dialog and
     * leaves the window as it was.
     */
    private void showDialog(final boolean isStart){
        View view = LayoutInflater.from(alarmActivity).inflate(R.layout.timepicker_popu,null);
        // Both wheels start at 0, so an item index equals the hour or minute it shows, which the
        // confirm handler relies on; both format with two digits, e.g. 7 as "07".
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(alarmActivity, 0, 23,"%02d");
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(alarmActivity, 0, 59,"%02d");
        TextView leftText = (TextView) view.findViewById(R.id.left_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView rightText = (TextView) view.findViewById(R.id.right_text);
        if(isStart){
            titleText.setText("开始时间");
        }else{
            titleText.setText("结束时间");
        }
        final WheelView hours = (WheelView) view.findViewById(R.id.hour);
        // Cyclic wheels wrap, so scrolling past 23 continues at 00, and past 59 the minutes also
        // continue at 00.
        hours.setCyclic(true);
        hourAdapter.setItemResource(R.layout.wheel_hour_layout);
        hourAdapter.setItemTextResource(R.id.hour_text);
        hours.setViewAdapter(hourAdapter);
        final WheelView mins = (WheelView) view.findViewById(R.id.mins);
        minuteAdapter.setItemResource(R.layout.wheel_minute_layout);
        minuteAdapter.setItemTextResource(R.id.min_text);
        mins.setCyclic(true);
        mins.setViewAdapter(minuteAdapter);
        // The wheels open at the current time of day, not at the stored window; confirming without
        // scrolling stores the present hour and minute, e.g. 14 and 5 if opened at 14:05.
        final Calendar c = Calendar.getInstance();
        int curHours = c.get(Calendar.HOUR_OF_DAY);
        int curMinutes = c.get(Calendar.MINUTE);
        hours.setCurrentItem(curHours);
        mins.setCurrentItem(curMinutes);
        addChangingListener(mins, "min");
        addChangingListener(hours, "hour");

        OnWheelChangedListener wheelListener = new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                if (!timeScrolled) {
                    timeChanged = true;
                }
            }
        };
        hours.addChangingListener(wheelListener);
        mins.addChangingListener(wheelListener);

        // Tapping an item scrolls its wheel to it with animation, so a tap selects a value just as
        // a drag does.
        OnWheelClickedListener click = new OnWheelClickedListener() {
            public void onItemClicked(WheelView wheel, int itemIndex) {
                wheel.setCurrentItem(itemIndex, true);
            }
        };
        hours.addClickingListener(click);
        mins.addClickingListener(click);

        OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
                timeScrolled = true;
            }
            public void onScrollingFinished(WheelView wheel) {
                timeScrolled = false;
                timeChanged = true;
            }
        };

        hours.addScrollingListener(scrollListener);
        mins.addScrollingListener(scrollListener);

        //add event listener
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeOptDialog();
            }
        });
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only the fields and the label change here; the window reaches preferences and
                // the server when the title bar's right text is tapped.
                if(isStart){
                    startHourNo = hours.getCurrentItem();
                    startMinuteNo = mins.getCurrentItem();
                    startTime.setText(getString(R.string.setting_time_text,startHourNo,startMinuteNo));
                }else{
                    endHourNo = hours.getCurrentItem();
                    endMinuteNo = mins.getCurrentItem();
                    endTime.setText(getString(R.string.setting_time_text,endHourNo,endMinuteNo));
                }
                closeOptDialog();
            }
        });

        //set dialog style
        optionsDialog = optionsDialgo(alarmActivity, view);
        optionsDialog.show();
    }
    /**
     * The null check covers a call made before any dialog has been built.
     */
    private void closeOptDialog() {
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }
    }
    /**
     * Wraps the picker view in a Dialog pinned to the screen bottom, full width with zero decor
     * padding so it spans edge to edge, and as tall as its content. Touching outside dismisses it,
     * which, like the left text, applies nothing.
     */
    private Dialog optionsDialgo(Context ctx, View view) {
        Dialog dialog = new Dialog(ctx, R.style.Theme_Light_Dialog);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogStyle);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.FILL_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    /**
     * Adds an empty changing listener to the wheel
     * @param wheel the wheel
     * @param label the wheel label
     */
    private void addChangingListener(final WheelView wheel, final String label) {
        wheel.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The type row opens a separate screen through the activity. It is disabled while messages
        // are off, and the start and end rows are hidden then, so these clicks arrive only in
        // enabled mode.
        if(mSettingMsgTypeFl == view){
            alarmActivity.showFragment(FragID.FRG_ALARM_MSG_TYPE_TO_RECEIVE_SCREEN);
        }else if(startLayout == view){
            showDialog(true);
        }else if(endLayout == view){
            showDialog(false);
        }
    }


    /**
     * Fetches the stored configuration for the signed-in user. A nonzero code shows the server
     * message and null data changes nothing, so the preference values loaded in initView stay on
     * screen; a transport failure likewise only closes the progress dialog.
     */
    private void getCfg() {
        String uid = GlobalParams.instance.user.id;
        Request.getConfigure(TujunApp.instance, uid, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.Configure>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.Configure> bean) {
                closeProgressDialog();
                if (bean.code != 0) {
                    toast(bean.msg);
                } else {
                    if (bean.data != null) {
                        // Fields are copied one by one into the existing mCfg, and the server
                        // values are not written to preferences here.
                        ATParams.Configure cfg = bean.data;
                        mCfg.createat = cfg.createat;
                        mCfg.dayall = cfg.dayall;
                        mCfg.enableFlag = cfg.enableFlag;
                        mCfg.endTime = cfg.endTime;
                        mCfg.id = cfg.id;
                        mCfg.message = cfg.message;
                        mCfg.shock = cfg.shock;
                        mCfg.sound = cfg.sound;
                        mCfg.startTime = cfg.startTime;
                        mCfg.userAccount = cfg.userAccount;
                        mCfg.userId = cfg.userId;
                        cfgId = cfg.id;
                        // The ints take the server's times too, since editCfg rebuilds the times
                        // it sends from them.
                        String[] from = cfg.startTime.split(":"), to = cfg.endTime.split(":");
                        // split(":") expects a colon with a number on each side; e.g. "08:30"
                        // gives 8 and 30, since parseInt accepts the leading zero.
                        startHourNo = Integer.parseInt(from[0]);
                        startMinuteNo = Integer.parseInt(from[1]);
                        endHourNo = Integer.parseInt(to[0]);
                        endMinuteNo = Integer.parseInt(to[1]);
                        // The labels show the server strings as received, while editCfg later
                        // rebuilds them with setting_time_text.
                        startTime.setText(cfg.startTime);
                        endTime.setText(cfg.endTime);
                        // Any flag other than "1", whether "0" or another string, counts as off.
                        if(cfg.message.equals("1")){
                            isReceiveNewMsg = true;
                        }else{
                            isReceiveNewMsg = false;
                        }
                        if(cfg.sound.equals("1")){
                            isSound = true;
                        }else{
                            isSound = false;
                        }
                        if(cfg.shock.equals("1")){
                            isVirber = true;
                        }else{
                            isVirber = false;
                        }
                        if(cfg.dayall.equals("1")){
                            isRemindAllDay = true;
                        }else{
                            isRemindAllDay = false;
                        }
                        // Redraws from the new booleans; each box whose state changes fires
                        // onCheckedChanged, which writes the same flags back into mCfg.
                        refreshCheckboxState();
                    }
                }
            }
            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }
        });
    }

    /**
     * With no network nothing is sent; only the progress dialog closes and a toast appears, and
     * mCfg and the boxes stay as they are, so the user can tap complete again. Otherwise the times
     * are rebuilt from the hour and minute fields and sent along with mCfg's flags and cfgId.
     */
    private void editCfg() {
        if (NetUtil.getNetworkState(TujunApp.instance) == NetUtil.NETWORK_NONE) {
            closeProgressDialog();
            toast(R.string.network_error);
        } else {
            // Uses the same format resource as the labels, so the times sent match what the labels
            // showed for values picked in the dialog.
            mCfg.startTime = getString(R.string.setting_time_text,startHourNo,startMinuteNo);
            mCfg.endTime = getString(R.string.setting_time_text,endHourNo,endMinuteNo);
            String userId = GlobalParams.instance.user.id;
            Request.editConfigure(TujunApp.instance,userId,cfgId,mCfg.message,mCfg.shock,mCfg.sound, mCfg.startTime, mCfg.endTime, mCfg.dayall, new ObjectHttpResponseHandler<ATParams.BaseBean<Integer>>() {
                @Override
                public void onSuccess(ATParams.BaseBean<Integer> bean) {
                    closeProgressDialog();
                    // A nonzero code only shows the message; no redraw follows, so the unconfirmed
                    // toggles stay on screen and in mCfg.
                    if (bean.code != 0) {
                        toast(bean.msg);
                    } else {
                        // Only a data value of 1 commits: fields and preferences are then taken
                        // from mCfg. Any other value keeps the old fields, and refreshCheckboxState
                        // turns the boxes back to them, which through onCheckedChanged also resets
                        // mCfg. isReceiveNewMsg was already set when its box was toggled, so it is
                        // not rolled back here.
                        int data = bean.data;
                        if (data == 1) {
                            toast(bean.msg);
                            startTime.setText(mCfg.startTime);
                            endTime.setText(mCfg.endTime);
                            if(mCfg.message.equals("1")){
                                isReceiveNewMsg = true;
                            }else{
                                isReceiveNewMsg = false;
                            }
                            preferenceUtil.put("isReceiveMsg",isReceiveNewMsg);
                            if(mCfg.sound.equals("1")){
                                isSound = true;
                            }else{
                                isSound = false;
                            }
                            preferenceUtil.put("isSound",isSound);
                            if(mCfg.shock.equals("1")){
                                isVirber = true;
                            }else{
                                isVirber = false;
                            }
                            preferenceUtil.put("isViber",isVirber);
                            if(mCfg.dayall.equals("1")){
                                isRemindAllDay = true;
                            }else{
                                isRemindAllDay = false;
                            }
                            preferenceUtil.put("isReceiveMsgAllDay",isRemindAllDay);
                            // Redrawing applies the confirmed booleans, including the push stop or
                            // resume for the receive flag.
                            refreshCheckboxState();
                        }else{
                            toast(bean.msg);
                            refreshCheckboxState();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String rsp, Throwable throwable) {
                    // Handled like a rejected edit: the boxes go back to the last confirmed
                    // booleans.
                    closeProgressDialog();
                    refreshCheckboxState();
                }
            });
        }
    }
}
