/*
 * Runs the first step of a password change: the user enters a phone number or email, asks for a
 * verification code, then types that code to move on. Button clicks post messages to mHandler,
 * which calls getCode or nextTask. getCode starts a countdown on the get-code button through
 * TimerTasks and sends the request, and a reply with code 0 sets isCorrect. nextTask needs
 * isCorrect before it stores the phone and code on AccountActivity and shows the confirm fragment.
 * The account field is filled in and locked when the global user has a phone or email, both on
 * creation and when the fragment is shown again.
 */
package com.talrator.tujun2.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.AccountActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.TimerTasks;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.ToolsUtil;

public class UpdatePasswordFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * The host must be an AccountActivity, because initTitleBar, setResourcesString and nextTask
	 * use this field without a null check.
	 */
	AccountActivity accountActivity = null;

	private EditText etRegisterPhone;
	private Button nextButton;
	private EditText etRegisterCode;
	/**
	 * Becomes true once a code request replies with code 0, and is reset only in onDestroyView;
	 * nextTask goes on only while it is true.
	 */
	private boolean isCorrect = false;
	private Button btGetCode;
	private Button btnClearCount, btnClearIndentify;

	/**
	 * Values for msg.what, dispatched by mHandler to nextTask and getCode.
	 */
	private static final int MSG_NEXT_TASK = 0x100;
	private static final int MSG_GET_CODE = 0x200;
	private TimerTasks mTask;

	/**
	 * Created with no looper argument, so it binds to the creating thread's looper, and queued
	 * work runs after the click handler that posted it returns.
	 */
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

				default:
					break;
			}
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AccountActivity) {
			accountActivity = (AccountActivity) activity;
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.layout_update_password, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// startTask disables the button, runTask shows the remaining count until bEnd, and
		// stopTask or the end restores the label and enables the button; these callbacks use
		// btGetCode, which initView assigns before getCode can call start.
		mTask = new TimerTasks(getActivity(), 60, 1, new TimerTasks.ITimerTask() {

			@Override
			public void startTask(){
				btGetCode.setEnabled(false);
			}

			@Override
			public void runTask(boolean bEnd, int TimerCount) {
				if (bEnd) {
					btGetCode.setEnabled(true);
					btGetCode.setText(getResources().getString(R.string.get_verification_code));
				} else {
					// A TimerCount of 42, for example, shows "42" followed by the seconds string.
					btGetCode.setText(TimerCount + getResources().getString(R.string.seconds));
				}
			}

			@Override
			public void stopTask() {
				btGetCode.setEnabled(true);
				btGetCode.setText(setResourcesString(R.string.get_verification_code));
			}
		});

		// Order matters: initTitleBar needs accountActivity from onAttach, and initView needs
		// getView(), which exists once onCreateView has returned.
		initTitleBar();
		initView(getView());
	}

	private void initTitleBar() {
		accountActivity.titleBarModle.setTitleText(setResourcesString(R.string.change_password));
	}

	private void initView(View view) {
		etRegisterPhone = (EditText) view.findViewById(R.id.edit_register_phone);
		etRegisterCode = (EditText) view.findViewById(R.id.edit_identifying_code);
		nextButton = (Button) view.findViewById(R.id.btn_next);
		btGetCode = (Button) view.findViewById(R.id.btn_get_code);
		btnClearCount = (Button) view.findViewById(R.id.btn_clear_count);
		btnClearIndentify = (Button) view.findViewById(R.id.btn_clear_indentify);

		// The value is used only when it is non-null, not the text "null", and non-empty; the
		// field is then locked and its clear button hidden, so the code goes to the stored
		// account.
		String num = ToolsUtil.getPhoneOrEmail(GlobalParams.instance.user);
		if (num!=null && !num.equals("null") && 0 < num.length()) {
			etRegisterPhone.setText(num);
			etRegisterPhone.setEnabled(false);
			btnClearCount.setVisibility(View.GONE);
		} 

		etRegisterPhone.setOnClickListener(this);
		etRegisterCode.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		btGetCode.setOnClickListener(this);
		btnClearCount.setOnClickListener(this);
		btnClearIndentify.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear_count:
			etRegisterPhone.setText("");
			break;

		case R.id.btn_get_code:
			// The work is posted through the handler, so getCode runs as a later message on the
			// handler's thread rather than inside onClick.
			mHandler.obtainMessage(MSG_GET_CODE).sendToTarget();
			break;

		case R.id.btn_clear_indentify:
			etRegisterCode.setText("");
			break;

		case R.id.btn_next:
			mHandler.obtainMessage(MSG_NEXT_TASK).sendToTarget();
			break;

		default:
			break;
		}
	}

	private void getCode() {

		// An empty field and a bad format are rejected with a toast before any countdown or
		// request starts.
		if (etRegisterPhone.getText().toString().equals("")) {
			toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
		} else if (!AppUtil.checkEmailAndPhone(etRegisterPhone.getText().toString())) {
			toast(TujunApp.instance.getString(R.string.phoneOrEamil_error_format));
		} else {
			// The countdown starts before the request, and a non-zero reply code or a failure
			// stops it, so the button comes back early.
			mTask.start();
			Request.sendEmailOrPhoneVaidCode(getActivity(), etRegisterPhone.getText().toString(),
					new ObjectHttpResponseHandler<ATParams.BaseBean>() {

						@Override
						public void onSuccess(ATParams.BaseBean obj) {
							LogUtil.log(obj.msg);
							if (obj.code == 0) {
								toast(TujunApp.instance.getString(R.string.phoneOrEamil_send_ok_check_msg));
								isCorrect = true;
							} else {
								mTask.stop();
								toast(obj.msg);
							}
						}

						@Override
						public void onFailure(int statusCode, String result, Throwable t) {
							mTask.stop();
						}
					});
		}
	}

	/**
	 * Checks run in order: empty account, empty code, then isCorrect, so each toast reports the
	 * first unmet rule.
	 */
	private void nextTask() {
		if (etRegisterPhone.getText().toString().equals("")) {
			toast(TujunApp.instance.getString(R.string.phoneOrEamil_null));
		} else if (etRegisterCode.getText().toString().equals("")) {
			toast(R.string.verification_code_null);
		} else if (isCorrect) {
			// Stores the values on AccountActivity under the keys "phone" and "validCode" before
			// switching to the confirm fragment.
			accountActivity.setExtraData("phone", etRegisterPhone.getText().toString());
			accountActivity.setExtraData("validCode", etRegisterCode.getText().toString());
			accountActivity.showFragment(AccountActivity.UPDATE_PASSWORD_CONFIRM);
		} else {
			toast(R.string.verification_code_error);
		}
	}

	/**
	 * Resolves through accountActivity rather than the fragment's own resources, so it depends on
	 * onAttach having stored the host.
	 */
	public String setResourcesString(int resid) {
		return accountActivity.getResources().getString(resid);
	}

	/**
	 * Hiding stops the countdown; showing again restores the title, clears both fields, then
	 * applies the same account prefill as initView, so a stored account reappears after the clear.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			mTask.stop();
		} else {
			initTitleBar();
			clearEditText();

			String num = ToolsUtil.getPhoneOrEmail(GlobalParams.instance.user);
			if (num!=null && !num.equals("null") && 0 < num.length()) {
				etRegisterPhone.setText(num);
				etRegisterPhone.setEnabled(false);
				btnClearCount.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resets isCorrect, so a new view needs a fresh code request, and stops the countdown tied to
	 * the old buttons.
	 */
	@Override
	public void onDestroyView (){
		super.onDestroyView();
		isCorrect = false;
		mTask.stop();
	}
	
	private void clearEditText() {
		// Null checks cover fields that initView has not assigned yet.
		if (etRegisterPhone != null) {
			etRegisterPhone.setText("");
		}
		if (etRegisterCode != null) {
			etRegisterCode.setText("");
		}
	}
}
