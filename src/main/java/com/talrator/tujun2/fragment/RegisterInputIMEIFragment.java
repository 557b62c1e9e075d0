/*
 * Handles the step where the user types either a device IMEI or a SIM number, chosen by the host's
 * mAddType ("sim" in any letter case selects SIM). Next validates the text and posts a message to
 * mHandler, which runs network requests one after another. For a SIM it binds the number to the
 * host's mImei, saves it and finishes the activity with result 100. For an IMEI it first logs in
 * with the stored "regph"/"regpwd" pair when mInTag is IN_DEF, then validates the device and opens
 * AddOrEditCarActivity for result. A returned result of 100 moves on to the active-device
 * fragment. The progress dialog opened on Next is closed by whichever request ends the chain.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AddOrEditCarActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class RegisterInputIMEIFragment extends BaseFragment implements
        View.OnClickListener {

    /**
     * Values for Message.what read by mHandler. onClick posts the first step, and the login step
     * posts the check step itself when it succeeds.
     */
    private static final int MSG_REG_ADD_LOGIN= 1;
    private static final int MSG_REG_ADD_CHECK_IMEI= 2;
    private static final int MSG_REG_ADD_IMEI= 3;
    private static final int MSG_REG_ADD_SIM= 4;

    LoginActivity loginActivity = null;
    private EditText etIMEI;
    /**
     * Holds the text entered at the last valid Next, in both SIM and IMEI mode; the handler's
     * requests read it.
     */
    private String mIMEI = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_register_inputimei, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        etIMEI = (EditText) getView().findViewById(R.id.edit_input_imei);
        // equalsIgnoreCase is called on mAddType itself, so it must be non-null by the time the
        // view is set up.
        if(loginActivity.mAddType.equalsIgnoreCase("sim")){
            etIMEI.setHint(R.string.input_sim);
        }
        etIMEI.setInputType(InputType.TYPE_CLASS_PHONE);
        Button nextButton = (Button) getView().findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        initTitleBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fragment moves on only when both the request code and the result code are 100. Any
        // other result leaves the input page showing.
        if(requestCode == 100 && resultCode == 100){
            loginActivity.showFragment(FragID.FRG_ACTIVE_DEVICE);
        }
    }

    /**
     * The title follows the mode, and Back returns to the add-device fragment.
     */
    private void initTitleBar(){
        if(loginActivity.mAddType.equalsIgnoreCase("sim")){
            loginActivity.mTitleBarView.setTitleText(R.string.input_sim);
        }
        else{
            loginActivity.mTitleBarView.setTitleText(R.string.input_imei);
        }
        loginActivity.mTitleBarView.setLeftText(R.string.back);
        loginActivity.mTitleBarView.setLeftTextClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                switch(v.getId()){
                    case R.id.tv_left:
                        loginActivity.showFragment(FragID.FRG_ADD_DEVICE);
                        break;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // On re-show only the title text is reset. The typed text is kept and the left button is
        // not re-bound.
        if(!hidden){
            loginActivity.mTitleBarView.setTitleText(loginActivity.mAddType.equalsIgnoreCase("sim") ? R.string.input_sim : R.string.input_imei);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // An empty field gets a mode-specific toast. The 20-character limit applies only
                // in SIM mode, so an IMEI of any non-zero length passes to the server.
                if(etIMEI.getText().toString().equals("")){
                    if(loginActivity.mAddType.equalsIgnoreCase("sim")){
                        toast(R.string.sim_is_not_null);
                    }
                    else{
                        toast(R.string.imei_is_not_null);
                    }
                }
                else if((etIMEI.getText().length() > 20) && loginActivity.mAddType.equalsIgnoreCase("sim")){
                    toast(R.string.sim_is_too_long);
                }
                else{
                    Message m = new Message();
                    mIMEI = etIMEI.getText().toString();
                    if(loginActivity.mAddType.equalsIgnoreCase("sim")){
                        // Stored under "sim" so the MSG_REG_ADD_SIM branch can read it back from
                        // the host.
                        loginActivity.setExtraData("sim",mIMEI);
                        m.what = MSG_REG_ADD_SIM;
                    }
                    else{
                        loginActivity.setExtraData("carimei",mIMEI);
                        // When mInTag is IN_DEF, the fragment first logs in with the
                        // "regph"/"regpwd" pair stored by the earlier steps. When it is IN_ADDCAR,
                        // login is skipped and the IMEI check runs directly.
                        if (loginActivity.mInTag == LoginActivity.IN_DEF){
                            m.what = MSG_REG_ADD_LOGIN;
                        }
                        else if(loginActivity.mInTag == LoginActivity.IN_ADDCAR){
                            m.what = MSG_REG_ADD_CHECK_IMEI;
                        }
                    }
                    // sendMessage queues the step on the handler's looper, so the request starts
                    // after onClick returns. The dialog shown next is already up by then.
                    mHandler.sendMessage(m);
                    showProgressDialog((getString(R.string.loading_device)));
                }

                break;
        }
    }

    /**
     * Each case starts one request. Later steps are reached by posting the next what value from a
     * success callback, never by falling through.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case MSG_REG_ADD_LOGIN:
                    // Logs in with the account and password saved by the two earlier registration
                    // fragments. On success the user is put into GlobalParams, which the IMEI
                    // check reads for user.id, and the login is saved through SharedPref before
                    // the check is posted. The dialog stays open across that hop and is closed
                    // here only on a rejection or failure.
                    Request.login(getActivity(), loginActivity.getExtraData("regph"), loginActivity.getExtraData("regpwd"), new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean<ATParams.LoginRspData> bean) {
                            if (bean.code == 0) {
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
                    // Needs GlobalParams.instance.user to be set: by the login above on the IN_DEF
                    // path, or already present on the IN_ADDCAR path. On success a Car carrying
                    // only the IMEI is passed to AddOrEditCarActivity with type 2, under request
                    // code 100, which onActivityResult matches.
                    Request.validateDevice(getActivity(), GlobalParams.instance.user.id,mIMEI, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                ATParams.Car vCar = new ATParams.Car();
                                vCar.imei = mIMEI;
                                Intent vIntent = new Intent(getActivity(), AddOrEditCarActivity.class);
                                vIntent.putExtra("car",vCar);
                                vIntent.putExtra("top_title",getString(R.string.add_car));
                                vIntent.putExtra("type", 2);
                                startActivityForResult(vIntent,100);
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
                    Request.addDeviceToUser(getActivity(), GlobalParams.instance.user.id, "", "", mIMEI, new ObjectHttpResponseHandler<ATParams.BaseBean>() {

                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                ATParams.Car vCar = new ATParams.Car();
                                vCar.imei = mIMEI;
                                Intent vIntent = new Intent(getActivity(), AddOrEditCarActivity.class);
                                vIntent.putExtra("car",vCar);
                                vIntent.putExtra("top_title",getString(R.string.add_car));
                                vIntent.putExtra("type", 2);
                                startActivityForResult(vIntent,100);
                            } else {
                                toast(R.string.send_failure_and_error_code);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            closeProgressDialog();
                        }
                    });
                    break;
                case MSG_REG_ADD_SIM:
                    // Reads the SIM back from the host's extra data, which holds the same text as
                    // mIMEI in SIM mode.
                    bundleDevice(loginActivity.getExtraData("sim"));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Binds the SIM to the device IMEI held by the host. Code 0 saves it as the default SIM, sets
     * result 100 on the activity and finishes it. Code 12001 gets the already-bound message, and
     * any other code shows the server's text.
     */
    private void bundleDevice(final String sim){
        Request.bundleDeviceSim(getActivity(),loginActivity.mImei,sim, new ObjectHttpResponseHandler<ATParams.BaseBean>(){
            @Override
            public void onSuccess(ATParams.BaseBean bean) {
                closeProgressDialog();
                if(bean.code == 0){
                    toast(R.string.sim_bundle_success);
                    SharedPref.instance.setDefSIM(sim);
                    loginActivity.setResult(100);
                    loginActivity.doFinish();
                }
                else if(bean.code == 12001){
                    toast(R.string.sim_had_been_bundle);
                }
                else{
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
