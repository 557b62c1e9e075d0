package com.talrator.tujun2.activity;

import android.content.Intent;
import android.view.View;

import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.base.BaseActivity;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * First-run guide, shown by LoginActivity to Chinese-locale users until it has been passed once.
 */
@ContentView(R.layout.guide_activity)
public class GuideActivity extends BaseActivity {

	@OnClick(R.id.btn_guide_start)
	public void onClick(View v) {
		// Marks the guide as seen, so LoginActivity goes on to the login screen from now on.
		SharedPref.instance.setExecute(true);
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
