/*
 * Edit form for a car, shown inside LoginActivity, that sends the car style, car number, device
 * name and a device IMEI to the server through Request.editCarInfo. onAttach keeps the host only
 * when it is a LoginActivity, and onActivityCreated sets the shared title bar and binds the views.
 * Tapping the style row opens BrandActivity with request code 100, and onActivityResult writes the
 * chosen name into the style field. Next checks that the car number is filled in, submits, and on
 * server code 0 asks LoginActivity to show the active-device fragment.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.BrandActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class CarEditFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Stays null unless the host is a LoginActivity; the title-bar updates check for that, but the
     * submit path and startActivity use it directly.
     */
    LoginActivity loginActivity = null;

    Button nextButton;
    RelativeLayout carSytleSelectLayout;
    TextView carStyleEditText;
    EditText carNumEditText;
    EditText carName;
    /**
     * Brand id returned by BrandActivity; empty until a selection comes back.
     */
    String mBrandId = "";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof LoginActivity) {
            this.loginActivity = (LoginActivity) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_car_edit, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loginActivity != null) {
            // mTitleBarView is static on LoginActivity, so every fragment in that activity shares
            // it.
            LoginActivity.mTitleBarView.setVisibility(View.VISIBLE);
            LoginActivity.mTitleBarView.setTitleText(R.string.edit_car);
        }

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        carSytleSelectLayout = (RelativeLayout) getView().findViewById(R.id.rel_select_car_style);
        carSytleSelectLayout.setOnClickListener(this);
        nextButton = (Button) getView().findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);

        carStyleEditText = (TextView) getView().findViewById(R.id.edit_car_style);
        carNumEditText = (EditText) getView().findViewById(R.id.edit_car_nums);
        carName = (EditText) getView().findViewById(R.id.edit_device_name);
    }

    /**
     * A requestCode of 0 or more routes the answer back to onActivityResult; a negative one starts
     * the activity with no result expected.
     */
    @Override
    public void startActivity(Class<?> cls, android.os.Bundle bundle, int requestCode) {

        Intent intent = new Intent(loginActivity, cls);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        if (requestCode >= 0) {
            startActivityForResult(intent, requestCode);
        } else {
            startActivity(intent);
        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // BrandActivity must reply with result code 100 as well; any other reply leaves the
        // previous style and id in place.
        if (requestCode == 100 && resultCode == 100) {
            String mBrandName = data.getStringExtra("name");
            // getStringExtra gives null when the extra is missing, so mBrandId may end up null.
            mBrandId = data.getStringExtra("id");
            carStyleEditText.setText(mBrandName);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Restores this fragment's title when it is shown again, since other fragments change the
        // shared title bar.
        if (!hidden) {
            if (loginActivity != null) {
                LoginActivity.mTitleBarView.setTitleText(R.string.edit_car);
            }
        }
    }

    @Override
    public Bundle putTitle(String s) {
        Bundle bd = new Bundle();
        // The launched activity receives its title under the key "top_title".
        bd.putString("top_title", s);
        return bd;
    }

    /**
     * Only the car number is required; the style and device name may be empty.
     */
    public boolean validate() {

        boolean result = true;

        if (!carNumEditText.getText().toString().isEmpty()) {
            result = true;
        } else {
            toast(R.string.car_no_is_not_null);

            result = false;
        }

        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_next:
                if (validate()) {
                    String mCarStyle = carStyleEditText.getText().toString();
                    String mCarNo = carNumEditText.getText().toString();
                    // The IMEI comes from LoginActivity's extras under "carimei".
                    String mDeviceIMEI = loginActivity.getExtraData("carimei");
                    String mDeviceName = carName.getText().toString();
                    
                    // Both callbacks close this dialog.
                    showProgressDialog(getString(R.string.saving_data));
                    Request.editCarInfo(getActivity(), GlobalParams.instance.user.id, mCarStyle, mCarNo, mDeviceIMEI, mDeviceName, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            // On code 0 the flow moves to the next fragment; otherwise the
                            // server's message is shown and the form stays open for another try.
                            if (bean.code == 0) {
                                loginActivity.showFragment(FragID.FRG_ACTIVE_DEVICE);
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
                break;
            case R.id.rel_select_car_style:
                Class<?> cls = BrandActivity.class;
                Bundle bd = putTitle(getString(R.string.truck_car_type_title));
                // Request code 100 is the value onActivityResult checks for.
                startActivity(cls, bd, 100);
                break;
        }
    }

}
