/*
 * Scans a code and, depending on the hosting LoginActivity's mode, turns it into a device check, a
 * login followed by a device check, or a SIM binding. onActivityResult validates the scanned
 * string and posts a message to mHandler. mHandler runs the network request for that message, and
 * the login request posts the next message once it succeeds. A successful device check opens
 * AddOrEditCarActivity under request code 100. A result code of 100 from it advances to the device
 * activation fragment. SIM binding goes through bundleDevice and finishes the host activity on
 * success.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.zxing.CaptureActivity;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adds a device by scanning a code, either while registering (mInTag IN_DEF) or from the car
 * list. In "sim" mode it binds a SIM number instead.
 */
public class RegisterAddDeviceFragment extends BaseFragment implements View.OnClickListener {
    LoginActivity loginActivity = null;
    /**
     * Request code for the scanner. The car form is started separately with code 100, which
     * onActivityResult also handles.
     */
    private static final  int SCANNIN_GREQUEST_CODE = 1;
    /**
     * Message kinds for mHandler. LOGIN leads on to CHECK_IMEI, and IMEI and SIM each start one
     * request.
     */
    private static final int MSG_REG_ADD_LOGIN = 1;
    private static final int MSG_REG_ADD_CHECK_IMEI = 2;
    private static final int MSG_REG_ADD_IMEI = 3;
    private static final int MSG_REG_ADD_SIM = 4;
    /**
     * mIMEI holds the last scanned code in every mode. mSim receives a copy only in SIM mode.
     */
    private String mIMEI = null, mSim = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a LoginActivity. The mode flags, extras and title bar
        // used throughout come from it.
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration mode (IN_DEF) uses the register layout, and every other mode uses the
        // car-list layout.
        if (loginActivity.mInTag == LoginActivity.IN_DEF) {
            return inflater.inflate(R.layout.layout_register_adddevice, container, false);

        } else {
            return inflater.inflate(R.layout.layout_carlist_adddevice, container, false);

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loginActivity.mTitleBarView.setTitleText(R.string.add_device);
        // Both layouts must contain btn_adddevice and tv_input_imei, since both views are looked
        // up whichever layout was inflated.
        Button nextButton = (Button) getView().findViewById(R.id.btn_adddevice);
        nextButton.setOnClickListener(this);
        TextView imeiTextView = (TextView) getView().findViewById(R.id.tv_input_imei);
        imeiTextView.setOnClickListener(this);
        // initTitleBar runs after the title set above, so its mode-dependent title replaces it.
        initTitleBar();
    }

