/*
 * Shows a delete-confirmation popup for one file whose name and type arrive as intent extras.
 * Confirming sends them in a local broadcast with the FTP_CONN_ACTION action and closes the
 * screen. Cancelling, tapping the root view or pressing back just closes it. Every close first
 * hides the panel and starts the out animation.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.talrator.tujun2.base.BaseActivity;
import com.fennovel.anbeisi.R;

public class DelFileActivity extends BaseActivity implements View.OnClickListener {
	private View flow_layout = null;
	private View root = null;
	private TextView textView1 = null;
	private TextView rate_cancel_txt = null;
	Animation mAnimationIn;
	Animation mAnimationOut;
	/**
	 * Becomes null if the intent has no "name" extra, and the broadcast then carries that null.
	 */
	String filename = "";
	/**
	 * Stays -1 when the intent has no "type" extra, and the value is forwarded unchanged.
	 */
	int filetype = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_del_file);
		getIntentParams();
		initView();
	}

	private void getIntentParams() {
		filename = getIntent().getStringExtra("name");
		filetype = getIntent().getIntExtra("type", -1);
	}

	private void initView() {
		mAnimationIn = AnimationUtils.loadAnimation(activity, R.anim.in);
		mAnimationOut = AnimationUtils.loadAnimation(activity, R.anim.out);
		root = findViewById(R.id.dialog);
		flow_layout = findViewById(R.id.flow_layout);
		textView1 = (TextView) findViewById(R.id.textView1);
		rate_cancel_txt = (TextView) findViewById(R.id.rate_cancel_txt);

		flow_layout.setVisibility(View.VISIBLE);
		flow_layout.startAnimation(mAnimationIn);

		// All three listeners route to onClick, which tells the views apart by reference.
		root.setOnClickListener(this);
		textView1.setOnClickListener(this);
		rate_cancel_txt.setOnClickListener(this);
	}

	private void sendCommand() {
	}

	@Override
	public void onClick(View v) {
		// 发送通知给FTPservice执行删除
		if (v == textView1) {
			flow_layout.setVisibility(View.GONE);
			flow_layout.startAnimation(mAnimationOut);
			// LocalBroadcastManager delivers this only to receivers registered for the same action
			// string inside this app's process.
			Intent intent = new Intent("com.talrator.tujun2.FTP_CONN_ACTION");
			intent.putExtra("fileName", filename);
			intent.putExtra("fileType", filetype);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			finish();
		} else if (v == rate_cancel_txt) {
			flow_layout.setVisibility(View.GONE);
			flow_layout.startAnimation(mAnimationOut);
			finish();
		} else if (v == root) {
			flow_layout.setVisibility(View.GONE);
			flow_layout.startAnimation(mAnimationOut);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			flow_layout.setVisibility(View.GONE);
			flow_layout.startAnimation(mAnimationOut);
			finish();
		}
		// After back is handled here, the key still goes to the default handling.
		return super.onKeyDown(keyCode, event);
	}
}
