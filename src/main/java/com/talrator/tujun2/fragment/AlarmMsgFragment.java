package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AlarmMsgActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.LogUtil;
import com.fennovel.anbeisi.R;

import java.util.List;

/**
 * Alarm menu with three categories, obd, geozone and other, each with a red dot for unseen alarms.
 */
public class AlarmMsgFragment extends BaseFragment implements View.OnClickListener {
    View rootView = null;
    MainActivity mainActivity = null;
    private View mOdbView = null;
    private View mWeiLanView = null;
    private View mOtherView = null;
    private ImageView alarm_obd_red_point;
    private ImageView alarm_weilan_red_point;
    private ImageView alarm_other_red_point;

    /**
     * Static, so the flags outlive this fragment. hashMsg redraws the dots from them alone;
     * MyReceiver only shows dots and never sets them. A dot shown by a broadcast is hidden again
     * at the next hashMsg unless its flag was set as well.
     */
    public static boolean typeObd = false;
    public static boolean typeOther = false;
    public static boolean typeFence = false;
    public static boolean typeMsgCenter = false;
    public static final String ALARM_ACTION = "com.talrator.tujun2.jpush.ALARM_ACTION";
    public static final String ALARM_CTRL_ACTION = "com.talrator.tujun2.jpush.ALARM_CTRL_ACTION";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private MyReceiver receiver = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            this.mainActivity = (MainActivity) activity;
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        initialTitle();
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having returned rootView; getView() is used directly.
        initView(getView());
    }

    private void initialTitle() {
        mainActivity.mTitleBar.setVisibility(View.VISIBLE);
        mainActivity.mTitleBar.setTitleText(R.string.alarm_msg_title);
        // An empty right text and a null listener clear whatever the previous screen left on the
        // shared title bar.
        mainActivity.mTitleBar.setRightText("");
        mainActivity.mTitleBar.setRightTextClickListener(null);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden == false) {
            initialTitle();
            // Redraws the dots each time the fragment is shown, from the static flags.
            hashMsg();
        }
        super.onHiddenChanged(hidden);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_alert_msg, container, false);
        return rootView;
    }

    @SuppressWarnings("unused")
    private void getAlarmTypeList() {
        String userId = GlobalParams.instance.user.id;
        String imei = GlobalParams.instance.getDefCarIMEI();
        Request.getAlarmType(mainActivity, userId, imei, new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.AlarmType>>>() {
            @Override
            public void onSuccess(ATParams.BaseBean<List<ATParams.AlarmType>> object) {
                if (object.code != 0) {
                    toast(object.msg);
                } else {

                    if (object != null && object.data != null) {
                        for (ATParams.AlarmType alarmType : object.data) {
                            LogUtil.log("alarmtype", alarmType.toString());
                        }
                    }

                }

            }

            @Override
            public void onFailure(int statusCode, String error, Throwable throwable) {

            }
        });
    }

    private void initView(View rootView) {
        mOdbView = rootView.findViewById(R.id.alarm_odb_option);
        mWeiLanView = rootView.findViewById(R.id.alarm_weilan_option);
        mOtherView = rootView.findViewById(R.id.alarm_other_option);
        alarm_obd_red_point = (ImageView) rootView.findViewById(R.id.alarm_obd_red_point);
        alarm_weilan_red_point = (ImageView) rootView.findViewById(R.id.alarm_weilan_red_point);
        alarm_other_red_point = (ImageView) rootView.findViewById(R.id.alarm_other_red_point);
        hashMsg();
        // Registered on the activity here and unregistered in onDestroy. The receiver field gates
        // unregistering, so nothing is removed if this never ran.
        registerReceiver();
        mOdbView.setOnClickListener(this);
        mWeiLanView.setOnClickListener(this);
        mOtherView.setOnClickListener(this);
    }

    private void hashMsg() {
        if (typeObd) {
            alarm_obd_red_point.setVisibility(View.VISIBLE);
        } else {
            alarm_obd_red_point.setVisibility(View.GONE);
        }
        if (typeFence) {
            alarm_weilan_red_point.setVisibility(View.VISIBLE);
        } else {
            alarm_weilan_red_point.setVisibility(View.GONE);
        }
        if (typeOther) {
            alarm_other_red_point.setVisibility(View.VISIBLE);
        } else {
            alarm_other_red_point.setVisibility(View.GONE);
        }

    }

    @Override
    public void onDestroy() {
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // An unknown id still starts AlarmMsgActivity, without the pager and id extras.
        Intent intent = new Intent(mainActivity, AlarmMsgActivity.class);
        switch (id) {
            case R.id.alarm_odb_option:
                alarm_obd_red_point.setVisibility(View.GONE);
                typeObd = false;
                // Each pager value is paired with the type string the receiver uses: obd,
                // geozone, other.
                intent.putExtra("pager", AlarmMsgActivity.ALARM_MSG_LIST_ODB);
                intent.putExtra("id", "obd");
                break;
            case R.id.alarm_weilan_option:
                alarm_weilan_red_point.setVisibility(View.GONE);
                typeFence = false;
                intent.putExtra("pager", AlarmMsgActivity.ALARM_MSG_LIST_FENCE);
                intent.putExtra("id", "geozone");
                break;
            case R.id.alarm_other_option:
                alarm_other_red_point.setVisibility(View.GONE);
                typeOther = false;
                intent.putExtra("pager", AlarmMsgActivity.ALARM_MSG_LIST_OTHER);
                intent.putExtra("id", "other");
                break;
            default:
                break;
        }
        mainActivity.startActivity(intent);

    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ALARM_ACTION);
        receiver = new MyReceiver();
        getActivity().registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null)
            getActivity().unregisterReceiver(receiver);
    }

    private class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a "type" extra throws at type.equals. Unknown types change
            // nothing.
            if (intent.getAction().equals(ALARM_ACTION)) {
                String type = intent.getStringExtra("type");
                if (type.equals("obd")) {
                    alarm_obd_red_point.setVisibility(View.VISIBLE);
                } else if (type.equals("geozone")) {
                    alarm_weilan_red_point.setVisibility(View.VISIBLE);
                } else if (type.equals("other")) {
                    alarm_other_red_point.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
