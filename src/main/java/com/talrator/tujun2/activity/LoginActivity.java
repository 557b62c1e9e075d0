package com.talrator.tujun2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.SharedPref;
import com.talrator.tujun2.fragment.CarEditFragment;
import com.talrator.tujun2.fragment.LoginFragment;
import com.talrator.tujun2.fragment.RegisterActiveDeviceFragment;
import com.talrator.tujun2.fragment.RegisterAddDeviceFragment;
import com.talrator.tujun2.fragment.RegisterCountFragment;
import com.talrator.tujun2.fragment.RegisterInputIMEIFragment;
import com.talrator.tujun2.fragment.RegisterPasswordFragment;
import com.talrator.tujun2.fragment.RegisterScanFragment;
import com.talrator.tujun2.modle.FrgItem;
import com.talrator.tujun2.modle.TitleBarFragmentActivity;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.view.TitleBarView;
import com.fennovel.anbeisi.R;

/**
 * Hosts the login and registration fragments and picks the first screen from the intent extras and
 * saved preferences.
 */
public class LoginActivity extends TitleBarFragmentActivity {

	public static TitleBarView mTitleBarView;
	public static final String ADD_TAG = "add_tag";

	public String mAddType = "";

	public static final String IN_TAG = "in_tag";

	public static final int IN_DEF = 0x00;
	public static final int IN_ADDCAR = 0x01;
	public int mInTag = 0;

	public String mImei="";

	/**
	 * index is the key used by showFragment, addFragment and getPreFragment. name is both the
	 * fragment tag and the back-stack name. A new entry also needs a case in addFragment.
	 */
	public static FrgItem[] items = {
			new FrgItem(2, "login"),
			new FrgItem(3, "register"),
			new FrgItem(4, "set_password"),
			new FrgItem(5, "add_device"),
			new FrgItem(6, "scan_scan"),
			new FrgItem(7, "input_imei"),
			new FrgItem(8, "activie_device"),
			new FrgItem(10,"car_edit") };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImei = getIntent().getStringExtra("imei");
		for (FrgItem f : items) {
			addFragData(f.index, f.name);
		}

		initView();
		Bundle vB = getIntent().getExtras();
		// Adding a car opens the add-device screen directly. ADD_TAG "sim" in any case selects
		// sim, and any other or missing value selects imei.
		if (vB != null && vB.getInt(LoginActivity.IN_TAG) == LoginActivity.IN_ADDCAR) {
			mInTag = vB.getInt(LoginActivity.IN_TAG);
			if (vB.getString(LoginActivity.ADD_TAG) != null
					&& vB.getString(LoginActivity.ADD_TAG).equalsIgnoreCase(
							"sim")) {
				mAddType = "sim";
			} else {
				mAddType = "imei";
			}
			showFragment(5);
		} else {
			// The guide is shown only on first run with a Chinese locale. Finishing keeps Back
			// from returning here.
			if (!SharedPref.instance.isExecute()
					&& AppUtil.getLanguage().equalsIgnoreCase("zh")) {
				Intent intent = new Intent();
				intent.setClass(this, GuideActivity.class);
				startActivity(intent);
				finish();
			} else {
				mInTag = IN_DEF;
				LoginFragment.isAutoLogin = SharedPref.instance.isAutologin();
				if (LoginFragment.isAutoLogin) {
					String account = SharedPref.instance.getUserAccount();
					String pass = SharedPref.instance.getUserPwd();
					// Skips the login screen only when both the saved account and the saved
					// password are non-empty.
					if (!(account == null || account.equals("")) && !(pass == null || pass.equals(""))) {
						// 跳转
						Intent intent = new Intent();
						intent.setClass(this, MainActivity.class);
						startActivity(intent);
						finish();
						// Returning keeps a fragment from being shown on an activity that is
						// finishing.
						return;
					}
				}
				showFragment(2);
			}
		}
	}

	private void initView() {
		mTitleBarView = (TitleBarView) findViewById(R.id.titlebar);
		mTitleBarView.setVisibility(View.GONE);
	}

	@Override
	protected void addFragment(FrgItem frag) {
		FragmentTransaction ft = getFmgr().beginTransaction();
		switch (frag.index) {
		case 2:
			LoginFragment login = new LoginFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, login, frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 3:
			RegisterCountFragment register = new RegisterCountFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, register,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 4:
			RegisterPasswordFragment passwordFragment = new RegisterPasswordFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, passwordFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 5:
			RegisterAddDeviceFragment addFragment = new RegisterAddDeviceFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, addFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 6:
			RegisterScanFragment scanFragment = new RegisterScanFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, scanFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 7:
			RegisterInputIMEIFragment imeiFragment = new RegisterInputIMEIFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, imeiFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 8:
			RegisterActiveDeviceFragment activeFragment = new RegisterActiveDeviceFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, activeFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		case 10:
			CarEditFragment editFragment = new CarEditFragment();
			ft.add(com.fennovel.anbeisi.R.id.fragmentRoot, editFragment,
					frag.name);
			ft.addToBackStack(frag.name);
			break;
		}
		// This is committed even when no case matches, which adds nothing.
		ft.commit();
	}

	@Override
	public void getPreFragment() {
		super.getPreFragment();
		// Back from a visible fragment: login exits, register goes to login, set_password goes to
		// register and input_imei goes to add_device. Other entries do nothing here.
		for (FrgItem s : items) {
			if (getFmgr().findFragmentByTag(s.name) != null
					&& getFmgr().findFragmentByTag(s.name).isVisible()) {
				if (s.index == 2) {
					finish();
				} else if (s.index == 3) {
					showFragment(2);
				} else if (s.index == 4) {
					showFragment(3);
				} else if (s.index == 5) {
					// Add-device returns to login when opened from the login flow, and closes the
					// screen when opened to add a car.
					if (mInTag == LoginActivity.IN_DEF) {
						showFragment(2);
					} else if (mInTag == LoginActivity.IN_ADDCAR) {
						finish();
					}
				}
				if (s.index == 7) {
					showFragment(5);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
