/*
 * Runs the default car's remote-control screen: images for doors, windows, trunk, engine and
 * alarm, a scrolling tip text, and buttons that send lock, unlock, trunk and find-car commands. On
 * start it logs in with saved credentials if no user is held. It then loads the car list, picks
 * the default car, sets push tags and fetches the unread count. A runnable on mCarStateHandler
 * polls the car state every five seconds while the fragment is resumed or shown and the network is
 * up. Each reply replaces mCarstate and checkCarState redraws from it; push alarms and command
 * replies patch single fields of mCarstate before the same redraw.
 */
package com.talrator.tujun2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.NetBroadcastReceiver;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.CarListActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.ScrollingTextView;
import com.fennovel.anbeisi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Acts as its own listener for three sources: JPush tag results arrive in gotResult, network
 * changes in onNetChange, and the four command buttons in onClick.
 */
public class MainFragment extends BaseFragment implements TagAliasCallback, NetBroadcastReceiver.netEventHandler, View.OnClickListener {
    /**
     * Written by onClick before a command is queued and read in sendDictate's success reply to
     * decide which cached field to patch; it is never reset, so it keeps the last button pressed.
     */
    private int nOperaCode = -1;//0锁定，1解锁，2找车，3后备箱
    private MainActivity mainActivity = null;
    private CheckBox ckStart;
    private Button btnLock, btnTrunk, btnUnLock, btnFind;
    private ImageView ivLock, ivTrunk, ivLight, ivEnegize, ivLFDoor, ivRFDoor, ivLBDoor, ivRBDoor;
    private boolean bShowTips = false;

    private ATParams.CarState mCarstate;
    private ScrollingTextView tvTips;
    /**
     * Rebuilt from scratch on each checkCarState pass; it starts empty so the first comparison
     * with sBackTips has a value to compare against.
     */
    String sTips = "";
    /**
     * Holds the previous pass's tip text so the text view is only set when the wording changes.
     */
    String sBackTips;
    /**
     * Each tip array lines up index by index with the matching image array; index 3 (door and
     * window both closed) is empty, so a fully closed door adds nothing to the tip text.
     */
    String[] sLFTips = null;
    String[] sLBTips = null;
    String[] sRFTips = null;
    String[] sRBTips = null;

    /**
     * Delay in milliseconds between the end of one poll and the next post of the runnable.
     */
    private static final int TIMER_GET_CAR_STATE_ = 5000;//5s

    private static final int MSG_CAR_TIPS = 1;//提示
    private static final int MSG_SEND_DICTATE = 2;//发送指令

    private static final int BT_TYPE_LOCK = 0;
    private static final int BT_TYPE_UNLOCK = 1;
    private static final int BT_TYPE_FINDCAR = 2;
    private static final int BT_TYPE_TRUNK = 3;

    /**
     * Maps the status names carried by push alarms to CarState field names, so checkCarAttr can
     * find the field to set.
     */
    private Map<String, String> mapCarStateLink;

    /**
     * Index order used by checkDoorAndWindow: 0 door and window open, 1 door open and window
     * closed, 2 window open and door closed, 3 both closed.
     */
    int[] mLFDWimgs = {R.drawable.car_left_front_open_d_w, R.drawable.car_left_front_open_d_close_w, R.drawable.car_left_front_open_w_close_d, R.drawable.car_left_front_close_d_w};
    int[] mLBDWimgs = {R.drawable.car_left_behind_open_d_w, R.drawable.car_left_behind_open_d_close_w, R.drawable.car_left_behind_open_w_close_d, R.drawable.car_left_behind_close_d_w};
    int[] mRFDWimgs = {R.drawable.car_right_front_open_d_w, R.drawable.car_right_front_open_d_close_w, R.drawable.car_right_front_open_w_close_d, R.drawable.car_right_front_close_d_w};
    int[] mRBDWimgs = {R.drawable.car_right_behind_open_d_w, R.drawable.car_right_behind_open_d_close_w, R.drawable.car_right_behind_open_w_close_d, R.drawable.car_right_behind_close_d_w};


