/*
 * Login screen hosted by LoginActivity. On attach it clears and stops push notifications, then
 * either auto-logs in with stored credentials or runs the Umeng update check and waits for input.
 * Both paths fill account and pass and post MSG_LOGIN_LOGIN to mLoginHandler, which shows a
 * progress dialog and calls Request.login. A successful reply stores the user in GlobalParams,
 * saves the credentials with auto-login on, and replaces this activity with MainActivity. The
 * register and forgot-password links switch fragment or start ForgetPasswordActivity.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Selection;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.ForgetPasswordActivity;
import com.talrator.tujun2.activity.LoginActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.pub.FragID;
import com.fennovel.anbeisi.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;

import java.util.Set;

public class LoginFragment extends BaseFragment implements TagAliasCallback{

	LoginActivity loginActivity = null;
	/**
	 * Refreshed from SharedPref each time isAutoLogin() runs.
	 */
	public static boolean isAutoLogin = false;
	private EditText mCount;
	private EditText mPswd;
	private Button btnButton;
	private String account;
	private String pass;
	private static final int MSG_LOGIN_LOGIN = 1;
	private static final int MSG_LOGIN_GETCARLIST = 2;
	private Handler mLoginHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only MSG_LOGIN_LOGIN is handled. account and pass must already be set before it is
			// sent.
			case MSG_LOGIN_LOGIN:
				showProgressDialog(loginActivity.getResources().getString(R.string.logining));
				login(account, pass);
				break;
			default:
				break;
			}
			
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a LoginActivity; the cast throws otherwise.
		loginActivity = (LoginActivity) activity;
		clearJPush();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_login, container, false);
	}
	
	private void clearJPush() {
		JPushInterface.clearAllNotifications(getActivity());  
        // This fragment is passed as the callback, and its gotResult does nothing.
        JPushInterface.setTags(TujunApp.instance, null, this);
        JPushInterface.stopPush(TujunApp.instance);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The update check runs only when no auto-login was started.
		if(!isAutoLogin()) {
			UmengUpdateAgent.setUpdateCheckConfig(false);
			UpdateConfig.setDebug(false);
			UmengUpdateAgent.update(loginActivity);
			UmengUpdateAgent.setUpdateOnlyWifi(false);
		}
		
		mCount = (EditText) getView().findViewById(R.id.edit_count);
		mPswd = (EditText) getView().findViewById(R.id.edit_password);
		mCount.setText(SharedPref.instance.getUserAccount());
		// Places the cursor after the restored account text.
		Selection.setSelection(mCount.getText(), mCount.getText().length());
		mPswd.setText(SharedPref.instance.getUserPwd());
		btnButton = (Button) getView().findViewById(R.id.btn_login);
		btnButton.setText(R.string.login);
		btnButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only exactly empty fields are rejected; whitespace is not trimmed.
				if (mCount.getText().toString().equals("")) {
					toast(R.string.account_null);
				} else if (mPswd.getText().toString().equals("")) {
					toast(R.string.pswd_null);
				} else {
					account = mCount.getText().toString();
					pass = mPswd.getText().toString();
					Message msg = new Message();
					msg.what = MSG_LOGIN_LOGIN;
					mLoginHandler.sendMessage(msg);
				}
			}
		});

		TextView register = (TextView) getView().findViewById(R.id.tv_register);
		register.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginActivity.showFragment(FragID.FRG_REGISTER);
			}
		});

		TextView forgetPwd = (TextView) getView().findViewById(R.id.forget_password_tv);
		forgetPwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent vIntent = new Intent(loginActivity, ForgetPasswordActivity.class);
				vIntent.putExtra("top_title", loginActivity.getResources().getString(R.string.forget_password));
				startActivity(vIntent);
			}
		});
		initTitleBar();
	}
	
	private void initTitleBar() {
		LoginActivity.mTitleBarView.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when the auto-login flag is set and both stored values are non-empty. The
	 * posted message is handled after onActivityCreated returns, when the fields are bound.
	 */
	private boolean isAutoLogin() {
		isAutoLogin = SharedPref.instance.isAutologin();
		if (isAutoLogin) {
			account = SharedPref.instance.getUserAccount();
			pass = SharedPref.instance.getUserPwd();
			if (account == null || account.equals("") || pass == null
					|| pass.equals("")) {
				return false;
			}
			Message msg = new Message();
			msg.what = MSG_LOGIN_LOGIN;
			mLoginHandler.sendMessage(msg);
			return true;
		}
		return false;
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden){
			initTitleBar();
		}
	}
	
	private void login(final String account, final String pass) {
		Request.login(getActivity(), account, pass,
				new ObjectHttpResponseHandler<ATParams.BaseBean<ATParams.LoginRspData>>() {
					@Override
					public void onSuccess(ATParams.BaseBean<ATParams.LoginRspData> bean) {
						closeProgressDialog();
						// Success needs both code 0 and non-null data; any other reply shows
						// bean.msg.
						if (bean.code == 0 && bean.data != null) {
							GlobalParams.instance.user  = bean.data;
							GlobalParams.instance.isShowWindow = true;
							SharedPref.instance.setAutologin(true);
							SharedPref.instance.setUserLogin(
									GlobalParams.instance.user.id, account,
									pass);
							toast(R.string.login_successful);
							toMainActivity();
						} else {
							toast(bean.msg);
						}
					}
					@Override
					public void onFailure(int statusCode, String rsp,
							Throwable throwable) {
						// A transport failure only closes the dialog, with no message.
						closeProgressDialog();
					}
				});
	}
	private void toMainActivity() {
		Intent intent = new Intent();
		intent.setClass(getActivity(), MainActivity.class);
		startActivity(intent);
		// Finishing the host keeps Back from returning to the login screen.
		getActivity().finish();
	}

	/**
	 * Push tag results are ignored.
	 */
	@Override
	public void gotResult(int code, String alias, Set<String> tags) {
	}
}
