package com.talrator.tujun2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.view.AlertDialog;
import com.talrator.tujun2.view.CustomDialog;
import com.fennovel.anbeisi.R;

/**
 * Account info page. Requires an AccountActivity host: setResourcesString, the dialogs and
 * showFragment all use accountActivity unguarded.
 */
public class AccountInfoFragment extends BaseFragment implements View.OnClickListener {
    private TextView updateTextView;
    private Button exitBtn;
    private TextView txAccount;
    AccountActivity accountActivity = null;
    private TextView nikname;
    private static final int MSG_CHANGE_USERNAME = 0x100;
    AlertDialog mAlertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof AccountActivity) {
            accountActivity = (AccountActivity) activity;
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params on the root element are ignored; that is
        // why InflateParams is suppressed.
        View view = inflater.inflate(R.layout.layout_account_info, null);
        if (null != accountActivity) {
            accountActivity.titleBarModle.setTitleText(setResourcesString(R.string.account_info));
        }
        initView(view);
        setViewClick();
        return view;
    }

    private void initView(View view) {
        exitBtn = (Button) view.findViewById(R.id.btn_account_exit);
        updateTextView = (TextView) view.findViewById(R.id.tv_account_update_password);
        txAccount = (TextView) view.findViewById(R.id.text_account);
        nikname = (TextView) view.findViewById(R.id.text_nickname);
        // GlobalParams.instance.user must already be set when the view is created.
        nikname.setText(GlobalParams.instance.user.name);
        txAccount.setText(GlobalParams.instance.user.account);
    }

    private void setViewClick() {
        exitBtn.setOnClickListener(this);
        updateTextView.setOnClickListener(this);
        nikname.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_account_exit:
                // The exit dialog is built once and reused. Its OK button reports to this
                // fragment's onClick as R.id.ok.
                if (mAlertDialog == null) {
                    mAlertDialog = new AlertDialog(accountActivity).createAlert();
                    mAlertDialog.setMsg(getString(R.string.is_exit));
                    mAlertDialog.setOkOnClickListener(this);
                }
                mAlertDialog.show();
                break;
            case R.id.text_nickname:
                // The rename dialog is opened through mHandler, so it appears on a later pass of
                // the main loop, not inside this click.
                mHandler.obtainMessage(MSG_CHANGE_USERNAME).sendToTarget();
                break;
            case R.id.tv_account_update_password:
                accountActivity.showFragment(AccountActivity.UPDATE_PASSWORD);
                break;
            case R.id.ok:
                mAlertDialog.dismiss();
                // Keeps the stored id and account but passes an empty third value and turns off
                // auto-login. NEW_TASK with CLEAR_TASK leaves LoginActivity as the only activity
                // in the task, so Back cannot return here.
                SharedPref.instance.setUserLogin(GlobalParams.instance.user.id, GlobalParams.instance.user.account, "");
                SharedPref.instance.setAutologin(false);
                TujunApp.instance.setRuning(false);
                Intent logoutIntent = new Intent(accountActivity, LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logoutIntent);
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CHANGE_USERNAME:
                    changeUserName();
                    break;
            }
        }

    };

    private void changeUserName() {
        String name = nikname.getText().toString();
        CustomDialog.Builder customBuilder = new CustomDialog.Builder(accountActivity);
        // The dialog message is pre-filled with the name currently shown.
        customBuilder.setTitle(setResourcesString(R.string.modify_name)).setMessage(name)
                .setNegativeButton(setResourcesString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton(setResourcesString(R.string.determine), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog(setResourcesString(R.string.changeing));
                // The edited text is read from the builder's layout when OK is pressed. Whatever
                // it holds, including an empty string, is sent as the new name.
                EditText et = (EditText) customBuilder.layout.findViewById(R.id.message);
                final String updataName = et.getText().toString();
                Request.setUserInfo(accountActivity, updataName, null, null, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
                    @Override
                    public void onSuccess(ATParams.BaseBean baseBean) {
                        closeProgressDialog();
                        // Only code 0 updates the global user name and the label. Any other code
                        // shows a toast, and a network failure closes the dialog with no message.
                        if (baseBean.code == 0) {
                            GlobalParams.instance.user.name = updataName;
                            nikname.setText(updataName);
                            dialog.dismiss();
                        } else {
                            toast(R.string.revision_failure_and_error_code);
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                        closeProgressDialog();
                        dialog.dismiss();
                    }
                });

            }
        });
        customBuilder.create().show();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (false == hidden) {
            if (null != accountActivity) {
                accountActivity.titleBarModle.setTitleText(setResourcesString(R.string.account_info));
            }
        }
    }

    /**
     * Valid only while attached to an AccountActivity.
     */
    public String setResourcesString(int id) {
        return accountActivity.getResources().getString(id);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