    private void initTitleBar() {
        loginActivity.mTitleBarView.setVisibility(View.VISIBLE);
        if (loginActivity.mInTag == LoginActivity.IN_DEF) {
            loginActivity.mTitleBarView.setTitleText(R.string.reg_ok);
        } else {
            // Outside registration mode mAddType must be non-null, because equalsIgnoreCase is
            // called on it. SIM mode also relabels the manual-entry text and the scan hint.
            if (loginActivity.mAddType.equalsIgnoreCase("sim")) {
                loginActivity.mTitleBarView.setTitleText(R.string.bundle_sim);
                ((TextView)findViewById(R.id.tv_input_imei)).setText(R.string.input_sim_by_self);
                ((TextView)findViewById(R.id.scan_hint)).setText(R.string.scan_sim_in_package);
            } else {
                loginActivity.mTitleBarView.setTitleText(R.string.add_device);
            }
        }
        loginActivity.mTitleBarView.setLeftText(R.string.back);
        loginActivity.mTitleBarView.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when the clicked view is tv_left. Registration mode goes back to the
                // login fragment, and any other mode closes the whole activity.
                switch (v.getId()) {
                    case R.id.tv_left:
                        if (loginActivity.mInTag == LoginActivity.IN_DEF) {
                            loginActivity.showFragment(FragID.FRG_LOGIN);
                        } else {
                            loginActivity.finish();
                        }
                        break;
                    default:
                        break;
                }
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
        // The scan button opens CaptureActivity for a result. The manual-entry text switches to
        // the IMEI input fragment instead.
        switch (v.getId()) {
            case R.id.btn_adddevice:
                Intent intent = new Intent();
                intent.setClass(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
                break;
            case R.id.tv_input_imei:
                loginActivity.showFragment(FragID.FRG_INPUT_IMEI);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNIN_GREQUEST_CODE:
                // Only RESULT_OK is handled, so a cancelled scan changes nothing. The scanned text
                // arrives in the "result" extra.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    Log.d("test", bundle.getString("result"));
                    Message m = new Message();
                    mIMEI = bundle.getString("result");
                    // In SIM mode a code longer than 20 characters is rejected before the digit
                    // check. For example, a 21-character scan gives the too-long toast and sends
                    // no message.
                    if (this.mIMEI.length() > 20 && this.loginActivity.mAddType.equalsIgnoreCase("sim")) {
                        toast(R.string.sim_is_too_long);
                        return;
                    }
                    // matches() requires the whole string to be digits. Because of the star, an
                    // empty result also passes.
                    Pattern vPattern = Pattern.compile("[0-9]*");
                    Matcher vMatcher = vPattern.matcher(mIMEI);
                    if (vMatcher.matches()) {
                        // SIM mode binds the number directly. Otherwise the code is stored as the
                        // carimei extra. Registration mode logs in first, since the user was only
                        // just registered, and add-car mode validates at once. Any other mInTag
                        // leaves what at 0, which the handler has no case for.
                        if (this.loginActivity.mAddType.equalsIgnoreCase("sim")) {
                            this.mSim = mIMEI;
                            m.what = MSG_REG_ADD_SIM;
                        }else {
                            this.loginActivity.setExtraData("carimei", mIMEI);
                            if (this.loginActivity.mInTag == LoginActivity.IN_DEF) {
                                m.what = MSG_REG_ADD_LOGIN;
                            } else if (this.loginActivity.mInTag == LoginActivity.IN_ADDCAR) {
                                m.what = MSG_REG_ADD_CHECK_IMEI;
                            }
                        }
                        mHandler.sendMessage(m);
                        // The dialog is closed inside the request callbacks started by the
                        // handler.
                        showProgressDialog(getString(R.string.dev_adding));
                    } else {
                        toast(R.string.check_your_number);
                    }
                }
                break;
            // Result from the car form started by the handler. Result code 100 moves on to the
            // device activation fragment.
            case 100:
                if (resultCode == 100) {
                    loginActivity.showFragment(FragID.FRG_ACTIVE_DEVICE);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Each case starts one request. The LOGIN chain continues by sending another message from its
     * success callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_REG_ADD_LOGIN:
                    // Logs in with the phone number and password stored as the regph and regpwd
                    // extras during registration.
                    Request.login(getActivity(), loginActivity.getExtraData("regph"), loginActivity.getExtraData("regpwd"), new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean<ATParams.LoginRspData> bean) {
                            if (bean.code == 0) {
                                // The user must be stored before CHECK_IMEI is posted, because
                                // that case reads GlobalParams.instance.user.id. The same
                                // credentials are also saved to SharedPref.
                                GlobalParams.instance.user = bean.data;
                                SharedPref.instance.setUserLogin(bean.data.id, loginActivity.getExtraData("regph"), loginActivity.getExtraData("regpwd"));
                                GlobalParams.instance.isShowWindow = true;
                                Message m = new Message();
                                m.what = MSG_REG_ADD_CHECK_IMEI;
                                mHandler.sendMessage(m);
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
                    break;
                case MSG_REG_ADD_CHECK_IMEI:
                    // Server check of the scanned IMEI for the current user. On code 0 the car
                    // form opens with only the IMEI filled in, type 2 and the add-car title.
                    Request.validateDevice(getActivity(), GlobalParams.instance.user.id, mIMEI, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                ATParams.Car vCar = new ATParams.Car();
                                vCar.imei = mIMEI;
                                Intent vIntent = new Intent(getActivity(), AddOrEditCarActivity.class);
                                vIntent.putExtra("car", vCar);
                                vIntent.putExtra("type", 2);
                                vIntent.putExtra("top_title", getResources().getString(R.string.add_car));
                                startActivityForResult(vIntent, 100);
                            } else {
                                toast(bean.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            closeProgressDialog();

                        }
                    });
                    break;
                case MSG_REG_ADD_IMEI:
                    //添加设备
                    Request.addDeviceToUser(getActivity(), GlobalParams.instance.user.id, "", "", mIMEI, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                ATParams.Car vCar = new ATParams.Car();
                                vCar.imei = mIMEI;
                                Intent vIntent = new Intent(getActivity(), AddOrEditCarActivity.class);
                                vIntent.putExtra("car", vCar);
                                vIntent.putExtra("type", 2);
                                vIntent.putExtra("top_title", getResources().getString(R.string.add_car));
                                startActivityForResult(vIntent, 100);
                            } else {
                                toast(bean.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            closeProgressDialog();
                        }
                    });
                    break;
                case MSG_REG_ADD_SIM:
                    //绑定sim卡
                    RegisterAddDeviceFragment.this.bundleDevice(RegisterAddDeviceFragment.this.mSim);
                    break;
            }
        }
    };

    /**
     * Binds sim to loginActivity.mImei, not to the scanned code. On code 0 the number is saved as
     * the default SIM and the host finishes with result code 100. A nonzero code only shows the
     * server message.
     */
    private void bundleDevice(final String sim) {
        Request.bundleDeviceSim(this.getActivity(), this.loginActivity.mImei, sim, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
            @Override
            public void onSuccess(ATParams.BaseBean bean) {
                RegisterAddDeviceFragment.this.closeProgressDialog();
                if (bean.code == 0) {
                    toast(R.string.sim_bundle_success);
                    //保存sim卡号
                    SharedPref.instance.setDefSIM(sim);
                    loginActivity.setResult(100);
                    loginActivity.doFinish();
                } else {
                    toast(bean.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                RegisterAddDeviceFragment.this.closeProgressDialog();
            }
        });
    }
}
