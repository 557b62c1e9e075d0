/*
 * Runs the password step of registration. The password must be at least six characters and equal
 * to the confirmation field before setPassword is sent for the account stored under "regph". After
 * the server accepts it, the password is stored under "regpwd" and the host switches to the
 * add-device fragment, where that pair is used to log in. Showing the page again resets the title
 * bar and empties both fields.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;

public class RegisterPasswordFragment extends BaseFragment implements View.OnClickListener {
    LoginActivity loginActivity = null;
    private EditText mPsd;
    private EditText mPsd2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires a LoginActivity host; the shared extra data, title bar and fragment
        // switching are reached through it.
        loginActivity = (LoginActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_register_passwrod, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Button nextButton = (Button) getView().findViewById(R.id.btn_next);
        mPsd = (EditText) getView().findViewById(R.id.edit_register_password);
        // Despite its id, this second field serves only as the confirmation compared against mPsd
        // in onClick.
        mPsd2 = (EditText)getView().findViewById(R.id.edit_identifying_code);
        nextButton.setOnClickListener(this);
        initTitleBar();
    }

    private void initTitleBar() {
        loginActivity.mTitleBarView.setVisibility(View.VISIBLE);
        loginActivity.mTitleBarView.setTitleText(R.string.set_password);
        loginActivity.mTitleBarView.setLeftText(R.string.back);
        loginActivity.mTitleBarView.setLeftTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.tv_left:
                        // Back returns to the account and code step, which clears its own fields
                        // when shown.
                        loginActivity.showFragment(FragID.FRG_REGISTER);
                        break;
                }
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Emptying both fields on every show means a password typed earlier is not left visible.
        if(!hidden){
            initTitleBar();
            clearEditText();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                // The length check comes first: "12345" (5 characters) is rejected even if the
                // confirmation matches. "123456" passes on to the exact, case-sensitive comparison
                // with the confirmation.
                if(mPsd.length() < 6){
                    toast(R.string.input_password_morethan_six);
                }
                else if(!mPsd.getText().toString().equals(mPsd2.getText().toString())){
                    toast(R.string.two_password_different);
                }
                else {
                    showProgressDialog(getString(R.string.registing));
                    Request.setPassword(getActivity(),loginActivity.getExtraData("regph"),mPsd.getText().toString(), new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                        @Override
                        public void onSuccess(ATParams.BaseBean bean) {
                            closeProgressDialog();
                            if (bean.code == 0) {
                                // "regpwd" is written only after the server accepts the password,
                                // so a failed request leaves any earlier value unchanged.
                                loginActivity.setExtraData("regpwd", mPsd.getText().toString());
                                loginActivity.showFragment(FragID.FRG_ADD_DEVICE);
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
        }
    }

    /**
     * The null checks cover onHiddenChanged running before the fields are bound.
     */
    private void clearEditText() {
        if( mPsd != null ){
            mPsd.setText("");
        }
        if ( mPsd2 != null ){
            mPsd2.setText("");
        }
    }

}
