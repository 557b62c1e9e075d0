/*
 * Small chooser that records whether camera 1 or camera 2 was picked. A pick stores the number in
 * TujunApp.instance.CAMERA, broadcasts ACTION_UPDATE_PHOTO_LIST with the same number in the
 * "camera" extra, and closes; cancel, a tap on the root view or the back key sets CAMERA to -1 and
 * closes without broadcasting.
 */
package com.talrator.tujun2.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.talrator.tujun2.TujunApp;
import com.fennovel.anbeisi.R;

public class SelectCameraActivity extends Activity implements View.OnClickListener {

	private View flow_layout = null;
	private View root = null;
	private TextView textView1 = null;
	private TextView textView2 = null;
	private TextView rate_cancel_txt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_camera);
		initView();
	}

	private void initView() {
		// The root dialog view is clickable too, so a tap on it dismisses like cancel.
		root = findViewById(R.id.dialog);
		flow_layout = findViewById(R.id.flow_layout);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		rate_cancel_txt = (TextView) findViewById(R.id.rate_cancel_txt);

		root.setOnClickListener(this);
		textView1.setOnClickListener(this);
		textView2.setOnClickListener(this);
		rate_cancel_txt.setOnClickListener(this);

	}

	private void sendCommand() {
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity with the fields set in initView.
		if (v == textView1) {
			TujunApp.instance.CAMERA = 1;
			Intent intent = new Intent("com.talrator.tujun2.ACTION_UPDATE_PHOTO_LIST");
			intent.putExtra("camera", 1);
			this.sendBroadcast(intent);
			finish();
		} else if (v == textView2) {
			TujunApp.instance.CAMERA = 2;
			Intent intent = new Intent("com.talrator.tujun2.ACTION_UPDATE_PHOTO_LIST");
			intent.putExtra("camera", 2);
			this.sendBroadcast(intent);
			finish();
		} else if (v == rate_cancel_txt) {
			TujunApp.instance.CAMERA = -1;
			finish();
		} else if (v == root) {
			TujunApp.instance.CAMERA = -1;
			finish();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back clears the choice to -1 and finishes, then the default key handling still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TujunApp.instance.CAMERA = -1;
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}
}