    /**
     * Handles only the alarm action with type "obd". The "status" extra holds a name and a value
     * joined by an underscore. For example, "statusTrunk_1" gives key "trunk" and value 1, which
     * sets mCarstate.trunk to 1 and redraws the trunk as open.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String ACTION_INTENT_ALARM = "com.talrator.tujun2.jpush.ALARM_ACTION";
            String strAction = intent.getAction();
            if (strAction.equals(ACTION_INTENT_ALARM)) {
                String type = intent.getExtras().getString("type");
                if (type.equals("obd")) {
                    String imei = intent.getExtras().getString("imei");
                    String msgType = intent.getExtras().getString("msg");
                    String alarmTime = intent.getExtras().getString("time");
                    String statu = intent.getExtras().getString("status");
                    // The underscore is escaped because split takes a regular expression; s[1]
                    // must exist, so the status needs at least one underscore.
                    String s[] = statu.split("\\_");
                    String key = mapCarStateLink.get(s[0]);
                    Log.d("TAG", s[0] + ":" + s[1]);
                    // Alarms for the account's other cars are ignored, since the screen only shows
                    // the default car.
                    if (!TextUtils.isEmpty(imei) && imei.equals(GlobalParams.instance.getDefCarIMEI())) {
                        checkCarAttr(key, Integer.parseInt(s[1]));
                        checkCarState();
                    }
                }
            }
        }

    };

    /**
     * Walks CarState's declared fields and sets the first one whose name equals key to stat by
     * reflection. A null key, meaning the status name was not in the map, matches no field and
     * changes nothing. An exception from the set call is caught and printed, so a bad alarm cannot
     * stop the receiver.
     */
    private void checkCarAttr(String key, int stat) {
        Class kls = ATParams.CarState.class;//得到CarState的字节码
        Field[] fs = kls.getDeclaredFields();
        for (int i = 0; i < fs.length; i++) {
            String name = fs[i].getName();
            if (name.equals(key)) {
                try {
                    fs[i].set(mCarstate, stat);//给当前车辆状态设置该名字下的属性值
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    /**
     * Built without a Looper argument, so messages run on the thread that created the fragment.
     * MSG_CAR_TIPS toasts only while a MainActivity is attached; MSG_SEND_DICTATE unpacks "type"
     * and "val" and hands them to sendDictate.
     */
    @SuppressLint("HandlerLeak")
    private Handler mCarStateHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CAR_TIPS:
                    if (mainActivity != null) {
                        String s = msg.getData().getString("tips");
                        toast(s);
                    }
                    break;
                case MSG_SEND_DICTATE:
                    String type = msg.getData().getString("type");
                    String val = msg.getData().getString("val");
                    sendDictate(type, val);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Fetches the state and then re-posts itself, so a single post starts a loop that repeats
     * every five seconds until removeCallbacks runs.
     */
    Runnable runnable = new Runnable() {

        @Override
        public void run() {
            getCarState();// 获取设备状态 固定5秒一次
            mCarStateHandler.postDelayed(this, TIMER_GET_CAR_STATE_);
        }
    };

    /**
     * Removes any pending run first, so the many callers (onResume, onHiddenChanged, checkDefCar,
     * onNetChange) never stack parallel loops. The first poll then runs at once instead of after
     * five seconds.
     */
    private void startTimerNow() {
        stopTimerNow();
        mCarStateHandler.post(runnable);
    }

    private void stopTimerNow() {
        mCarStateHandler.removeCallbacks(runnable);
    }

    /**
     * mainActivity stays null unless the host is a MainActivity; onDestroyView and onDestroy clear
     * it again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_mainview, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The receiver and views are set up before any request, because the login and car-list
        // callbacks write to the views. With no user in memory, a saved account with autologin and
        // a non-empty account and password triggers login; anything else goes to the login screen.
        // With a user already held, it goes straight to the car list.
        super.onActivityCreated(savedInstanceState);
        registerReceiver();
        initView(getView());
        initCarStateMap();

        NetBroadcastReceiver.registerStateChangeListener(this);//注册监听网络改变

        if (GlobalParams.instance.user == null) {
            // 获取本地数据中的用户信息
            if (SharedPref.instance.isAutologin()) {
                String account = SharedPref.instance.getUserAccount();
                String pass = SharedPref.instance.getUserPwd();
                if (account != null && !account.equals("") &&
                        pass != null && !pass.equals("")) {
                    login(account, pass);
                    return;
                }
            }
            toLoginActivity();
        } else {
            getCarList();
        }
    }

    /**
     * Clears autologin so the next start does not log in silently again, then opens LoginActivity
     * and finishes the host activity.
     */
    private void toLoginActivity() {
        SharedPref.instance.setAutologin(false);
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * 登陆
     */
    private void login(final String account, final String pass) {
        // On code 0 with data, it stores the user, saves the credentials with autologin on, loads
        // the car list and shows the user's name in the host's tv_name view. A non-zero code shows
        // the server message and then goes to login, as does a network failure.
        showProgressDialog(getResources().getString(R.string.logining));
        Request.login(getActivity(), account, pass, new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<ATParams.LoginRspData> bean) {
                closeProgressDialog();
                if (bean.code == 0 && bean.data != null) {
                    GlobalParams.instance.user = bean.data;
                    SharedPref.instance.setAutologin(true);
                    SharedPref.instance.setUserLogin(GlobalParams.instance.user.id, account, pass);
                    toast(R.string.login_successful);
                    getCarList();
                    TextView tvName = (TextView) getActivity().findViewById(R.id.tv_name);
                    if (GlobalParams.instance.user != null && GlobalParams.instance.user.name != null) {
                        tvName.setText(GlobalParams.instance.user.name);
                    }

                } else {
                    toast(bean.msg);
                    toLoginActivity();
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
                toLoginActivity();
            }
        });
    }

    /**
     * When shown, it rebuilds the shared title bar: the settings icon on the left, and right text
     * that opens CarListActivity. It then restarts polling; when hidden, polling stops so a
     * background tab sends no requests.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            mainActivity.mTitleBar.setTitleText(getResources().getString(R.string.indexpage));
            mainActivity.mTitleBar.setLeftBtnImage(R.drawable.new_main_setting);
            mainActivity.mTitleBar.setRightText(R.string.truck_title_right_btn);
            mainActivity.mTitleBar.setRightTextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent vIntent = new Intent(mainActivity, CarListActivity.class);
                    vIntent.putExtra("top_title", getString(R.string.truck_car_list_title));
                    startActivity(vIntent);
                }
            });
            startTimerNow();// 固定5秒更新一次车辆状态
        } else {
            stopTimerNow();
        }
    }

    private void initView(View view) {
        // The tip texts come from resources, so this needs an attached context; the empty fourth
        // entry matches image index 3 (all closed).
        sLFTips = new String[]{getString(R.string.slftips1), getString(R.string.slftips2), getString(R.string.slftips3), ""};
        sLBTips = new String[]{getString(R.string.slbtips1), getString(R.string.slbtips2), getString(R.string.slbtips3), ""};
        sRFTips = new String[]{getString(R.string.srftips1), getString(R.string.srftips2), getString(R.string.srftips3), ""};
        sRBTips = new String[]{getString(R.string.srbtips1), getString(R.string.srbtips2), getString(R.string.srbtips3), ""};

        ivLFDoor = (ImageView) view.findViewById(R.id.imgv_carcontrol_front_left);
        ivRFDoor = (ImageView) view.findViewById(R.id.imgv_carcontrol_front_right);
        ivLBDoor = (ImageView) view.findViewById(R.id.imgv_carcontrol_behind_left);
        ivRBDoor = (ImageView) view.findViewById(R.id.imgv_carcontrol_behind_right);
        ivTrunk = (ImageView) view.findViewById(R.id.imgv_carcontrol_trunk);

        ivLock = (ImageView) view.findViewById(R.id.imgv_carcontrol_unlock);
        ivLight = (ImageView) view.findViewById(R.id.imgv_carcontrol_light);
        ivEnegize = (ImageView) view.findViewById(R.id.imgv_carcontrol_enegize);

        btnLock = (Button) view.findViewById(R.id.btn_carcontrol_lock);
        btnTrunk = (Button) view.findViewById(R.id.btn_carcontrol_behind);
        btnUnLock = (Button) view.findViewById(R.id.btn_carcontrol_unlock);
        btnFind = (Button) view.findViewById(R.id.btn_carcontrol_behind_find);
        ckStart = (CheckBox) view.findViewById(R.id.btn_carcontrol_start);

        tvTips = (ScrollingTextView) view.findViewById(R.id.tv_car_status);

        setOnclik();
    }

    private void setOnclik() {
        btnLock.setOnClickListener(this);
        btnTrunk.setOnClickListener(this);
        btnUnLock.setOnClickListener(this);
        btnFind.setOnClickListener(this);

        ckStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
    }

    /**
     * Each button records its operation code and disables all controls until sendDictate's reply
     * re-enables them. It then queues the command: burglarStatus 1 locks, burglarStatus 0 unlocks,
     * statusTrunk 1 opens the trunk and findcar 0 finds the car.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_carcontrol_lock:
                nOperaCode = BT_TYPE_LOCK;
                enableButton(false);
                sendMSG("type", "burglarStatus", "val", "1");
                break;
            case R.id.btn_carcontrol_behind:
                nOperaCode = BT_TYPE_TRUNK;
                enableButton(false);
                sendMSG("type", "statusTrunk", "val", "1");
                break;
            case R.id.btn_carcontrol_unlock:
                nOperaCode = BT_TYPE_UNLOCK;
                enableButton(false);
                sendMSG("type", "burglarStatus", "val", "0");
                break;
            case R.id.btn_carcontrol_behind_find:
                nOperaCode = BT_TYPE_FINDCAR;
                enableButton(false);
                sendMSG("type", "findcar", "val", "0");
                break;

        }
    }

    /**
     * Arguments come in key/value pairs (type→typeVal, val→valVal) that the MSG_SEND_DICTATE case
     * reads back under "type" and "val". Sending through the handler means the request starts on a
     * later loop pass, after onClick has returned.
     */
    private void sendMSG(String type, String typeVal, String val, String valVal) {
        Message msg = new Message();
        msg.what = MSG_SEND_DICTATE;
        Bundle bundle = new Bundle();
        bundle.putString(type, typeVal);
        bundle.putString(val, valVal);
        msg.setData(bundle);
        mCarStateHandler.sendMessage(msg);
    }

    /**
     * 获取车辆列表
     */
    private void getCarList() {
        // Null data is treated as an empty list, so later size checks work. The success steps run
        // in order: checkDefCar must set the default IMEI before getUnReadMessageCount reads it,
        // and setJPushParams reads the stored list.
        showProgressDialog(getString(R.string.init_data));
        Request.getCarList(getActivity(), GlobalParams.instance.user.id,
                new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>>() {
                    @Override
                    public void onSuccess(ATParams.BaseBean<List<ATParams.Car>> bean) {
                        closeProgressDialog();
                        if (bean.code == 0) {
                            GlobalParams.instance.mAllCarList = bean.data != null ? bean.data : new ArrayList<ATParams.Car>();
                            checkDefCar();// 检查默认车辆
                            setJPushParams();
                            getUnReadMessageCount();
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

    /**
     * 获取未读消息数，用于显示小红点
     */
    private void getUnReadMessageCount() {

        // Only asks for the count when a default car exists. A count above zero sets
        // AlarmMsgFragment.typeMsgCenter, and notifying the host adapter redraws the tabs so the
        // red dot follows it; a failure leaves the flag as it was.
        String imei = GlobalParams.instance.getDefCarIMEI();
        if (imei != null && !imei.equals("")) {
            String userid = GlobalParams.instance.user.id;

            Request.getMsgUnReadCount(mainActivity, userid, "", new ObjectHttpResponseHandler<ATParams.BaseBean<Integer>>() {
                @Override
                public void onSuccess(ATParams.BaseBean<Integer> bean) {
                    LogUtil.log(String.valueOf(bean.data));
                    int code = bean.code;
                    if (code != 0) {
                        toast(bean.msg);
                    } else {
                        if (bean.data > 0) {
                            AlarmMsgFragment.typeMsgCenter = true;
                        } else {
                            AlarmMsgFragment.typeMsgCenter = false;
                        }
                        if (mainActivity != null) {
                            mainActivity.mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, String rsp, Throwable throwable) {
                }
            });
        } else {
            toast(R.string.no_unread_msg);
        }
    }

    /**
     * 检查默认车辆并获取车辆状态
     */
    private void checkDefCar() {
        // With no cars, it clears the default and does not start polling. Otherwise it restores
        // this account's saved default and falls back to the first car when that value is empty or
        // no longer in the list. For example, a saved IMEI "X" with cars [A, B] makes A the
        // default, and polling then starts.
        if (GlobalParams.instance.mAllCarList.size() == 0) {
            // 无车不开启定时器
            GlobalParams.instance.setDefCar("");
            tvTips.setText(getString(R.string.no_unread_msg));
        } else {
            GlobalParams.instance.setDefCar(SharedPref.instance
                    .getCurUserDefCar(SharedPref.instance.getUserAccount()));
            if (!GlobalParams.instance.getDefCarIMEI().equals("")) {
                boolean bHave = false;
                for (int i = 0; i < GlobalParams.instance.mAllCarList.size(); i++) {
                    if (GlobalParams.instance.mAllCarList.get(i).imei.equals(GlobalParams.instance.getDefCarIMEI())) {
                        bHave = true;
                        break;
                    }
                }
                if (!bHave) {
                    GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList.get(0).imei);
                }
            } else {
                GlobalParams.instance.setDefCar(GlobalParams.instance.mAllCarList.get(0).imei);
            }
            // 获取车辆状态
            startTimerNow();
        }
    }

    /**
     * 获取车辆状态
     */
    private void getCarState() {
        // Does nothing when there are no cars. A reply always replaces mCarstate, using a blank
        // CarState when the data is missing. A non-zero code zeroes the state and keeps the server
        // message, which checkCarState then shows in place of the built tips. A network failure
        // keeps the last state on screen.
        if (GlobalParams.instance.mAllCarList.size() > 0) {
            Request.getCarState(getActivity(), GlobalParams.instance.user.id,
                    GlobalParams.instance.getDefCarIMEI(),
                    new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.CarState>>() {

                        @Override
                        public void onSuccess(ATParams.BaseBean<ATParams.CarState> bean) {
                            mCarstate = bean.data != null ? bean.data : new ATParams.CarState();
                            mCarstate.code = bean.code;
                            if (bean.code == 0) {
                                checkCarState();
                            } else {
                                resetCarState(bean.msg);
                                checkCarState();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {

                        }
                    });
        }
    }

    /**
     * Routes the text through MSG_CAR_TIPS so the toast is shown on the handler's thread.
     */
    private void showTips(String s) {
        Message msg = new Message();
        msg.what = MSG_CAR_TIPS;
        Bundle bundle = new Bundle();
        bundle.putString("tips", s);
        msg.setData(bundle);
        mCarStateHandler.sendMessage(msg);
    }

    /**
     * Zeroes every flag that checkOther and checkDoorAndWindow read, so the screen draws a fully
     * closed car, and stores the server message in custTips.
     */
    private void resetCarState(String msg) {
        mCarstate.burglar = 0;
        mCarstate.engine = 0;
        mCarstate.findcar = "";
        mCarstate.leftfd = 0;
        mCarstate.leftfw = 0;
        mCarstate.leftrd = 0;
        mCarstate.leftrw = 0;
        mCarstate.rightfd = 0;
        mCarstate.rightfw = 0;
        mCarstate.rightrd = 0;
        mCarstate.rightrw = 0;
        mCarstate.trunk = 0;
        mCarstate.custTips = msg;
    }

    /**
     * 检查车辆状态
     */
    private void checkCarState() {
        // Skips drawing until a state exists. Tips are built in a fixed order: engine, alarm and
        // trunk first, then left front, left rear, right front and right rear. Whenever the
        // state's code is non-zero, custTips replaces the whole text.
        if (mCarstate != null) {
            sBackTips = sTips;
            sTips = "";
            checkOther();
            checkDoorAndWindow(mCarstate.leftfd, mCarstate.leftfw, mLFDWimgs, sLFTips, ivLFDoor);
            checkDoorAndWindow(mCarstate.leftrd, mCarstate.leftrw, mLBDWimgs, sLBTips, ivLBDoor);

            checkDoorAndWindow(mCarstate.rightfd, mCarstate.rightfw, mRFDWimgs, sRFTips, ivRFDoor);
            checkDoorAndWindow(mCarstate.rightrd, mCarstate.rightrw, mRBDWimgs, sRBTips, ivRBDoor);

            if (mCarstate.code != 0) {
                sTips = mCarstate.custTips;
            }
            if (!sBackTips.equals(sTips))
                tvTips.setText(sTips);
        }
    }

    /**
     * Engine 0 shows the energized image with no tip, and any other value adds the power-off tip.
     * Alarm 0 shows the unlocked image and adds the out-of-alert tip. A trunk value other than 0
     * shows the open trunk and adds its tip.
     */
    private void checkOther() {
        if (mCarstate.engine == 0) {
            ivEnegize.setBackgroundResource(R.drawable.enegize);
        } else {
            sTips += getString(R.string.engine_power_off);
            ivEnegize.setBackgroundResource(R.drawable.unenegize);
        }
        if (mCarstate.burglar == 0) {
            sTips += getString(R.string.car_is_outof_alert);
            ivLock.setBackgroundResource(R.drawable.unlocked);
        } else {
            ivLock.setBackgroundResource(R.drawable.locked);
        }
        if (mCarstate.trunk == 0) {
            ivTrunk.setBackgroundResource(R.drawable.car_behind_trunk);
        } else {
            sTips += getString(R.string.trunk_not_closed);
            ivTrunk.setBackgroundResource(R.drawable.car_behind_trunk_open);
        }
    }

    /**
     * Picks the image and tip from the door and window flags. For example, door 1 and window 0
     * selects index 1 in both arrays. Only 0 and 1 are handled; any other value leaves that image
     * and the tip text unchanged.
     */
    private void checkDoorAndWindow(int door, int window, int[] doorWindow, String[] tips, ImageView iv) {
        if (door == 1 && window == 1) {
            iv.setBackgroundResource(doorWindow[0]);
            sTips += tips[0];
        } else if (door == 1 && window == 0) {
            iv.setBackgroundResource(doorWindow[1]);
            sTips += tips[1];
        } else if (door == 0 && window == 1) {
            iv.setBackgroundResource(doorWindow[2]);
            sTips += tips[2];
        } else if (door == 0 && window == 0) {
            iv.setBackgroundResource(doorWindow[3]);
            sTips += tips[3];
        }

    }

    /**
     * Toggles the four command buttons together with the start checkbox, so no second command can
     * be queued while one is pending.
     */
    private void enableButton(boolean b) {
        btnLock.setEnabled(b);
        btnTrunk.setEnabled(b);
        btnUnLock.setEnabled(b);
        btnFind.setEnabled(b);
        ckStart.setEnabled(b);
    }

    /**
     * 发送服务器指令
     */
    private void sendDictate(String oth, String val) {
        // Without a default car, it re-enables the controls and opens LoginActivity in add-car
        // mode with request code 100 instead of sending. Otherwise it sends the order for the
        // default IMEI and reads the result from data when the code is 0. Every path, including
        // network failure, re-enables the controls.
        if (GlobalParams.instance.getDefCarIMEI().equals("")) {
            enableButton(true);
            Intent vIntent = new Intent(getActivity(), LoginActivity.class);
            vIntent.putExtra("in_tag", LoginActivity.IN_ADDCAR);
            startActivityForResult(vIntent, 100);
        } else {
            toast(R.string.command_has_sended);
            String s = GlobalParams.instance.getDefCarIMEI();
            Request.sendCarOrder(getActivity(),
                    GlobalParams.instance.user.id, s,
                    oth, val,
                    new ObjectHttpResponseHandler<ATParams.BaseBean<Integer>>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean<Integer> result) {
                            if (result.code == 0) {
                                switch (result.data) {
                                    case 243://243  不被支持
                                        toast(R.string.not_surpported);
                                        break;
                                    // On success, the cached state is patched at once from the
                                    // last button pressed: lock sets burglar to 1, unlock sets it
                                    // to 0 and trunk sets trunk to 1; find car changes nothing.
                                    // The screen then redraws without waiting for the next poll.
                                    case 255://255  成功
                                        if (mCarstate == null) {
                                            break;// no car state fetched yet: the next poll brings it
                                        }
                                        switch (nOperaCode) {
                                            case BT_TYPE_LOCK:
                                                mCarstate.burglar = 1;
                                                break;
                                            case BT_TYPE_UNLOCK:
                                                mCarstate.burglar = 0;
                                                break;
                                            case BT_TYPE_TRUNK:
                                                mCarstate.trunk = 1;
                                                break;
                                        }
                                        checkCarState();
                                        break;
                                    case 240://240  数据错误
                                        toast(R.string.data_error);
                                        break;
                                    case 252://252  设备忙
                                        toast(R.string.device_busy);
                                        break;
                                    case 225://225  超时未接收
                                        toast(R.string.time_out);
                                        break;
                                    case 226://226  超时未接收
                                        toast(R.string.time_out);
                                        break;
                                    case 238://238  设备断开
                                        toast(R.string.device_interrup);
                                        break;
                                    default:
                                        toast(R.string.error_unkwon);
                                        break;
                                }
                            } else {
                                toast(result.msg);
                            }
                            enableButton(true);
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            enableButton(true);
                        }
                    });

        }
    }

    /**
     * 设置推送tag信息(用户车辆标记)
     */
    private void setJPushParams() {
        // Tags the push registration with the IMEI of every car; the LinkedHashSet drops duplicate
        // IMEIs and keeps the list order. An empty list returns before push is resumed. Otherwise
        // push is resumed, and the setTags result comes back to gotResult on this fragment.
        Set<String> tagSet = new LinkedHashSet<String>();//标签集合

        if (GlobalParams.instance.mAllCarList == null || GlobalParams.instance.mAllCarList.isEmpty()) {
            LogUtil.log("car list is null");
            return;
        }

        int size = GlobalParams.instance.mAllCarList.size();
        for (int i = 0; i < size; i++) {
            String imei = GlobalParams.instance.mAllCarList.get(i).imei;
            tagSet.add(imei);
        }

        JPushInterface.resumePush(TujunApp.instance);//恢复极光推送
        JPushInterface.setTags(mainActivity.getApplicationContext(), tagSet, this);

    }

    /**
     * 设置tag 回调
     *
     * @param code  错误码
     * @param alias 别名
     * @param tags  标签
     */
    @Override
    public void gotResult(int code, String alias, Set<String> tags) {

    }

    /**
     * Values must match CarState field names exactly, because checkCarAttr compares them with
     * Field.getName; a status name missing here gives a null key, and that alarm is ignored.
     */
    private void initCarStateMap() {
        mapCarStateLink = new HashMap<String, String>();
        mapCarStateLink.put("statusLeftFrontDoors", "leftfd");//左前门锁棂状态   1表示开门，0表示关门
        mapCarStateLink.put("statusRightFrontDoors", "rightfd");//右前门锁棂状态   1表示开门，0表示关门
        mapCarStateLink.put("statusLeftRearDoors", "leftrd");//左后门锁棂状态   1表示开门，0表示关门
        mapCarStateLink.put("statusRightRearDoors", "rightrd");//右后门锁棂状态   1表示开门，0表示关门
        mapCarStateLink.put("engineStatus", "engine");//引擎状态
        mapCarStateLink.put("burglarStatus", "burglar");//设防状态           1 表示设防，0表示撤防
        mapCarStateLink.put("statusTrunk", "trunk");//后备箱状态          1 表示开盖   0：关盖
        mapCarStateLink.put("findcar", "findcar");//找车状态
        mapCarStateLink.put("statusLeftFrontWindows", "leftfw");//左前窗棂状态       1：表示开   0：表示关
        mapCarStateLink.put("statusRightFrontWindows", "rightfw");//右前窗棂状态      1：表示开  0：表示关
        mapCarStateLink.put("statusLeftRearWindows", "leftrw");//左后窗棂状态      1：表示开，0：表示关
        mapCarStateLink.put("statusRightRearWindows", "rightrw");//右后窗棂状态     1：表示开，0：表示关
    }

    /**
     * 接收和自己相关的广播
     */
    private void registerReceiver() {
        // Registered on the host activity for the same action string the receiver checks;
        // onDestroy unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talrator.tujun2.jpush.ALARM_ACTION");
        getActivity().registerReceiver(mReceiver, filter);
    }

    /**
     * Stops polling while the fragment is not in the foreground; onResume restarts it with an
     * immediate poll.
     */
    @Override
    public void onPause() {
        bShowTips = false;
        stopTimerNow();// 停止定时更新车辆状态
        super.onPause();
    }

    @Override
    public void onResume() {
        bShowTips = true;
        startTimerNow();
        super.onResume();
    }

    /**
     * Polling follows connectivity: true restarts the loop at once, and false stops it until the
     * network returns.
     */
    @Override
    public void onNetChange(boolean netMobile) {
        if (netMobile) {
            startTimerNow();
        } else {
            stopTimerNow();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops polling before the views go away, since each poll reply draws into them.
        stopTimerNow();
        bShowTips = false;
        mainActivity = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removes the network listener and the alarm receiver; mReceiver is set to null so a
        // second call does not unregister it twice.
        super.onDestroy();
        bShowTips = false;
        mainActivity = null;
        NetBroadcastReceiver.unregisterStateChangeListener(this);
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
