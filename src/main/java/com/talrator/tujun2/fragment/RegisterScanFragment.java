package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.zxing.CaptureActivity;
import com.fennovel.anbeisi.R;

/**
 * Page 6: scans the device code. The scanner opens when the page is first shown (and again from
 * its button); a scanned IMEI goes through the same chain as on pages 5 and 7: login with the
 * registration account when registering, validateDevice, then AddOrEditCarActivity (type 2), whose
 * result 100 leads to page 8.
 */
public class RegisterScanFragment extends BaseFragment implements View.OnClickListener {
    private static final int SCANNIN_GREQUEST_CODE = 1;
    private static final int ADD_CAR_REQUEST_CODE = 100;

    LoginActivity loginActivity = null;
    private String mIMEI;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_register_scan, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.btn_scan).setOnClickListener(this);
        initTitleBar();
        if (savedInstanceState == null) {
            startScan();
        }
    }

    private void initTitleBar() {
        loginActivity.mTitleBarView.setVisibility(View.VISIBLE);
        loginActivity.mTitleBarView.setTitleText(R.string.add_device);
        loginActivity.mTitleBarView.setLeftText(R.string.back);
        loginActivity.mTitleBarView.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back from this page returns the host to page 5.
                loginActivity.showFragment(5);
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            initTitleBar();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_scan) {
            startScan();
        }
    }

    private void startScan() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), CaptureActivity.class);
        startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCANNIN_GREQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            String scanned = data.getStringExtra("result");
            // Device codes are digits only.
            if (scanned == null || !scanned.matches("[0-9]+")) {
                toast(R.string.check_your_number);
                return;
            }
            mIMEI = scanned;
            loginActivity.setExtraData("carimei", mIMEI);
            showProgressDialog(getString(R.string.dev_adding));
            if (loginActivity.mInTag == LoginActivity.IN_DEF) {
                login();
            } else {
                validateDevice();
            }
        } else if (requestCode == ADD_CAR_REQUEST_CODE && resultCode == 100) {
            loginActivity.showFragment(8);
        }
    }

    /**
     * While registering, logs in with the account made on pages 3 and 4 before the device check,
     * which needs the user id.
     */
    private void login() {
        Request.login(getActivity(), loginActivity.getExtraData("regph"), loginActivity.getExtraData("regpwd"),
                new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {
                    @Override
                    public void onSuccess(ATParams.BaseBean<ATParams.LoginRspData> bean) {
                        if (bean.code == 0) {
                            GlobalParams.instance.user = bean.data;
                            SharedPref.instance.setUserLogin(bean.data.id, loginActivity.getExtraData("regph"), loginActivity.getExtraData("regpwd"));
                            GlobalParams.instance.isShowWindow = true;
                            validateDevice();
                        } else {
                            closeProgressDialog();
                            toast(bean.msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                        closeProgressDialog();
                    }
                });
    }

    private void validateDevice() {
        Request.validateDevice(getActivity(), GlobalParams.instance.user.id, mIMEI,
                new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                    @Override
                    public void onSuccess(ATParams.BaseBean bean) {
                        closeProgressDialog();
                        if (bean.code == 0) {
                            ATParams.Car vCar = new ATParams.Car();
                            vCar.imei = mIMEI;
                            Intent vIntent = new Intent(getActivity(), AddOrEditCarActivity.class);
                            vIntent.putExtra("car", vCar);
                            vIntent.putExtra("type", 2);
                            vIntent.putExtra("top_title", getString(R.string.add_car));
                            startActivityForResult(vIntent, ADD_CAR_REQUEST_CODE);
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
