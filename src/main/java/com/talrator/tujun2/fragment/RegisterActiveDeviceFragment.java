package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;

import java.util.List;

/**
 * Page 8, shown once a car has been added (AddOrEditCarActivity result 100, or the car edit page).
 * It shows the new car and, on its button, leads into MainActivity after registration, or returns
 * result 100 to the screen that asked for the car otherwise.
 */
public class RegisterActiveDeviceFragment extends BaseFragment implements View.OnClickListener {
    LoginActivity loginActivity = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_register_active, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getView().findViewById(R.id.btn_active_done).setOnClickListener(this);
        initTitleBar();
        showCar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            initTitleBar();
            showCar();
        }
    }

    private void initTitleBar() {
        loginActivity.mTitleBarView.setVisibility(View.VISIBLE);
        if (loginActivity.mInTag == LoginActivity.IN_DEF) {
            loginActivity.mTitleBarView.setTitleText(R.string.reg_ok);
        } else {
            loginActivity.mTitleBarView.setTitleText(R.string.add_car);
        }
        // The car is added already, so there is no step to go back to.
        loginActivity.mTitleBarView.setLeftText((String) null);
        loginActivity.mTitleBarView.setLeftTextClickListener(null);
    }

    /**
     * The added car is the one whose IMEI the earlier pages stored as "carimei"; its details come
     * from the user's car list on the server, which confirms that the car is there.
     */
    private void showCar() {
        String imei = loginActivity.getExtraData("carimei");
        if (imei == null || imei.length() == 0) {
            imei = GlobalParams.instance.getDefCarIMEI();
        }
        final String carImei = imei;
        setText(R.id.tv_active_imei, imei);
        Request.getCarList(getActivity(), GlobalParams.instance.user.id,
                new ObjectHttpResponseHandler<ATParams.BaseBean<List<ATParams.Car>>>() {
                    @Override
                    public void onSuccess(ATParams.BaseBean<List<ATParams.Car>> bean) {
                        if (bean.code != 0) {
                            toast(bean.msg);
                            return;
                        }
                        if (getView() == null) {
                            return;
                        }
                        for (ATParams.Car car : bean.data) {
                            if (carImei.equals(car.imei)) {
                                setText(R.id.tv_active_name, car.deviceName);
                                setText(R.id.tv_active_no, car.plateNum);
                                setText(R.id.tv_active_model, car.carModels);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                    }
                });
    }

    private void setText(int id, String text) {
        ((TextView) getView().findViewById(id)).setText(text == null ? "" : text);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_active_done) {
            return;
        }
        if (loginActivity.mInTag == LoginActivity.IN_DEF) {
            // Registration is complete: the user logged in on the add-device page, so
            // MainActivity loads the car list for that user.
            Intent intent = new Intent();
            intent.setClass(getActivity(), MainActivity.class);
            startActivity(intent);
            loginActivity.finish();
        } else {
            loginActivity.setResult(100);
            loginActivity.doFinish();
        }
    }
}
