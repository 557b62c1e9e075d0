/*
 * Runs the first registration step: the user enters a phone number or email, asks the server for a
 * verification code, then submits that code. The views and the countdown mTask are set up in
 * onActivityCreated, so they exist before any click reaches onClick. mTask starts when a code is
 * requested and stops on a server rejection, a request failure, hiding or destroy, which
 * re-enables the request button. A verified code stores the account under "regph" in the host
 * LoginActivity and switches to the set-password fragment, which reads that value.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.TimerTasks;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class RegisterCountFragment extends BaseFragment implements View.OnClickListener {

    Button nextButton;
    Button clearCountButton;
    Button clearIndentityButton;
    Button getCodeButton;
    EditText countTextView;
    EditText codeTextView;

    LoginActivity loginActivity = null;
    private TimerTasks mTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a LoginActivity; the title bar,
        // shared extra data and fragment switching all go through this reference.
        loginActivity = (LoginActivity)activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_register_register, container, false);

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // startTask disables the request button, each runTask tick writes the remaining time plus
        // the seconds label into it, and both stopTask and the final tick (bEnd) re-enable it and
        // restore its label. The callbacks use getCodeButton, which is assigned a few lines below;
        // no callback runs before that, because mTask is only started from a click.
        mTask = new TimerTasks(getActivity(),60,1, new TimerTasks.ITimerTask() {
            @Override
            public void stopTask() {
                getCodeButton.setEnabled(true);
                getCodeButton.setText(getResources().getString(R.string.get_verification_code));
            }

            @Override
            public void startTask() {
                getCodeButton.setEnabled(false);
            }

            @Override
            public void runTask(boolean bEnd,int time) {
                if(bEnd){
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText(getResources().getString(R.string.get_verification_code));
                }
                else{
                    getCodeButton.setText(time + getResources().getString(R.string.seconds));
                }
            }
        });

        // Views are looked up here because getView() returns the view inflated in onCreateView
        // only after that method has returned.
        nextButton = (Button)getView().findViewById(R.id.btn_next);
        clearCountButton = (Button)getView().findViewById(R.id.btn_clear_count);
        clearIndentityButton = (Button)getView().findViewById(R.id.btn_clear_indentify);
        getCodeButton = (Button)getView().findViewById(R.id.btn_get_code);
        countTextView = (EditText) getView().findViewById(R.id.edit_register_phone);
        codeTextView = (EditText) getView().findViewById(R.id.edit_identifying_code);
        // Gives the code field the phone-style keypad.
        codeTextView.setInputType(InputType.TYPE_CLASS_PHONE);
        clearCountButton.setOnClickListener(this);
        clearIndentityButton.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        initTitleBar();
    }

    /**
     * The title bar belongs to the activity and other fragments change it, so this is re-run each
     * time the page is shown. Back returns to the login fragment.
     */
    private void initTitleBar(){
        loginActivity.mTitleBarView.setVisibility(View.VISIBLE);
        loginActivity.mTitleBarView.setTitleText(R.string.regist);
        loginActivity.mTitleBarView.setLeftText(R.string.back);
        loginActivity.mTitleBarView.setLeftTextClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The listener acts only when the clicked view's id is tv_left; any other id falls
                // through and does nothing.
                switch(v.getId()){
                    case R.id.tv_left:
                        loginActivity.showFragment(FragID.FRG_LOGIN);
                        break;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding stops the countdown, so the request button is enabled again when the page
        // returns. Showing it reclaims the title bar and empties both fields.
        if(hidden){
            mTask.stop();
        }else{
            initTitleBar();
            clearCountAndPwd();
        }
    }

    @Override
    public void onDestroy() {
        // A countdown still running would tick on after the page is gone.
        if (mTask != null) {
            mTask.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_clear_count:
                countTextView.setText("");
                break;
            case R.id.btn_get_code:
                // Checks run in order: an empty field gives the "null" toast, and only non-empty
                // text is passed to AppUtil.checkEmailAndPhone for the format check.
                if(countTextView.getText().toString().equals("")){
                    toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
                }
                else if(!AppUtil.checkEmailAndPhone(countTextView.getText().toString())){
                    toast(TujunApp.instance.getString(R.string.phoneOrEamil_error_format));
                }
                else{
                    // The countdown starts before the request is sent, so the button is disabled
                    // at once and cannot fire a second request while one is pending.
                    mTask.start();
                    Request.getRegisterVerify(getActivity(), countTextView.getText().toString(), new ObjectHttpResponseHandler<ATParams.BaseBean>(){
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            LogUtil.log(bean.msg);
                            // Code 0 means the code was sent and the countdown keeps running. Any
                            // other code stops it so the user can ask again, and shows the
                            // server's message.
                            if(bean.code == 0){
                                toast(TujunApp.instance.getString(R.string.phoneOrEamil_send_ok_check_msg));
                            }
                            else{
                                mTask.stop();
                                toast(bean.msg);
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String rsp, Throwable throwable) {
                            // A transport failure only stops the countdown; no message is shown.
                            mTask.stop();
                        }
                    });

                }
                break;
            case R.id.btn_clear_indentify:
                codeTextView.setText("");
                break;
            case R.id.btn_next:
                // Next repeats the account checks from the code request and adds a non-empty check
                // on the code field. The code's format is left to the server.
                if(countTextView.getText().toString().equals("")){
                    toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
                }
                else if(!AppUtil.checkEmailAndPhone(countTextView.getText().toString())){
                    toast(TujunApp.instance.getString(R.string.phoneOrEamil_error_format));
                }
                else if(codeTextView.getText().toString().equals("")){
                    toast(R.string.verification_code_null);
                }
                else{
                    // The dialog stays up until one of the two callbacks below closes it.
                    showProgressDialog(getString(R.string.is_being_verified));
                    Request.checkVerifyCode(getActivity(), countTextView.getText().toString(),codeTextView.getText().toString(),new ObjectHttpResponseHandler<ATParams.BaseBean>(){
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if(bean.code == 0){
                                // The account is read from the field again when the reply arrives,
                                // so text edited while the request was pending is what gets
                                // stored.
                                loginActivity.setExtraData("regph",countTextView.getText().toString());
                                loginActivity.showFragment(FragID.FRG_SET_PASSWORD);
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
                break;
        }
    }

    /**
     * The null checks cover onHiddenChanged running before onActivityCreated has bound the fields.
     */
    private void clearCountAndPwd() {
        if( countTextView != null ){
            countTextView.setText("");
        }
        if( codeTextView != null ){
            codeTextView.setText("");
        }
    }

}
