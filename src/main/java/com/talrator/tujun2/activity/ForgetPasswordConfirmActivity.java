/*
 * Runs the second step of password recovery: the user types a new password twice and it is sent to
 * the server together with the phone and code from the previous screen. A click posts MSG_FINISH
 * to mHandler, which calls finishButton on the main thread. finishButton checks both fields, shows
 * a progress dialog and calls Request.resetPassWord. A success with code 0 restarts the app flow
 * at LoginActivity.
 */
package com.talrator.tujun2.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

@ContentView(R.layout.forget_passwrod_confirm_activity)
public class ForgetPasswordConfirmActivity extends BaseActivity {
	/**
	 * The only message mHandler acts on; the finish button posts it.
	 */
	private static final int MSG_FINISH = 0x100;
	private EditText mPsd2;
	private EditText mPsd;
	private Button finishButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		finishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mHandler.obtainMessage(MSG_FINISH).sendToTarget();
			}
		});
	}

	/**
	 * xUtils binds the title bar's tv_left view to this method, which closes the screen.
	 */
	@OnClick(R.id.tv_left)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			doFinish();
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_FINISH:
				finishButton();
				break;
			}
		}
	};

	private void finishButton() {
		// The password must have at least 6 characters: "abc12" (5) shows the toast, "abc123" (6)
		// moves on to the equality check.
		if (mPsd.length() < 6) {
			toast(setResourcesString(R.string.input_password_morethan_six));
		} else if (!mPsd.getText().toString()
				.equals(mPsd2.getText().toString())) {
			toast(setResourcesString(R.string.two_password_different));
		} else {
			// These extras are the ones ForgetPasswordActivity put under the keys phone and
			// validCode.
			String phone = getIntent().getStringExtra("phone");
			String validCode = getIntent().getStringExtra("validCode");
			// Both callbacks close this dialog, so it is dismissed whether the request succeeds or
			// fails.
			showProgressDialog(setResourcesString(R.string.password_change_ing));
			Request.resetPassWord(this, phone, mPsd.getText().toString(),
					validCode, new ObjectHttpResponseHandler<ATParams.BaseBean>() {
						@Override
						public void onSuccess(ATParams.BaseBean bean) {
							closeProgressDialog();
							if (bean.code == 0) {
								toast(setResourcesString(R.string.pwd_revision_OK));
								Intent logoutIntent = new Intent(activity,
										LoginActivity.class);
								// NEW_TASK with CLEAR_TASK empties the current task, so both
								// password-recovery screens are removed and Back from login does
								// not return to them.
								logoutIntent
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
												| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(logoutIntent);
							} else {
								// A non-zero server code shows a fixed message without the code;
								// the user stays on this screen and can try again.
								toast(setResourcesString(R.string.revision_failure_and_error_code));
							}
						}

						@Override
						public void onFailure(int statusCode, String rsp,
								Throwable throwable) {
							closeProgressDialog();
						}
					});
		}
	}

	private void initView() {
		titleBarModle.setLeftText(R.string.back);
		finishButton = (Button) findViewById(R.id.btn_finish);
		mPsd = (EditText) findViewById(R.id.edit_register_password);
		// The confirmation field is found under the id edit_identifying_code; finishButton
		// compares it to mPsd.
		mPsd2 = (EditText) findViewById(R.id.edit_identifying_code);
	}

	/**
	 * 获取资源ID对应的字符串
	 * 
	 * @param resid
	 * @return 资源字符串
	 */
	public String setResourcesString(int resid) {
		return activity.getResources().getString(resid);
	}
}
