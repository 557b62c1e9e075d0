/*
 * Runs the first step of password recovery: the user enters a phone number or email, asks for a
 * verification code, and continues once a send has succeeded. Clicks post messages to mHandler,
 * which calls getCode or nextTask on the main thread. getCode validates the address, starts a
 * 60-second countdown on the get-code button and sends the request unless a code already went to
 * the same address. isCorrect and sentTo are shared between the send callback and nextTask.
 * nextTask passes the address and the typed code to ForgetPasswordConfirmActivity.
 */
package com.talrator.tujun2.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.LogUtil;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.forget_password_activity)
public class ForgetPasswordActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Message codes for mHandler. Each click posts one of them, so getCode and nextTask run from
	 * the main thread's queue in click order.
	 */
	private static final int MSG_NEXT_TASK = 0x100;
	private static final int MSG_GET_CODE = 0x200;

	private EditText etRegisterPhone;
	private EditText etRegisterCode;
	private Button nextButton;
	private Button btGetCode;
	private Button btnClearCount;
	private Button btnClearIndentify;

	private TimerTask task;
	/**
	 * One Timer serves the whole activity. Each send schedules a new TimerTask on it, and
	 * onDestroy cancels the Timer so no tick runs after the activity is gone.
	 */
	private Timer timer = new Timer();
	/**
	 * Seconds left on the countdown. Each send and stopTimeTask reset it to 60, and the tick task
	 * lowers it by one per second.
	 */
	private int time = 60;// 60s
	/**
	 * Set to true only when the send request returns code 0. Both a new send and the next step
	 * depend on it, for the address in sentTo only; it stays set while the user leaves to read the
	 * message.
	 */
	private boolean isCorrect = false;
	/** The phone or email the last code request went to. */
	private String sentTo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}

	private void initView() {
		titleBarModle.setLeftText(R.string.back);
		etRegisterPhone = (EditText) findViewById(R.id.edit_register_phone);
		etRegisterCode = (EditText) findViewById(R.id.edit_identifying_code);
		nextButton = (Button) findViewById(R.id.btn_next);
		btGetCode = (Button) findViewById(R.id.btn_get_code);
		btnClearCount = (Button) findViewById(R.id.btn_clear_count);
		btnClearIndentify = (Button) findViewById(R.id.btn_clear_indentify);
		etRegisterPhone.setOnClickListener(this);
		etRegisterCode.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		btGetCode.setOnClickListener(this);
		btnClearCount.setOnClickListener(this);
		btnClearIndentify.setOnClickListener(this);
	}

	/**
	 * The xUtils OnClick annotation binds the title bar's tv_left view here; the other views are
	 * registered in initView. Clicks on the two EditTexts match no case and do nothing.
	 */
	@Override
	@OnClick(R.id.tv_left)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_count:
			etRegisterPhone.setText("");
			break;
		case R.id.btn_get_code:
			mHandler.obtainMessage(MSG_GET_CODE).sendToTarget();
			break;
		case R.id.btn_clear_indentify:
			etRegisterCode.setText("");
			break;
		case R.id.btn_next:
			mHandler.obtainMessage(MSG_NEXT_TASK).sendToTarget();
			break;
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
			case MSG_NEXT_TASK:
				nextTask();
				break;
			case MSG_GET_CODE:
				getCode();
				break;
			}
		}
	};

	private void getCode() {
		// 发送验证码
		if (etRegisterPhone.getText().toString().equals("")) {
			toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
		} else if (!AppUtil.checkEmailAndPhone(etRegisterPhone.getText()
				.toString())) {
			toast(TujunApp.instance
					.getString(R.string.phoneOrEamil_error_format));
		} else {
			// The button stays disabled until the countdown reaches zero or stopTimeTask
			// re-enables it, so a second send cannot start during a running countdown.
			btGetCode.setEnabled(false);
			time = 60;
			task = new TimerTask() {
				public void run() {
					// TimerTask runs on the Timer's own thread, so button changes are posted to
					// the UI thread.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Trace: the first tick runs at once and shows 60, then 59 and so on
							// down to 1. The 61st tick, about 60 seconds in, finds time at 0,
							// restores the label, enables the button and cancels this task.
							if (time <= 0) {
								btGetCode.setEnabled(true);
								btGetCode
										.setText(setResourcesString(R.string.get_verification_code));
								task.cancel();
							} else {
								btGetCode.setText(time
										+ setResourcesString(R.string.seconds));
							}
							time--;
						}
					});
				}
			};
			timer.schedule(task, 0, 1000);// 立即执行任务，每隔1秒执行一次
			// After one successful send, pressing again for the same address only restarts the
			// countdown and shows a notice. No new request goes out.
			if (isCorrect && etRegisterPhone.getText().toString().equals(sentTo)) {
				toast(R.string.verification_had_send);
			} else {
				// The flag is cleared before sending, so a failed or rejected send leaves the next
				// step blocked. sentTo records this address whatever the outcome.
				isCorrect = false;
				sentTo = etRegisterPhone.getText().toString();
				Request.sendEmailOrPhoneVaidCode(this, etRegisterPhone
						.getText().toString(),
						new ObjectHttpResponseHandler<ATParams.BaseBean>() {
							@Override
							public void onSuccess(ATParams.BaseBean bean) {
								LogUtil.log(bean.msg);
								if (bean.code == 0) {
									toast(TujunApp.instance
											.getString(R.string.phoneOrEamil_send_ok_check_msg));
									isCorrect = true;
								} else {
									// On a non-zero code the countdown is stopped so the user can
									// retry at once, and the server's code and message are shown.
									stopTimeTask();
									toast(setResourcesString(R.string.send_failure_and_error_code)
											+ bean.code + "," + bean.msg);
								}
							}

							@Override
							public void onFailure(int statusCode, String rsp,
									Throwable throwable) {
								// On a network failure the button is reset with no message, and
								// isCorrect stays false.
								stopTimeTask();
							}
						});
			}
		}
	}

	private void nextTask() {
		if (etRegisterPhone.getText().toString().equals("")) {
			toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
		} else if (!AppUtil.checkEmailAndPhone(etRegisterPhone.getText()
				.toString())) {
			toast(TujunApp.instance
					.getString(R.string.phoneOrEamil_error_format));
		} else if (etRegisterCode.getText().toString().equals("")) {
			toast(setResourcesString(R.string.verification_code_null));
		} else {
			// Only checks that a send to this exact address succeeded. The typed code is not
			// compared here; it travels to ForgetPasswordConfirmActivity, which sends it with the
			// reset request.
			if (isCorrect && etRegisterPhone.getText().toString().equals(sentTo)) {
				Bundle vb = this.getIntent().getExtras();
				// The keys phone and validCode are read back by ForgetPasswordConfirmActivity with
				// getStringExtra. Any other extras this activity received go along in the same
				// bundle.
				vb.putString("phone", etRegisterPhone.getText().toString());
				vb.putString("validCode", etRegisterCode.getText().toString());
				startActivity(ForgetPasswordConfirmActivity.class, vb);
			} else {
				toast(setResourcesString(R.string.verification_code_error));
			}
		}
	}

	@Override
	public void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Cancels only the current task, not the Timer, so a later send can schedule a new one on the
	 * same Timer.
	 */
	private void stopTimeTask() {
		time = 60;
		btGetCode.setEnabled(true);
		btGetCode.setText(setResourcesString(R.string.get_verification_code));
		task.cancel();
	}

	/**
	 * 获取资源ID对应的字符串
	 * 
	 * @param resid
	 * @return 资源字符串
	 */
	public String setResourcesString(int resid) {
		// Looks up the text of a string resource through the activity's resources.
		return activity.getResources().getString(resid);
	}

}
