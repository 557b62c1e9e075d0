/*
 * Switch that turns the fence (geozone) alarm of the default car on or off, plus a row that opens
 * the fence map screen, hosted in MainActivity. When the activity is created, the view is
 * registered with mainActivity.dl, the title bar is set up, and the current alarm status is
 * fetched to set the checkbox. A user toggle sends 1 or 0 through Request.enabledGeozone. When the
 * request fails or returns a nonzero code, the box is flipped back. Every programmatic setChecked
 * runs with the listener detached, so it sends no request.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.SetFenceAlertMapActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;

public class FenceAlerFragment extends BaseFragment implements View.OnClickListener {

    CheckBox mBox;

    MainActivity mainActivity = null;

    /**
     * Shared listener, detached around each programmatic change. Example: a user check gives
     * enable 1, an uncheck gives 0.
     */
    CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setFenceAlert(isChecked ? 1 : 0);
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fence_alert, null);
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs a MainActivity host, since mainActivity is used without a check; the matching
        // removeIgnoredView is in onDestroyView.
        mainActivity.dl.addIgnoredView(getView());
        initView();
        // Runs after initView so mBox exists when the response arrives.
        getData();
    }

    @Override
    public void onDestroyView() {
        mainActivity.dl.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initTitle();

        }
    }

    private void initView() {
        initTitle();
        findViewById(R.id.set_fence_alert).setOnClickListener(this);
        mBox = (CheckBox) findViewById(R.id.set_open_fend);
        mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private void initTitle() {


        titleBarModle.setRightText(null);
        titleBarModle.setRightBtnImage(-1);
        // The back text and its handler are set only when Constant.MAP_TYPE is "baidu", ignoring
        // case.
        if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {
            titleBarModle.setLeftBtnImage(-1);
            titleBarModle.setLeftText(R.string.back);
            titleBarModle.setLeftTextClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager fm = mainActivity.getFmgr();
                    // Pops synchronously, then tells the fragment whose tag matches the new top
                    // entry's name that it is visible again, so it can restore its title; at least
                    // one entry must remain after the pop.
                    fm.popBackStackImmediate();
                    fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName())
                            .onHiddenChanged(false);
                }
            });
        }
    }

    private void getData() {
        showProgressDialog(getString(R.string.on_loading));
        String imei = GlobalParams.instance.getDefCarIMEI();
        Request.getGeozoneAlarmStatus(activity, imei, new ObjectHttpResponseHandler<ATParams.BaseBean<Integer>>() {
            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }

            @Override
            public void onSuccess(ATParams.BaseBean<Integer> bean) {
                closeProgressDialog();
                if (bean.code == 0) {
                    // Detached so that showing the server state does not send it straight back as
                    // a change.
                    mBox.setOnCheckedChangeListener(null);
                    // Values other than 0 or 1 leave the box as it is.
                    if (bean.data == 1) {
                        mBox.setChecked(true);
                    } else if (bean.data == 0) {
                        mBox.setChecked(false);
                    }
                    mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                }
            }
        });
    }

    public void setFenceAlert(final int enable) {
        String imei = GlobalParams.instance.getDefCarIMEI();
        Request.enabledGeozone(activity, imei, enable, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                mBox.setOnCheckedChangeListener(null);
                // Reverts the user's toggle: a failed enable (1) leaves the box unchecked, a
                // failed disable leaves it checked.
                mBox.setChecked(enable == 1 ? false : true);
                mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
            }

            @Override
            public void onSuccess(ATParams.BaseBean bean) {
                // Code 0 keeps the user's choice; any other code shows the message and reverts the
                // box.
                if (bean.code != 0) {
                    toast(bean.msg);
                    mBox.setOnCheckedChangeListener(null);
                    mBox.setChecked(enable == 1 ? false : true);
                    mBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
                }
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.set_fence_alert:
                // The map screen is opened only once a car is selected in GlobalParams.
                if (GlobalParams.instance.car == null) {
                    toast(R.string.please_select_car);
                } else {
                    startActivity(SetFenceAlertMapActivity.class, putTitle(getString(R.string.fence_setting)));
                }
                break;
        }
    }
}
